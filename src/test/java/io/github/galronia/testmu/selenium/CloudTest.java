/*
 * Tests cloud-mode runs and variable resolution through remote services. A log handler on the
 * Session logger captures the status lines that a cloud run reports. The after-each hook puts the
 * configuration, and the variable store's environment lookup, back to local so later tests are not
 * affected.
 */
package io.github.galronia.testmu.selenium;

import static io.github.galronia.testmu.selenium.ActionsTest.js;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.galronia.testmu.selenium.internal.Session;
import io.github.galronia.testmu.selenium.internal.TestmuConfigError;
import io.github.galronia.testmu.selenium.internal.VarStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.remote.RemoteWebDriver;

class CloudTest {

    @AfterEach
    void backToLocal() {
        StandInServers.configureLocal();
        VarStore.shared().setEnvFunction(System::getenv);
    }

    @Test
    void cloudRunBuildsCapabilitiesOpensTheHubSessionAndReportsStatus() throws Exception {
        List<String> logged = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger sessionLog = Logger.getLogger(Session.class.getName());
        sessionLog.addHandler(handler);
        try {
            // The second browser argument is a key/value map, and the user agent the page sees
            // proves it reached the remote browser.
            StandInServers.configureCloud(List.of("--headless=new",
                    Map.of("key", "--user-agent", "value", "TestMuCloud/1.0")));
            TestMu.run(driver -> {
                assertTrue(driver instanceof RemoteWebDriver);
                TestMu.navigate(driver, Pages.url("/pages/app.html"));
                assertEquals("TestMuCloud/1.0", js(driver, "return navigator.userAgent"));
                assertEquals("TestMu App", TestMu.getTitle(driver));
            });
            // A body that throws makes run rethrow, and the failed status is reported with the
            // exception message as its remark.
            assertThrows(IllegalStateException.class, () -> TestMu.run(driver -> {
                throw new IllegalStateException("checkout broke");
            }));
        } finally {
            // The handler is removed in finally so it does not keep collecting messages during
            // other tests.
            sessionLog.removeHandler(handler);
        }
        assertTrue(logged.contains("[testmu] LT test status=passed remark=passed"), logged.toString());
        assertTrue(logged.contains("[testmu] LT test status=failed remark=checkout broke"), logged.toString());
    }

    @Test
    void credentialedRunResolvesVariablesThroughTheVariablesService() throws Exception {
        // The credentials are LT_USERNAME/LT_ACCESS_KEY, which the build sets for this run.
        StandInServers.startVariables(Map.of("base_url", "https://shop.test", "env_name", "staging"),
                Map.of("login", "JBSWY3DPEHPK3PXP"));
        // Only TESTMU_VAR_offline is overridden here, and every other name still comes from the
        // real environment.
        VarStore.shared().setEnvFunction(k -> "TESTMU_VAR_offline".equals(k) ? "cached" : System.getenv(k));
        TestMu.configure(Map.of("run_target", "local"));
        TestMu.run(driver -> {
            assertEquals("https://shop.test/cart", TestMu.var("{{global.base_url}}/cart"));
            assertEquals("staging", TestMu.var("{{environment.env_name}}"));
            // A TOTP reference resolves to a six-digit code, not to the stored secret.
            assertTrue(String.valueOf(TestMu.var("{{totp.login}}")).matches("\\d{6}"));
            assertEquals("cached", TestMu.var("{{global.offline}}"), "a 404 falls back to TESTMU_VAR_");
            // An unknown TOTP key raises a configuration error rather than giving an empty value.
            assertThrows(TestmuConfigError.class, () -> TestMu.var("{{totp.unknown}}"));
        });
    }
}
