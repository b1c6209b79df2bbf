/*
 * Message-only WebDriverException subtype, so handlers for WebDriverException also catch it.
 */
package io.github.galronia.testmu.selenium.internal;

import org.openqa.selenium.WebDriverException;

public class ClickAllMethodsFailed extends WebDriverException {
    public ClickAllMethodsFailed(String message) {
        super(message);
    }
}
