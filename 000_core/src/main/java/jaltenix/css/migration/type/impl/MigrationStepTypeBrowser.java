/*
 * Turns each action detail into one browser action. For every detail, processActionDetail gets the
 * driver from the subclass and offers the function to handlePluginBrowserFunction first. It runs a
 * built-in function only when that hook returns false. MigrationStepType.execute has already
 * resolved the detail's value through Groovy, while the element selector is resolved here with
 * runGroovy. Subclasses supply the driver and may add functions of their own.
 */
package jaltenix.css.migration.type.impl;

import jaltenix.css.core.environment.CSSEnvironment;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.migration.MigrationExecutionContext;
import jaltenix.css.migration.exception.MigrationAPIException;
import jaltenix.css.migration.groovy.MigrationGroovyBinding;
import jaltenix.css.migration.instrumentation.IMigrationStepInstrumentation;
import jaltenix.css.migration.playwright.BrowserDriver;
import jaltenix.css.migration.type.ActionDetailContext;
import jaltenix.css.migration.type.ActionDetailResponse;
import jaltenix.css.migration.type.MigrationStepType;

import java.util.List;

/**
 * A step whose action details are browser functions; the plug-in gets each function first, and
 * DO_NAVIGATE (to the value), DO_CLICK (the element) and DO_FILL (the element with the value) are
 * done here.
 */
public abstract class MigrationStepTypeBrowser extends MigrationStepType {

   protected MigrationStepTypeBrowser(CSSEnvironment pEnvironment, MigrationGroovyBinding pGroovyBinding,
                                      MigrationObject pMigrationObject, MigrationExecutionContext pExecutionContext,
                                      List<IMigrationStepInstrumentation> pInstrumentation) {
      super(pEnvironment, pGroovyBinding, pMigrationObject, pExecutionContext, pInstrumentation);
   }

   /**
    * This is called again for every action detail, so each call may return the same driver or a
    * different one.
    */
   protected abstract BrowserDriver getBrowserDriver();

   /** True when the plug-in did the function; none by default. */
   protected boolean handlePluginBrowserFunction(BrowserDriver pDriver, ActionDetailContext pCtx, String pBrowserFunction) {
      return false;
   }

   @Override
   protected ActionDetailResponse processActionDetail(ActionDetailContext pCtx, String pActionDetailValue) {
      BrowserDriver driver = getBrowserDriver();
      String browserFunction = pCtx.actionDetail().getBrowserFunction();
      // A plug-in that returns true has done the whole action, and the built-in switch is skipped.
      if (!handlePluginBrowserFunction(driver, pCtx, browserFunction)) {
         // A function name that neither the plug-in nor these cases handle throws
         // MigrationAPIException. A null name makes the string switch throw NullPointerException.
         switch (browserFunction) {
            case "DO_NAVIGATE" -> driver.navigate(pActionDetailValue);
            // The element expression is evaluated as Groovy and cast to String, so it must produce
            // a java String, for example the literal '#submit'. An empty expression gives null.
            case "DO_CLICK" -> driver.click((String) runGroovy(pCtx.actionDetail().getBrowserElement()));
            case "DO_FILL" -> driver.fill((String) runGroovy(pCtx.actionDetail().getBrowserElement()), pActionDetailValue);
            default -> throw new MigrationAPIException("Unknown browser function " + browserFunction);
         }
      }
      return new ActionDetailResponse();
   }
}
