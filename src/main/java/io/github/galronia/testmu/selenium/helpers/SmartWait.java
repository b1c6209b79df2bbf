package io.github.galronia.testmu.selenium.helpers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Logger;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.HasCapabilities;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.logging.LogEntries;
import org.openqa.selenium.logging.LogEntry;

/**
 * SmartWait — wait engine for visual and non-visual actions.
 *
 * <p>Description:
 * This class handles two types of waits:
 *
 * <ol type="1">
 *   <li>VISION ACTIONS:
 *       Strategy: sleep(vision_min) → cap wait at (vision_max - vision_min)
 *     <ul>
 *       <li>vision_min (5s):  Minimum sleep — never skip this wait</li>
 *       <li>vision_max (5s):  Total time budget (sleep + network combined)</li>
 *       <li>If vision_max == vision_min, only sleep is used; no network wait.</li>
 *     </ul>
 *   <li>NON-VISUAL ACTIONS:
 *       Strategy: Progressive wait with time limits
 *     <ul>
 *       <li>non_vision_max: Max network idle wait in seconds (default 10s)</li>
 *       <li>NO MINIMUM WAIT: Can return early when network is idle</li>
 *       <li>dom_idle_*: Additional DOM mutation wait</li>
 *     </ul>
 * </ol>
 *
 * <p>Only Chrome / Chromium browsers are waited on; others are skipped.
 *
 * <p>Configuration Source:
 * Values are read from feature flag kaneai_web_smart_wait payload.
 * Keys present in the payload override the defaults.
 *
 * <p>Environment Variable:
 * KANEAI_FEATURE_FLAGS — JSON string of feature flags.
 *
 * <p>Example payload:
 * <pre>{@code
 * {"payload": {
 *   "vision_min": 5.0,
 *   "vision_max": 10.0,
 *   "non_vision_max": 10.0,
 *   "dom_idle_threshold": 0.3,
 *   "dom_idle_max": 1.5
 * }}
 * }</pre>
 */
public class SmartWait {

    private static final Logger LOG = Logger.getLogger(SmartWait.class.getName());
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * A request event starts tracking a requestId, and any of the response events below stops
     * tracking it.
     */
    private static final List<String> NETWORK_REQUEST_EVENTS = List.of("Network.requestWillBeSent");
    private static final List<String> NETWORK_RESPONSE_EVENTS = List.of(
            "Network.responseReceived", "Network.BlockedReason", "Network.loadingFailed"
    );

    // Quiet time required after the last network response (seconds)
    private static final double WAIT_BUFFER_S = 0.2;
    // Polling interval for performance log (seconds)
    private static final double POLL_INTERVAL_S = 0.05;

    /** Margin added on top of max wait time when setting script timeout for DOM wait. */
    public static final double SCRIPT_TIMEOUT_MARGIN_S = 5.0;

    private static final List<String> CHROME_NAMES = List.of("chrome", "chromium");

    private final WebDriver driver;
    private final Map<String, Object> config;

    // -----------------------------------------------------------------------
    // Defaults
    // -----------------------------------------------------------------------

    // Default configuration. visionWait uses vision_min/vision_max;
    // nonVisionWait reads dom_idle_* / non_vision_max.
    private static Map<String, Object> defaultConfig() {
        // The keys here are the only keys a payload can override; parseFeatureFlags drops any
        // other key.
        Map<String, Object> cfg = new LinkedHashMap<>();
        cfg.put("vision_min", 5.0);
        cfg.put("vision_max", 5.0);
        cfg.put("non_vision_max", 10.0);
        cfg.put("dom_idle_threshold", 0.3);
        cfg.put("dom_idle_max", 1.5);
        return cfg;
    }

    // Substitutable environment lookup for KANEAI_FEATURE_FLAGS.
    private static Function<String, String> env = System::getenv;

    /** Swap the env lookup function. */
    public static void setEnvFunction(Function<String, String> fn) {
        // Static and shared, so this affects every SmartWait built afterwards that reads the
        // environment. Instances already built keep their resolved config.
        env = fn;
    }

    // -----------------------------------------------------------------------
    // DOM idle script
    // -----------------------------------------------------------------------

