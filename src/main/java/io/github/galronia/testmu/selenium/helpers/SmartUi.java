package io.github.galronia.testmu.selenium.helpers;

import java.util.Collections;
import java.util.Map;

import org.openqa.selenium.WebDriver;

/**
 * SmartUI HTML snapshot. The work is done by a configurable {@link Delegate}
 * supplied by the SmartUI SDK.
 *
 * When no SDK delegate is configured, calling this throws an {@link IllegalStateException};
 * there is no inline implementation.
 */
public final class SmartUi {

    private SmartUi() {}

    /** Implemented by the SmartUI SDK adapter. */
    @FunctionalInterface
    public interface Delegate {
        Object snapshot(WebDriver driver, String name, Map<String, Object> options);
    }

    /**
     * Default delegate throws, so a snapshot taken before the SDK registers fails loudly instead
     * of returning a silent result.
     */
    static final Delegate DEFAULT_DELEGATE = (driver, name, options) -> {
        throw new IllegalStateException("missing lambdatest_selenium_driver: no SmartUI SDK delegate configured");
    };

    /**
     * Volatile so a delegate registered on one thread is seen by snapshot calls made on other
     * threads.
     */
    private static volatile Delegate delegate = DEFAULT_DELEGATE;

    /** Register the SmartUI SDK delegate. Pass {@code null} to reset to the default (raises). */
    public static void setDelegate(Delegate fn) {
        // A null argument is treated as a reset, so delegate is never null.
        delegate = fn != null ? fn : DEFAULT_DELEGATE;
    }

    /** Reset the active delegate to the built-in default (raises {@code IllegalStateException}). */
    public static void resetDelegate() {
        delegate = DEFAULT_DELEGATE;
    }

    /** Capture a SmartUI HTML snapshot, forwarding to the configured SDK delegate. */
    public static Object smartuiSnapshot(WebDriver driver, String name, Map<String, Object> options) {
        // Delegates never receive null options; a null map becomes an immutable empty map.
        Map<String, Object> opts = options == null ? Collections.emptyMap() : options;
        return delegate.snapshot(driver, name, opts);
    }

    public static Object smartuiSnapshot(WebDriver driver, String name) {
        return smartuiSnapshot(driver, name, null);
    }
}
