// Stand-in for the HCM data loader REST resource (hcmRestApi .../dataLoadDataSets) of an Oracle Fusion Cloud
// instance: stores uploaded zips, imports their .dat files line by line against each object's METADATA line,
// fills the hrc_dl_* tables and answers the data set's status and messages.
package jaltenix.css.stubs.oraclecloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.json.JSONArray;
import org.json.JSONObject;

class HcmDataLoaderHandler implements HttpHandler {
   /** The .dat format: pipe-delimited, unquoted, backslash escapes. */
   private static final CSVFormat DAT_FORMAT = CSVFormat.DEFAULT.builder().setDelimiter('|').setQuote(null).setEscape('\\').build();
   private final OracleCloudStandIn mStandIn;

   HcmDataLoaderHandler(OracleCloudStandIn pStandIn) {
      mStandIn = pStandIn;
   }

   @Override
   public void handle(HttpExchange pExchange) throws IOException {
      String path = pExchange.getRequestURI().getPath().replaceFirst("^.*/dataLoadDataSets/?", "");
      if (!mStandIn.isAuthorized(pExchange)) {
         OracleCloudStandIn.send(pExchange, 401, "text/plain", "Unauthorized");
      } else if ("POST".equals(pExchange.getRequestMethod())) {
         JSONObject body = new JSONObject(OracleCloudStandIn.readBody(pExchange));
         JSONObject result = new JSONObject();
         if (path.equals("action/uploadFile")) {
            String contentId = "UCMFA" + mStandIn.nextId();
            mStandIn.mDocuments.put(contentId, Base64.getDecoder().decode(body.getString("content")));
            result.put("ContentId", contentId);
         } else if (path.equals("action/createFileDataSet") && mStandIn.mDocuments.containsKey(body.optString("contentId"))) {
            long requestId = mStandIn.nextId();
            try {
               // Import and load run to the end inside this createFileDataSet call, and the data
               // set's final status is stored before the RequestId is answered; on Oracle Fusion
               // Cloud, HCM Data Loader processes the data set in the background while the caller
               // polls.
               mStandIn.mJobs.put(requestId, importAndLoad(requestId, mStandIn.mDocuments.get(body.getString("contentId"))));
            } catch (SQLException e) {
               OracleCloudStandIn.send(pExchange, 500, "text/plain", e.getMessage());
               return;
            }
            result.put("RequestId", String.valueOf(requestId));
         } else {
            OracleCloudStandIn.send(pExchange, 400, "text/plain", "Unknown action or content: " + path);
            return;
         }
         OracleCloudStandIn.send(pExchange, 200, "application/json", new JSONObject().put("result", result).toString());
      } else {
         String[] parts = path.split("/");
         OracleCloudStandIn.EssJob job = parts[0].matches("\\d+") ? mStandIn.mJobs.get(Long.parseLong(parts[0])) : null;
         if (job == null) {
            OracleCloudStandIn.send(pExchange, 404, "text/plain", "Not Found");
         } else if (path.endsWith("/child/messages")) {
            OracleCloudStandIn.send(pExchange, 200, "application/json", new JSONObject().put("items", new JSONArray(job.messages()))
                  .put("count", job.messages().size()).put("totalResults", job.messages().size()).put("hasMore", false).toString());
         } else {
            OracleCloudStandIn.send(pExchange, 200, "application/json", new JSONObject().put("RequestId", parts[0]).put("DataSetStatusCode", job.status()).toString());
         }
      }
   }

   /** The error for the first source key, key reference or EffectiveStartDate attribute the line leaves empty, else null. */
   private static String missingValue(CSVRecord pHeader, CSVRecord pLine) {
      for (int i = 2; i < pHeader.size(); i++) {
         if (pHeader.get(i).matches("SourceSystemOwner|SourceSystemId|.*\\(SourceSystemId\\)|EffectiveStartDate") && pLine.get(i).isBlank()) {
            return String.format("%s is required, but the line gives no value", pHeader.get(i));
         }
      }
      return null;
   }