    // Injected via JS. Watches document-wide DOM mutations; resolves as soon as the
    // DOM has been quiet for `threshold` ms, or after `maxWait` ms, whichever first.
    // Returns {reason, elapsed_ms}. Wrapped in try/catch so observer-setup failures
    // resolve cleanly rather than leaking a rejection into executeAsyncScript.
    private static final String DOM_IDLE_JS = ""
            + "const done = arguments[arguments.length - 1];\n"
            + "const threshold = arguments[0];\n"
            + "const maxWait = arguments[1];\n"
            + "const start = performance.now();\n"
            + "let last = start;\n"
            + "let obs;\n"
            + "try {\n"
            + "  obs = new MutationObserver(function () { last = performance.now(); });\n"
            + "  obs.observe(document.documentElement, {\n"
            + "    childList: true, subtree: true, attributes: true, characterData: true\n"
            + "  });\n"
            + "} catch (e) {\n"
            + "  done({reason: \"error\", elapsed_ms: 0});\n"
            + "  return;\n"
            + "}\n"
            + "function check() {\n"
            + "  const now = performance.now();\n"
            + "  if (now - last >= threshold) { obs.disconnect(); done({reason: \"idle\", elapsed_ms: now - start}); return; }\n"
            + "  if (now - start >= maxWait) { obs.disconnect(); done({reason: \"max\", elapsed_ms: now - start}); return; }\n"
            + "  setTimeout(check, 50);\n"
            + "}\n"
            + "setTimeout(check, 50);\n";

    // -----------------------------------------------------------------------
    // Static helpers
    // -----------------------------------------------------------------------

