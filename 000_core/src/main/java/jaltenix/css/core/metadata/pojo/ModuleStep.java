package jaltenix.css.core.metadata.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * One step of a module's report: the rows of its fields from its base SQL (a table or an aliased
 * subquery, the FROM part) under its where clause, optionally per entity of its entity type.
 */
public class ModuleStep implements Serializable {
   private String mCode;
   private String mBaseModule;
   private String mBaseSql;
   private String mWhereClause;
   /**
    * Null until set; there is no empty default here.
    */
   private List<ModuleStepField> mFields;
   /**
    * Null when the step is not run per entity.
    */
   private EntityType mEntityTypeObject;

   public String getCode() {
      return mCode;
   }

   public void setCode(String pCode) {
      mCode = pCode;
   }

   public String getBaseModule() {
      return mBaseModule;
   }

   public void setBaseModule(String pBaseModule) {
      mBaseModule = pBaseModule;
   }

   public String getBaseSql() {
      return mBaseSql;
   }

   public void setBaseSql(String pBaseSql) {
      mBaseSql = pBaseSql;
   }

   public String getWhereClause() {
      return mWhereClause;
   }

   public void setWhereClause(String pWhereClause) {
      mWhereClause = pWhereClause;
   }

   public List<ModuleStepField> getFields() {
      return mFields;
   }

   public void setFields(List<ModuleStepField> pFields) {
      mFields = pFields;
   }

   public EntityType getEntityTypeObject() {
      return mEntityTypeObject;
   }

   public void setEntityTypeObject(EntityType pEntityTypeObject) {
      mEntityTypeObject = pEntityTypeObject;
   }

   @Override
   public String toString() {
      // Shows only the code, so steps sharing a code print alike.
      return "ModuleStep(" + mCode + ")";
   }
}
