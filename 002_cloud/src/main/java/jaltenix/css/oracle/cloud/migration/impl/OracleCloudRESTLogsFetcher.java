/*
 * Downloads the log output of an Oracle Cloud integration request and returns the text of each log
 * file. fetch sends a GET to the job execution details finder for the request ID, and
 * unzipLogFiles turns the Base64 zip in the reply into files in the output directory, which fetch
 * then reads. The output directory is shared across calls, and withRestRequestClient can swap in
 * another REST client.
 */
package jaltenix.css.oracle.cloud.migration.impl;

import jaltenix.css.migration.exception.MigrationAPIException;
import jaltenix.css.oracle.cloud.environment.OracleCloudEnvironment;
import jaltenix.css.oracle.cloud.migration.impl.hcmdatafile.rest.OracleCloudRESTRequest;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;
import jaltenix.ff.common.core.utils.FlexFileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class for contacting the Oracle Cloud instance and downloading the log files from the migration process.
 *
 */
public class OracleCloudRESTLogsFetcher {
  private static final FlexLogger LOG = FlexLogger.getLogger(OracleCloudRESTLogsFetcher.class.getName());

  private final Path mOutputDirectory;

  private OracleCloudRESTRequest mRestRequest;

  public OracleCloudRESTLogsFetcher(OracleCloudEnvironment pEnvironment, Path pOutputDirectory) {
    mOutputDirectory = pOutputDirectory;
    mRestRequest = new OracleCloudRESTRequest(pEnvironment);
  }

  /**
   * Replaces the client without any check and returns this for chaining.
   */
  public OracleCloudRESTLogsFetcher withRestRequestClient(OracleCloudRESTRequest restRequest) {
    this.mRestRequest = restRequest;
    return this;
  }

  /**
   * Fetches the logs from the Oracle Cloud instance about the status of the migration.
   *
   * @param requestId The ID of the request to fetch
   * @return A List of Strings containing the logs from the migration tool, or an empty list is returned if nothing
   * was fetched
   */
  public List<String> fetch(String requestId) {
    final String methodName = "fetch";
    LOG.logFinerEntering(methodName, requestId);

    List<String> logFileContent = new ArrayList<>();
    try {
      String getUrl = String.format("fscmRestApi/resources/11.13.18.05/erpintegrations?finder=ESSJobExecutionDetailsRF;requestId=%s,fileType=Log", requestId);

      JSONObject downloadLogsResponse = mRestRequest.sendRequest(getUrl, "GET", null);
      // A null response leaves the list empty, which matches the documented empty-list result.
      if (downloadLogsResponse != null) {
        File[] logFiles = unzipLogFiles(downloadLogsResponse);
        if (FlexCommonUtils.isNotEmpty(logFiles)) {
          for (File logFile : logFiles) {
            // Each file is read whole as UTF-8 text, in the order the listing returns the files.
            logFileContent.add(IOUtils.toString(logFile.toURI(), StandardCharsets.UTF_8));
          }
          LOG.logInfo(methodName, "Retrieved {0} log files for request {1}", logFileContent.size(), requestId);
        } else {
          LOG.logInfo(methodName, "No log files were retrieved for request {0}", requestId);
        }
      }
    } catch (MigrationAPIException e) {
      throw e;
    } catch (Exception e) {
      // Other exceptions, including IO errors while reading the files, are wrapped so that callers
      // see only MigrationAPIException.
      throw new MigrationAPIException(e);
    }

    LOG.logFinerExiting(methodName, logFileContent.size());
    return logFileContent;
  }

  @Nullable
  private File[] unzipLogFiles(JSONObject downloadLogsResponse) throws FlexCheckedException {
    final String methodName = "unzipLogFiles";
    LOG.logFinestEntering(methodName, downloadLogsResponse);

    JSONArray items = downloadLogsResponse.getJSONArray("items");
    // With no items there is nothing to unzip, and fetch checks for this null return with
    // isNotEmpty.
    if (items == null || FlexCommonUtils.isEmpty(items.toList())) return null;

    File outputDir = this.mOutputDirectory.toFile();
    FlexFileUtils.ensureDirectory(outputDir);

    // The name is fixed, so each call overwrites the previous download in the same directory.
    String logsPath = Paths.get(outputDir.getPath(), "output_log.zip").toString();
    File logZip = new File(logsPath);

    // Only the first item is used, and its DocumentContent holds the Base64-encoded zip.
    JSONObject log = (JSONObject) items.get(0);

    byte[] logBytes = Base64.getDecoder().decode(log.getString("DocumentContent"));
    FlexFileUtils.writeBytesToFile(logZip, logBytes);

    FlexFileUtils.unZip(logZip, outputDir);

    // The temporary zip is deleted once its entries have been extracted.
    FlexFileUtils.deleteFileSafely(logZip);

    // Returns the files in the output directory that match the log extension, which fetch then
    // reads one by one.
    File[] logFiles = FlexFileUtils.getListOfFilesMatchingExt(outputDir, "log");

    LOG.logFinestExiting(methodName, logFiles);
    return logFiles;
  }
}
