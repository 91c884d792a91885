/*
 * Checks ResultSetStreamer on H2. Rows come as maps keyed by column label in select order, and
 * null results stay in the list. Closing the stream closes the result set, and a checked mapper
 * failure surfaces wrapped when the stream is consumed.
 */
package jaltenix.css.oracle.ebs.util;

import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class ResultSetStreamerTest {

   @Test
   void streamsRowsAsOrderedMapsAndClosesTheResultSet() throws Exception {
      try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:;MODE=Oracle")) {
         // ORDER BY fixes the row order the assertion expects.
         ResultSet rs = connection.createStatement().executeQuery("SELECT * FROM (VALUES (1, 'a'), (2, NULL), (3, 'c')) t(ID, NAME) ORDER BY ID");
         List<String> rows;
         try (Stream<String> stream = new ResultSetStreamer().processResultSetStream(rs,
            row -> row.get("NAME") == null ? null : row.keySet() + "=" + row.values())) {
            rows = stream.toList();
         }
         // Arrays.asList is used because List.of rejects null elements.
         assertEquals(Arrays.asList("[ID, NAME]=[1, a]", null, "[ID, NAME]=[3, c]"), rows);
         assertTrue(rs.isClosed());
      }
   }

   @Test
   void mapperFailureIsThrownWhileReading() throws Exception {
      try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:;MODE=Oracle");
           Stream<Object> stream = new ResultSetStreamer().processResultSetStream(connection.createStatement().executeQuery("SELECT 1 FROM DUAL"),
              row -> { throw new java.sql.SQLException("bad row"); })) {
         // The SQLException is the cause, thrown by toList rather than when the stream was built.
         assertEquals("bad row", assertThrows(RuntimeException.class, stream::toList).getCause().getMessage());
      }
   }
}
