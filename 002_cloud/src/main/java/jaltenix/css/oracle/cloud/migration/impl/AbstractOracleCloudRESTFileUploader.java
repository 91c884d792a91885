/*
 * Runs a three-stage job against an Oracle Cloud REST endpoint. It uploads content to get a
 * content ID, starts a load and import with that ID to get a request ID, then polls a status URL
 * until the status leaves its in-progress codes. Subclasses supply the upload, the import, the
 * status URL, status extraction, in-progress codes and result mapping, while upload() fixes their
 * order and getRequestStatusDetails fixes the polling rules. All stages share one replaceable REST
 * client.
 */
package jaltenix.css.oracle.cloud.migration.impl;

import jaltenix.css.core.util.CoreUtils;
import jaltenix.css.migration.exception.MigrationAPIException;
import jaltenix.css.oracle.cloud.environment.OracleCloudEnvironment;
import jaltenix.css.oracle.cloud.migration.impl.hcmdatafile.rest.OracleCloudRESTRequest;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.json.JSONObject;

/**
 * This abstract class implements the methods to upload a file/zip to any endpoint using the REST API and loop
 * via another GET request until a job type is a terminal state.
 *
 */
public abstract class AbstractOracleCloudRESTFileUploader<T> {
  private static final FlexLogger LOG = FlexLogger.getLogger(AbstractOracleCloudRESTFileUploader.class.getName());
  /**
   * Passed to the retry helper, together with MAX_RETRY_SECONDS, as the interval and limit for
   * status polling.
   */
  private static final int RETRY_INTERVAL_SECONDS = 30;
  private static final int MAX_RETRY_SECONDS = 600;

  protected final OracleCloudEnvironment mEnvironment;

  protected OracleCloudRESTRequest mRestRequest;

  public AbstractOracleCloudRESTFileUploader(OracleCloudEnvironment pEnvironment) {
    mEnvironment = pEnvironment;

    this.mRestRequest = new OracleCloudRESTRequest(mEnvironment);
  }

  /**
   * A null argument is ignored, so the client created in the constructor stays in place.
   */
  public void setRestRequestClient(OracleCloudRESTRequest pRestRequest) {
    if (pRestRequest != null) this.mRestRequest = pRestRequest;
  }

  /**
   * Upload the zip file to the Oracle Cloud instance.
   *
   * @param pBase64Content The zip file as a base-64 encoded string.
   * @param pZipFileName   The zip file name.
   * @return The status of the job.
   */
  public T upload(String pBase64Content, String pZipFileName) {
    String methodName = "upload";
    LOG.logFinerEntering(methodName, pZipFileName);
    T response = null;
    // Any exception from the three stages other than MigrationAPIException is wrapped in one, so
    // callers handle a single type.
    try {
      String contentId = uploadZipFile(pBase64Content, pZipFileName);
      String requestId = loadAndImportContent(contentId);
      response = getRequestStatusDetails(requestId);
    } catch (MigrationAPIException e) {
      throw e;
    } catch (Exception e) {
      throw new MigrationAPIException(e);
    }

    LOG.logFinerExiting(methodName, response);
    return response;
  }

  /**
   * Uploads the zip file to the Oracle Cloud instance.
   *
   * @param base64Content Base64 encoded zip file content
   * @param zipFileName   Zip file name
   * @return Content ID
   */
  protected abstract String uploadZipFile(String base64Content, String zipFileName);

  protected abstract String loadAndImportContent(String contentId);

  protected T getRequestStatusDetails(String requestId) {
    String methodName = "getRequestStatusDetails";
    LOG.logFinerEntering(methodName, requestId);

    String getStatusUrl = getStatusDetailsUrl(requestId);
    Set<String> inProgressStatusCodes = getInProgressStatusCodes();

    // The predicate answers true for an exception whose message contains ERROR 404, for an empty
    // status, or for a status containing any in-progress code. The status is trimmed and
    // upper-cased before a substring match, so " queued " becomes QUEUED and matches a code QUEUE.
    // In-progress codes must therefore be given in upper case.
    JSONObject response = CoreUtils.useRetries(
            () -> mRestRequest.sendRequest(getStatusUrl, "GET", null, null, List.of(404))
            , (retryResponse, ex) -> {
              String statusCode = retryResponse != null ? getRequestStatusCodeFromResponse(retryResponse) : null;
              String status = FlexCommonUtils.isNotEmpty(statusCode) ? statusCode.trim().toUpperCase() : null;
              return ex != null ? ex.getMessage().toUpperCase().contains("ERROR 404")
                      : FlexCommonUtils.isEmpty(status) || inProgressStatusCodes.stream().anyMatch(status::contains);
            }, RETRY_INTERVAL_SECONDS, MAX_RETRY_SECONDS);
    // A null result is treated as the retry limit running out before a finished status arrived.
    if (response == null)
      throw new MigrationAPIException("Timeout occurred waiting for migration to complete. It may still complete successfully but we got tired of waiting.");

    // A response without a status code cannot be mapped to a result, so it is rejected before
    // getDetailsFromStatusResponse runs.
    if (FlexCommonUtils.isEmpty(getRequestStatusCodeFromResponse(response)))
      throw new MigrationAPIException(String.format("Could not retrieve status for migration request %s", requestId));

    T result = getDetailsFromStatusResponse(requestId, response);

    LOG.logFinerExiting(methodName, result);
    return result;
  }

  /**
   * Posts the body and extracts one attribute from the JSON reply with the supplied mapper. A null
   * response or an empty mapped value is logged at severe level and raised as a
   * MigrationAPIException that names the attribute.
   */
  protected String fetchAttributeValueForPOSTRequest(String pResourceURL, String pInputBody, String pContentType, String pAttributeName, Function<JSONObject, String> pAttributeValueMapper) {
    String methodName = "fetchAttributeForRequest";

    JSONObject response = mRestRequest.sendRequest(pResourceURL, "POST", pInputBody, pContentType);

    String attributeValue = "";

    if (response != null) {
      attributeValue = pAttributeValueMapper.apply(response);
    }

    if (FlexCommonUtils.isNotEmpty(attributeValue)) {
      LOG.logFiner(methodName, "Received {0} {1} in response", pAttributeName, attributeValue);
      return attributeValue;
    }

    LOG.logSevere(methodName, "{0} was missing from response body", pAttributeName);

    throw new MigrationAPIException(String.format("%s was missing from response body", pAttributeName));
  }

  protected abstract T getDetailsFromStatusResponse(String requestId, JSONObject response);

  protected abstract String getStatusDetailsUrl(String requestId);

  protected abstract String getRequestStatusCodeFromResponse(JSONObject response);

  protected abstract Set<String> getInProgressStatusCodes();
}
