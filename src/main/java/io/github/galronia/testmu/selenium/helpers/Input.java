/*
 * Types a value into a web form field through Selenium, choosing a strategy based on how the field
 * behaves. inputValue either clicks at fixed viewport coordinates and types blindly, or does the
 * following in order: it clears the element, clicks it, waits for a focused input, textarea or
 * contenteditable node (descending into shadow roots), and moves the caret to the start. It then
 * sends the value whole, as month and year parts, or one character at a time. When typing throws,
 * or a whole-value entry leaves a different value in the field, it falls back to
 * performJsNativeInput, which sets the value through the native setter and fires input and change
 * events.
 */
package io.github.galronia.testmu.selenium.helpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.WebDriverWait;

public final class Input {

    private static final Logger LOG = Logger.getLogger(Input.class.getName());

    /**
     * Input types whose elements support setSelectionRange; moveToStartOfInput uses it only for
     * these, because the HTML standard makes the call throw on types such as email or number.
     */
    public static final List<String> SET_SELECTION_RANGE_ELIGIBLE_INPUT =
            List.of("text", "password", "search", "tel", "url");

    /**
     * Matches strings made only of digits, plus, minus, slash and dot, e.g. "12/05.3" or "+1-2";
     * any letter or space makes the match fail.
     */
    private static final Pattern NUMERIC_INPUT = Pattern.compile("[\\d+\\-/.]+");

    private Input() { }

    /**
     * Null and empty input return false before the pattern runs.
     */
    public static boolean isNumericInput(String text) {
        return text != null && !text.isEmpty() && NUMERIC_INPUT.matcher(text).matches();
    }

