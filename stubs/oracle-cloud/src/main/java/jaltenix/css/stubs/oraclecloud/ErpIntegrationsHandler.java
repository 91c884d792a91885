// Stand-in for the ERP integrations REST resource (fscmRestApi .../erpintegrations) of an Oracle Fusion Cloud
// instance: stores uploaded FBDI zips, runs the import job over their csv files and answers its status and logs.
package jaltenix.css.stubs.oraclecloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.json.JSONArray;
import org.json.JSONObject;

class ErpIntegrationsHandler implements HttpHandler {
   private final OracleCloudStandIn mStandIn;
   private final Set<String> mStatusAsked = ConcurrentHashMap.newKeySet();

   ErpIntegrationsHandler(OracleCloudStandIn pStandIn) {
      mStandIn = pStandIn;
   }

   @Override
   public void handle(HttpExchange pExchange) throws IOException {
      if (!mStandIn.isAuthorized(pExchange)) {
         OracleCloudStandIn.send(pExchange, 401, "text/plain", "Unauthorized");
      } else if (!pExchange.getRequestURI().getPath().endsWith("/erpintegrations")) {
         OracleCloudStandIn.send(pExchange, 404, "text/plain", "Not Found");
      } else if ("POST".equals(pExchange.getRequestMethod())) {
         post(pExchange, new JSONObject(OracleCloudStandIn.readBody(pExchange)));
      } else {
         get(pExchange);
      }
   }

   private void post(HttpExchange pExchange, JSONObject pBody) throws IOException {
      long id = mStandIn.nextId();
      switch (pBody.optString("OperationName")) {
         case "uploadFileToUCM" -> {
            mStandIn.mDocuments.put(String.valueOf(id), Base64.getDecoder().decode(pBody.getString("DocumentContent")));
            pBody.remove("DocumentContent");
            pBody.put("DocumentId", String.valueOf(id));
         }
         case "submitESSJobRequest" -> {
            // ESSParameters: the import job, the document id, then its flags.
            String[] parameters = pBody.optString("ESSParameters").split(",");
            byte[] document = parameters.length > 1 ? mStandIn.mDocuments.get(parameters[1].trim()) : null;
            // The whole import runs here, before the 201 answer, so the job's status, child jobs
            // and log are fixed when the job is submitted; on Oracle Fusion Cloud the ESS job runs
            // asynchronously after the request is accepted.
            mStandIn.mJobs.put(id, load(id, pBody.optString("JobDefName"), document));
            pBody.put("ReqstId", String.valueOf(id));
         }
         default -> {
            OracleCloudStandIn.send(pExchange, 400, "text/plain", "Unknown OperationName " + pBody.optString("OperationName"));
            return;
         }
      }
      OracleCloudStandIn.send(pExchange, 201, "application/json", pBody.toString());
   }

   /** Answers the finders: finder=Name;key=value,key=value. */
   private void get(HttpExchange pExchange) throws IOException {
      String query = URLDecoder.decode(String.valueOf(pExchange.getRequestURI().getRawQuery()), StandardCharsets.UTF_8);
      String[] finder = query.replaceFirst("^finder=", "").split(";", 2);
      Map<String, String> parameters = new HashMap<>();
      for (String parameter : finder.length > 1 ? finder[1].split(",") : new String[0]) {
         String[] pair = parameter.split("=", 2);
         parameters.put(pair[0].trim(), pair.length > 1 ? pair[1].trim() : "");
      }
      String requestId = parameters.getOrDefault("requestId", "");
      OracleCloudStandIn.EssJob job = requestId.matches("\\d+") ? mStandIn.mJobs.get(Long.parseLong(requestId)) : null;
      JSONObject item = new JSONObject().put("ReqstId", requestId);
      switch (finder[0]) {
         // A job answers RUNNING to its first status request, as a real one does while it runs.
         case "ESSJobStatusRF" -> item.put("RequestStatus", job == null ? null : mStatusAsked.add(requestId) ? "RUNNING" : job.status());
         case "ESSExecutionDetailsRF" -> item.put("RequestStatus", job == null || job.jobs() == null ? null : job.jobs().toString());
         case "ESSJobExecutionDetailsRF" -> {
            if (job != null) {
               item.put("DocumentName", requestId + ".zip").put("FileType", parameters.get("fileType"))
                     .put("DocumentContent", OracleCloudStandIn.zipBase64(requestId + ".log", job.log()));
            }
         }
         default -> {
            OracleCloudStandIn.send(pExchange, 400, "text/plain", "Unknown finder " + finder[0]);
            return;
         }
      }
      if (job == null) {
         OracleCloudStandIn.send(pExchange, 404, "text/plain", "Request " + requestId + " was not found");
         return;
      }
      JSONArray items = new JSONArray().put(item);
      OracleCloudStandIn.send(pExchange, 200, "application/json", new JSONObject().put("items", items).put("count", 1).put("hasMore", false).toString());
   }

   /** The import job: one "Load File to Interface" child per csv file; FBDI files have no header, so a row whose value count differs from the first row's is in error. */
   private OracleCloudStandIn.EssJob load(long pRequestId, String pJobName, byte[] pZip) {
      StringBuilder log = new StringBuilder(String.format("%s (request %s)%n", pJobName, pRequestId));
      JSONArray children = new JSONArray();
      String status = "ERROR";
      try {
         if (pZip == null) {
            log.append("The document to import was not found in UCM\n");
         } else {
            for (Map.Entry<String, byte[]> file : OracleCloudStandIn.unzip(pZip).entrySet()) {
               if (!file.getKey().toLowerCase().endsWith(".csv")) {
                  continue;
               }
               List<CSVRecord> records = CSVFormat.DEFAULT.parse(new StringReader(new String(file.getValue(), StandardCharsets.UTF_8))).getRecords();
               int errors = 0;
               for (CSVRecord row : records) {
                  if (row.size() != records.get(0).size()) {
                     errors++;
                     log.append(String.format("%s row %s: %s values, but the first row has %s%n", file.getKey(), row.getRecordNumber(), row.size(), records.get(0).size()));
                  }
               }
               int rows = records.size();
               log.append(String.format("%s: %s rows read, %s loaded into the interface table, %s in error%n", file.getKey(), rows, rows - errors, errors));
               children.put(new JSONObject().put("JOBID", mStandIn.nextId()).put("JOBNAME", "Load File to Interface").put("DOCUMENTNAME", file.getKey())
                     .put("STATUS", errors > 0 ? "ERROR" : "SUCCEEDED"));
            }
            if (children.isEmpty()) {
               log.append("The zip holds no csv file\n");
            } else {
               status = "SUCCEEDED";
            }
         }
      } catch (IOException e) {
         log.append("The document could not be read: ").append(e.getMessage()).append('\n');
      }
      JSONObject jobs = new JSONObject().put("JOBID", pRequestId).put("JOBNAME", pJobName).put("STATUS", status).put("CHILD", children);
      return new OracleCloudStandIn.EssJob(status, new JSONObject().put("JOBS", jobs), log.toString(), List.of());
   }
}
