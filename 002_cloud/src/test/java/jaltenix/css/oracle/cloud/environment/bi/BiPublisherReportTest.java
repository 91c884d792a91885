/*
 * Checks the BI Publisher path offline. FusionSQLEncoder turns SQL into parameter text without
 * keywords or punctuation and back again, and BiPublisherReportRequestStream decodes a SOAP answer
 * into rows. The answer nests three layers: base64 reportBytes, then a report XML whose RESULT
 * element holds an escaped ROWSET document, then the rows themselves.
 */
package jaltenix.css.oracle.cloud.environment.bi;

import jaltenix.ff.common.core.exceptions.FlexRuntimeException;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class BiPublisherReportTest {

   /**
    * "&" is replaced first, so the entities added next are not escaped a second time.
    */
   private static String escape(String pText) {
      return pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
   }

   private static List<Map<String, Object>> decode(String pSoap) throws Exception {
      return new BiPublisherReportRequestStream("http://127.0.0.1:1", "u", "p")
         .streamAndDecodeReport(new ByteArrayInputStream(pSoap.getBytes(StandardCharsets.UTF_8)), row -> row).toList();
   }

   @Test
   void encodedSqlHidesKeywordsAndDecodesBack() {
      String sql = "SELECT a.x, count(*) FROM t WHERE y = 'from' AND z = 1";
      String encoded = FusionSQLEncoder.convertSqlForBiParameter(sql);
      // Compared in upper case, so none of these keywords, nor a dot, comma or asterisk, may
      // remain. That includes "from" inside a string literal.
      assertFalse(encoded.toUpperCase().matches(".*(SELECT|FROM|WHERE|COUNT|\\.|,|\\*).*"), encoded);
      assertEquals(sql, FusionSQLEncoder.decodeStringForBi(encoded));
   }

   @Test
   void reportBytesDecodeIntoRows() throws Exception {
      // NOTE holds non-ASCII, markup and quote characters; they must survive both the escaping and
      // the UTF-8 base64 layer.
      String rowSet = "<?xml version=\"1.0\"?>\n<ROWSET>\n <ROW>\n  <CODE>US</CODE>\n  <NOTE>" + escape("Café <b> & 'c'")
         + "</NOTE>\n </ROW>\n <ROW>\n  <CODE>F</CODE>\n </ROW>\n</ROWSET>\n";
      String report = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DATA_DS><G_1><RESULT>" + escape(rowSet) + "</RESULT></G_1></DATA_DS>";
      String soap = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
         + "<soapenv:Body><runReportResponse xmlns=\"http://xmlns.oracle.com/oxp/service/v2\"><runReportReturn><reportBytes>"
         + Base64.getEncoder().encodeToString(report.getBytes(StandardCharsets.UTF_8))
         + "</reportBytes></runReportReturn></runReportResponse></soapenv:Body></soapenv:Envelope>";

      // A column absent from a ROW is absent from its map, not present with a null value.
      assertEquals(List.of(Map.of("CODE", "US", "NOTE", "Café <b> & 'c'"), Map.of("CODE", "F")), decode(soap));
   }

   @Test
   void answerWithoutReportBytesFails() {
      // A SOAP answer without reportBytes, such as a fault, throws FlexRuntimeException.
      assertThrows(FlexRuntimeException.class, () -> decode("<Envelope><Body><Fault>no</Fault></Body></Envelope>"));
   }
}
