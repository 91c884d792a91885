package jaltenix.css.migration.groovy.functions;

import jaltenix.css.core.environment.CSSEnvironment;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.migration.MigrationStep;
import jaltenix.css.plugin.ExecutionContext;

/**
 * What the function sets of a migration step and object work with.
 */
public class MigrationFunctionsContext {
   private final CSSEnvironment mEnvironment;
   private final MigrationStep mStep;
   private final MigrationObject mMigrationObject;
   private final ExecutionContext mExecutionContext;

   public MigrationFunctionsContext(CSSEnvironment pEnvironment, MigrationStep pStep, MigrationObject pMigrationObject,
                                    ExecutionContext pExecutionContext) {
      mEnvironment = pEnvironment;
      mStep = pStep;
      mMigrationObject = pMigrationObject;
      mExecutionContext = pExecutionContext;
   }

   public CSSEnvironment getEnvironment() {
      return mEnvironment;
   }

   public MigrationStep getStep() {
      return mStep;
   }

   public MigrationObject getMigrationObject() {
      return mMigrationObject;
   }

   public ExecutionContext getExecutionContext() {
      return mExecutionContext;
   }
}