    /**
     * coords, when non-null, must hold x at index 0 and y at index 1, and the passed element is
     * then ignored. timeout is in seconds and bounds each wait for a focused editable element.
     * multipleInputs turns off the check that compares the field's value with what was typed.
     */
    public static void inputValue(
            WebElement element, WebDriver driver, String value, String order,
            int timeout, int[] coords,
            boolean multipleInputs, String manualInteractionTag) {
        try {
            // Coordinate mode clicks whatever lies at the point, so the field typed into need not
            // be the passed element.
            if (coords != null) {
                int x = coords[0];
                int y = coords[1];
                new Actions(driver).moveToLocation(x, y).click().perform();
                try {
                    // Gives the page half a second to move focus after the click; an interrupt
                    // restores the thread's flag and typing carries on.
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
                StringBuilder backspaces = new StringBuilder();
                // Removes up to 50 characters before the caret in whichever field took focus.
                for (int i = 0; i < 50; i++) {
                    backspaces.append(Keys.BACK_SPACE);
                }
                new Actions(driver).sendKeys(backspaces.toString()).perform();
                new Actions(driver).sendKeys(value).perform();
                // Returns without verifying the result or using any fallback.
                return;
            }

            // Clearing first keeps typed text from being appended to an existing value; clear also
            // clicks the element itself.
            clear(driver, element);

            try {
                // A failed click is only logged; the focus wait below decides whether typing can
                // go ahead.
                Click.clickElement(element, driver, order, null);
            } catch (Exception e) {
                LOG.log(Level.WARNING,
                        "Error clicking on element: " + e.getMessage() + "\n continuing with the next step");
            }

            WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(timeout));
            try {
                // The focused node may differ from element, e.g. an inner input of a custom
                // component, so all keystrokes below go to focusedElement.
                WebElement focusedElement = wait.until(elementToBeInputAndText());
                String focusedPattern = focusedElement.getAttribute("pattern");

                // type is read from the passed element, while pattern and maxlength come from the
                // focused node.
                String elementType = element.getAttribute("type");
                String maxLength = focusedElement.getAttribute("maxlength");

                moveToStartOfInput(driver, element, focusedElement, elementType);

                // A non-empty manualInteractionTag makes date fields take the value by direct
                // script assignment instead of keystrokes, and this branch dispatches no input
                // events.
                if (!manualInteractionTag.isEmpty() && "date".equals(elementType)) {
                    ((JavascriptExecutor) driver).executeScript(
                            "arguments[0].value = arguments[1];", focusedElement, value);
                } else if ("month".equals(elementType)) {
                    // The last four characters are taken as the year, e.g. "032024" gives month
                    // "03" and year "2024"; a value shorter than four characters throws here and
                    // lands in the script fallback.
                    String year = value.substring(value.length() - 4);
                    String month = value.substring(0, value.length() - 4);
                    focusedElement.sendKeys(month);
                    // TAB is sent between the parts to advance from the month segment to the year
                    // segment.
                    focusedElement.sendKeys(Keys.TAB);
                    focusedElement.sendKeys(year);
                } else if (
                        (focusedPattern != null && focusedPattern.contains("[0-9]{2}"))
                                || ("1".equals(maxLength) && value.length() > 1)) {
                    // Segmented fields are recognised by a two-digit pattern, or by maxlength 1
                    // with a longer value, and get one character per keystroke. The focused node
                    // is re-read after each character because focus may move to the next box. For
                    // example, "1234" typed into four one-character boxes sends each digit to
                    // whichever box holds focus at that moment.
                    for (int index = 0; index < value.length(); index++) {
                        focusedElement.sendKeys(String.valueOf(value.charAt(index)));
                        // The last character skips the wait, so no timeout is spent after typing
                        // ends.
                        if (index == value.length() - 1) {
                            break;
                        }
                        try {
                            focusedElement = wait.until(elementToBeInputAndText());
                        } catch (TimeoutException te) {
                            // If focus no longer rests on an editable node, the remaining
                            // characters are dropped.
                            break;
                        }
                    }
                } else {
                    focusedElement.sendKeys(value);

                    // tagName is read as a DOM property, e.g. "INPUT", so it is lowercased before
                    // being compared.
                    String tagName = focusedElement.getAttribute("tagName");
                    boolean isInputClass = tagName != null && (
                            tagName.toLowerCase().equals("input")
                                    || tagName.toLowerCase().equals("textarea"));
                    String afterInput = focusedElement.getAttribute("value");

                    // The value is rechecked only on input and textarea nodes. A mismatch, e.g. a
                    // mask that turned "5551234" into "555-1234", triggers the native setter.
                    if (isInputClass && afterInput != null && !multipleInputs && !afterInput.equals(value)) {
                        LOG.warning("Input value after send_keys: '" + afterInput
                                + "' does not match expected input: '" + value
                                + "'. Using js native input as fallback.");
                        // Setting an empty value first and then the real value fires two rounds of
                        // input and change events.
                        performJsNativeInput(driver, focusedElement, "");
                        performJsNativeInput(driver, focusedElement, value);
                    }
                }
            } catch (Exception e) {
                // Any failure above, including the focus wait timing out, sets the value through
                // the native setter on the originally passed element, not on the focused node.
                LOG.warning("Error sending keys to focused element. "
                        + "Falling back to js for send keys in input / type events: " + e.getMessage());
                performJsNativeInput(driver, element, "");
                performJsNativeInput(driver, element, value);
            }
        } catch (RuntimeException e) {
            // Runtime failures are logged and rethrown to the caller.
            LOG.warning("Error in input_value: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Empties element by backspacing its current value from the end, and for contenteditable nodes
     * also selects all content and deletes it. Any failure in these steps falls back to assigning
     * an empty value by script.
     */
    private static void clear(WebDriver driver, WebElement element) {
        try {
            // If a native click throws, e.g. because another element covers this one, a script
            // click is dispatched instead.
            element.click();
        } catch (Exception e) {
            ((JavascriptExecutor) driver).executeScript("arguments[0].click();", element);
        }

        Object currentValue = ((JavascriptExecutor) driver)
                .executeScript("return arguments[0].value;", element);

        try {
            if (currentValue != null && !"".equals(currentValue)) {
                // The caret is moved to the end so that backspaces remove characters from the
                // right; elements without selection support throw here, and the error is ignored.
                try {
                    ((JavascriptExecutor) driver).executeScript(
                            "arguments[0].setSelectionRange(arguments[0].value.length, arguments[0].value.length);",
                            element);
                } catch (Exception ignored) {
                    // selection collapse best-effort
                }

                // One backspace is sent per character of the current value, e.g. three for "abc".
                String s = String.valueOf(currentValue);
                for (int i = 0; i < s.length(); i++) {
                    element.sendKeys(Keys.BACK_SPACE);
                }
            }

            // contenteditable nodes have no value property, so their contents are selected as one
            // range and removed with DELETE.
            if ("true".equals(element.getAttribute("contenteditable"))) {
                ((JavascriptExecutor) driver).executeScript(
                        "const element = arguments[0];"
                                + "const range = document.createRange();"
                                + "range.selectNodeContents(element);"
                                + "const selection = window.getSelection();"
                                + "selection.removeAllRanges();"
                                + "selection.addRange(range);",
                        element);
                element.sendKeys(Keys.DELETE);
            }
        } catch (Exception e) {
            LOG.warning("Error clearing element: " + e.getMessage());
            // The last resort assigns an empty value directly; a failure here is only logged.
            try {
                ((JavascriptExecutor) driver).executeScript(
                        "arguments[0].value = '';", element);
            } catch (Exception e2) {
                LOG.warning("Error setting value to empty: " + e2.getMessage());
            }
        }
    }

    /**
     * Puts the caret at the start before typing. Text-like inputs get setSelectionRange(0, 0).
     * Other fields get ten left-arrow presses, but only if their type mentions date or time, their
     * placeholder contains dd, mm and yy, or they carry any autocomplete attribute.
     */
    @SuppressWarnings("unchecked")
    private static void moveToStartOfInput(
            WebDriver driver, WebElement element,
            WebElement focusedElement, String elementType) {
        // Falls back to element when no focused node is given.
        WebElement target = focusedElement != null ? focusedElement : element;
        JavascriptExecutor js = (JavascriptExecutor) driver;

        // Tag and type are read as DOM properties, so an input with no type attribute reports
        // "text" and qualifies for setSelectionRange.
        Map<String, Object> targetAttrs = (Map<String, Object>) js.executeScript(
                "var el = arguments[0];"
                        + "return { tagName: el.tagName ? el.tagName.toLowerCase() : '',"
                        + " type: el.type || '' };",
                target);

        String tag = targetAttrs != null ? String.valueOf(targetAttrs.get("tagName")) : "";
        String type = targetAttrs != null ? String.valueOf(targetAttrs.get("type")) : "";
        if ("input".equals(tag) && SET_SELECTION_RANGE_ELIGIBLE_INPUT.contains(type)) {
            js.executeScript("arguments[0].setSelectionRange(0, 0);", target);
            return;
        }

        // placeholder and autocomplete are read from the original element, not from the focused
        // node.
        Map<String, Object> elementAttrs = (Map<String, Object>) js.executeScript(
                "var el = arguments[0];"
                        + "return {"
                        + " placeholder: el.getAttribute('placeholder') || '',"
                        + " autocomplete: el.getAttribute('autocomplete') || ''"
                        + " };",
                element);

        // The caller's elementType wins; otherwise the type attribute is used, or an empty string
        // when it is absent.
        String elType = elementType != null ? elementType
                : (element.getAttribute("type") != null ? element.getAttribute("type") : "");

        String placeholder = elementAttrs != null ? String.valueOf(elementAttrs.get("placeholder")) : "";
        String autocomplete = elementAttrs != null ? String.valueOf(elementAttrs.get("autocomplete")) : "";

        String placeholderLower = placeholder.toLowerCase();
        // Substring checks, so "datetime-local" and "time" both count; a placeholder such as
        // "DD/MM/YYYY" matches because it is lowercased first.
        boolean dateLike = elType.contains("date") || elType.contains("time");
        boolean ddmmyy = placeholderLower.contains("dd")
                && placeholderLower.contains("mm")
                && placeholderLower.contains("yy");

        if (dateLike || ddmmyy || !autocomplete.isEmpty()) {
            for (int i = 0; i < 10; i++) {
                if (focusedElement != null) {
                    focusedElement.sendKeys(Keys.ARROW_LEFT);
                } else {
                    element.sendKeys(Keys.ARROW_LEFT);
                }
            }
        }
    }

    /**
     * Wait condition that returns the deepest focused node, found by following
     * shadowRoot.activeElement, when it is an input, a textarea or a contenteditable="true" node.
     * Returning null keeps WebDriverWait polling until its timeout, and script errors during the
     * shadow walk are swallowed.
     */
    private static ExpectedCondition<WebElement> elementToBeInputAndText() {
        return driver -> {
            WebElement focusedElement = (WebElement) ((JavascriptExecutor) driver).executeScript(
                    "var el = document.activeElement;"
                            + "try {"
                            + "  while (el && el.shadowRoot && el.shadowRoot.activeElement) {"
                            + "    el = el.shadowRoot.activeElement;"
                            + "  }"
                            + "} catch(e) {}"
                            + "return el;");
            String tag = focusedElement != null && focusedElement.getTagName() != null
                    ? focusedElement.getTagName().toLowerCase() : "";
            if (focusedElement != null
                    && (tag.equals("input")
                            || tag.equals("textarea")
                            || "true".equals(focusedElement.getAttribute("contenteditable")))) {
                return focusedElement;
            }
            return null;
        };
    }

    /**
     * Sets value through the setter on the element's immediate prototype, e.g.
     * HTMLInputElement.prototype for an input. It then dispatches bubbling, composed input and
     * change events so that listeners outside shadow boundaries also see the change. Errors are
     * logged, not thrown, so callers continue.
     */
    static void performJsNativeInput(WebDriver driver, WebElement element, String inputText) {
        try {
            ((JavascriptExecutor) driver).executeScript(
                    "const elementPrototype = Object.getPrototypeOf(arguments[0]);"
                            + "const nativeSetter = Object.getOwnPropertyDescriptor(elementPrototype, \"value\").set;"
                            + "nativeSetter.call(arguments[0], arguments[1]);"
                            + "arguments[0].dispatchEvent(new Event(\"input\", { bubbles: true, composed: true }));"
                            + "arguments[0].dispatchEvent(new Event(\"change\", { bubbles: true, composed: true }));",
                    element, inputText);
        } catch (Exception e) {
            LOG.severe("Error in perform_js_native_input: " + e.getMessage());
        }
    }
}
