/*
 * Checks how a browser step type runs a level's details in order against a proxy BrowserDriver
 * that records each call. Each browser function is offered to the plugin hook first. DO_FILL, not
 * taken by the hook, goes to the driver's fill with the evaluated element and value. DO_PLUGIN is
 * taken by the hook, and DO_WIGGLE, known to neither, ends the step with an exception naming it,
 * after which cleanup still runs.
 */
package jaltenix.css.migration.type.impl;

import jaltenix.css.core.metadata.migration.*;
import jaltenix.css.migration.MigrationStep;
import jaltenix.css.migration.exception.MigrationAPIException;
import jaltenix.css.migration.playwright.BrowserDriver;
import jaltenix.css.migration.type.ActionDetailContext;

import java.lang.reflect.Proxy;
import java.util.*;

import org.junit.jupiter.api.Test;

import static jaltenix.css.migration.MigrationTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

class MigrationStepTypeBrowserTest {

   @Test
   void offersEachFunctionToThePluginFirstAndRejectsAnUnknownOneByName() {
      List<String> calls = new ArrayList<>();
      // The handler records the method name and arguments; add returns true, but the handler
      // returns null either way, which suits void methods.
      BrowserDriver driver = (BrowserDriver) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {BrowserDriver.class},
         (proxy, method, args) -> calls.add(method.getName() + Arrays.toString(args)) ? null : null);
      // Element and value are Groovy expressions: '#name' is a string literal, and NAME reads the
      // record.
      MigrationObject obj = object("OBJ", "BROWSER", level(null, browser("DO_FILL", "'#name'", "NAME"),
         browser("DO_PLUGIN", null, null), browser("DO_WIGGLE", null, null)));
      MigrationStep step = step("S1", List.of("OBJ"), Map.of("NAME", "Ann"));
      MigrationStepTypeBrowser type = new MigrationStepTypeBrowser(null, binding(step, obj), obj, context(null, step), List.of()) {
         protected BrowserDriver getBrowserDriver() { return driver; }
         protected boolean handlePluginBrowserFunction(BrowserDriver pDriver, ActionDetailContext pCtx, String pFunction) {
            // True only for DO_PLUGIN, which is recorded; any other function gets false and falls
            // through to the built-in handling.
            return "DO_PLUGIN".equals(pFunction) && calls.add("plugin");
         }
         protected void cleanup() { calls.add("cleanup"); }
      };

      MigrationAPIException error = assertThrows(MigrationAPIException.class, () -> type.execute(step));
      assertTrue(error.getMessage().contains("DO_WIGGLE"), error.getMessage());
      // The fill call shows both expressions evaluated; cleanup comes last even though execute
      // threw.
      assertEquals(List.of("fill[#name, Ann]", "plugin", "cleanup"), calls);
   }
   private static ActionDetail browser(String pFunction, String pElement, String pValue) {
      ActionDetail detail = detail(null, pValue);
      detail.setBrowserFunction(pFunction);
      detail.setBrowserElement(pElement);
      return detail;
   }
}
