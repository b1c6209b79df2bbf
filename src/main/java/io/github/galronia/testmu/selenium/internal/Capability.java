/*
 * Assembles the capability map for a remote Selenium session: top-level browser name, version and
 * platform, an LT:Options map of grid settings, and, for chrome or chromium, a goog:chromeOptions
 * block, logging prefs and prompt behaviour. Each setting is picked by priority among explicit
 * build arguments, Config values, TestConfig capability values and lookups through Config.env(),
 * with a fixed default last. The private helpers coerce loosely typed config values such as
 * strings, numbers, lists and maps into the types the map needs. build keeps no state of its own
 * between calls and returns a new LinkedHashMap, so keys keep insertion order.
 */
package io.github.galronia.testmu.selenium.internal;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the W3C capability map for LambdaTest/TestMu runs: {@code LT:Options}
 * and, for Chrome/Chromium, Chrome args, prefs and logging settings.
 * Driven by the matching {@link Config} values + env.
 */
public final class Capability {
    /**
     * Private constructor, because every member is static.
     */
    private Capability() {}

    /**
     * Returns whatever Config.env() gives for key, which may be null; the EXTENSION lookup relies
     * on null meaning no extension.
     */
    private static String getenv(String key) {
        return Config.env().apply(key);
    }

    /**
     * Substitutes fallback only when the lookup returns null; an empty string is returned as it
     * is.
     */
    private static String getenv(String key, String fallback) {
        String v = Config.env().apply(key);
        return v != null ? v : fallback;
    }

    // Chrome prefs: disables password manager, autofill, safe browsing and notification prompts
    private static Map<String, Object> chromePrefs() {
        // A fresh map is built on each call, so capability maps from different build calls never
        // share one prefs map.
        Map<String, Object> prefs = new LinkedHashMap<>();
        prefs.put("credentials_enable_service", false);
        prefs.put("profile.password_manager_enabled", false);
        prefs.put("profile.default_content_setting_values.notifications", 2);
        prefs.put("profile.default_content_setting_values.geolocation", 1);
        prefs.put("safebrowsing.enabled", false);
        prefs.put("profile.password_manager_leak_detection", false);
        prefs.put("signin.allowed_on_next_startup", false);
        prefs.put("autofill.profile_enabled", false);
        prefs.put("autofill.credit_card_enabled", false);
        return prefs;
    }

    /**
     * Immutable base list; build copies it into a new ArrayList before appending user options, so
     * these six switches always come first in args.
     */
    private static final List<String> DEFAULT_CHROME_ARGS = List.of(
        "--enable-logging",
        "--disable-notifications",
        "--no-sandbox",
        "--log-level=0",
        "--ignore-certificate-errors",
        "--disable-blink-features=AutomationControlled"
    );

    /**
     * Asks TestConfig with a null default and uses defaultValue only when that yields null.
     * Booleans pass through; anything else is lowercased text where only 1, true or yes count as
     * true, so "on" or "Y" give false even when defaultValue is true.
     */
    private static boolean boolCapValue(String key, boolean defaultValue) {
        Object val = TestConfig.getCapValue(key, null);
        if (val == null) return defaultValue;
        if (val instanceof Boolean) return (Boolean) val;
        String s = String.valueOf(val).toLowerCase();
        return s.equals("1") || s.equals("true") || s.equals("yes");
    }

