// Stand-in for the maker's table definition (jaltenix.core.dataaccess), which can't be had: a table's name and its
// columns by index, the first column being the key.
package jaltenix.core.dataaccess.jdbc.framework;

public class FlexDBTableDef {
   private final String mTableName;
   private final String[] mColumnNames;

   public FlexDBTableDef(String pTableName, String... pColumnNames) {
      mTableName = pTableName;
      mColumnNames = pColumnNames;
   }

   public String getTableName() {
      return mTableName;
   }

   public String[] getColumnNames() {
      return mColumnNames;
   }

   public FlexDBQueryCriteria createQueryCriteria() {
      return new FlexDBQueryCriteria(this);
   }
}
