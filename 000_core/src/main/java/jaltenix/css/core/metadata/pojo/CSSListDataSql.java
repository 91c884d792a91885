package jaltenix.css.core.metadata.pojo;

import java.io.Serializable;

/** A list of values SQL and which of its columns hold the id, the value and the optional context. */
public class CSSListDataSql implements Serializable {
   /**
    * The id, value and context columns must name columns of this SQL's rows.
    */
   private String mSql;
   private String mIdColumn;
   private String mValueColumn;
   /**
    * Optional; null when the list carries no context.
    */
   private String mContextColumn;

   public String getSql() {
      return mSql;
   }

   public void setSql(String pSql) {
      mSql = pSql;
   }

   public String getIdColumn() {
      return mIdColumn;
   }

   public void setIdColumn(String pIdColumn) {
      mIdColumn = pIdColumn;
   }

   public String getValueColumn() {
      return mValueColumn;
   }

   public void setValueColumn(String pValueColumn) {
      mValueColumn = pValueColumn;
   }

   public String getContextColumn() {
      return mContextColumn;
   }

   public void setContextColumn(String pContextColumn) {
      mContextColumn = pContextColumn;
   }
}
