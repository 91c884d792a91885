package jaltenix.css.oracle.ebs.util;

import jaltenix.ff.common.core.exceptions.FlexRuntimeException;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Streams a result set lazily: each row, read when the stream asks for it, becomes a map by column
 * label in column order and goes through the row mapper. Closing the stream closes the result set.
 */
public class ResultSetStreamer {

   public interface RowMapper<T> {
      T apply(Map<String, Object> pRow) throws Exception;
   }

   /** Rows mapped to null stay in the stream; a failure while reading is thrown unchecked. */
   public <T> Stream<T> processResultSetStream(ResultSet pResultSet, RowMapper<T> pMapper) throws SQLException {
      ResultSetMetaData metaData = pResultSet.getMetaData();
      // Labels are read once, before any row, and each row map keeps this column order.
      String[] labels = new String[metaData.getColumnCount()];
      for (int i = 0; i < labels.length; i++) {
         labels[i] = metaData.getColumnLabel(i + 1);
      }
      // Long.MAX_VALUE marks the size as unknown; rows keep the result set's order and the stream
      // is sequential.
      Spliterator<T> rows = new Spliterators.AbstractSpliterator<T>(Long.MAX_VALUE, Spliterator.ORDERED) {
         @Override
         public boolean tryAdvance(Consumer<? super T> pAction) {
            try {
               if (!pResultSet.next()) {
                  return false;
               }
               Map<String, Object> row = new LinkedHashMap<>();
               for (int i = 0; i < labels.length; i++) {
                  row.put(labels[i], pResultSet.getObject(i + 1));
               }
               // A null from the mapper is passed on as an element.
               pAction.accept(pMapper.apply(row));
               return true;
            }
            catch (RuntimeException pE) {
               // Unchecked failures pass through unchanged.
               throw pE;
            }
            catch (Exception pE) {
               // Checked failures, SQLException included, are wrapped with the original as cause.
               throw new FlexRuntimeException(pE);
            }
         }
      };
      // The result set is closed only when the stream is closed, not when it runs out.
      return StreamSupport.stream(rows, false).onClose(() -> FlexCommonUtils.closeJDBCResource(pResultSet));
   }
}
