/*
 * Picks the migration step implementation for an Oracle Cloud migration from its type string. Five
 * types (CSV_FILE, DATA_FILE, FBDI, HCM_DATA_FILE and BROWSER) each get a dedicated step built
 * from the same five inputs, and any other type is passed unchanged to the inherited factory.
 */
package jaltenix.css.oracle.cloud.migration;

import jaltenix.css.core.environment.CSSEnvironment;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.migration.MigrationExecutionContext;
import jaltenix.css.migration.groovy.MigrationGroovyBinding;
import jaltenix.css.migration.instrumentation.IMigrationStepInstrumentation;
import jaltenix.css.migration.type.MigrationStepType;
import jaltenix.css.migration.type.MigrationStepTypeFactory;
import jaltenix.css.oracle.cloud.migration.impl.OracleCloudDataFileMigration;
import jaltenix.css.oracle.cloud.migration.impl.browser.OracleCloudBrowserMigration;
import jaltenix.css.oracle.cloud.migration.impl.csv.OracleCloudCSVMigration;
import jaltenix.css.oracle.cloud.migration.impl.fbdi.OracleCloudFBDIMigration;
import jaltenix.css.oracle.cloud.migration.impl.hcmdatafile.OracleCloudHCMDataFileMigration;

import java.util.List;

public class CSSOracleCloudStepTypeFactory
        extends MigrationStepTypeFactory {

    /**
     * Each dedicated constructor takes the environment, binding, migration, context and
     * instrumentation in that order, which differs from this method's parameter order.
     */
    @Override
    public MigrationStepType get(MigrationObject pMigration, CSSEnvironment pEnvironment,
                                 MigrationGroovyBinding pGroovyBinding, MigrationExecutionContext pExecutionContext,
                                 List<IMigrationStepInstrumentation> pInstrumentation) {
        MigrationStepType stepType;
        // Matching is exact and case-sensitive, so 'csv_file' falls to the default branch. A null
        // type throws NullPointerException, because a string switch dereferences its selector.
        switch (pMigration.getMigrationType()) {
            case "CSV_FILE":
                stepType = new OracleCloudCSVMigration(pEnvironment, pGroovyBinding, pMigration,
                        pExecutionContext, pInstrumentation);
                break;
            case "DATA_FILE":
                stepType = new OracleCloudDataFileMigration(pEnvironment, pGroovyBinding, pMigration,
                        pExecutionContext, pInstrumentation);
                break;
            case "FBDI":
                stepType = new OracleCloudFBDIMigration(pEnvironment, pGroovyBinding, pMigration, pExecutionContext, pInstrumentation);
                break;
            case "HCM_DATA_FILE":
                stepType = new OracleCloudHCMDataFileMigration(pEnvironment, pGroovyBinding, pMigration,
                        pExecutionContext, pInstrumentation);
                break;
            case "BROWSER":
                stepType = new OracleCloudBrowserMigration(pEnvironment, pGroovyBinding, pMigration,
                        pExecutionContext, pInstrumentation);
                break;
            // Types not named above reach the parent factory with the same arguments, so whatever
            // the parent supports still works through this subclass.
            default:
                // Call the parent
                stepType = super.get(pMigration, pEnvironment, pGroovyBinding, pExecutionContext,
                        pInstrumentation);
                break;
        }
        return stepType;
    }
}
