package io.github.galronia.testmu.selenium.helpers;

import org.openqa.selenium.Alert;
import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.WebDriver;

/**
 * JavaScript alert / confirm / prompt handler. Defaults:
 * Attempts 4 × Interval 0.5s.
 */
public final class Dialog {

    private Dialog() {}

    /** Convenience: accept with empty input, 4 attempts × 0.5s. */
    public static void handleAlert(WebDriver driver) {
        handleAlert(driver, "accept", "", 4, 0.5);
    }

    /**
     * @param driver        WebDriver
     * @param action        "accept" | "dismiss"
     * @param input         text to type into prompt() before accepting (ignored on dismiss)
     * @param maxAttempts   number of retry attempts
     * @param retryInterval seconds between retries
     */
    public static void handleAlert(
            WebDriver driver, String action, String input, int maxAttempts, double retryInterval) {
        // A maxAttempts of zero or less skips the loop and returns without touching any alert.
        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            try {
                Alert alert = driver.switchTo().alert();
                if ("accept".equals(action)) {
                    if (input != null && !input.isEmpty()) alert.sendKeys(input);
                    alert.accept();
                } else {
                    alert.dismiss();
                }
                return;
            } catch (NoAlertPresentException ex) {
                // Only a miss on the last attempt rethrows; earlier misses sleep and retry. The
                // defaults give four tries with at most about 1.5 s of waiting in total.
                if (attempt == maxAttempts - 1) throw ex;
                sleep(retryInterval);
            }
        }
    }

    private static void sleep(double seconds) {
        try {
            Thread.sleep((long) (seconds * 1000));
        } catch (InterruptedException ex) {
            // Restores the interrupt flag and returns early, so the next attempt runs without the
            // full wait.
            Thread.currentThread().interrupt();
        }
    }
}
