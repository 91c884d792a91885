// Stand-in for the setup data export/import SOAP service (fscmService/SetupDataExportImportService) of an Oracle
// Fusion Cloud instance: imports a CSV package (ASM_SETUP_CSV_METADATA.xml and its CSV files) and reports per
// business object, answering as MIME multipart with the import log as an attachment.
package jaltenix.css.stubs.oraclecloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;


import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Answers the SOAP calls that submit a CSV import, poll it and fetch its result. Authorization is
 * checked first, then the SOAPAction header picks the operation. submitTaskCSVImport decodes the
 * Base64 zip, checks each business object's CSV at once and stores the resulting EssJob under a
 * new id in the shared mJobs map. The other two actions look that job up by processId. Every
 * answer, faults included, goes out through reply as a multipart/related envelope, and only
 * getTaskCSVImportResult attaches the import log.
 */
class SetupDataImportHandler implements HttpHandler {
   private static final String TYPES = "http://xmlns.oracle.com/apps/setup/migrator/setupDataExportImportService/types/";
   private static final String SERVICE = "http://xmlns.oracle.com/apps/setup/migrator/setupDataExportImportService/";
   private final OracleCloudStandIn mStandIn;

   SetupDataImportHandler(OracleCloudStandIn pStandIn) {
      mStandIn = pStandIn;
   }

   @Override
   public void handle(HttpExchange pExchange) throws IOException {
      if (!mStandIn.isAuthorized(pExchange)) {
         reply(pExchange, 401, fault("Authentication failed: invalid user name or password"), null);
         return;
      }
      String action = String.valueOf(pExchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
      try {
         Document request = OracleCloudStandIn.parseXml(OracleCloudStandIn.readBody(pExchange).getBytes(StandardCharsets.UTF_8));
         if (action.endsWith("submitTaskCSVImport")) {
            long processId = mStandIn.nextId();
            mStandIn.mJobs.put(processId, importPackage(Base64.getDecoder().decode(OracleCloudStandIn.text(request.getDocumentElement(), "FileContent").trim())));
            reply(pExchange, 200, response(action, "<ns1:ProcessId>" + processId + "</ns1:ProcessId>"), null);
            return;
         }
         String processId = OracleCloudStandIn.text(request.getDocumentElement(), "processId");
         OracleCloudStandIn.EssJob process = processId != null && processId.trim().matches("\\d+") ? mStandIn.mJobs.get(Long.parseLong(processId.trim())) : null;
         if (process == null) {
            reply(pExchange, 500, fault("Unknown import process " + processId), null);
         } else if (action.endsWith("isImportProcessComplete")) {
            // The import already finished inside the submit call, so completion is always true
            // here; the real service runs the import as a process and can answer false until that
            // process ends.
            reply(pExchange, 200, response(action, "true"), null);
         } else if (action.endsWith("getTaskCSVImportResult")) {
            reply(pExchange, 200, response(action, "<ns1:ProcessId>" + processId.trim() + "</ns1:ProcessId><ns1:StatusCode>" + process.status() + "</ns1:StatusCode>"), process.log());
         } else {
            reply(pExchange, 500, fault("Unknown SOAPAction " + action), null);
         }
      } catch (Exception e) {
         reply(pExchange, 500, fault("Invalid request: " + e.getMessage()), null);
      }
   }

   /** Reads each business object of the metadata file from its CSV file; a row whose column count differs from the header is in error. */
   private OracleCloudStandIn.EssJob importPackage(byte[] pZip) throws Exception {
      Map<String, byte[]> files = OracleCloudStandIn.unzip(pZip);
      byte[] metadata = files.get("ASM_SETUP_CSV_METADATA.xml");
      if (metadata == null) {
         return new OracleCloudStandIn.EssJob("ERROR", null, "ASM_SETUP_CSV_METADATA.xml is missing from the package\n", List.of());
      }
      StringBuilder log = new StringBuilder();
      boolean hasErrors = false;
      NodeList objects = OracleCloudStandIn.parseXml(metadata).getElementsByTagNameNS("*", "MigrationProcessBusinessObjectCSVMetadataVORow");
      for (int i = 0; i < objects.getLength(); i++) {
         String name = OracleCloudStandIn.text((Element) objects.item(i), "BusinessObjectShortName");
         byte[] csv = files.entrySet().stream().filter(file -> file.getKey().equalsIgnoreCase(name + ".csv")).map(Map.Entry::getValue).findFirst().orElse(null);
         if (csv == null) {
            hasErrors = true;
            log.append(String.format("%s: error, the package holds no file %s.csv%n", name, name));
            continue;
         }
         List<CSVRecord> records = CSVFormat.DEFAULT.parse(new StringReader(new String(csv, StandardCharsets.UTF_8))).getRecords();
         int errors = 0;
         for (CSVRecord row : records.subList(Math.min(1, records.size()), records.size())) {
            if (row.size() != records.get(0).size()) {
               errors++;
               log.append(String.format("%s row %s: error, %s values but the header has %s columns%n", name, row.getRecordNumber(), row.size(), records.get(0).size()));
            }
         }
         hasErrors |= errors > 0;
         int rows = Math.max(0, records.size() - 1);
         log.append(String.format("%s: %s rows read, %s imported, %s in error%n", name, rows, rows - errors, errors));
      }
      return new OracleCloudStandIn.EssJob(hasErrors ? "COMPLETED_ERRORS" : "COMPLETED", null, log.toString(), List.of());
   }

   private static String response(String pAction, String pResult) {
      return String.format("<ns0:%sResponse xmlns:ns0=\"%s\"><result xmlns=\"%s\" xmlns:ns1=\"%s\">%s</result></ns0:%sResponse>", pAction, TYPES, TYPES, SERVICE, pResult, pAction);
   }

   private static String fault(String pMessage) {
      return "<env:Fault><faultcode>env:Server</faultcode><faultstring>" + pMessage.replace("&", "&amp;").replace("<", "&lt;") + "</faultstring></env:Fault>";
   }

   /** A multipart/related answer: the SOAP envelope, then the attachment when there is one. */
   private void reply(HttpExchange pExchange, int pStatus, String pBody, String pAttachment) throws IOException {
      String boundary = "----=_Part_" + mStandIn.nextId();
      StringBuilder body = new StringBuilder("--").append(boundary)
            .append("\r\nContent-Type: application/xop+xml;charset=UTF-8;type=\"text/xml\"\r\nContent-Transfer-Encoding: 8bit\r\nContent-ID: <root>\r\n\r\n")
            .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"><env:Header/><env:Body>")
            .append(pBody).append("</env:Body></env:Envelope>\r\n");
      if (pAttachment != null) {
         body.append("--").append(boundary).append("\r\nContent-Type: text/plain;charset=UTF-8\r\nContent-Transfer-Encoding: 8bit\r\nContent-ID: <log>\r\n\r\n")
               .append(pAttachment).append("\r\n");
      }
      body.append("--").append(boundary).append("--\r\n");
      OracleCloudStandIn.send(pExchange, pStatus, "multipart/related; type=\"application/xop+xml\"; boundary=\"" + boundary + "\"; start=\"<root>\"; start-info=\"text/xml\"", body.toString());
   }
}
