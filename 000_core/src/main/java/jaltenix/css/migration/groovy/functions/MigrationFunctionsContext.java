/*
 * Carries the environment, the migration object and the execution context that the function sets
 * of one step and object share. MigrationGroovyBindingFactory.createBinding builds one for each
 * binding and passes it to every set's constructor. MigrationCommonFunctions reads the environment
 * from it to run SQL.
 */
package jaltenix.css.migration.groovy.functions;

import jaltenix.css.core.environment.CSSEnvironment;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.plugin.ExecutionContext;

/**
 * What the function sets of a migration step and object work with.
 */
public class MigrationFunctionsContext {
   private final CSSEnvironment mEnvironment;
   private final MigrationObject mMigrationObject;
   private final ExecutionContext mExecutionContext;

   public MigrationFunctionsContext(CSSEnvironment pEnvironment, MigrationObject pMigrationObject, ExecutionContext pExecutionContext) {
      mEnvironment = pEnvironment;
      mMigrationObject = pMigrationObject;
      mExecutionContext = pExecutionContext;
   }

   public CSSEnvironment getEnvironment() {
      return mEnvironment;
   }

   public MigrationObject getMigrationObject() {
      return mMigrationObject;
   }

   public ExecutionContext getExecutionContext() {
      return mExecutionContext;
   }
}
