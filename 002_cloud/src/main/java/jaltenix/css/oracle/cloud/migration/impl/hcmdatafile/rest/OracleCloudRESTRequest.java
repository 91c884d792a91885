/*
 * Sends a single HTTP request to an Oracle Cloud REST resource and returns the body as JSON. The
 * resource path is made absolute by getFullUrl, and the Authorization header comes from
 * getAuthHeader, both inherited from the base request class. A 2xx response is parsed, codes the
 * caller lists as ignored return null, and other codes and I/O failures become
 * MigrationAPIException. The body is decoded according to its Content-Encoding before parsing.
 */
package jaltenix.css.oracle.cloud.migration.impl.hcmdatafile.rest;

import jaltenix.css.migration.exception.MigrationAPIException;
import jaltenix.css.oracle.cloud.environment.OracleCloudEnvironment;
import jaltenix.css.oracle.cloud.migration.impl.OracleCloudHTTPRequest;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class OracleCloudRESTRequest extends OracleCloudHTTPRequest {
	private static final FlexLogger LOG = FlexLogger.getLogger(OracleCloudRESTRequest.class.getName());
	/**
	 * Content type that the uploader sends with its action POST requests.
	 */
	public static final String ORACLE_APPLICATION_JSON_CONTENT_TYPE = "application/vnd.oracle.adf.action+json";

	public OracleCloudRESTRequest(OracleCloudEnvironment pEnvironment) {
		super(pEnvironment);
	}

	/**
	 * Uses the default JSON content type and no ignored status codes.
	 */
	public JSONObject sendRequest(String pResourceUrl, String pMethod, @Nullable String pInputBody) {
		return sendRequest(pResourceUrl, pMethod, pInputBody, null, null);
	}

	public JSONObject sendRequest(String pResourceUrl, String pMethod, @Nullable String pInputBody, @Nullable String pContentTypeHeader) {
		return sendRequest(pResourceUrl, pMethod, pInputBody, pContentTypeHeader, null);
	}

	/**
	 * Returns null only when the status code is in pIgnoreErrorStatusCodes, and an empty object
	 * for a 2xx response with a blank body.
	 */
	@Nullable
	public JSONObject sendRequest(String pResourceUrl, String pMethod, @Nullable String pInputBody, @Nullable String pContentTypeHeader, @Nullable List<Integer> pIgnoreErrorStatusCodes) {
		String methodName = "sendRequest";
		LOG.logFinestEntering(methodName, pResourceUrl, pMethod);
		JSONObject response = new JSONObject();
		String fullUrl = getFullUrl(pResourceUrl);
		// A new HttpClient is created for every call.
		HttpClient client = HttpClient.newHttpClient();
		// Content-Type falls back to application/json. Gzip is requested, and parseHttpResponse
		// undoes it through getResponseStream.
		HttpRequest.Builder builder = HttpRequest.newBuilder().uri(URI.create(fullUrl))
																.header("Content-Type", FlexCommonUtils.isNotEmpty(pContentTypeHeader) ? pContentTypeHeader : "application/json")
																.header("Authorization", this.getAuthHeader())
																.header("Accept-Encoding", "gzip");

		// A null or empty body sends no content, as for a GET.
		if(FlexCommonUtils.isNotEmpty(pInputBody)) {
			builder.method(pMethod, HttpRequest.BodyPublishers.ofString(pInputBody));
		} else {
			builder.method(pMethod, HttpRequest.BodyPublishers.noBody());
		}

		LOG.logInfo(methodName, "Sending {0} request to {1}", pMethod, fullUrl);
		HttpRequest request = builder.build();
		try {
			List<Integer> ignoreStatusCodes = FlexCommonUtils.isNotEmpty(pIgnoreErrorStatusCodes) ? pIgnoreErrorStatusCodes : new ArrayList<>();
			HttpResponse<InputStream> httpResponse = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
			int responseCode = httpResponse.statusCode();
			LOG.logInfo(methodName, "Response code: {0}", responseCode);
			// The body is read before the status check, so error messages can include it and the
			// stream is always consumed.
			String responseString = parseHttpResponse(httpResponse);

			// && binds tighter than ||, so the test means "2xx, or a listed code". A listed code
			// wins even inside 2xx: with [404] listed, a 404 returns null instead of throwing.
			if (responseCode >= 200 && responseCode < 300 || ignoreStatusCodes.contains(responseCode)) {
				if (ignoreStatusCodes.contains(responseCode)) {
					response = null;
				} else {
					// A 2xx response without content, such as a 204, gives an empty object.
					response = responseString.isBlank() ? new JSONObject() : new JSONObject(responseString);
				}
			} else {
				// 401, 403 and 404 use fixed texts, and every other code's message includes the
				// status, the URL and the response body.
				switch (responseCode) {
					case 401 ->
						throw new MigrationAPIException("Error 401 Unauthorized: You are not logged in or have wrong credentials.");
					case 403 ->
						throw new MigrationAPIException("Error 403 Forbidden: You are logged in, but you do not have permission.");
					case 404 ->
						throw new MigrationAPIException("Error 404 Not Found");
					default ->
						throw new MigrationAPIException(String.format("Error %s from (%s) - %s", responseCode, fullUrl, responseString));
				}
			}
		} catch(InterruptedException | IOException e) {
			// An interrupt is wrapped, and the thread's interrupt flag is restored for the caller.
			if (e instanceof InterruptedException)
				Thread.currentThread().interrupt();
			throw new MigrationAPIException(e);
		}
		LOG.logFinestExiting(methodName, response);
		return response;
	}

	private String parseHttpResponse(HttpResponse<InputStream> pResponse) throws IOException {
		// A missing header becomes an empty string, which is passed on to getResponseStream.
		String encoding = pResponse.headers().firstValue("Content-Encoding").orElse("");
		InputStream body = pResponse.body();
		// The body and its decoder are closed once read, so the connection is released.
		try (body; InputStream is = this.getResponseStream(body, encoding)) {
			// When no stream is returned, the body counts as blank, and sendRequest turns a blank
			// 2xx body into an empty object.
			if(is == null) {
				return "";
			}
			return IOUtils.toString(is, StandardCharsets.UTF_8);
		}
	}
}