    /**
     * Build a W3C capability map for LambdaTest/TestMu.
     * Single source of truth for browser capability building.
     */
    public static Map<String, Object> build(
            String browser,
            String browserVersion,
            String platform,
            String resolution,
            String username,
            String accessKey,
            String build,
            String name,
            Map<String, Object> customCapabilities,
            List<Object> chromeOptions
    ) {
        // Each of these four uses the argument unless it is null or empty, then the named env key,
        // then the default; e.g. browser null with LT_BROWSER unset yields chrome.
        String resolvedBrowser = orEnv(browser, "LT_BROWSER", "chrome");
        String resolvedVersion = orEnv(browserVersion, "LT_BROWSER_VERSION", "latest");
        String resolvedPlatform = orEnv(platform, "LT_PLATFORM", "Windows 11");
        String resolvedResolution = orEnv(resolution, "LT_RESOLUTION", "1920x1080");

        Map<String, Object> cap = new LinkedHashMap<>();
        cap.put("browserName", resolvedBrowser);
        cap.put("browserVersion", resolvedVersion);
        cap.put("platformName", resolvedPlatform);

        // Execution metadata: explicit arguments win, then test config values, then env.
        String resolvedBuild = (build != null && !build.isEmpty()) ? build : String.valueOf(TestConfig.getCapValue("BUILD", getenv("BUILD", "")));
        String resolvedName = (name != null && !name.isEmpty()) ? name : String.valueOf(TestConfig.getCapValue("TEST_NAME", getenv("TEST_NAME", "")));
        // A non-empty Config tc_id wins; otherwise LT_TC_ID, defaulting to empty text, which
        // leaves tms.tc_id out.
        String tcId = strOr(Config.get("tc_id"), getenv("LT_TC_ID", ""));

        // Read config values early for LT:Options
        boolean network;
        // A network flag set in Config overrides the NETWORK capability value even when it is
        // false; truthy treats 0, empty text and empty collections as false.
        if (Config.wasSet("network")) {
            network = truthy(Config.get("network"));
        } else {
            network = boolCapValue("NETWORK", false);
        }
        boolean video = boolCapValue("VIDEO", true);
        boolean visual = boolCapValue("VISUAL", true);
        boolean console = boolCapValue("CONSOLE", true);
        boolean tunnel = boolCapValue("TUNNEL", false);
        boolean performance = boolCapValue("PERFORMANCE", false);
        boolean dedicatedProxy = boolCapValue("DEDICATED_PROXY", false);
        boolean accessibility = boolCapValue("ACCESSIBILITY", false);
        // IDLE_TIMEOUT passes through text, then is trimmed and parsed, so a value such as 30.5 or
        // abc falls back to 1800.
        int idleTimeout = parseIntOr(String.valueOf(TestConfig.getCapValue("IDLE_TIMEOUT", getenv("IDLE_TIMEOUT", "1800"))), 1800);
        boolean multipleProfiles = truthy(Config.get("multiple_profiles"));

        // Credentials are put even when null, and the whole map travels inside the capabilities.
        Map<String, Object> ltOptions = new LinkedHashMap<>();
        ltOptions.put("username", username);
        ltOptions.put("accessKey", accessKey);
        ltOptions.put("video", video);
        ltOptions.put("network", network);
        // The HAR flag always mirrors network.
        ltOptions.put("network.full.har", network);
        ltOptions.put("console", console);
        ltOptions.put("tunnel", tunnel);
        ltOptions.put("performance", performance);
        ltOptions.put("dedicatedProxy", dedicatedProxy);
        ltOptions.put("accessibility", accessibility);
        ltOptions.put("idleTimeout", idleTimeout);
        ltOptions.put("hideInternalCommandLogs", true);
        ltOptions.put("dependentTestsInScenario", multipleProfiles);
        ltOptions.put("project", "Auteur-Code-Export");
        ltOptions.put("plugin", "java-java");
        ltOptions.put("w3c", true);

        // Build and name are added only when non-empty, so blank values are left out rather than
        // sent as empty strings.
        if (resolvedBuild != null && !resolvedBuild.isEmpty()) ltOptions.put("build", resolvedBuild);
        if (resolvedName != null && !resolvedName.isEmpty()) ltOptions.put("name", resolvedName);

        // Test case id: config "tc_id", else LT_TC_ID env.
        if (tcId != null && !tcId.isEmpty()) ltOptions.put("tms.tc_id", tcId);

        if (resolvedResolution != null && !resolvedResolution.isEmpty()) ltOptions.put("resolution", resolvedResolution);

        // With KANE_NEW_VIEW_ENABLED, kaneRun and preCmdVisual take the place of the visual key,
        // so the VISUAL value read above is not sent.
        if (boolCapValue("KANE_NEW_VIEW_ENABLED", false)) {
            ltOptions.put("kaneRun", true);
            ltOptions.put("preCmdVisual", true);
        } else {
            ltOptions.put("visual", visual);
        }

        // Geo location from env; timezone from config, then test config region, then env;
        // custom headers from config.
        String geoLocation = getenv("GEO_LOCATION", "");
        // GEO_LOCATION comes only from the env lookup and is skipped when empty.
        if (!geoLocation.isEmpty()) ltOptions.put("geoLocation", geoLocation);

        // Timezone priority is Config timezone, then the region entry of a timezone map in the
        // loaded test config, then TIMEZONE; a timezone value that is not a map, or an empty
        // region, is passed over.
        String timezone = strOr(Config.get("timezone"), "");
        if (timezone.isEmpty()) {
            Map<String, Object> tc = TestConfig.loadTestConfig();
            if (tc != null) {
                Object tzVal = tc.get("timezone");
                if (tzVal instanceof Map) {
                    Object region = ((Map<?, ?>) tzVal).get("region");
                    if (region != null && !String.valueOf(region).isEmpty()) {
                        timezone = String.valueOf(region);
                    }
                }
            }
        }
        if (timezone.isEmpty()) timezone = getenv("TIMEZONE", "");
        if (!timezone.isEmpty()) ltOptions.put("timezone", timezone);

        Object customHeaders = Config.get("custom_headers");
        // Only a non-empty map is forwarded; other shapes of custom_headers are ignored.
        if (customHeaders instanceof Map && !((Map<?, ?>) customHeaders).isEmpty()) {
            ltOptions.put("customHeaders", customHeaders);
        }

        // Applied last, so custom capabilities overwrite any key set above, credentials and flags
        // included.
        if (customCapabilities != null) {
            ltOptions.putAll(customCapabilities);
        }

        cap.put("LT:Options", ltOptions);

        // Chrome-specific options
        String browserLower = resolvedBrowser.toLowerCase();
        // Only chrome or chromium, in any letter case, get the Chrome blocks below; other browsers
        // get just the three top-level keys and LT:Options.
        if (browserLower.equals("chrome") || browserLower.equals("chromium")) {
            List<Object> args = new ArrayList<>(DEFAULT_CHROME_ARGS);
            // Explicit chromeOptions replace the Config chrome_options list rather than merging
            // with it; a non-list config value adds nothing.
            List<?> ops = chromeOptions != null ? chromeOptions : asList(Config.get("chrome_options"));
            for (Object op : ops) {
                // String entries are appended as raw switches after the defaults.
                if (op instanceof String) {
                    args.add(op);
                    continue;
                }
                // Map entries build a switch from key, type and value, and other entry types are
                // skipped. E.g. {key: --window-size, value: 800,600} gives --window-size=800,600,
                // while type no-args gives just the key; a missing key or value becomes empty
                // text.
                if (!(op instanceof Map)) continue;
                Map<?, ?> m = (Map<?, ?>) op;
                String opKey = m.get("key") != null ? String.valueOf(m.get("key")) : "";
                String opType = m.get("type") != null ? String.valueOf(m.get("type")) : "";
                String opValue = m.get("value") != null ? String.valueOf(m.get("value")) : "";
                if ("no-args".equals(opType)) args.add(opKey);
                else args.add(opKey + "=" + opValue);
            }

            Map<String, Object> goog = new LinkedHashMap<>();
            goog.put("args", args);
            goog.put("excludeSwitches", List.of("enable-automation"));
            goog.put("prefs", chromePrefs());
            cap.put("goog:chromeOptions", goog);

            // Handle extension via EXTENSION env var
            String ext = getenv("EXTENSION");
            // The extension is attached only when EXTENSION names an existing path; the file is
            // read whole and base64 encoded, and a read failure aborts build with a
            // RuntimeException.
            if (ext != null && new File(ext).exists()) {
                goog.put("extensions", List.of(extensionB64(ext)));
            }

            // Both performance and browser logs are requested at level ALL.
            Map<String, Object> loggingPrefs = new LinkedHashMap<>();
            loggingPrefs.put("performance", "ALL");
            loggingPrefs.put("browser", "ALL");
            cap.put("goog:loggingPrefs", loggingPrefs);

            cap.put("unhandledPromptBehavior", "ignore");
        }

        return cap;
    }

