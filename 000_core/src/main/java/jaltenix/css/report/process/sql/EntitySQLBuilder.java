/*
 * Returns the entity type's own SQL unchanged as the builder's SQL, so the inherited getSQLString
 * only replaces the :Name tokens in it.
 */
package jaltenix.css.report.process.sql;

import jaltenix.css.core.environment.CSSDataSource;
import jaltenix.css.core.metadata.pojo.EntityType;

/** The entity type's SQL, which selects ENTITY_ID, ENTITY_NAME and CONTEXT. */
public class EntitySQLBuilder extends AbstractSQLBuilder {
   private final EntityType mEntityType;

   public EntitySQLBuilder(EntityType pEntityType, CSSDataSource pDataSource) {
      super(pDataSource);
      mEntityType = pEntityType;
   }

   @Override
   protected String buildSQL() {
      return mEntityType.getSql();
   }
}
