/*
 * A migration step type for Oracle Cloud data files that does no work of its own: each action
 * detail yields an empty response, and cleanup has nothing to do.
 */
package jaltenix.css.oracle.cloud.migration.impl;

import jaltenix.css.core.environment.CSSEnvironment;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.migration.MigrationExecutionContext;
import jaltenix.css.migration.groovy.MigrationGroovyBinding;
import jaltenix.css.migration.instrumentation.IMigrationStepInstrumentation;
import jaltenix.css.migration.type.ActionDetailContext;
import jaltenix.css.migration.type.ActionDetailResponse;
import jaltenix.css.migration.type.MigrationStepType;

import java.util.List;

public class OracleCloudDataFileMigration extends MigrationStepType {

  public OracleCloudDataFileMigration(CSSEnvironment pEnvironment, MigrationGroovyBinding pGroovyBinding, MigrationObject pMigrationObject, MigrationExecutionContext pExecutionContext, List<IMigrationStepInstrumentation> pInstrumentation) {
    super(pEnvironment, pGroovyBinding, pMigrationObject, pExecutionContext, pInstrumentation);
  }

  /**
   * Ignores both the context and the value and returns a new, empty ActionDetailResponse.
   */
  @Override
  protected ActionDetailResponse processActionDetail(ActionDetailContext pCtx, String pActionDetailValue) {
    return new ActionDetailResponse();
  }

  /**
   * Left empty because the class holds no fields to release.
   */
  @Override
  protected void cleanup() {

  }
}
