/*
 * Static wrappers that return the current tab's URL and title straight from the driver on each
 * call.
 */
package io.github.galronia.testmu.selenium.helpers;

import org.openqa.selenium.WebDriver;

/** Current page URL and title. */
public final class Url {

    private Url() {
    }

    public static String getUrl(WebDriver driver) {
        return driver.getCurrentUrl();
    }

    public static String getTitle(WebDriver driver) {
        return driver.getTitle();
    }
}
