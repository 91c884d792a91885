/*
 * Runs the CSV, FBDI, HCM data file and data file migration types end to end. The helper builds a
 * context from StandInSupport for one object code and some records, runs
 * CSSOracleCloudMigrateOperation and reads its first output. StandInSupport and the output
 * directory are static, so all tests share them, and StandInSupport is closed once after the last
 * test. Results are judged by status and by fragments of the logs. One test instead points
 * OracleCloudRESTRequest at a local HTTP server.
 */
package jaltenix.css.oracle.cloud.migration;

import jaltenix.css.migration.MigrationExecutionContext;
import jaltenix.css.migration.MigrationUploadResponseObject;
import jaltenix.css.oracle.cloud.CSSOracleCloudMigrateOperation;
import jaltenix.css.oracle.cloud.StandInSupport;
import jaltenix.css.oracle.cloud.environment.OracleCloudEnvironment;
import jaltenix.css.oracle.cloud.migration.impl.hcmdatafile.rest.OracleCloudRESTRequest;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each migration type run through the operation against the stand-in, from the files its step writes. */
class MigrationUploadsTest {
   private static StandInSupport sStandIn;
   /**
    * Static, so one directory serves the whole class and files from earlier tests remain in it;
    * the CSV test therefore finds its file by name rather than by a fixed path.
    */
   @TempDir
   static Path sOutput;

   @BeforeAll
   static void start() throws Exception {
      sStandIn = new StandInSupport();
   }

   @AfterAll
   static void stop() {
      sStandIn.close();
   }

   /** Runs one step of the migration object over the records; its response. */
   @SafeVarargs
   private static MigrationUploadResponseObject run(String pCode, Map<String, Object>... pRecords) throws Exception {
      MigrationExecutionContext context = sStandIn.migration(sOutput, Map.of("LEDGER_ID", "1"), pCode, pRecords);
      // Only the first output is read; any other output type in that position would fail the cast.
      return (MigrationUploadResponseObject) new CSSOracleCloudMigrateOperation(context).run().getOutputs().get(0);
   }

   private static Map<String, Object> lookup(String pCode) {
      // The code also builds the meaning, so lookup("NIGHT") gives MEANING "NIGHT shift", which
      // the CSV test looks for in the written file.
      return Map.of("LOOKUP_TYPE", "CSS_SHIFT", "LOOKUP_CODE", pCode, "MEANING", pCode + " shift", "ENABLED_FLAG", "Y");
   }

   @Test
   void csvImportsEachLookupRow() throws Exception {
      MigrationUploadResponseObject response = run("CLOUD_LOOKUPS_CSV", lookup("DAY"), lookup("NIGHT"));
      assertEquals("COMPLETED", response.getStatus(), response.getUserLogs());
      assertTrue(response.getUserLogs().contains("FND_LOOKUP_VALUE: 2 rows read, 2 imported, 0 in error"), response.getUserLogs());
      try (var files = Files.walk(sOutput)) {
         Path csv = files.filter(p -> p.endsWith("FND_LOOKUP_VALUE.csv")).findFirst().orElseThrow();
         // Besides the meaning and flag from the record, the row must carry US and AMERICAN
         // columns the record never supplied, with every value double-quoted.
         assertTrue(Files.readString(csv).contains("\"NIGHT shift\",\"Y\",\"US\",\"AMERICAN\""));
      }
   }

   @Test
   void fbdiLoadsEachJournalLine() throws Exception {
      Map<String, Object> line = Map.of("ACCOUNTING_DATE", "2024/05/31", "SEGMENT1", "01", "SEGMENT2", "1000", "ENTERED_DR", "10");
      MigrationUploadResponseObject response = run("CLOUD_JOURNALS_FBDI", line, line);
      assertEquals("SUCCEEDED", response.getStatus(), response.getUserLogs());
      // (?s) lets .* cross newlines, and the text between GlInterface_ and .csv is left open, so
      // only the counts are pinned.
      assertTrue(response.getUserLogs().matches("(?s).*GlInterface_.*\\.csv: 2 rows read, 2 loaded into the interface table, 0 in error.*"), response.getUserLogs());
   }

