package jaltenix.css.core.metadata.pojo;

import java.io.Serializable;

/**
 * A kind of entity a module step runs per (e.g. an operating unit): its SQL selects ENTITY_ID,
 * ENTITY_NAME and CONTEXT; the optional context is set on the session before each entity's rows.
 */
public class EntityType implements Serializable {
   private String mCode;
   private String mSql;
   /**
    * Null when the entity type sets no session context.
    */
   private EntityContext mEntityContext;

   public String getCode() {
      return mCode;
   }

   public void setCode(String pCode) {
      mCode = pCode;
   }

   public String getSql() {
      return mSql;
   }

   public void setSql(String pSql) {
      mSql = pSql;
   }

   public EntityContext getEntityContext() {
      return mEntityContext;
   }

   public void setEntityContext(EntityContext pEntityContext) {
      mEntityContext = pEntityContext;
   }
}
