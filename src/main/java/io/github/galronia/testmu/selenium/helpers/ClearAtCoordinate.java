package io.github.galronia.testmu.selenium.helpers;

import java.util.Map;

import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.interactions.Actions;

/**
 * Clear text at screen coordinates.
 *
 * <p>Clicks at the given location, then performs a select-all (Control+A) + delete via
 * {@link Actions}.
 */
public final class ClearAtCoordinate {

    private ClearAtCoordinate() {}

    /**
     * Always returns true. A failure in any of the three action chains surfaces as an exception,
     * not as a false result.
     */
    public static Object clearAtCoordinate(WebDriver driver, int x, int y) {
        return clearCoordRunner(driver, x, y, Map.of());
    }

    public static Object clearCoordRunner(
            WebDriver driver, int x, int y, Map<String, Object> ctx) {
        // Click first so that the element under the point has focus before the select-all and
        // delete keys arrive.
        new Actions(driver).moveToLocation(x, y).click().perform();
        new Actions(driver)
                .keyDown(Keys.CONTROL)
                .sendKeys("a")
                .keyUp(Keys.CONTROL)
                .perform();
        new Actions(driver).sendKeys(Keys.DELETE).perform();
        return true;
    }
}
