/*
 * Turns Oracle Cloud page steps into BrowserDriver calls. Each action fills or clicks elements by
 * CSS selector and then waits for a selector that the next page or state shows, so callers can
 * chain steps without adding waits of their own. login must run before navigateToUserPreferences,
 * because it sets the base URL that method uses. setDffService must run before doCloudDff. Address
 * and flexfield text arrive as "Prompt: value" lines, which parsePromptValues turns into an
 * ordered map of prompt to value.
 */
package jaltenix.css.oracle.cloud.migration.impl.browser;

import jaltenix.css.migration.playwright.BrowserDriver;
import jaltenix.css.oracle.cloud.applicationSpecific.descriptiveflexfield.DffMetadataService;
import jaltenix.css.oracle.cloud.environment.OracleCloudEnvironment;
import jaltenix.ff.common.core.logging.FlexLogger;
import org.apache.commons.lang3.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Drives the Oracle Cloud pages (sign-in, navigator, setup, preferences, task fields) through a
 * BrowserDriver.
 */
public class OracleCloudDriver {
   private static final FlexLogger LOG = FlexLogger.getLogger(OracleCloudDriver.class.getName());

   private final BrowserDriver mDriver;
   private DffMetadataService mDffService;
   /**
    * Set only by login, with any trailing slash removed, so an environment URL ending in "/" gives
    * the same page paths as one without it.
    */
   private String mBaseUrl;

   public OracleCloudDriver(BrowserDriver pDriver) {
      mDriver = pDriver;
   }

   public void setDffService(DffMetadataService pDffService) {
      mDffService = pDffService;
   }

   public void login(OracleCloudEnvironment pEnv) {
      LOG.logFine("login", "Signing in to [{0}] as [{1}]", pEnv.getUrl(), pEnv.getUsername());
      mBaseUrl = StringUtils.removeEnd(pEnv.getUrl(), "/");
      mDriver.navigate(mBaseUrl + "/fscmUI/faces/FuseWelcome");
      mDriver.fill("#userid", pEnv.getUsername());
      mDriver.fill("#password", pEnv.getPassword());
      mDriver.click("#btnActive");
      // The navigator button showing up marks the sign-in as finished; the navigation methods
      // below click that button first.
      mDriver.waitFor("#navigator");
   }

   public void navigateToNavigator() {
      mDriver.click("#navigator");
      mDriver.waitFor("#setupAndMaintenance");
   }

   /**
    * Each of these navigation methods calls the one before it, so navigateToSetupSearch clicks the
    * navigator, then Setup and Maintenance, then the setup search, waiting after each click.
    */
   public void navigateToSetupViaNavigator() {
      navigateToNavigator();
      mDriver.click("#setupAndMaintenance");
      mDriver.waitFor("#setupSearch");
   }

   public void navigateToSetupSearch() {
      navigateToSetupViaNavigator();
      mDriver.click("#setupSearch");
      mDriver.waitFor("#searchTask");
   }

   public void navigateToUserPreferences() {
      // Relies on mBaseUrl, which login sets.
      mDriver.navigate(mBaseUrl + "/fscmUI/faces/PreferencesUI");
      mDriver.waitFor("#dateFormat");
   }

   /** A null format (no value was set before) is entered as empty, which removes the user's own value. */
   public void setPreference(String pDateFormat) {
      mDriver.fill("#dateFormat", pDateFormat == null ? "" : pDateFormat);
   }

   public void savePreferences() {
      mDriver.click("#savePreferences");
      mDriver.waitFor("#preferencesSaved");
   }

   public void doCloudScope(String pScope) {
      mDriver.fill("#scopeValue", pScope);
      mDriver.click("#scopeApply");
      mDriver.waitFor("#scopeApplied");
   }

   /** Each "Prompt: value" line goes into the address field labelled Prompt. */
   public void doCloudAddress(String pAddress) {
      // Fields are filled in the order their lines appear. A prompt given twice keeps its first
      // position but gets the last value, as LinkedHashMap.put does on an existing key.
      parsePromptValues(pAddress).forEach(mDriver::fillByLabel);
   }

   /** Each "Prompt: value" line goes into the segment input "<element>_<segment identifier>". */
   public void doCloudDff(String pBrowserElement, String pFlexfieldName, String pDffValue) {
      final String methodName = "doCloudDff";
      // The map is keyed by segment prompt; element 1 of each entry is the segment identifier used
      // in the input id (OracleCloudStandInTest shows Application mapping to {Application,
      // APPLICATION}).
      Map<String, String[]> segments = mDffService.getDffForFlexField(pFlexfieldName).getSegmentMap();
      parsePromptValues(pDffValue).forEach((prompt, value) -> {
         String[] segment = segments.get(prompt);
         // A prompt with no matching segment is logged and skipped, so the remaining lines are
         // still filled.
         if (segment == null) {
            LOG.logWarning(methodName, "No segment with prompt [{0}] in flexfield [{1}]", prompt, pFlexfieldName);
         } else {
            // Example: element "dff" and identifier "APPLICATION" give the selector
            // [id='dff_APPLICATION']. An attribute selector matches the id as a plain string, so
            // characters that #id syntax treats specially need no escaping.
            mDriver.fill("[id='" + pBrowserElement + "_" + segment[1] + "']", value);
         }
      });
   }

   private static Map<String, String> parsePromptValues(String pText) {
      Map<String, String> values = new LinkedHashMap<>();
      // Null text gives an empty map; lines break on \r\n, \n or a lone \r.
      for (String line : Objects.toString(pText, "").split("\\r?\\n|\\r")) {
         // A limit of 2 keeps later colons in the value: "Time: 10:30" gives Time mapped to 10:30
         // after trimming.
         String[] promptValue = line.split(":", 2);
         // Lines with no colon or a blank prompt are dropped. An empty value, as in "Context
         // Value:", is kept as "".
         if (promptValue.length == 2 && !promptValue[0].isBlank()) {
            values.put(promptValue[0].trim(), promptValue[1].trim());
         }
      }
      return values;
   }
}
