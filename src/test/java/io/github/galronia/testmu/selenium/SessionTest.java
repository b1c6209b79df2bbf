/*
 * Checks that TestMu.getDriver finds a driver only while its session lives. start registers the
 * driver until stop, and run registers it under the named profile for the length of the body.
 */
package io.github.galronia.testmu.selenium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.github.galronia.testmu.selenium.internal.Status;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.WebDriver;

class SessionTest {

    @Test
    void startAndStopRegisterTheDriverUntilStop() {
        TestMu.configure(Map.of("run_target", "local"));
        WebDriver driver = TestMu.start();
        assertSame(driver, TestMu.getDriver());
        TestMu.navigate(driver, Pages.url("/pages/app.html"));
        assertEquals("TestMu App", TestMu.getTitle(driver));
        // After stop the registration is gone, so getDriver throws.
        TestMu.stop(driver, Status.PASSED);
        assertThrows(RuntimeException.class, TestMu::getDriver);
    }

    @Test
    void runManagesTheDriverUnderTheNamedProfile() {
        TestMu.configure(Map.of("run_target", "local"));
        String[] title = new String[1];
        TestMu.run(driver -> {
            assertSame(driver, TestMu.getDriver("checkout"));
            TestMu.navigate(driver, Pages.url("/pages/app.html"));
            title[0] = TestMu.getTitle(driver);
        }, "checkout");
        assertEquals("TestMu App", title[0]);
        // Once run returns, the named profile has no driver either.
        assertThrows(RuntimeException.class, () -> TestMu.getDriver("checkout"));
    }
}