    /**
     * Shared priority for the four top-level settings: non-empty argument, then the env value if
     * non-null, then fallback.
     */
    private static String orEnv(String kwarg, String envKey, String fallback) {
        if (kwarg != null && !kwarg.isEmpty()) return kwarg;
        return getenv(envKey, fallback);
    }

    // Helper: Object to List (for config values that may be null or non-list)
    private static List<?> asList(Object value) {
        // Any non-list value, null included, becomes an empty immutable list, so the chrome
        // options loop then runs zero times.
        if (value instanceof List) return (List<?>) value;
        return List.of();
    }

    // Helper: Object to String with fallback (for config values)
    private static String strOr(Object value, String fallback) {
        // Empty text counts as missing; e.g. a tc_id of "" falls through to the fallback.
        if (value == null) return fallback;
        String s = String.valueOf(value);
        return s.isEmpty() ? fallback : s;
    }

    // Helper: truthy check — null/false/0/empty → false
    private static boolean truthy(Object value) {
        // Non-empty strings are true whatever their text, so "false" or "0" given as text count as
        // true, while the number 0.0 is false.
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).doubleValue() != 0;
        if (value instanceof Collection) return !((Collection<?>) value).isEmpty();
        return value != null && !"".equals(value) && !Boolean.FALSE.equals(value);
    }

    /**
     * Catches any exception, including the NullPointerException that trim throws on null, so a
     * null string also gets the fallback.
     */
    private static int parseIntOr(String s, int fallback) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return fallback; }
    }

    // Helper: base64-encode an extension file.
    private static String extensionB64(String path) {
        // I/O failures are rethrown unchecked, keeping the path in the message and the original as
        // cause.
        try {
            byte[] bytes = Files.readAllBytes(Path.of(path));
            return Base64.getEncoder().encodeToString(bytes);
        } catch (Exception e) {
            throw new RuntimeException("Failed to read extension: " + path, e);
        }
    }
}
