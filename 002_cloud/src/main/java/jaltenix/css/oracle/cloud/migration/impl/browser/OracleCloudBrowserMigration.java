/*
 * Runs browser migration steps against an Oracle Cloud environment through one Playwright Chromium
 * session. beforeMetadataProcessing builds the driver, wraps it in an OracleCloudDriver, gives
 * that navigator the DFF metadata service and logs in a single time. handlePluginBrowserFunction
 * then routes each DO_CLOUD_* function name to a navigator call, first resolving any element or
 * value the action needs. getBrowserDriver exposes the same driver to the base class, and cleanup
 * closes it, so beforeMetadataProcessing must run before any plugin function or the navigator is
 * still null.
 */
package jaltenix.css.oracle.cloud.migration.impl.browser;

import jaltenix.core.browser.automation.PlaywrightBrowserManager;
import jaltenix.css.core.environment.CSSEnvironment;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.migration.MigrationExecutionContext;
import jaltenix.css.migration.MigrationStep;
import jaltenix.css.migration.groovy.MigrationGroovyBinding;
import jaltenix.css.migration.instrumentation.IMigrationStepInstrumentation;
import jaltenix.css.migration.playwright.BrowserDriver;
import jaltenix.css.migration.playwright.PlaywrightDriver;
import jaltenix.css.migration.type.ActionDetailContext;
import jaltenix.css.migration.type.impl.MigrationStepTypeBrowser;
import jaltenix.css.oracle.cloud.applicationSpecific.descriptiveflexfield.DffMetadataService;
import jaltenix.css.oracle.cloud.environment.OracleCloudEnvironment;

import java.util.List;

/**
 * Oracle Cloud Migration Browser implementation.
 */
public class OracleCloudBrowserMigration extends MigrationStepTypeBrowser {

   /**
    * Replaced by a new driver on each beforeMetadataProcessing call and null before the first one,
    * which cleanup and getBrowserDriver both have to allow for.
    */
   private PlaywrightDriver        mDriver;
   /**
    * Built on mDriver, so every DO_CLOUD_* action acts through the browser session that logged in.
    */
   private OracleCloudDriver       mNavigator;
   /**
    * Created once per instance, so each navigator built in beforeMetadataProcessing receives the
    * same service.
    */
   private final DffMetadataService mDffService;

   public OracleCloudBrowserMigration(CSSEnvironment pEnv, MigrationGroovyBinding pGroovyBinding,
                                      MigrationObject pMigObj, MigrationExecutionContext pExecutionContext,
                                      List<IMigrationStepInstrumentation> pInstrumentation) {
      super(pEnv, pGroovyBinding, pMigObj, pExecutionContext, pInstrumentation);
      // Create a DFF metadata service for use by browser actions
      mDffService = new DffMetadataService(pEnv);
   }

   /**
    * The order is required: the navigator needs the driver, and it needs the DFF service before
    * any DO_CLOUD_DFF action runs. The cast throws ClassCastException if the environment is not an
    * OracleCloudEnvironment.
    */
   @Override protected void beforeMetadataProcessing(MigrationStep pStep) {
      mDriver = new PlaywrightDriver(getExecutionContext(), PlaywrightBrowserManager.BrowserEnum.CHROMIUM, true);
      OracleCloudEnvironment env = (OracleCloudEnvironment) getEnvironment();
      // 1. Initialize the navigator on the single driver
      mNavigator = new OracleCloudDriver(mDriver);
      // 2. Inject DFF metadata service
      mNavigator.setDffService(mDffService);
      // 3. Login one time
      mNavigator.login(env);
   }

   /**
    * Returns true only when the name matched one of the six cloud actions and it ran; any other
    * name returns false so the caller can treat it as not handled. A null name throws
    * NullPointerException from the string switch.
    */
   @Override protected boolean handlePluginBrowserFunction(BrowserDriver pDriver, ActionDetailContext pCtx,
                                                           String pBrowserFunction) {
      switch (pBrowserFunction) {
         case "DO_CLOUD_NAV_TO_NAVIGATOR" -> {
            // Navigate to navigator
            mNavigator.navigateToNavigator();
            return true;
         }
         case "DO_CLOUD_NAV_TO_SETUP" -> {
            // Navigate to setup via navigator
            mNavigator.navigateToSetupViaNavigator();
            return true;
         }
         case "DO_CLOUD_NAV_TO_SETUP_SEARCH" -> {
            // Navigate to SetupSearch
            mNavigator.navigateToSetupSearch();
            return true;
         }
         case "DO_CLOUD_SCOPE" -> {
            // The browser element holds a Groovy expression, evaluated here and cast to String to
            // give the scope target.
            String resolvedElement = (String) runGroovy(pCtx.actionDetail().getBrowserElement());
            // Set the scope
            mNavigator.doCloudScope(resolvedElement);
            return true;
         }
         case "DO_CLOUD_ADDRESS" -> {
            String address = resolveActionValue(pCtx);
            // Set the ADDR
            mNavigator.doCloudAddress(address);
            return true;
         }
         case "DO_CLOUD_DFF" -> {
            // A DFF action needs three inputs: the Groovy-evaluated element, the resolved value
            // and the flexfield name, which is taken from the action detail as is.
            String browserElement = (String) runGroovy(pCtx.actionDetail().getBrowserElement());
            String dffValue = resolveActionValue(pCtx);
            String flexfieldName = pCtx.actionDetail().getFlexfieldName();
            // Set the DFF, passing flexfieldName
            mNavigator.doCloudDff(browserElement, flexfieldName, dffValue);
            return true;
         }
      }
      return false;
   }

   /**
    * Checks for null so cleanup still works when no driver was ever created.
    */
   @Override protected void cleanup() {
      // Close the Playwright driver
      if (mDriver != null) {
         mDriver.close();
      }
   }

   @Override protected BrowserDriver getBrowserDriver() {
      return mDriver;
   }
}