    /**
     * Safely load KANEAI_FEATURE_FLAGS JSON from the environment.
     * Returns null when the env var is missing/empty or the JSON is invalid.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> loadFeatureFlags() {
        // Missing, empty or unparsable JSON all give null, and so do valid JSON values that are
        // not objects, such as an array. The caller then falls back to the defaults.
        String raw = env.apply("KANEAI_FEATURE_FLAGS");
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(raw, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Extract the smart-wait payload from a feature-flags map.
     * Returns the defaults overridden by any known payload keys.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseFeatureFlags(Map<String, Object> featureFlags) {
        // A fresh defaults map on every call, so callers may mutate the result.
        Map<String, Object> config = defaultConfig();
        if (featureFlags == null) {
            return config;
        }
        Object webFlag = featureFlags.get("kaneai_web_smart_wait");
        if (!(webFlag instanceof Map)) {
            return config;
        }
        // A missing payload becomes an empty map, which leaves the defaults unchanged.
        Object payloadObj = ((Map<String, Object>) webFlag).getOrDefault("payload", new LinkedHashMap<>());
        if (!(payloadObj instanceof Map)) {
            return config;
        }
        Map<String, Object> payload = (Map<String, Object>) payloadObj;
        for (Map.Entry<String, Object> e : payload.entrySet()) {
            if (config.containsKey(e.getKey())) {
                config.put(e.getKey(), e.getValue());
            }
        }
        return config;
    }

    /**
     * Returns true when the underlying driver is Chromium-based
     * (case-insensitive "chrome" / "chromium" browser name).
     */
    public static boolean isChrome(WebDriver driver) {
        try {
            // Any failure, including a driver that does not implement HasCapabilities, counts as
            // non-Chrome, and smartWait then skips the wait.
            Capabilities caps = ((HasCapabilities) driver).getCapabilities();
            Object name = caps.getCapability("browserName");
            String browserName = name == null ? "" : String.valueOf(name);
            return CHROME_NAMES.contains(browserName.toLowerCase());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Read Chrome performance logs and return only network events of interest.
     * Two-step filter: method allow-list + resource-type filter
     * (skip 'Other'/'Document'/'Ping'). Each entry's structure is
     * {@code {"message": {"method": ..., "params": {...}}}}.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> processBrowserLogsForNetworkEvents(WebDriver driver) {
        LogEntries logs;
        try {
            logs = driver.manage().logs().get("performance");
        } catch (Exception exc) {
            // If the performance log cannot be read, there are no events, so the network wait sees
            // no traffic and ends after the quiet window.
            LOG.fine("[SmartWait] Could not retrieve performance logs: " + exc);
            return new ArrayList<>();
        }

        List<Map<String, Object>> events = new ArrayList<>();
        if (logs == null) {
            return events;
        }
        for (LogEntry entry : logs) {
            try {
                Map<String, Object> outer = MAPPER.readValue(entry.getMessage(),
                        new TypeReference<Map<String, Object>>() {});
                // A missing "message" causes a NullPointerException here, which the catch below
                // turns into a skipped entry.
                Map<String, Object> log = (Map<String, Object>) outer.get("message");
                String method = log.get("method") == null ? "" : String.valueOf(log.get("method"));
                Object paramsObj = log.getOrDefault("params", new LinkedHashMap<>());
                Map<String, Object> params = paramsObj instanceof Map
                        ? (Map<String, Object>) paramsObj : new LinkedHashMap<>();

                if (!NETWORK_REQUEST_EVENTS.contains(method)
                        && !NETWORK_RESPONSE_EVENTS.contains(method)) {
                    continue;
                }

                Object type = params.get("type");
                // The resource-type filter applies to request and response events alike.
                if ("Other".equals(type) || "Document".equals(type) || "Ping".equals(type)) {
                    continue;
                }

                Map<String, Object> event = new LinkedHashMap<>();
                // This is the log entry's millisecond timestamp, not the one in params, so it can
                // be compared with System.currentTimeMillis in smartNetworkWait.
                event.put("timestamp", (double) entry.getTimestamp());
                event.put("method", method);
                // Events without a requestId all share the key "".
                event.put("requestId", params.get("requestId") == null ? "" : params.get("requestId"));
                event.put("type", type == null ? "" : type);
                events.add(event);
            } catch (Exception e) {
                // Skip malformed entries
            }
        }
        return events;
    }

    // -----------------------------------------------------------------------
    // Constructor / public API
    // -----------------------------------------------------------------------

    /**
     * Construct a SmartWait for {@code driver}, reading KANEAI_FEATURE_FLAGS for config.
     */
    public SmartWait(WebDriver driver) {
        // Null flags plus true means the flags are loaded from the environment.
        this(driver, null, true);
    }

    /**
     * Construct a SmartWait for {@code driver} with explicit feature flags
     * (no env access).
     */
    public SmartWait(WebDriver driver, Map<String, Object> featureFlags) {
        // Passing null flags here yields the plain defaults, because the environment is never
        // read.
        this(driver, featureFlags, false);
    }

    private SmartWait(WebDriver driver, Map<String, Object> featureFlags, boolean loadFromEnvIfNull) {
        this.driver = driver;
        Map<String, Object> ff = featureFlags;
        if (ff == null && loadFromEnvIfNull) {
            ff = loadFeatureFlags();
        }
        // Config is resolved once per instance; later changes to the environment are not seen.
        this.config = parseFeatureFlags(ff);
    }

    /** Resolved configuration. */
    public Map<String, Object> config() {
        // This is the same map the waits read, so changes to it affect later waits.
        return config;
    }

    /**
     * Apply the appropriate wait strategy.
     *
     * <p>Branches on {@code isVision} and routes to either the vision wait
     * (fixed sleep + capped network wait) or the non-vision wait (network-idle
     * wait + DOM-idle wait). Non-Chrome browsers are skipped.
     */
    public void smartWait(boolean isVision) {
        try {
            // Non-Chrome drivers return before any sleep, so vision_min is not applied to them
            // either.
            if (!isChrome(driver)) {
                LOG.fine("[SmartWait] Non-chrome browser; skipping");
                return;
            }
            if (isVision) {
                visionWait();
            } else {
                nonVisionWait();
            }
        } catch (Exception exc) {
            LOG.fine("[SmartWait] Unexpected error, skipping: " + exc);
        }
    }

    /**
     * Vision-action wait.
     *
     * <p>Strategy:
     * <ol>
     *   <li>Always sleep for {@code vision_min} seconds.</li>
     *   <li>Then network-idle wait with remaining budget =
     *       {@code max(0, vision_max - vision_min)}.</li>
     * </ol>
     * If {@code vision_max == vision_min}, the network wait is skipped.
     */
    private void visionWait() {
        double visionMin = toDouble(config.get("vision_min"));
        double visionMax = toDouble(config.get("vision_max"));

        // vision_min at or below 0 skips the sleep.
        if (visionMin > 0) {
            LOG.info("[SmartWait] Vision: sleeping for " + visionMin + "s (minimum wait)");
            sleep(visionMin);
        }

        // Example: vision_min 5 and vision_max 10 give a 5 s network wait. A vision_max at or
        // below vision_min gives 0, so no network wait runs.
        double remaining = Math.max(0.0, visionMax - visionMin);
        if (remaining > 0) {
            LOG.info("[SmartWait] Vision: network wait with " + remaining + "s timeout");
            smartNetworkWait(driver, remaining);
        }
    }

    /**
     * Non-vision wait.
     *
     * <p>Strategy (no minimum wait):
     * <ol>
     *   <li>Wait for network idle up to {@code non_vision_max}.</li>
     *   <li>If {@code dom_idle_max > 0}, also wait for DOM mutation idle
     *       ≥ {@code dom_idle_threshold}, capped at {@code dom_idle_max}.</li>
     * </ol>
     */
    private void nonVisionWait() {
        double timeout = toDouble(config.get("non_vision_max"));
        if (timeout > 0) {
            LOG.info("[SmartWait] Non-vision: network wait with " + timeout + "s timeout");
            smartNetworkWait(driver, timeout);
        }

        double domMax = toDouble(config.get("dom_idle_max"));
        double domThreshold = toDouble(config.get("dom_idle_threshold"));
        // dom_idle_max at or below 0 disables the DOM wait, whatever dom_idle_threshold is.
        if (domMax > 0) {
            LOG.info("[SmartWait] Non-vision: DOM idle wait (max " + domMax
                    + "s, threshold " + (int) (domThreshold * 1000) + "ms)");
            smartDomWait(driver, domThreshold, domMax);
        }
    }

    // -----------------------------------------------------------------------
    // Network idle wait
    // -----------------------------------------------------------------------

    /**
     * Wait for network activity to become idle.
     *
     * <p>Reads Chrome performance logs every 50ms and tracks request/response
     * events. Returns when all started requests finished AND a 200ms quiet
     * window elapses, or when {@code timeout} seconds have passed.
     *
     * <p>Requests with a timestamp before {@code startTs} are ignored.
     */
    void smartNetworkWait(WebDriver driver, double timeout) {
        // A startTs of 0 counts every request event in the log.
        smartNetworkWait(driver, timeout, 0.0);
    }

    void smartNetworkWait(WebDriver driver, double timeout, double startTs) {
        try {
            double startMs = System.currentTimeMillis();
            Map<String, Double> requestMap = new LinkedHashMap<>();
            // Seeded with the start time, so even with no traffic at all the wait lasts at least
            // the 200 ms quiet window, roughly 200 to 250 ms with 50 ms polling.
            double mostRecentNetworkTs = startMs;

            while (true) {
                for (Map<String, Object> event : processBrowserLogsForNetworkEvents(driver)) {
                    String method = (String) event.get("method");
                    double ts = ((Number) event.get("timestamp")).doubleValue();

                    // Only requests at or after startTs are tracked. A response counts only if its
                    // request is tracked, so responses to untracked requests never reset the quiet
                    // window.
                    if (NETWORK_REQUEST_EVENTS.contains(method) && ts >= startTs) {
                        requestMap.put(String.valueOf(event.get("requestId")), ts);
                        continue;
                    }
                    if (NETWORK_RESPONSE_EVENTS.contains(method)) {
                        String reqId = String.valueOf(event.get("requestId"));
                        if (requestMap.containsKey(reqId)) {
                            // The quiet window is measured from the log timestamp of the last
                            // matched response.
                            mostRecentNetworkTs = ts;
                            requestMap.remove(reqId);
                        }
                    }
                }

                double nowMs = System.currentTimeMillis();
                double elapsedMs = nowMs - startMs;
                double quietMs = nowMs - mostRecentNetworkTs;

                // The idle check runs before the timeout check, so a page that becomes idle
                // exactly at the deadline is reported as idle.
                if (requestMap.isEmpty() && quietMs >= WAIT_BUFFER_S * 1000) {
                    LOG.info(String.format(Locale.ROOT,
                            "[SmartWait] Network idle after %.2fs", elapsedMs / 1000.0));
                    return;
                }
                // A tracked request that never gets a response holds the wait until elapsed time
                // exceeds the timeout, for example just over 10000 ms with non_vision_max 10.
                if (elapsedMs > timeout * 1000) {
                    LOG.info(String.format(Locale.ROOT,
                            "[SmartWait] Network wait timeout after %.2fs", elapsedMs / 1000.0));
                    return;
                }

                Thread.sleep((long) (POLL_INTERVAL_S * 1000));
            }
        } catch (Exception exc) {
            // Any error, including an interrupt during the poll sleep, ends the wait early; an
            // interrupt keeps the thread's interrupt flag set.
            if (exc instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            LOG.fine("[SmartWait] Error in network wait: " + exc);
        }
    }

    /**
     * Wait for DOM mutation idle via injected MutationObserver.
     *
     * <p>Resolves as soon as the DOM has been quiet for {@code thresholdS}
     * seconds, or after {@code maxS} seconds, whichever first. Best-effort.
     */
    @SuppressWarnings("unchecked")
    void smartDomWait(WebDriver driver, double thresholdS, double maxS) {
        // Null means the current timeout could not be read. In that case the timeout is neither
        // changed nor restored.
        Duration prevTimeout = null;
        try {
            try {
                prevTimeout = driver.manage().timeouts().getScriptTimeout();
            } catch (Exception ignored) {
                prevTimeout = null;
            }
            if (prevTimeout != null) {
                // The timeout is raised above the script's own maxWait so the driver does not
                // abort the script before it resolves. Example: dom_idle_max 1.5 gives a 6.5 s
                // timeout.
                driver.manage().timeouts().scriptTimeout(
                        durationOf(maxS + SCRIPT_TIMEOUT_MARGIN_S));
            }

            Object raw = ((JavascriptExecutor) driver)
                    .executeAsyncScript(DOM_IDLE_JS, thresholdS * 1000.0, maxS * 1000.0);
            // A result that is not a map is logged with reason "?" and elapsed 0.
            Map<String, Object> result = raw instanceof Map ? (Map<String, Object>) raw : new LinkedHashMap<>();
            String reason = result.get("reason") == null ? "?" : String.valueOf(result.get("reason"));
            double elapsedMs = result.get("elapsed_ms") == null ? 0
                    : ((Number) result.get("elapsed_ms")).doubleValue();

            if ("error".equals(reason)) {
                LOG.fine("[SmartWait] DOM idle wait skipped (observer setup error)");
            } else {
                LOG.info(String.format(Locale.ROOT,
                        "[SmartWait] DOM idle after %.2fs (reason: %s)",
                        elapsedMs / 1000.0, reason));
            }
        } catch (Exception exc) {
            LOG.fine("[SmartWait] Error in DOM idle wait: " + exc);
        } finally {
            // The previous timeout is restored even when the script throws.
            if (prevTimeout != null) {
                try {
                    driver.manage().timeouts().scriptTimeout(prevTimeout);
                } catch (Exception ignored) {
                    // best-effort
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    /** Sleep for {@code seconds}, restoring the interrupt flag if interrupted. */
    void sleep(double seconds) {
        try {
            // The value is truncated to whole milliseconds, so 0.0015 s sleeps 1 ms. Callers must
            // pass a non-negative value.
            Thread.sleep((long) (seconds * 1000.0));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static double toDouble(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        // Numeric strings such as "5" parse. A null value becomes "null" and throws
        // NumberFormatException.
        return Double.parseDouble(String.valueOf(o));
    }

    private static Duration durationOf(double seconds) {
        // Nanosecond resolution keeps fractional seconds.
        return Duration.ofNanos((long) (seconds * 1_000_000_000.0));
    }
}
