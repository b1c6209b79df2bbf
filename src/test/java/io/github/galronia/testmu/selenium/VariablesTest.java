/*
 * Exercises TestMu variable resolution through the shared VarStore: placeholder templating with
 * fallbacks and nested paths, then the smart, secrets, global, environment and totp namespaces
 * read from a swapped environment, then the fallback taken when configure only sets a username and
 * access key. The environment function and LT auth flag live on the shared store, so each test
 * swaps them freely and restoreEnv puts them back around every test.
 */
package io.github.galronia.testmu.selenium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.galronia.testmu.selenium.internal.Config;
import io.github.galronia.testmu.selenium.internal.TestmuConfigError;
import io.github.galronia.testmu.selenium.internal.VarStore;

import java.time.Year;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

class VariablesTest {

    /**
     * Running both before and after each test keeps an environment swapped by one test from
     * leaking into the next.
     */
    @BeforeEach
    @AfterEach
    void restoreEnv() {
        VarStore.shared().setEnvFunction(System::getenv);
        VarStore.shared().setLtAuth(false);
    }

    @Test
    void templatesFallbacksAndNestedPaths() {
        // A nested map with a list gives the path tests below both a key step and an index step.
        TestMu.setVar("user", Map.of("name", "Ada", "tags", List.of("x", "y")));
        TestMu.setVar("count", 3);
        assertEquals(3, TestMu.var("{{count}}"), "a whole placeholder keeps its type");
        // A placeholder embedded in text yields a string, and both the double-brace and
        // dollar-brace forms resolve.
        assertEquals("Hi Ada, 3 items", TestMu.var("Hi {{user.name}}, ${count} items"));
        assertEquals("y", TestMu.var("{{user.tags[1]}}"));
        // Bracket index and dotted index reach the same element, so "tags.1" and "tags[1]" both
        // give "y".
        assertEquals("y", TestMu.var("{{user.tags.1}}"));
        TestMu.setVar("json", "{\"a\": {\"b\": [10, 20]}}");
        assertEquals(20, TestMu.var("{{json.a.b[1]}}"), "JSON text is walked too");
        // The text after the pipe is an inline default used when the name is unset.
        assertEquals("guest", TestMu.var("{{nobody|guest}}"));
        assertEquals("dflt", TestMu.var("{{nobody}}", "dflt"));
        // With no default of either kind, an unknown placeholder comes back unchanged rather than
        // null or empty.
        assertEquals("{{nobody}}", TestMu.var("{{nobody}}"));
        // resolveVariable takes a bare path without braces and gives null on a miss.
        assertEquals("Ada", TestMu.resolveVariable("user.name"));
        assertNull(TestMu.resolveVariable("nobody"));
        assertEquals(3, TestMu.getVariableValue("${count}"));
    }

    @Test
    void smartSecretsAndEnvNamespaces() {
        // TESTMU_VAR_base backs both global.base and environment.base below, and TESTMU_TOTP_login
        // backs totp.login.
        VarStore.shared().setEnv(Map.of("API_TOKEN", "s3cret", "TESTMU_VAR_base", "https://shop.test",
                "TESTMU_TOTP_login", "JBSWY3DPEHPK3PXP"));
        assertEquals(String.valueOf(Year.now().getValue()), TestMu.var("{{smart.current_year}}"));
        // The pattern pins random_int to three digits, 100 through 999.
        assertTrue(String.valueOf(TestMu.var("{{smart.random_int}}")).matches("[1-9]\\d\\d"));
        assertEquals("s3cret", TestMu.var("{{secrets.vault.API_TOKEN}}"));
        // A missing secret resolves to an empty string, unlike a missing plain variable, which
        // stays as its placeholder.
        assertEquals("", TestMu.var("{{secrets.NOPE}}"));
        assertEquals("https://shop.test/cart", TestMu.var("{{global.base}}/cart"));
        assertEquals("https://shop.test", TestMu.var("{{environment.base}}"));
        assertTrue(String.valueOf(TestMu.var("{{totp.login}}")).matches("\\d{6}"));
        // A missing global throws TestmuConfigError, while resolveVariable with a default returns
        // that default instead.
        assertThrows(TestmuConfigError.class, () -> TestMu.var("{{global.missing}}"));
        assertEquals("keep", TestMu.resolveVariable("global.missing", "keep"));
    }

    /** Runs where LT_USERNAME/LT_ACCESS_KEY are unset (see pom.xml). */
    @Test
    @Tag("without-credentials")
    void configuredUsernameAndKeyAloneTakeTheFallbackWithoutTheService() {
        // Only TESTMU_VAR_x is faked; every other key still reads the real process environment.
        VarStore.shared().setEnvFunction(k -> "TESTMU_VAR_x".equals(k) ? "fallback" : System.getenv(k));
        TestMu.configure(Map.of("run_target", "local", "username", "u", "accesskey", "k"));
        // Credentials given through configure alone leave ltAuth false, so global.x must come from
        // the environment fallback.
        assertFalse(Config.ltAuth());
        TestMu.run(driver -> assertEquals("fallback", TestMu.var("{{global.x}}")));
    }
}
