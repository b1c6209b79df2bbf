/*
 * Empties an input or contenteditable element by keyboard: one Backspace per character of its
 * value attribute, then, for contenteditable "true", a script selects its contents and Delete
 * removes them. If any exception interrupts that path, it is logged and the value property is set
 * to '' by JavaScript; a second failure is only logged.
 */
package io.github.galronia.testmu.selenium.helpers;

import java.util.logging.Logger;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * Clear text field + contenteditable.
 */
public final class ClearElement {

    private static final Logger LOG = Logger.getLogger(ClearElement.class.getName());

    private ClearElement() {}

    public static void clearElement(WebDriver driver, WebElement element) {
        try {
            // Strategy 1: send backspace to remove entered characters
            var currentValue = element.getAttribute("value");
            if (currentValue != null && !currentValue.isEmpty()) {
                // A value of "abc" gives three Backspace presses, one sendKeys call each.
                int count = currentValue.length();
                for (int i = 0; i < count; i++) {
                    element.sendKeys(Keys.BACK_SPACE);
                }
            }

            // Strategy 2: handle contenteditable elements
            String contentEditable = element.getAttribute("contenteditable");
            // Only an attribute equal to "true" takes this branch; null or any other value skips
            // it.
            if ("true".equals(contentEditable)) {
                ((JavascriptExecutor) driver)
                        .executeScript(
                                """
                                const element = arguments[0];
                                const range = document.createRange();
                                const selection = window.getSelection();
                                range.selectNodeContents(element);
                                selection.removeAllRanges();
                                selection.addRange(range);
                                """,
                                element);
                // Delete acts on the range the script just selected, so the script must run first.
                element.sendKeys(Keys.DELETE);
            }
        } catch (Exception e) {
            LOG.warning("Error clearing element via send keys: " + e.getMessage());
            // Setting the value property leaves the text of a contenteditable element unchanged.
            try {
                ((JavascriptExecutor) driver)
                        .executeScript("arguments[0].value = ''", element);
            } catch (Exception e2) {
                LOG.warning("Error setting value to empty via JS fallback: " + e2.getMessage());
            }
        }
    }
}
