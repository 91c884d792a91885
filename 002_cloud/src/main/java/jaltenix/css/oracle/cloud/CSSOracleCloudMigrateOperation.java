/*
 * Wraps a migration run so that browser-driven steps see dates in dd-MMM-yyyy form, then puts the
 * user's own format back afterwards. beforeMigration reads the current format from the profile
 * option tables. If the format differs, it stores it in originalDateFormat, sets
 * dateFormatModified and changes the preference through a Chromium session. afterMigration uses
 * that shared state to log in again and restore the stored value. The remaining overrides only
 * supply the Oracle Cloud environment, metadata source, step type factory and Groovy binding
 * factory to the base migration operation.
 */
package jaltenix.css.oracle.cloud;

import jaltenix.core.browser.automation.PlaywrightBrowserManager;
import jaltenix.css.core.environment.CSSEnvironment;
import jaltenix.css.core.metadata.cache.IMetadataSource;
import jaltenix.css.core.util.CoreUtils;
import jaltenix.css.migration.MigrationExecutionContext;
import jaltenix.css.migration.MigrationPluginOperation;
import jaltenix.css.migration.MigrationStep;
import jaltenix.css.migration.groovy.MigrationGroovyBindingFactory;
import jaltenix.css.migration.playwright.BrowserDriver;
import jaltenix.css.migration.playwright.PlaywrightDriver;
import jaltenix.css.migration.type.MigrationStepTypeFactory;
import jaltenix.css.oracle.cloud.environment.OracleCloudEnvironment;
import jaltenix.css.oracle.cloud.metadata.OracleCloudMetadataSource;
import jaltenix.css.oracle.cloud.migration.CSSOracleCloudStepTypeFactory;
import jaltenix.css.oracle.cloud.migration.OracleCloudMigrationBindingFactory;
import jaltenix.css.oracle.cloud.migration.impl.browser.OracleCloudDriver;
import jaltenix.css.plugin.PluginResult;
import jaltenix.css.plugin.input.PluginDataSourceInput;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;

import java.util.List;

public class CSSOracleCloudMigrateOperation extends MigrationPluginOperation<OracleCloudEnvironment> {

  /**
   * Format read from the database before the switch, restored by afterMigration; null if the query
   * found neither a user nor a site row.
   */
  private String originalDateFormat;
  /**
   * Set only when beforeMigration actually changed the preference, so afterMigration skips the
   * second browser login when nothing was altered.
   */
  private boolean dateFormatModified = false;

  public CSSOracleCloudMigrateOperation(MigrationExecutionContext pExecutionContext) {
    super(pExecutionContext);
  }

  @Override
  protected OracleCloudEnvironment createEnvironment(PluginDataSourceInput pPluginSource) {
    return new OracleCloudEnvironment(pPluginSource.getName(), pPluginSource.getProperties());
  }

  protected IMetadataSource getMetadataSource() {
    return new OracleCloudMetadataSource();
  }

  public void validate() throws FlexCheckedException {

  }

  protected MigrationStepTypeFactory getStepTypeFactory() {
    return new CSSOracleCloudStepTypeFactory();
  }

  protected MigrationGroovyBindingFactory<OracleCloudEnvironment> getGroovyBindingFactory() {
    return new OracleCloudMigrationBindingFactory(getMetadataCache(), getExecutionContext());
  }

  /**
   * Does nothing unless some step holds a BROWSER migration object, and leaves the preference
   * alone when it already equals dd-MMM-yyyy. Otherwise it records the old value and sets the new
   * one through login, user preferences, set and save, in that order.
   */
  @Override
  protected void beforeMigration(List<MigrationStep> pSteps, CSSEnvironment pEnvironment) {
    super.beforeMigration(pSteps, pEnvironment);
    if (!hasBrowserSteps(pSteps)) {
      return;
    }
    OracleCloudEnvironment env = (OracleCloudEnvironment) pEnvironment;
    String currentDateFormat = fetchDateFormatFromDB(env);
    if ("dd-MMM-yyyy".equals(currentDateFormat)) {
      return;
    }
    originalDateFormat = currentDateFormat;
    dateFormatModified = true;
    BrowserDriver driver = new PlaywrightDriver(
        getExecutionContext(), PlaywrightBrowserManager.BrowserEnum.CHROMIUM, true);
    try {
      OracleCloudDriver ocDriver = new OracleCloudDriver(driver);
      ocDriver.login(env);
      ocDriver.navigateToUserPreferences();
      ocDriver.setPreference("dd-MMM-yyyy");
      ocDriver.savePreferences();
    } finally {
      driver.close();
    }
  }

