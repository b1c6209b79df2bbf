/*
 * Loads a URL after letting any navigation already under way settle, then on the cloud target with
 * Chrome or Chromium dispatches a page event once. navigate polls document.readyState and the
 * current URL for a short detection window. If the page is still loading or the URL has moved, it
 * waits up to the settle timeout for readyState complete before calling driver.get. primeHyperex
 * then waits for the new page to complete, dispatches a set-storage-values event and sets a static
 * flag, so later calls skip this step until resetHyperex runs. Timings and the run-target supplier
 * are package-level statics shared by all callers.
 */
package io.github.galronia.testmu.selenium.helpers;

import io.github.galronia.testmu.selenium.internal.Config;

import java.util.Locale;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.HasCapabilities;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;

public final class Navigate {

    private static final Logger LOG = Logger.getLogger(Navigate.class.getName());

    /**
     * Times are in seconds; they are converted to nanoseconds for deadlines and to milliseconds
     * for sleeps.
     */
    static final double DEFAULT_DETECT_WINDOW_S = 0.5;

    static final double DEFAULT_SETTLE_TIMEOUT_S = 10.0;

    static final double DEFAULT_POLL_INTERVAL_S = 0.05;

    static final double DEFAULT_HYPEREX_WAIT_S = 5.0;

    /**
     * Mutable working copies of the defaults, writable within the package; resetTimeouts restores
     * them.
     */
    static double detectWindowS = DEFAULT_DETECT_WINDOW_S;
    static double settleTimeoutS = DEFAULT_SETTLE_TIMEOUT_S;
    static double pollIntervalS = DEFAULT_POLL_INTERVAL_S;
    static double hyperexWaitS = DEFAULT_HYPEREX_WAIT_S;

    private static final String IS_HYPEREX_JS =
            "document.dispatchEvent(new CustomEvent(\"set-storage-values\", {"
                    + " detail: { event: \"is_hyperex\", is_hyperex: true } }));";

    /**
     * Shared by the whole process: once set, no later navigate dispatches the event until
     * resetHyperex clears the flag.
     */
    static boolean hyperexPrimed = false;

    /**
     * Queried on every priming attempt, and only "cloud" lets priming go ahead; code in the
     * package can replace it.
     */
    static Supplier<String> runTargetSupplier = Config::runTarget;

    private Navigate() { }

    public static void resetHyperex() {
        hyperexPrimed = false;
    }

    public static void resetTimeouts() {
        detectWindowS = DEFAULT_DETECT_WINDOW_S;
        settleTimeoutS = DEFAULT_SETTLE_TIMEOUT_S;
        pollIntervalS = DEFAULT_POLL_INTERVAL_S;
        hyperexWaitS = DEFAULT_HYPEREX_WAIT_S;
    }

    public static void navigate(WebDriver driver, String url) {
        String initialUrl = "";
        try {
            // If reading the URL fails, initialUrl stays empty and URL-change detection is
            // skipped.
            initialUrl = driver.getCurrentUrl();
        } catch (WebDriverException ignored) { }

        boolean navInProgress = false;
        // With the defaults, a 0.5 s window at 0.05 s intervals gives about ten probes.
        long deadline = System.nanoTime() + (long) (detectWindowS * 1_000_000_000L);
        while (System.nanoTime() < deadline) {
            try {
                Object readyState = executeScript(driver, "return document.readyState");
                String currentUrl = driver.getCurrentUrl();
                boolean notComplete = !"complete".equals(readyState);
                boolean urlChanged = initialUrl != null && !initialUrl.isEmpty()
                        && !initialUrl.equals(currentUrl);
                // Either a document that is not complete or a URL that differs from the starting
                // one ends detection early.
                if (notComplete || urlChanged) {
                    navInProgress = true;
                    break;
                }
            } catch (WebDriverException ignored) { }
            sleep(pollIntervalS);
        }

        if (navInProgress) {
            waitForReadyComplete(driver);
        }
        // driver.get runs whether or not the settle wait saw complete.
        driver.get(url);

        primeHyperex(driver);
    }

    /**
     * Returns on complete, immediately on a script error, or once settleTimeoutS has elapsed; the
     * deadline is checked after the probe, so at least one probe always runs.
     */
    private static void waitForReadyComplete(WebDriver driver) {
        long deadline = System.nanoTime() + (long) (settleTimeoutS * 1_000_000_000L);
        while (true) {
            try {
                Object readyState = executeScript(driver, "return document.readyState");
                if ("complete".equals(readyState)) {
                    return;
                }
            } catch (WebDriverException e) {
                return;
            }
            if (System.nanoTime() >= deadline) {
                return;
            }
            sleep(pollIntervalS);
        }
    }

    private static void primeHyperex(WebDriver driver) {
        if (hyperexPrimed) {
            return;
        }
        // Priming requires the cloud target and a browserName of chrome or chromium, compared
        // case-insensitively.
        if (!"cloud".equals(runTargetSupplier.get())) {
            return;
        }
        String browser;
        try {
            // A driver without capabilities fails the cast; the exception is caught and leaves
            // browser empty, so priming is skipped.
            Capabilities caps = ((HasCapabilities) driver).getCapabilities();
            Object name = caps == null ? null : caps.getCapability("browserName");
            browser = name == null ? "" : String.valueOf(name).toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            browser = "";
        }
        if (!"chrome".equals(browser) && !"chromium".equals(browser)) {
            return;
        }

        try {
            long deadline = System.nanoTime() + (long) (hyperexWaitS * 1_000_000_000L);
            boolean ready = false;
            while (true) {
                Object readyState = executeScript(driver, "return document.readyState");
                if ("complete".equals(readyState)) {
                    ready = true;
                    break;
                }
                if (System.nanoTime() >= deadline) {
                    break;
                }
                sleep(pollIntervalS);
            }
            // If the page does not complete within hyperexWaitS, the flag stays false and the next
            // navigate tries again.
            if (!ready) {
                return;
            }
            executeScript(driver, IS_HYPEREX_JS);
            hyperexPrimed = true;
        } catch (Exception e) {
            LOG.fine("[Navigate] hyperex priming skipped: " + e);
        }
    }

    private static Object executeScript(WebDriver driver, String script) {
        return ((JavascriptExecutor) driver).executeScript(script);
    }

    private static void sleep(double seconds) {
        try {
            // For example, 0.05 s becomes 50 ms; an interrupt restores the thread's flag and ends
            // the sleep early.
            Thread.sleep((long) (seconds * 1000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
