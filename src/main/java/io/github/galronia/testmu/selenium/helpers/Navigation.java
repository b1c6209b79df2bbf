/*
 * Static wrappers that refresh the current tab, or move it back or forward through its history,
 * through the driver's navigation interface.
 */
package io.github.galronia.testmu.selenium.helpers;

import org.openqa.selenium.WebDriver;

/** Browser history navigation of the current tab. */
public final class Navigation {

    private Navigation() {
    }

    public static void refresh(WebDriver driver) {
        driver.navigate().refresh();
    }

    public static void goBack(WebDriver driver) {
        driver.navigate().back();
    }

    public static void goForward(WebDriver driver) {
        driver.navigate().forward();
    }
}
