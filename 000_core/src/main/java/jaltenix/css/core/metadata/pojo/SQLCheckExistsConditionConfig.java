package jaltenix.css.core.metadata.pojo;

import java.io.Serializable;

/** A column (property) of a table (object) that must exist for a field to be selected. */
public class SQLCheckExistsConditionConfig implements Serializable {
   /**
    * With the object and property names, identifies the column whose existence is tested.
    */
   private String mSchema;
   private String mObjectName;
   private String mPropertyName;

   public String getSchema() {
      return mSchema;
   }

   public void setSchema(String pSchema) {
      mSchema = pSchema;
   }

   public String getObjectName() {
      return mObjectName;
   }

   public void setObjectName(String pObjectName) {
      mObjectName = pObjectName;
   }

   public String getPropertyName() {
      return mPropertyName;
   }

   public void setPropertyName(String pPropertyName) {
      mPropertyName = pPropertyName;
   }
}
