/*
 * Uploads a zip file to the Oracle Cloud HCM data load REST service, asks it to import and load
 * that content, and builds a result from the request's status and details. It plugs into a generic
 * uploader by overriding its hooks. The upload hook returns a ContentId, the create-data-set hook
 * takes a content id and returns a RequestId, and the status hooks build the status URL from that
 * id and name the codes that mean the request is still running. Once a status is read, messages,
 * logs and a summary are fetched in parallel and combined into an HCMDataFileResponse.
 */
package jaltenix.css.oracle.cloud.migration.impl.hcmdatafile.rest;

import jaltenix.css.oracle.cloud.environment.OracleCloudEnvironment;
import jaltenix.css.oracle.cloud.migration.impl.AbstractOracleCloudRESTFileUploader;
import jaltenix.css.oracle.cloud.migration.impl.OracleCloudRESTLogsFetcher;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import org.json.JSONObject;

public class OracleCloudHCMDataFileUploader extends AbstractOracleCloudRESTFileUploader<OracleCloudHCMDataFileUploader.HCMDataFileResponse> {

	private static final FlexLogger LOG = FlexLogger.getLogger(OracleCloudHCMDataFileUploader.class.getName());
	private final Path mOutputDirectory;

	/**
	 * Not final, so setSummaryDetailsFetcher can replace the default that the constructor builds
	 * from the same environment.
	 */
	private OracleCloudHCMRequestSummaryDetailsFetcher mRequestSummaryDetailsFetcher;

	/**
	 * Both lists may be null, and each string getter returns an empty string when its list is null
	 * or empty.
	 */
	public record HCMDataFileResponse(String status, List<String> objectMessages, List<String> logs, String processSummary) {
		public String getObjectMessagesAsString() {
			if(FlexCommonUtils.isNotEmpty(this.objectMessages)) {
				return FlexCommonUtils.toString(this.objectMessages, System.lineSeparator());
			}
			return "";
		}

		public String getLogsAsString() {
			if(FlexCommonUtils.isNotEmpty(this.logs)) {
				return FlexCommonUtils.toString(this.logs, System.lineSeparator());
			}
			return "";
		}

		@Override
		@Nonnull
		public String toString() {
			// Only the counts of messages and logs are printed, not their text, so a response with
			// 3 messages shows "Messages: 3".
			return String.format("Status: %s; Messages: %s; Logs: %s; Summary: %s", this.status, this.objectMessages == null ? "null" : this.objectMessages.size(), this.logs == null ? "null" : this.logs.size(), this.processSummary == null ? "null" : this.processSummary);
		}
	}

	public OracleCloudHCMDataFileUploader(OracleCloudEnvironment pEnvironment, Path pOutputDirectory) {
		super(pEnvironment);
		this.mRequestSummaryDetailsFetcher = new OracleCloudHCMRequestSummaryDetailsFetcher(pEnvironment);
		this.mOutputDirectory = pOutputDirectory;
	}

	@Override
	protected String uploadZipFile(String base64Content, String fileName) {
		String methodName = "uploadZipFile";
		// The file is sent inline as base64 text with encryption set to NONE.
		String inputBody = String.format("""
				{
				  "content": "%s",
				  "fileName": "%s",
				  "fileEncryption": "NONE"
				}
				""", base64Content, fileName);
		LOG.logInfo(methodName, "Uploading {0}...", fileName);
		// A missing "result" object is replaced by an empty one, so the extractor yields null
		// instead of throwing.
		return this.fetchAttributeValueForPOSTRequest("hcmRestApi/resources/11.13.18.05/dataLoadDataSets/action/uploadFile", inputBody, OracleCloudRESTRequest.ORACLE_APPLICATION_JSON_CONTENT_TYPE, "ContentId",
														response -> response.optJSONObject("result", new JSONObject()).optString("ContentId", null));
	}

	@Override
	protected String loadAndImportContent(String contentId) {
		// IMPORT_AND_LOAD asks the server to run import and load as one data set, and the
		// RequestId it returns is the id that getStatusDetailsUrl and the fetchers use.
		String inputBody = String.format("""
		{
		     "contentId": "%s",
		     "fileAction": "IMPORT_AND_LOAD",
		     "fileEncryption": "NONE"
		 }
		"""	, contentId);
		LOG.logInfo("loadAndImportContent", "Creating file data set for content {0} ", contentId);
		return this.fetchAttributeValueForPOSTRequest("hcmRestApi/resources/11.13.18.05/dataLoadDataSets/action/createFileDataSet", inputBody, OracleCloudRESTRequest.ORACLE_APPLICATION_JSON_CONTENT_TYPE, "RequestId",
														response -> response.optJSONObject("result", new JSONObject()).optString("RequestId", null));
	}

	@Override
	protected HCMDataFileResponse getDetailsFromStatusResponse(String requestId, JSONObject response) {
		// Messages, logs and summary are fetched in parallel
		CompletableFuture<List<String>> messagesFuture = CompletableFuture.supplyAsync(() -> new OracleCloudHCMRequestMessagesFetcher(this.mEnvironment)
																																.withRestRequestClient(this.mRestRequest)
																																.fetch(requestId));
		CompletableFuture<List<String>> logsFuture = CompletableFuture.supplyAsync(() -> new OracleCloudRESTLogsFetcher(this.mEnvironment, this.mOutputDirectory)
																																.withRestRequestClient(this.mRestRequest)
																																.fetch(requestId));
		CompletableFuture<String> summaryFuture = CompletableFuture.supplyAsync(() -> this.mRequestSummaryDetailsFetcher.fetch(requestId));

		// Waits for all three tasks. If any of them throws, join throws a CompletionException and
		// no response is built, whereas the summary fetcher catches its own failures and returns a
		// text instead.
		CompletableFuture.allOf(messagesFuture, logsFuture, summaryFuture).join();

		// getString throws a JSONException when DataSetStatusCode is absent.
		String status = response.getString("DataSetStatusCode");
		return new HCMDataFileResponse(status, messagesFuture.join(), logsFuture.join(), summaryFuture.join());
	}

	@Override
	protected Set<String> getInProgressStatusCodes() {
		// Requests in any of these states still count as running, and every other code counts as
		// final.
		return Set.of("UNPROCESSED", "NOT_READY", "IN_PROGRESS");
	}

	@Override
	protected String getStatusDetailsUrl(String requestId) {
		return String.format("%s%s", "hcmRestApi/resources/11.13.18.05/dataLoadDataSets/", requestId);
	}

	@Override
	protected String getRequestStatusCodeFromResponse(JSONObject statusResponse) {
		return statusResponse.getString("DataSetStatusCode");
	}

	public void setSummaryDetailsFetcher(OracleCloudHCMRequestSummaryDetailsFetcher pFetcher) {
		// A null argument is ignored and the current fetcher stays in place.
		if(pFetcher != null) {
			this.mRequestSummaryDetailsFetcher = pFetcher;
		}
	}
}
