package io.github.galronia.testmu.selenium.helpers;

import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.WebDriver;

/**
 * Process-wide driver registry, keyed by {@code profile_id}.
 *
 * <p>Callers use this to look up the active WebDriver, with {@code "default"} as the
 * profile id for single-profile runs.
 *
 * <p>Thread safety: this class uses a non-thread-safe {@link HashMap} delegate.
 * For multi-threaded usage, wrap callers in an external {@code synchronized} block.
 */
public final class Drivers {

    private static final Map<String, WebDriver> DRIVERS = new HashMap<>();

    private Drivers() {}

    /**
     * Resolve a registered WebDriver. Raises if none is registered for that profile_id.
     *
     * @param profileId profile id
     * @return the WebDriver
     * @throws RuntimeException when no driver is registered
     */
    public static WebDriver getDriver(String profileId) {
        // Uses containsKey rather than a null check, so a profile registered with a null driver
        // returns null instead of throwing.
        if (!DRIVERS.containsKey(profileId)) {
            throw new RuntimeException(
                    "no driver registered for profile_id='"
                            + profileId
                            + "'; did you call testmu.run() to start a session?");
        }
        return DRIVERS.get(profileId);
    }

    /**
     * Resolve the default WebDriver.
     *
     * @return the WebDriver
     */
    public static WebDriver getDriver() {
        return getDriver("default");
    }

    /**
     * Register a WebDriver under a profile id.
     *
     * @param profileId profile id
     * @param driver    the WebDriver
     */
    public static void setDriver(String profileId, WebDriver driver) {
        // Replaces any driver already registered under the same id. The previous driver is neither
        // quit nor returned.
        DRIVERS.put(profileId, driver);
    }

    /** Remove all registered drivers. Mainly for tests. */
    public static void clearDrivers() {
        DRIVERS.clear();
    }

    /** @return number of registered drivers. */
    public static int size() {
        return DRIVERS.size();
    }
}
