/*
 * Uploads a zipped FBDI file to the ERP integrations REST resource, submits an ESS import job for
 * it, and turns that job's status into a status plus log lines. The document id returned by
 * uploadZipFile is what loadAndImportContent places in the ESS parameters, and the request id it
 * returns is what the status methods take. The status and in-progress codes come from the first
 * item of an erpintegrations finder response. A job is reported as ERROR when any nested child
 * process reports an error, even if the parent status says otherwise.
 */
package jaltenix.css.oracle.cloud.migration.impl.fbdi.rest;

import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.oracle.cloud.environment.OracleCloudEnvironment;
import jaltenix.css.oracle.cloud.migration.impl.AbstractOracleCloudRESTFileUploader;
import jaltenix.css.oracle.cloud.migration.impl.OracleCloudRESTLogsFetcher;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;

public class OracleCloudFBDIFileUploader extends AbstractOracleCloudRESTFileUploader<OracleCloudFBDIFileUploader.FBDIRESTResponse> {
    private static final FlexLogger LOG = FlexLogger.getLogger(OracleCloudFBDIFileUploader.class.getName());

    /**
     * Final outcome of one import request: the status code and the log lines fetched for it.
     */
    public record FBDIRESTResponse(String status, List<String> logs) {
        public String getLogsAsString() {
            // A null or empty list gives an empty string; otherwise the lines are joined with the
            // platform line separator.
            if(FlexCommonUtils.isNotEmpty(logs)) {
                return FlexCommonUtils.toString(logs, System.lineSeparator());
            }
            return "";
        }

        @Override
        public String toString() {
            // Prints only the number of log lines, not their text, and prints "null" when the list
            // is missing.
            return String.format("Status: %s; Logs: %s", status, logs == null ? "null" : logs.size());
        }
    }

    /**
     * Supplies the document account, the job package, the job definition and the FBDI job name
     * used in the request bodies.
     */
    private final MigrationObject mMigrationObject;
    /**
     * Passed to the logs fetcher.
     */
    private final Path mOutputDirectory;

    public OracleCloudFBDIFileUploader(OracleCloudEnvironment pEnvironment, Path pOutputDirectory, MigrationObject pMigrationObject) {
        super(pEnvironment);
        mMigrationObject = pMigrationObject;
        mOutputDirectory = pOutputDirectory;
    }

    @Override
    protected String uploadZipFile(String pBase64Content, String pZipFileName) {
        String methodName = "uploadZipFile";
        // Construct the input body with the base64 content and metadata
        String inputBody = """
                {
                   "OperationName": "uploadFileToUCM",
                   "DocumentContent": "%s",
                   "FileName": "%s",
                   "ContentType": "zip",
                   "DocumentAccount": "%s"
                }
                """.trim().formatted(pBase64Content, pZipFileName, mMigrationObject.getCsvObjectName(), pZipFileName);

        // Send the POST request to upload the file
        LOG.logInfo(methodName, "Uploading {0}...", new Object[]{pZipFileName});
        // The document id is read with optString, so a response without DocumentId yields an empty
        // string rather than an exception.
        return fetchAttributeValueForPOSTRequest("fscmRestApi/resources/latest/erpintegrations", inputBody, "application/json", "DocumentId", response -> response.optString("DocumentId"));
    }

    @Override
    protected String loadAndImportContent(String id) {
        String methodName = "uploadZipFile";
        // ESSParameters becomes "<fbdiJob>, <id>, N, N"; for example, FBDI job "X" and document
        // 123 give "X, 123, N, N".
        String inputBody = """
          {
             "OperationName": "submitESSJobRequest",
             "JobPackageName": "%s",
             "JobDefName": "%s",
             "ESSParameters": "%s, %s, N, N"
          }
        """.trim().formatted(mMigrationObject.getJobPackage(), mMigrationObject.getJobDefinition(), mMigrationObject.getFbdiJob(), id);

        // Send the POST request
        LOG.logInfo(methodName, "Submitting import job for document {0}...", new Object[]{id});
        // Returns the ESS request id that the status methods later take as requestId.
        return fetchAttributeValueForPOSTRequest("fscmRestApi/resources/latest/erpintegrations", inputBody, "application/json", "ReqstId", response -> response.optString("ReqstId"));
    }

