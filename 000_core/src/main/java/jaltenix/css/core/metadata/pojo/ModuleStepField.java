package jaltenix.css.core.metadata.pojo;

import java.io.Serializable;
import java.util.Map;

/**
 * A column of a module step: its code (the column name in the rows), its select expression, its
 * data type (DATE fields come back as yyyy-MM-dd HH:mm:ss text), the column that must exist for it
 * to be selected, and for application-specific fields (DFF, KFF, EBS_DFF) their type and parameters.
 */
public class ModuleStepField implements Serializable {
   private String mCode;
   private String mSelectSql;
   private String mDataType;
   /**
    * When set, the field is selected only if that column exists.
    */
   private SQLCheckExistsConditionConfig mCheckExistsCondition;
   private String mApplicationSpecificType;
   /**
    * Kept as given, not copied; null until set.
    */
   private Map<String, String> mApplicationSpecificParameters;

   public String getCode() {
      return mCode;
   }

   public void setCode(String pCode) {
      mCode = pCode;
   }

   public String getSelectSql() {
      return mSelectSql;
   }

   public void setSelectSql(String pSelectSql) {
      mSelectSql = pSelectSql;
   }

   public String getDataType() {
      return mDataType;
   }

   public void setDataType(String pDataType) {
      mDataType = pDataType;
   }

   public SQLCheckExistsConditionConfig getCheckExistsCondition() {
      return mCheckExistsCondition;
   }

   public void setCheckExistsCondition(SQLCheckExistsConditionConfig pCheckExistsCondition) {
      mCheckExistsCondition = pCheckExistsCondition;
   }

   public String getApplicationSpecificType() {
      return mApplicationSpecificType;
   }

   public void setApplicationSpecificType(String pApplicationSpecificType) {
      mApplicationSpecificType = pApplicationSpecificType;
   }

   public Map<String, String> getApplicationSpecificParameters() {
      return mApplicationSpecificParameters;
   }

   public void setApplicationSpecificParameters(Map<String, String> pApplicationSpecificParameters) {
      mApplicationSpecificParameters = pApplicationSpecificParameters;
   }
}