   /** Imports each .dat file's data lines: a line whose object has no METADATA line, whose value count differs from it, or that leaves a key or EffectiveStartDate empty, is in error. */
   private OracleCloudStandIn.EssJob importAndLoad(long pRequestId, byte[] pZip) throws IOException, SQLException {
      StringBuilder log = new StringBuilder(String.format("HCM Data Loader import and load, request %s%n", pRequestId));
      List<JSONObject> messages = new ArrayList<>();
      int loaded = 0;
      int seq = 0;
      for (Map.Entry<String, byte[]> file : OracleCloudStandIn.unzip(pZip).entrySet()) {
         if (!file.getKey().toLowerCase().endsWith(".dat")) {
            continue;
         }
         Map<String, CSVRecord> metadata = new HashMap<>();
         int lines = 0;
         int errors = messages.size();
         String[] text = new String(file.getValue(), StandardCharsets.UTF_8).split("\\R");
         for (int i = 0; i < text.length; i++) {
            if (text[i].isBlank() || text[i].startsWith("COMMENT")) {
               continue;
            }
            CSVRecord line = DAT_FORMAT.parse(new StringReader(text[i])).getRecords().get(0);
            String object = line.size() > 1 ? line.get(1) : "";
            if ("METADATA".equalsIgnoreCase(line.get(0))) {
               metadata.put(object, line);
               continue;
            }
            lines++;
            CSVRecord header = metadata.get(object);
            // The user key: the line's source system id, or for a child object its parent's.
            int key = header == null ? -1 : IntStream.range(2, header.size()).filter(k -> header.get(k).matches("SourceSystemId|.*\\(SourceSystemId\\)")).findFirst().orElse(-1);
            String userKey = key >= 0 && key < line.size() ? line.get(key) : line.size() > 2 ? line.get(2) : "";
            long lineId = mStandIn.nextId();
            mStandIn.update("INSERT INTO hrc_dl_file_lines (line_id, request_id, seq_num, text) VALUES (?, ?, ?, ?)", lineId, pRequestId, ++seq, text[i]);
            mStandIn.update("INSERT INTO hrc_dl_file_rows (row_id, line_id, logical_line_id, ui_user_key) VALUES (?, ?, ?, ?)", lineId, lineId, lineId, userKey);
            String error = header == null ? String.format("No METADATA line precedes the %s line", object)
                  : line.size() != header.size() ? String.format("The line has %s values but the METADATA line for %s names %s attributes", line.size() - 2, object, header.size() - 2)
                  : missingValue(header, line);
            if (error == null) {
               loaded++;
               log.append(String.format("%s line %s (%s): loaded %s%n", file.getKey(), i + 1, object, text[i]));
               continue;
            }
            mStandIn.update("INSERT INTO hrc_dl_message_lines (message_source_table_name, message_source_line_id, message_type, msg_text) VALUES ('HRC_DL_FILE_ROWS', ?, 'ERROR', ?)", lineId, error);
            messages.add(new JSONObject().put("DatFileName", file.getKey()).put("BusinessObjectDiscriminator", object).put("FileLine", i + 1)
                  .put("ConcatenatedUserKey", userKey).put("MessageTypeCode", "ERROR").put("MessageText", error).put("MessageUserDetails", text[i]));
            log.append(String.format("%s line %s (%s): %s%n", file.getKey(), i + 1, object, error));
         }
         errors = messages.size() - errors;
         log.append(String.format("%s: %s data lines read, %s imported and loaded, %s in error%n", file.getKey(), lines, lines - errors, errors));
      }
      if (seq == 0) {
         messages.add(new JSONObject().put("MessageTypeCode", "ERROR").put("MessageText", "The zip file holds no .dat data line"));
         log.append("The zip file holds no .dat data line\n");
      }
      int errors = messages.size();
      String status = errors > 0 ? "ORA_IN_ERROR" : "ORA_SUCCESS";
      mStandIn.update("INSERT INTO hrc_dl_data_sets VALUES (?, ?, ?, 'ORA_SUCCESS', ?, 'ORA_SUCCESS', ?, 'N', ?, ?, ?, 0, ?, 0, 0)",
            pRequestId, "Request " + pRequestId, status, status, status, loaded, errors, errors, loaded);
      return new OracleCloudStandIn.EssJob(status, null, log.toString(), messages);
   }
}
