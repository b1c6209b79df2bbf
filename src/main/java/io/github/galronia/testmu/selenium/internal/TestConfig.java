package io.github.galronia.testmu.selenium.internal;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Loads TestMu test configuration located via {@code TEST_CONFIG_FILE} or {@code TEST_RUN_ID}.
 *
 * <p>When neither is set, loading is skipped and {@code null} is returned.
 */
public final class TestConfig {
    private TestConfig() {}

    private static String getenv(String key) {
        return Config.env().apply(key);
    }

    private static final Logger LOG = Logger.getLogger("testmu_selenium");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Only a found instance is cached. Null results are not cached, so later calls retry the
     * lookup.
     */
    private static Map<String, Object> testInstance = null;

    /**
     * Load the test config file and return the entry for the current test instance.
     *
     * <p>Lookup order:
     * <ol>
     *   <li>TEST_CONFIG_FILE env — explicit path override</li>
     *   <li>TEST_RUN_ID env</li>
     * </ol>
     *
     * <p>Config file path by platform (when TEST_RUN_ID is set):
     * <ul>
     *   <li>linux: {@code /home/ltuser/foreman/ltuser/<TEST_RUN_ID>.json}</li>
     *   <li>mac:   {@code /Users/ltuser/foreman/ltuser/<TEST_RUN_ID>.json}</li>
     *   <li>win:   {@code D:/foreman/ltuser/<TEST_RUN_ID>.json}</li>
     * </ul>
     *
     * @return config map of the current instance, or {@code null} when not available.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> loadTestConfig() {
        // A cached entry is returned even if the environment has changed since. reset() clears it.
        if (testInstance != null) {
            return testInstance;
        }

        String platform = getenv("LT_PLATFORM");
        if (platform == null || platform.isEmpty()) {
            // LT_PLATFORM also names the top-level key read from the file, not only the path.
            platform = "linux";
        }

        // TEST_CONFIG_FILE takes precedence over TEST_RUN_ID. When it is set, platform only
        // selects the key.
        String filePath = getenv("TEST_CONFIG_FILE");
        if (filePath == null || filePath.isEmpty()) {
            String testRunId = getenv("TEST_RUN_ID");
            if (testRunId == null || testRunId.isEmpty()) {
                LOG.fine("No TEST_RUN_ID / TEST_CONFIG_FILE — skipping test config load");
                return null;
            }
            // These are substring checks in the order linux, mac, win, so "ubuntu-linux" takes the
            // linux path.
            if (platform.contains("linux")) {
                filePath = "/home/ltuser/foreman/ltuser/" + testRunId + ".json";
            } else if (platform.contains("mac")) {
                filePath = "/Users/ltuser/foreman/ltuser/" + testRunId + ".json";
            } else if (platform.contains("win")) {
                filePath = "D:/foreman/ltuser/" + testRunId + ".json";
            } else {
                LOG.warning("Unsupported platform for test config: " + platform);
                return null;
            }
        }

        File file = new File(filePath);
        if (!file.exists()) {
            LOG.fine("Test config file not found: " + filePath);
            return null;
        }

        LOG.info("Loading test config from " + filePath);
        try {
            String testInstanceId = getenv("TEST_INSTANCE_ID");
            if (testInstanceId == null || testInstanceId.isEmpty()) {
                testInstanceId = "1";
            }

            // The expected layout is {"<platform>": [{"test_instance_id": ..., ...}]}. Ids are
            // compared as strings, so 1 and "1" both match "1".
            Map<String, Object> testConfigs = MAPPER.readValue(file, new TypeReference<Map<String, Object>>() {});
            Object platformConfigs = testConfigs.get(platform);
            if (platformConfigs instanceof List) {
                for (Object item : (List<?>) platformConfigs) {
                    if (!(item instanceof Map)) continue;
                    Map<String, Object> instance = (Map<String, Object>) item;
                    Object id = instance.get("test_instance_id");
                    if (id != null && testInstanceId.equals(String.valueOf(id))) {
                        testInstance = instance;
                        return testInstance;
                    }
                }
            }
            LOG.warning("Test instance " + testInstanceId + " not found in config");
            return null;
        } catch (Exception e) {
            LOG.warning("Failed to load test config: " + e);
            return null;
        }
    }

    /**
     * Return a capability value from the test config, then env vars, then {@code defaultValue}.
     *
     * @param capName      Capability name to look up (lowercased for the config file lookup).
     * @param defaultValue Fallback value when not found in config or env.
     */
    public static Object getCapValue(String capName, Object defaultValue) {
        Map<String, Object> config = loadTestConfig();
        if (config != null) {
            // Only the config lookup is lowercased. "BROWSER" checks the key "browser" first, then
            // the env var BROWSER as given.
            Object val = config.get(capName.toLowerCase());
            if (val != null) {
                return val;
            }
        }
        String envVal = getenv(capName);
        // An empty env value is returned rather than treated as missing.
        if (envVal != null) {
            return envVal;
        }
        return defaultValue;
    }

    /** Clear the cached test instance. */
    public static void reset() {
        testInstance = null;
    }
}