    @Override
    protected FBDIRESTResponse getDetailsFromStatusResponse(String requestId, JSONObject response) {
        // Logs and status are fetched concurrently on the common pool, and both tasks share
        // mRestRequest.
        CompletableFuture<List<String>> logsFuture = CompletableFuture.supplyAsync(() -> new OracleCloudRESTLogsFetcher(mEnvironment, mOutputDirectory).withRestRequestClient(mRestRequest).fetch(requestId));
        CompletableFuture<String> statusFuture = CompletableFuture.supplyAsync(() -> {
            JSONObject requestDetailsResponse = mRestRequest.sendRequest(String.format("fscmRestApi/resources/latest/erpintegrations?finder=ESSExecutionDetailsRF;requestId=%s", requestId), "GET", null);
            // The base status comes from the response passed in; the execution details response
            // can only override it with ERROR.
            String status = getRequestStatusCodeFromResponse(response);
            String fullRequestAndChildStatuses = getRequestStatusCodeFromResponse(requestDetailsResponse);
            if(FlexCommonUtils.isNotEmpty(fullRequestAndChildStatuses)) {
                 // The RequestStatus of the details response is parsed as JSON text, and its
                 // JOBS.CHILD tree is searched; when either key is missing an empty default is
                 // used, so the status stays unchanged.
                 JSONObject jobs = new JSONObject(fullRequestAndChildStatuses).optJSONObject("JOBS", new JSONObject());
                 JSONArray childProcesses = jobs.optJSONArray("CHILD", new JSONArray());
                 if(hasErrorChildProcesses(childProcesses)) {
                     status = "ERROR";
                 }
            }
            return status;
        });
        // join rethrows a failure from either task as a CompletionException, so no partial
        // response is built.
        CompletableFuture.allOf(logsFuture, statusFuture).join();
        return new FBDIRESTResponse(statusFuture.join(), logsFuture.join());
    }

    /**
     * Depth-first search of the child tree: true as soon as any STATUS, after trimming and
     * upper-casing, contains ERROR at any depth. For example, " error " matches and "WARNING" does
     * not.
     */
    private boolean hasErrorChildProcesses(JSONArray pChildProcesses) {
        // An empty array returns false at once, which ends the recursion at leaf processes.
        if(FlexCommonUtils.isNotEmpty(pChildProcesses.toList())) {
            for(Object obj : pChildProcesses) {
                JSONObject child = (JSONObject) obj;
                String status = child.optString("STATUS", "").trim().toUpperCase();
                if(status.contains("ERROR")) {
                    return true;
                }
                JSONArray children = child.optJSONArray("CHILD", new JSONArray());
                if (hasErrorChildProcesses(children)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected String getStatusDetailsUrl(String requestId) {
        return String.format("fscmRestApi/resources/latest/erpintegrations?finder=ESSJobStatusRF;requestId=%s", requestId);
    }

    @Override
    protected String getRequestStatusCodeFromResponse(JSONObject statusResponse) {
        JSONArray items = statusResponse.optJSONArray("items", new JSONArray());
        // Only the first item is read; with no items the result is an empty string.
        JSONObject requestStatusDetails = items.optJSONObject(0, new JSONObject());
        return requestStatusDetails.optString("RequestStatus");
    }

    @Override
    protected Set<String> getInProgressStatusCodes() {
        // Statuses outside this set, including the empty string from a missing RequestStatus, are
        // not counted as in progress.
        return Set.of("WAIT", "PAUSED", "CANCELING", "READY", "PENDING_VALIDATION", "SCHEDULE_ENDED", "RETRYING", "RUNNING");
    }
}