  /**
   * Mirrors beforeMigration: the same BROWSER check plus the modified flag gate it, and the same
   * UI sequence writes originalDateFormat back.
   */
  @Override
  protected void afterMigration(List<MigrationStep> pSteps, CSSEnvironment pEnvironment, PluginResult pResult) {
    super.afterMigration(pSteps, pEnvironment, pResult);
    if (!dateFormatModified || !hasBrowserSteps(pSteps)) {
      return;
    }
    OracleCloudEnvironment env = (OracleCloudEnvironment) pEnvironment;
    BrowserDriver driver = new PlaywrightDriver(
        getExecutionContext(), PlaywrightBrowserManager.BrowserEnum.CHROMIUM, true);
    try {
      OracleCloudDriver ocDriver = new OracleCloudDriver(driver);
      ocDriver.login(env);
      ocDriver.navigateToUserPreferences();
      ocDriver.setPreference(originalDateFormat);
      ocDriver.savePreferences();
    } finally {
      driver.close();
    }
  }

  /**
   * The username is escaped before being formatted into the SQL. The union tags a USER-level row 1
   * and a SITE-level row 2, so ordering by that tag and taking the first row returns the user's
   * value when one exists and the site value otherwise. Any failure is rethrown unchecked.
   */
  private String fetchDateFormatFromDB(OracleCloudEnvironment pEnv) {
    // Try user-specific profile option first; fall back to site-level
    String username = pEnv.getUsername();
    String sql = """
      SELECT profile_option_value
      FROM (
        SELECT fpov.profile_option_value, 1 as DATE_PREFERENCE
        FROM   per_users pu,
               fnd_profile_option_values fpov,
               fnd_profile_options fpo
        WHERE  fpo.profile_option_name = 'FND_DATE_FORMAT'
        AND    fpov.profile_option_id = fpo.profile_option_id
        AND    fpov.level_name = 'USER'
        AND    pu.user_guid = fpov.level_value
        AND    UPPER(pu.username) = UPPER('%s')

        UNION ALL

        SELECT fpov.profile_option_value, 2 as DATE_PREFERENCE
        FROM   fnd_profile_option_values fpov,
               fnd_profile_options fpo
        WHERE  fpo.profile_option_name = 'FND_DATE_FORMAT'
        AND    fpov.profile_option_id = fpo.profile_option_id
        AND    fpov.level_name = 'SITE'
      )
      ORDER BY DATE_PREFERENCE
      FETCH FIRST 1 ROW ONLY
      """.formatted(CoreUtils.escapeSqlParameter(username));

    try {
      // The column is looked up by its upper-case name, and a null cell maps to a null entry.
      List<String> results = pEnv.fetchDataForSql(sql, row -> {
        Object value = row.get("PROFILE_OPTION_VALUE");
        return value != null ? value.toString() : null;
      });
      return results.isEmpty() ? null : results.get(0);
    } catch (Exception e) {
      throw new RuntimeException("Failed fetching date format preference", e);
    }
  }

  /**
   * A null list counts as no browser steps; otherwise every migration object of every step is
   * checked for type BROWSER.
   */
  private boolean hasBrowserSteps(List<MigrationStep> steps) {
    return steps != null && steps.stream()
        .flatMap(step -> step.getMigrationObjects().stream())
        .anyMatch(obj -> "BROWSER".equals(obj.getMigrationType()));
  }
}
