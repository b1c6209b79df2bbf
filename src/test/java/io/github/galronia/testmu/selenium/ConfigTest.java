/*
 * Checks that TestMu.configure stores settings that Config reads back, merging each call into the
 * earlier ones. It also checks that TestConfig loads an instance whose capability values come from
 * that instance, then from the environment, then from the given default.
 */
package io.github.galronia.testmu.selenium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.galronia.testmu.selenium.internal.Config;
import io.github.galronia.testmu.selenium.internal.TestConfig;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConfigTest {

    @Test
    void configureKeepsSettingsThatConfigReads() {
        Map<String, Object> settings = new HashMap<>();
        settings.put("run_target", "local");
        settings.put("build", "b-17");
        // A key set to null still counts as set: wasSet is true and get returns null, yet the
        // two-argument get returns its default, so the default covers null values as well as
        // absent keys.
        settings.put("network", null);
        TestMu.configure(settings);
        assertEquals("local", Config.runTarget());
        assertEquals("b-17", Config.get("build"));
        assertTrue(Config.wasSet("network"));
        assertNull(Config.get("network"));
        assertEquals("fallback", Config.get("network", "fallback"));
        assertFalse(Config.wasSet("never_configured"));
        // accesskey is empty here, yet ltAuth must be true, so its answer cannot come from these
        // two keys.
        TestMu.configure(Map.of("run_target", "cloud", "username", "u", "accesskey", ""));
        assertEquals("cloud", Config.runTarget());
        assertTrue(Config.ltAuth(), "the credentials are LT_USERNAME/LT_ACCESS_KEY, not the configured keys");
        // This call omits build, so b-17 can only survive if configure merges keys into the stored
        // settings instead of replacing them.
        TestMu.configure(Map.of("run_target", "local", "username", ""));
        assertEquals("b-17", Config.get("build"), "a later configure keeps earlier keys");
    }

    @Test
    void testConfigPicksTheInstanceFromTheFileAndFallsBackToEnv() {
        TestConfig.reset();
        Map<String, Object> instance = TestMu.loadTestConfig();
        assertEquals("1", instance.get("test_instance_id"));
        assertEquals("chrome", TestConfig.getCapValue("BROWSER", "edge"));
        assertEquals("linux", TestConfig.getCapValue("LT_PLATFORM", "none"), "a key the file lacks comes from env");
        assertEquals("edge", TestConfig.getCapValue("NOT_A_CAP", "edge"));
    }
}
