/*
 * Drives a single Playwright page for the browser steps of a migration. The constructor opens a
 * browser through PlaywrightBrowserManager and one page on it, and every action then works on that
 * page. Screenshots are written under the execution context's root directory. Logging records the
 * URLs, selectors and labels used, but not the values that are filled in. close shuts down the
 * manager.
 */
package jaltenix.css.migration.playwright;

import com.microsoft.playwright.Page;
import jaltenix.core.browser.automation.PlaywrightBrowserManager;
import jaltenix.css.plugin.ExecutionContext;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.nio.file.Path;

/**
 * BrowserDriver over one Playwright page in its own browser.
 */
public class PlaywrightDriver implements BrowserDriver {
   private static final FlexLogger LOG = FlexLogger.getLogger(PlaywrightDriver.class.getName());

   private final ExecutionContext mExecutionContext;
   private final PlaywrightBrowserManager mBrowserManager;
   private final Page mPage;

   public PlaywrightDriver(ExecutionContext pExecutionContext, PlaywrightBrowserManager.BrowserEnum pBrowser, boolean pHeadless) {
      mExecutionContext = pExecutionContext;
      mBrowserManager = new PlaywrightBrowserManager(pBrowser, pHeadless);
      // The page is created in the constructor, so the browser starts when the driver is built,
      // not on the first action.
      mPage = mBrowserManager.getBrowser().newPage();
   }

   @Override
   public void navigate(String pUrl) {
      LOG.logFine("navigate", "Navigating to [{0}]", pUrl);
      mPage.navigate(pUrl);
   }

   @Override
   public void click(String pSelector) {
      LOG.logFine("click", "Clicking [{0}]", pSelector);
      mPage.locator(pSelector).click();
   }

   @Override
   public void fill(String pSelector, String pValue) {
      LOG.logFine("fill", "Filling [{0}]", pSelector);
      mPage.locator(pSelector).fill(pValue);
   }

   @Override
   public void fillByLabel(String pLabel, String pValue) {
      LOG.logFine("fillByLabel", "Filling [{0}]", pLabel);
      // With exact matching, a label of "Name" matches only a control labelled exactly "Name", not
      // one labelled "User Name".
      mPage.getByLabel(pLabel, new Page.GetByLabelOptions().setExact(true)).fill(pValue);
   }

   @Override
   public void waitFor(String pSelector) {
      mPage.locator(pSelector).waitFor();
   }

   @Override
   public void screenshot(String pFileName) {
      // Example: root "/runs/42" and pFileName "step1.png" save the screenshot to
      // "/runs/42/step1.png". A relative name with folders, such as "shots/a.png", resolves below
      // the root.
      mPage.screenshot(new Page.ScreenshotOptions().setPath(Path.of(mExecutionContext.getExecutionRootDirectory()).resolve(pFileName)));
   }

   @Override
   public void close() {
      // Only the manager is closed here. The page opened in the constructor is not closed
      // separately.
      mBrowserManager.close();
   }
}
