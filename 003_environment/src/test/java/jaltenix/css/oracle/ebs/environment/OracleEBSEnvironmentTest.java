/*
 * Exercises OracleEBSEnvironment without a database: a connection test to a port where nothing
 * listens, and the parsing of date-time field values into milliseconds or a text answer.
 */
package jaltenix.css.oracle.ebs.environment;

import jaltenix.css.core.environment.CSSEnvironmentTestResponse;
import jaltenix.css.report.process.datafetching.DataRecord;
import org.junit.jupiter.api.Test;

import java.io.Serializable;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class OracleEBSEnvironmentTest {
   /**
    * Port 1 on the loopback address is expected to refuse the connection, which the first test
    * relies on.
    */
   private final OracleEBSEnvironment mEnvironment = new OracleEBSEnvironment("ebs", Map.of(
      OracleEBSEnvironment.CSSORACLEEBS_JDBC_URL, "jdbc:oracle:thin:@127.0.0.1:1/nothing",
      OracleEBSEnvironment.CSSORACLEEBS_DB_USERNAME, "apps",
      OracleEBSEnvironment.CSSORACLEEBS_DB_PASSWORD, "secret"));

   @Test
   void testConnectionFailsWhereNothingListens() {
      CSSEnvironmentTestResponse response = mEnvironment.testConnection();
      // The failure comes back in the response rather than as an exception.
      assertFalse(response.isSuccess());
      assertTrue(response.getMessage().contains("refused"), response.getMessage());
   }

   private Object parse(Serializable pValue) {
      var response = mEnvironment.getMillisecondsFromDateTimeField(new DataRecord.DataRecordField("D", pValue));
      // Returns the milliseconds when present and otherwise the text, so each case compares with a
      // single value.
      return response.milliseconds() != null ? response.milliseconds() : response.text();
   }

   @Test
   void getMillisecondsFromDateTimeFieldGivesItsFourAnswers() {
      assertEquals("NOT RECORDED", parse("0"));
      assertEquals("NOT APPLICABLE", parse("1"));
      // A plain number passes through unchanged as milliseconds, and a date-time text is parsed
      // into them.
      assertEquals(1577836800123L, parse("1577836800123"));
      assertEquals(1577836800000L, parse("2020-01-01 00:00:00"));
   }
}
