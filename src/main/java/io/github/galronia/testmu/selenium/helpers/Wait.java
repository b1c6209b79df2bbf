package io.github.galronia.testmu.selenium.helpers;

import io.github.galronia.testmu.selenium.internal.Condition;
import io.github.galronia.testmu.selenium.internal.ConditionEvaluationError;
import io.github.galronia.testmu.selenium.internal.VarStore;

import java.time.Duration;
import java.util.Map;
import java.util.logging.Logger;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Wait primitives — generic timer waits and DOM-readiness polls.
 *
 * <ul>
 * <li>{@link #wait(WebDriver, Integer)} — plain ms-based sleep.</li>
 * <li>{@link #waitUntil(WebDriver, String, int)} — sleeps for the given
 * timeout.</li>
 * <li>{@link #waitForLoad(WebDriver, String)} — blocking JavaScript readiness
 * poll: {@code "load"} waits for {@code document.readyState == "complete"};
 * {@code "domcontentloaded"} waits until the document is no longer
 * loading.</li>
 * <li>{@link #checkUntilCondition(WebDriver, Condition)} — evaluates a
 * single condition.</li>
 * </ul>
 *
 * <p>
 * The sleep function is injectable via
 * {@link #setSleeper(Sleeper)} so tests can use a no-op.
 */
public final class Wait {

    private Wait() {
    }

    /** Default readiness-poll timeout, in seconds. */
    static final int LOAD_TIMEOUT_S = 30;

    /** The readiness probe expression. */
    static final String READY_STATE_JS = "return document.readyState";

    /** Functional sleeper — {@link #setSleeper(Sleeper)} for tests. */
    private static Sleeper sleeper = realSleeper();

    /** Functional interface for sleep injection in tests. */
    @FunctionalInterface
    public interface Sleeper {
        void sleep(double seconds);
    }

    public static void setSleeper(Sleeper s) {
        // This is static, so it affects every caller on every thread until it is replaced again.
        sleeper = s;
    }

    public static Sleeper realSleeper() {
        return seconds -> {
            try {
                // The cast truncates to whole milliseconds: 0.0015 s sleeps 1 ms. A negative value
                // makes Thread.sleep throw IllegalArgumentException.
                Thread.sleep((long) (seconds * 1000));
            } catch (InterruptedException e) {
                // The interrupt flag is restored so callers can still see it; the sleep simply
                // ends early.
                Thread.currentThread().interrupt();
            }
        };
    }

    private static void sleepSeconds(double seconds) {
        sleeper.sleep(seconds);
    }

    // -----------------------------------------------------------------
    // wait
    // -----------------------------------------------------------------

    /**
     * Sleep for {@code milliseconds}.
     *
     * <p>
     * A null {@code milliseconds} is a no-op.
     */
    public static void wait(WebDriver driver, Integer milliseconds) {
        if (milliseconds == null) {
            return;
        }
        // Dividing by 1000.0 keeps sub-second precision: 1500 becomes 1.5 s, where integer
        // division would give 1.
        sleepSeconds(milliseconds / 1000.0);
    }

    // -----------------------------------------------------------------
    // wait_until
    // -----------------------------------------------------------------

    /** Default wait_until timeout in milliseconds. */
    public static final int WAIT_UNTIL_DEFAULT_TIMEOUT_MS = 30_000;

    public static void waitUntil(WebDriver driver, String expression, int timeoutMs) {
        // The default of 30_000 becomes 30.0 s.
        sleepSeconds(timeoutMs / 1000.0);
    }

    public static void waitUntil(WebDriver driver, String expression) {
        waitUntil(driver, expression, WAIT_UNTIL_DEFAULT_TIMEOUT_MS);
    }

    // -----------------------------------------------------------------
    // wait_for_load
    // -----------------------------------------------------------------

    /**
     * Poll {@code document.readyState} until it matches the requested
     * {@code state}.
     *
     * <p>
     * {@code "domcontentloaded"} (case-sensitive) waits until the document is
     * no longer loading; any other value waits for {@code "complete"}.
     */
    public static void waitForLoad(WebDriver driver, String state) {
        WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(LOAD_TIMEOUT_S));
        // The match is exact and case-sensitive, so "DOMContentLoaded" falls through to waiting
        // for "complete".
        if ("domcontentloaded".equals(state)) {
            // until polls the probe and throws TimeoutException after LOAD_TIMEOUT_S, which is 30
            // s.
            wait.until(d -> {
                Object rs = readyState(d);
                // Both "interactive" and "complete" pass here, and so does a null result.
                return !"loading".equals(rs);
            });
        } else {
            wait.until(d -> {
                Object rs = readyState(d);
                return "complete".equals(rs);
            });
        }
    }

    /** Overload with default state of {@code "load"}. */
    public static void waitForLoad(WebDriver driver) {
        waitForLoad(driver, "load");
    }

    private static Object readyState(WebDriver driver) {
        // A driver that does not implement JavascriptExecutor fails here with ClassCastException.
        return ((JavascriptExecutor) driver).executeScript(READY_STATE_JS);
    }

    // -----------------------------------------------------------------
    // check_until_condition
    // -----------------------------------------------------------------

    private static final Logger LOG = Logger.getLogger("testmu_selenium.check_until_condition");

    /**
     * Evaluate a single {@link Condition} and return {@code result()}.
     *
     * <p>
     * A {@code false} value means the condition was evaluated and was not
     * met. Evaluation <em>failures</em> propagate as
     * {@link ConditionEvaluationError}; other exceptions are wrapped in one.
     *
     * <p>
     * Logs the outcome at {@code INFO} as {@code met=<bool>}.
     */
    public static boolean checkUntilCondition(WebDriver driver, Condition condition) {
        try {
            // An empty map is passed, and variables are looked up through the shared VarStore at
            // evaluation time.
            boolean met = condition.evaluate(Map.of(), VarStore.shared()::getVariableValue).result();
            LOG.info("    [check_until_condition] met=" + met);
            return met;
        } catch (ConditionEvaluationError e) {
            LOG.warning("    [check_until_condition] could not evaluate condition: " + e);
            throw e;
        } catch (Exception e) {
            LOG.warning("    [check_until_condition] could not evaluate condition: " + e);
            // A null condition fails inside the try and is reported with the message "null".
            throw new ConditionEvaluationError(String.valueOf(condition), e);
        }
    }
}
