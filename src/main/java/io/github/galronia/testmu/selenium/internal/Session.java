package io.github.galronia.testmu.selenium.internal;

import io.github.galronia.testmu.selenium.helpers.Drivers;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Driver lifecycle, registering each driver in {@link Drivers} under a profile alias.
 *
 * <p>Two surfaces:
 * <ul>
 *   <li><b>start/stop</b> — the caller creates the driver and later reports status, quits and clears it.</li>
 *   <li>{@link #run} — the function-scoped path that manages the driver itself.</li>
 * </ul>
 */
public final class Session {
    private static final Logger LOG = Logger.getLogger(Session.class.getName());

    private Session() {
    }

    /** Open a session, run {@code fn} against the driver, and always quit+clear. */
    public static void run(Consumer<WebDriver> fn) {
        run(fn, "default");
    }

    /** Create + activate a fresh session under the default profile. */
    public static WebDriver start() {
        return start("default");
    }

    public static WebDriver start(String profile) {
        // The step counter and pending route failures are reset before the driver is created. This
        // keeps numbering and failures from an earlier session out of this one.
        Step.resetStepCounter();
        RouteFailure.resetPendingFailures();
        WebDriver driver = createDriver();
        Drivers.setDriver(profile, driver);
        return driver;
    }

    /**
     * Report test status + quit + clear. Mirrors the body of {@link #run}'s finally.
     */
    public static void stop(WebDriver driver, Status status) {
        // Any status other than PASSED, including null, reports "failed". The same word is also
        // passed as the remark.
        String ltStatus = (status == Status.PASSED) ? "passed" : "failed";
        try {
            reportLambdaStatus(driver, ltStatus, ltStatus);
        } finally {
            // quit runs even if reporting throws, and clearDrivers runs even if quit throws, so
            // the registry is cleared on every path.
            try {
                driver.quit();
            } catch (Exception e) {
                LOG.log(Level.WARNING, "[testmu] driver.quit() failed: " + e);
            }
            Drivers.clearDrivers();
        }
    }

    private static WebDriver createDriver() {
        LOG.info("Mode: run_target=" + Config.runTarget() + ", lt_auth=" + Config.ltAuth()
                + ", smart=" + Config.smart());
        VarStore.shared().setLtAuth(Config.ltAuth());
        if ("cloud".equals(Config.runTarget())) {
            LOG.info("Connecting to LT cloud...");
            Map<String, Object> cap = resolveCapability();
            // A null value becomes the string "null", which toUrl rejects with a RuntimeException.
            String hubUrl = String.valueOf(Config.get("lt_hub_url"));
            LOG.info("[testmu] launching driver against hub=" + hubUrl);
            ChromeOptions options = buildRemoteOptions(cap);
            return new RemoteWebDriver(toUrl(hubUrl), options);
        }
        return createLocalDriver();
    }

    /** The same, scoped to a profile. */
    public static void run(Consumer<WebDriver> fn, String profile) {
        // Same reset as in start, so each run begins at step 1 with no leftover route failures.
        Step.resetStepCounter();
        RouteFailure.resetPendingFailures();
        WebDriver driver = createDriver();
        // The driver is registered before the body runs, so code inside fn can look it up by
        // profile.
        Drivers.setDriver(profile, driver);
        try {
            fn.accept(driver);
            // Route failures collected during the body fail the test.
            if (RouteFailure.hasPendingFailures()) {
                // If assertNoPendingFailures throws, the catch below reports "failed" a second
                // time with the exception message. The "passed" report is then skipped.
                reportLambdaStatus(driver, "failed", RouteFailure.pendingFailuresMessage());
                RouteFailure.assertNoPendingFailures();
            }
            reportLambdaStatus(driver, "passed", "passed");
        } catch (RuntimeException | Error e) {
            reportLambdaStatus(driver, "failed", String.valueOf(e.getMessage()));
            throw e;
        } finally {
            try {
                driver.quit();
            } catch (Exception e) {
                LOG.log(Level.WARNING, "[testmu] driver.quit() failed: " + e);
            }
            Drivers.clearDrivers();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> resolveCapability() {
        Object configured = Config.get("capability");
        // A non-empty configured map is used as is. An empty or non-map value falls through to
        // building one from credentials.
        if (configured instanceof Map && !((Map<?, ?>) configured).isEmpty()) {
            return (Map<String, Object>) configured;
        }
        Object custom = Config.get("custom_capabilities");
        // A custom_capabilities value that is not a Map is ignored and passed as null.
        Map<String, Object> customCaps = custom instanceof Map ? (Map<String, Object>) custom : null;
        return Capability.build(null, null, null, null,
                String.valueOf(Config.get("username", "")),
                String.valueOf(Config.get("accesskey", "")),
                strOrNull(Config.get("build")), strOrNull(Config.get("name")), customCaps, null);
    }

    private static String strOrNull(Object v) {
        return v == null ? null : String.valueOf(v);
    }

    private static URL toUrl(String hubUrl) {
        try {
            return new URL(hubUrl);
        } catch (MalformedURLException e) {
            throw new RuntimeException("invalid lt_hub_url: " + hubUrl, e);
        }
    }

    /**
     * Report a test result to the LT cloud by executing the {@code lambda-status=<status>} script.
     * The remark is only logged. No-op for local runs; failures here are swallowed so reporting can
     * never break a test.
     */
    static void reportLambdaStatus(WebDriver driver, String status, String remark) {
        // Local runs return before the JavascriptExecutor cast, so it is only reached for cloud
        // drivers.
        if (!"cloud".equals(Config.runTarget())) {
            return;
        }
        try {
            if (remark != null && !remark.isEmpty()) {
                // Long remarks are truncated to 255 characters.
                LOG.info("[testmu] LT test status=" + status + " remark="
                        + (remark.length() > 255 ? remark.substring(0, 255) : remark));
            }
            ((JavascriptExecutor) driver).executeScript("lambda-status=" + status);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "[testmu] failed to report LT test status: " + e);
        }
    }

    private static WebDriver createLocalDriver() {
        // An unset or empty LT_BROWSER means chrome. Any value not starting with "firefox" also
        // gets Chrome.
        String browser = orEmpty(Config.env().apply("LT_BROWSER"), "chrome").toLowerCase();
        String headlessEnv = orEmpty(Config.env().apply("TESTMU_HEADLESS"), "true").toLowerCase();
        // Headless is the default. Only "true" in any case enables it, so "yes" or "1" turns it
        // off.
        boolean headless = "true".equals(headlessEnv);

        if (browser.startsWith("firefox")) {
            FirefoxOptions opts = new FirefoxOptions();
            if (headless) {
                opts.addArguments("-headless");
            }
            LOG.info("[testmu] launching local Firefox (headless=" + headless + ")");
            return new FirefoxDriver(opts);
        }

        ChromeOptions opts = new ChromeOptions();
        if (headless) {
            opts.addArguments("--headless=new");
        }
        opts.addArguments("--disable-blink-features=AutomationControlled");
        opts.addArguments("--no-sandbox");
        opts.addArguments("--disable-notifications");
        LOG.info("[testmu] launching local Chrome (headless=" + headless + ")");
        return new ChromeDriver(opts);
    }

    private static String orEmpty(String v, String fallback) {
        return (v == null || v.isEmpty()) ? fallback : v;
    }

    /**
     * Build cloud ChromeOptions from a capability map. Every key other than {@code goog:chromeOptions}
     * is set as a root capability; {@code goog:chromeOptions} is expanded into {@code args},
     * {@code extensions} (base64-crx → {@code addEncodedExtensions}), and experimental options.
     */
    @SuppressWarnings("unchecked")
    static ChromeOptions buildRemoteOptions(Map<String, Object> cap) {
        ChromeOptions options = new ChromeOptions();
        for (Map.Entry<String, Object> entry : cap.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // A goog:chromeOptions value that is not a Map falls through to setCapability
            // unchanged.
            if ("goog:chromeOptions".equals(key) && value instanceof Map) {
                Map<String, Object> goog = (Map<String, Object>) value;
                Object args = goog.get("args");
                if (args instanceof List) {
                    for (Object arg : (List<Object>) args) {
                        options.addArguments(String.valueOf(arg));
                    }
                }
                Object exts = goog.get("extensions");
                if (exts instanceof List) {
                    for (Object ext : (List<Object>) exts) {
                        options.addEncodedExtensions(String.valueOf(ext));
                    }
                }
                // Other keys become experimental options. For example,
                // {"args":["--x"],"prefs":{...}} adds the argument --x plus the experimental
                // option "prefs".
                for (Map.Entry<String, Object> ge : goog.entrySet()) {
                    String gk = ge.getKey();
                    if (!"args".equals(gk) && !"extensions".equals(gk)) {
                        options.setExperimentalOption(gk, ge.getValue());
                    }
                }
            } else {
                options.setCapability(key, value);
            }
        }
        return options;
    }
}
