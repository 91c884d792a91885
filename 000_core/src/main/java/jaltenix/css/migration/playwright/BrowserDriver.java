package jaltenix.css.migration.playwright;

/**
 * The browser actions a migration's browser steps perform; selectors are Playwright selectors
 * (CSS such as "#id", or "text=...").
 */
public interface BrowserDriver {

   void navigate(String pUrl);

   /**
    * With Playwright, the selector should match a single element.
    */
   void click(String pSelector);

   /**
    * Replaces the element's current value with pValue.
    */
   void fill(String pSelector, String pValue);

   /** Fills the form control whose label text is exactly pLabel. */
   void fillByLabel(String pLabel, String pValue);

   /** Waits until the element is visible. */
   void waitFor(String pSelector);

   /** Saves a screenshot of the page as pFileName under the execution root directory. */
   void screenshot(String pFileName);

   /**
    * Releases the browser behind the driver.
    */
   void close();
}
