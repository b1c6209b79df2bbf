package io.github.galronia.testmu.selenium.internal;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Reads the settings kept by {@link Configure#configure(Map)}, with the process environment as
 * the fallback where a setting names one.
 */
public final class Config {

    /** Settings as given to configure; a key maps to null only when it was given as null. */
    static final Map<String, Object> SETTINGS = new HashMap<>();

    private Config() {
    }

    public static synchronized Object get(String key) {
        return SETTINGS.get(key);
    }

    /** The setting, or {@code defaultValue} when it was not configured or is null. */
    public static synchronized Object get(String key, Object defaultValue) {
        Object value = SETTINGS.get(key);
        return value != null ? value : defaultValue;
    }

    /** Whether configure was given the key, whatever its value. */
    public static synchronized boolean wasSet(String key) {
        return SETTINGS.containsKey(key);
    }

    /** The configured run_target, else TESTMU_RUN_TARGET, else "local". */
    public static String runTarget() {
        return firstNonEmpty(get("run_target"), env().apply("TESTMU_RUN_TARGET"), "local");
    }

    /**
     * Whether cloud credentials are at hand: LT_USERNAME and LT_ACCESS_KEY both set and non-empty,
     * the pair that the requests this gates send. The configured username/accesskey only go into
     * the cloud capabilities.
     */
    public static boolean ltAuth() {
        String username = firstNonEmpty(null, env().apply("LT_USERNAME"), "");
        String accessKey = firstNonEmpty(null, env().apply("LT_ACCESS_KEY"), "");
        return !username.isEmpty() && !accessKey.isEmpty();
    }

    /** The configured smart flag; unset is false. */
    public static boolean smart() {
        return Boolean.parseBoolean(String.valueOf(get("smart")));
    }

    /** Lookup over the process environment. */
    public static Function<String, String> env() {
        return System::getenv;
    }

    private static String firstNonEmpty(Object configured, String fromEnv, String fallback) {
        if (configured != null && !String.valueOf(configured).isEmpty()) {
            return String.valueOf(configured);
        }
        return fromEnv != null && !fromEnv.isEmpty() ? fromEnv : fallback;
    }
}