   @Test
   void hcmLoadsGoodWorkerAndReportsLineMissingItsStartDate() throws Exception {
      MigrationUploadResponseObject response = run("CLOUD_WORKERS_HCM",
            Map.of("PERSON_NUMBER", "300", "START_DATE", "2024/06/01", "LAST_NAME", "Miller", "PERSON_DFF", "Hobby: Chess"),
            Map.of("PERSON_NUMBER", "301", "START_DATE", "", "LAST_NAME", "Nguyen",
                  "PERSON_DFF", "Hobby: Reading\nContext Value: United States\nApplication: GL"));
      // One bad worker puts the whole response into ORA_IN_ERROR, even though the other worker
      // loads.
      assertEquals("ORA_IN_ERROR", response.getStatus());
      String summary = response.getUserLogs();
      // Counts are per file line, not per record: the detailed log reports 4 data lines for the 2
      // workers, with 2 loaded and 2 in error.
      assertTrue(summary.contains("Load: Number of Lines Loaded: 2\n") && summary.contains("Import: Number of Lines in Error: 2\n"), summary);
      // The line shows the key CSS_301 beside person number 301, an empty start date field, and
      // the Hobby value Reading in its own column.
      assertTrue(summary.contains("Line Details: MERGE|Worker|CSS|CSS_301|301||US|Reading|101\n"), summary);
      assertTrue(response.getDetailedLogs().contains("[ERROR] Worker.dat Line 5 (Worker): CSS_301 - EffectiveStartDate is required"), response.getDetailedLogs());
      // Detailed log lines end in the platform line separator, whereas the user summary above uses
      // \n.
      assertTrue(response.getDetailedLogs().contains("Worker.dat line 2 (Worker): loaded MERGE|Worker|CSS|CSS_300|300|2024/06/01||Chess|" + System.lineSeparator())
            && response.getDetailedLogs().contains("Worker.dat: 4 data lines read, 2 imported and loaded, 2 in error"), response.getDetailedLogs());
   }

   @Test
   @SuppressWarnings("unchecked")
   void hcmMessagesKeepTheServersFileAndLineOrder() throws Exception {
      Map<String, Object>[] workers = IntStream.range(0, 8).mapToObj(i -> Map.of("PERSON_NUMBER", "40" + i, "START_DATE", "",
            "LAST_NAME", "Doe", "PERSON_DFF", "Hobby: Chess")).toArray(Map[]::new);
      String logs = run("CLOUD_WORKERS_HCM", workers).getDetailedLogs();
      List<Integer> lines = Pattern.compile("\\[ERROR] Worker.dat Line (\\d+) ").matcher(logs).results().map(m -> Integer.valueOf(m.group(1))).toList();
      assertEquals(16, lines.size(), logs);
      // The list equals its own sorted copy, so the messages appear in ascending line order.
      assertEquals(lines.stream().sorted().toList(), lines);
   }

   @Test
   void responseLabelledGzipThatIsNotGzipIsReadWholeAndNoContentIsEmpty() throws Exception {
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
         if (exchange.getRequestMethod().equals("DELETE")) {
            // Length -1 sends the 204 with no body at all.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
         }
         // Every other request is labelled gzip but gets plain JSON bytes; length 0 makes the body
         // chunked, with no declared size.
         exchange.getResponseHeaders().add("Content-Encoding", "gzip");
         exchange.sendResponseHeaders(200, 0);
         exchange.getResponseBody().write("{\"items\":[]}".getBytes(StandardCharsets.UTF_8));
         exchange.close();
      });
      server.start();
      try {
         HashMap<String, Serializable> properties = sStandIn.properties(StandInSupport.PASSWORD);
         properties.put(OracleCloudEnvironment.CSSORACLECLOUD_URL, "http://127.0.0.1:" + server.getAddress().getPort());
         OracleCloudRESTRequest request = new OracleCloudRESTRequest(new OracleCloudEnvironment("gzip", properties));
         assertEquals("{\"items\":[]}", request.sendRequest("items", "GET", null).toString());
         // A 204 with no body must give an empty result rather than a failure.
         assertTrue(request.sendRequest("items/1", "DELETE", null).isEmpty());
      }
      finally {
         server.stop(0);
      }
   }

   @Test
   void dataFileRunsEachRecord() throws Exception {
      MigrationUploadResponseObject response = run("CLOUD_LOOKUPS_DATA_FILE", lookup("DAY"), lookup("NIGHT"));
      // The data file type reports SUCCESS and a bare record count, rather than the per-file
      // counts of the other types.
      assertEquals("SUCCESS", response.getStatus());
      assertEquals("2 records processed", response.getUserLogs());
   }
}
