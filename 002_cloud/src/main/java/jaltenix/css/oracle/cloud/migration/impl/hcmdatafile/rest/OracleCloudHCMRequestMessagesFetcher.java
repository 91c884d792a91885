/*
 * Reads the messages that the HCM data load service recorded for one request and turns each into a
 * readable line. A single GET on the data set's messages child collection returns items sorted by
 * file name and file line. Each item becomes one formatted string, with exact duplicates dropped
 * and the first order kept.
 */
package jaltenix.css.oracle.cloud.migration.impl.hcmdatafile.rest;

import jaltenix.css.oracle.cloud.environment.OracleCloudEnvironment;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class OracleCloudHCMRequestMessagesFetcher {
	private static final FlexLogger LOG = FlexLogger.getLogger(OracleCloudHCMRequestMessagesFetcher.class.getName());

	/**
	 * Built by the constructor and replaced by withRestRequestClient, which lets a caller share
	 * one client across fetchers.
	 */
	private OracleCloudRESTRequest mRestRequest;

	public OracleCloudHCMRequestMessagesFetcher(OracleCloudEnvironment pEnvironment) {
		this.mRestRequest = new OracleCloudRESTRequest(pEnvironment);
	}

	public OracleCloudHCMRequestMessagesFetcher withRestRequestClient(OracleCloudRESTRequest pRestRequest) {
		this.mRestRequest = pRestRequest;
		return this;
	}

	public List<String> fetch(String requestId) {
		String methodName = "fetch";
		LOG.logFinerEntering(methodName, requestId);

		// The query limits the returned fields to those formatted below, asks for the server's
		// total count, and returns data only, without links.
		JSONObject messagesResponse = this.mRestRequest.sendRequest(String.format("hcmRestApi/resources/11.13.18.05/dataLoadDataSets/%s/child/messages?totalResults=true&orderBy=DatFileName,FileLine&fields=DatFileName,BusinessObjectDiscriminator,FileLine,ConcatenatedUserKey,MessageTypeCode,MessageText,MessageUserDetails&onlyData=true", requestId), "GET", null);

		List<String> requestUploadMessages = new ArrayList<>();

		if(messagesResponse != null) {
			requestUploadMessages.addAll(parseMessageResponse(messagesResponse));
			LOG.logInfo(methodName, "Retrieved {0} messages for request {1}", requestUploadMessages.size(), requestId);
		} else {
			LOG.logInfo(methodName, "No messages were retrieved for request {0}", requestId);
		}
		LOG.logFinerExiting(methodName, requestUploadMessages.size());

		return requestUploadMessages;
	}

	private List<String> parseMessageResponse(JSONObject messagesResponse) {
		String methodName = "parseMessageResponse";
		LOG.logFinestEntering(methodName, messagesResponse);

		// getJSONArray throws a JSONException when the response has no "items" array.
		JSONArray messages = messagesResponse.getJSONArray("items");

		// A LinkedHashSet removes duplicate lines and keeps the server's file and line ordering.
		Set<String> fileMessages = new LinkedHashSet<>();

		// The whole array is converted to a list here only to check whether it is empty.
		if (FlexCommonUtils.isNotEmpty(messages.toList())) {
			for (Object item : messages) {
				JSONObject message = (JSONObject) item;
				String fileName = message.optString("DatFileName");
				String businessObject = message.optString("BusinessObjectDiscriminator");
				String messageType = message.optString("MessageTypeCode");
				String messageText = message.optString("MessageText");
				// optInt gives 0 when FileLine is missing or not numeric.
				Integer fileLine = message.optInt("FileLine");
				String objectKey = message.optString("ConcatenatedUserKey");

				String displayMessage = "";
				if(FlexCommonUtils.isEmpty(businessObject)) {
					displayMessage = String.format("[%s] %s - %s", messageType, fileName, messageText);
				} else {
					displayMessage = String.format("[%s] %s Line %s (%s): %s - %s", messageType, fileName, fileLine, businessObject, objectKey, messageText);
				}
				fileMessages.add(displayMessage);
			}
		}
		LOG.logFinestExiting(methodName, fileMessages.size());
		// Copying the set into a list keeps its insertion order.
		return new ArrayList<>(fileMessages);
	}
}
