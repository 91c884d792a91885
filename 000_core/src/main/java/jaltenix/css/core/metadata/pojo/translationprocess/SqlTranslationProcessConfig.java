package jaltenix.css.core.metadata.pojo.translationprocess;

import java.io.Serializable;

/** A SQL that maps ids to their translated values, and which columns hold the id and the value. */
public class SqlTranslationProcessConfig implements Serializable {
   /**
    * Its rows become the id-to-value map of getTranslationData, so the id and value columns must
    * name columns it returns.
    */
   private String mSql;
   private String mIdColumn;
   private String mValueColumn;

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
}
