package jaltenix.css.migration.type;

import jaltenix.css.core.environment.CSSEnvironment;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.migration.MigrationExecutionContext;
import jaltenix.css.migration.exception.MigrationAPIException;
import jaltenix.css.migration.groovy.MigrationGroovyBinding;
import jaltenix.css.migration.instrumentation.IMigrationStepInstrumentation;

import java.util.List;

/**
 * Gives the step type of a migration object's migration type; plug-ins map their types and leave
 * the rest to this class, which knows none.
 */
public class MigrationStepTypeFactory {

   public MigrationStepType get(MigrationObject pMigration, CSSEnvironment pEnvironment,
                                MigrationGroovyBinding pGroovyBinding, MigrationExecutionContext pExecutionContext,
                                List<IMigrationStepInstrumentation> pInstrumentation) {
      // Always throws. Subclasses handle their own types and call super for the rest, which end up
      // here.
      throw new MigrationAPIException("Unknown migration type " + pMigration.getMigrationType()
                                      + " of migration object " + pMigration.getCode());
   }
}
