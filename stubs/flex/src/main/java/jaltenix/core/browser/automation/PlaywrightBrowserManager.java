// Stand-in for the maker's browser manager (jaltenix.core.browser.automation), which can't be had.
package jaltenix.core.browser.automation;

import com.microsoft.playwright.Browser;
import com.microsoft.playwright.BrowserType;
import com.microsoft.playwright.Playwright;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the maker's browser manager: starts Playwright's Chromium from the machine's
 * browser (system property css.chromium.path, else env CSS_CHROMIUM_PATH, else /usr/bin/chromium),
 * so Playwright downloads no browser.
 */
public class PlaywrightBrowserManager implements AutoCloseable {

   public enum BrowserEnum { CHROMIUM }

   private final Playwright mPlaywright;
   private final Browser mBrowser;

   public PlaywrightBrowserManager(BrowserEnum pBrowser, boolean pHeadless) {
      String path = System.getProperty("css.chromium.path", System.getenv().getOrDefault("CSS_CHROMIUM_PATH", "/usr/bin/chromium"));
      mPlaywright = Playwright.create(new Playwright.CreateOptions().setEnv(Map.of("PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD", "1")));
      try {
         mBrowser = mPlaywright.chromium().launch(new BrowserType.LaunchOptions()
               .setExecutablePath(Paths.get(path))
               .setHeadless(pHeadless)
               .setArgs(List.of("--no-sandbox", "--disable-gpu", "--disable-background-networking",
                     "--disable-component-update", "--disable-sync", "--no-first-run")));
      } catch (RuntimeException e) {
         mPlaywright.close();
         throw e;
      }
   }

   public Browser getBrowser() {
      return mBrowser;
   }

   @Override
   public void close() {
      mPlaywright.close();
   }
}
