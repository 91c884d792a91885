// Stand-in for the maker's query criteria (jaltenix.core.dataaccess), which can't be had: conditions on a table's
// columns by index, selected as a WHERE clause with bind parameters.
package jaltenix.core.dataaccess.jdbc.framework;

import jaltenix.core.dataaccess.jdbc.FlexTransaction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class FlexDBQueryCriteria {
   private final FlexDBTableDef mTableDef;
   private final List<String> mConditions = new ArrayList<>();
   private final List<Object> mParameters = new ArrayList<>();

   FlexDBQueryCriteria(FlexDBTableDef pTableDef) {
      mTableDef = pTableDef;
   }

   public FlexDBQueryCriteria andEqual(int pColumnIndex, Object pValue) {
      mConditions.add(mTableDef.getColumnNames()[pColumnIndex] + " = ?");
      mParameters.add(pValue);
      return this;
   }

   /** The key (the table's first column) is one of pKeys, which must not be empty. */
   public FlexDBQueryCriteria andKeyIn(Collection<?> pKeys) {
      mConditions.add(mTableDef.getColumnNames()[0] + " IN (" + String.join(", ", Collections.nCopies(pKeys.size(), "?")) + ")");
      mParameters.addAll(pKeys);
      return this;
   }

   /** The matching rows in key order, each as its column values by index. */
   public List<Object[]> select(FlexTransaction pTransaction) throws SQLException {
      String[] columns = mTableDef.getColumnNames();
      String sql = "SELECT " + String.join(", ", columns) + " FROM " + mTableDef.getTableName()
         + (mConditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", mConditions)) + " ORDER BY " + columns[0];
      List<Object[]> rows = new ArrayList<>();
      try (PreparedStatement statement = pTransaction.getConnection().prepareStatement(sql)) {
         for (int i = 0; i < mParameters.size(); i++) {
            statement.setObject(i + 1, mParameters.get(i));
         }
         try (ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
               Object[] row = new Object[columns.length];
               for (int i = 0; i < columns.length; i++) {
                  row[i] = resultSet.getObject(i + 1);
               }
               rows.add(row);
            }
         }
      }
      return rows;
   }
}
