package io.github.galronia.testmu.selenium.helpers;

import java.time.Duration;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Wait for DOM readyState == 'complete'. {@code timeout} is in seconds.
 */
public final class DomWait {

    public static final long DEFAULT_TIMEOUT_S = 10L;
    private static final String READY_STATE_COMPLETE_JS =
            "return document.readyState === 'complete'";

    private DomWait() {}

    /**
     * Wait for DOM readyState === 'complete'.
     *
     * @param driver WebDriver
     * @return true when ready; the wait's timeout exception propagates otherwise
     */
    public static boolean waitForDom(WebDriver driver) {
        return waitForDom(driver, DEFAULT_TIMEOUT_S);
    }

    /**
     * Wait for DOM readyState === 'complete'.
     *
     * @param driver         WebDriver
     * @param timeoutSeconds max wait in seconds
     * @return true when ready; the wait's timeout exception propagates otherwise
     */
    public static boolean waitForDom(WebDriver driver, long timeoutSeconds) {
        WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(timeoutSeconds));
        // The wait keeps polling while the script returns false and throws a timeout exception
        // after timeoutSeconds. It never returns false, so a normal return is always true.
        return wait.until(
                d ->
                        (Boolean)
                                ((JavascriptExecutor) d)
                                        .executeScript(READY_STATE_COMPLETE_JS));
    }
}
