package io.github.galronia.testmu.selenium.helpers;

import io.github.galronia.testmu.selenium.internal.ClickAllMethodsFailed;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Click-fallback dispatcher.
 *
 * <p>Grid of tiers: {@code se} (Selenium), {@code js} (JS click), {@code ac} (Action chain).
 * Compose with {@code _}: {@code "se_js_ac"} tries Selenium first, falls back to JS, then
 * Action chain. Unknown tier names are skipped.
 *
 * <p>{@code clickElement(element, driver, clickOrder, modifierKeys)}; pass null for
 * modifierKeys when not used.
 *
 * <p>Thread safety: stateless — safe for concurrent use.
 */
public final class Click {

    private static final Logger LOG = Logger.getLogger(Click.class.getName());
    private static final long MAX_WAIT_UNTILTIME_S = 10L;

    /** Map JSON modifier names to Selenium Keys. */
    private static final Map<String, Keys> MODIFIER_KEY_MAP = Map.of(
            "Shift", Keys.SHIFT,
            "Control", Keys.CONTROL,
            "Alt", Keys.ALT,
            "Meta", Keys.META
            );

    private Click() {}

    /**
     * Click with fallback chain.
     *
     * @param element  pre-resolved element
     * @param driver   driver (required for {@code js} and {@code ac} fallbacks and modifier click)
     * @param order    e.g. {@code "se"} / {@code "se_js"} / {@code "se_js_ac"}
     * @param modifierKeys JS key-names to hold during click; {@code null} or empty = no modifier
     */
    public static boolean clickElement(
            WebElement element, WebDriver driver, String order, List<String> modifierKeys) {
        // A null element throws before any tier or modifier click is tried.
        if (element == null) {
            throw new RuntimeException("Element not found");
        }

        // Modifier keys bypass the tier order entirely, and that path never falls back to another
        // tier.
        if (modifierKeys != null && !modifierKeys.isEmpty()) {
            return modifierClick(element, driver, modifierKeys);
        }

        // Splits on underscore, so "se_js" gives ["se", "js"]. An empty order gives one empty
        // tier, which the default case skips, so it ends in ClickAllMethodsFailed.
        String[] tiers = order.split("_");
        for (String tier : tiers) {
            boolean ok;
            try {
                switch (tier) {
                    case "se" -> ok = seleniumClick(element, driver);
                    case "js" -> ok = javascriptClick(element, driver);
                    case "ac" -> ok = actionChainClick(element, driver);
                    default   -> ok = false;
                }
                // A tier counts as failed when it returns false or throws a RuntimeException. Only
                // a success stops the loop.
                if (ok) return true;
            } catch (RuntimeException ex) {
                LOG.log(Level.WARNING, "Click method " + tier + " failed: " + ex.getMessage());
            }
        }
        LOG.severe("All click methods failed");
        throw new ClickAllMethodsFailed("all click fallback tiers (" + order + ") exhausted for element");
    }

    /**
     * Click with modifier keys held down.
     */
    private static boolean modifierClick(
            WebElement element, WebDriver driver, List<String> modifierKeys) {
        if (driver == null) {
            throw new RuntimeException("Driver required for modifier-key click");
        }

        List<Keys> keys = new ArrayList<>();
        for (String k : modifierKeys) {
            // The map lookup is case-sensitive. A miss falls back to the upper-cased enum name, so
            // "shift" still resolves to SHIFT, but an unknown name makes valueOf throw
            // IllegalArgumentException.
            Keys mapped = MODIFIER_KEY_MAP.get(k);
            if (mapped == null) {
                // Try direct enum name
                mapped = Keys.valueOf(k.toUpperCase());
            }
            keys.add(mapped);
        }

        Actions actions = new Actions(driver);
        for (Keys k : keys) actions = actions.keyDown(k);
        actions = actions.click(element);
        // Keys are released in reverse press order. ["Shift", "Control"] gives down SHIFT, down
        // CONTROL, click, up CONTROL, up SHIFT.
        for (int i = keys.size() - 1; i >= 0; i--) actions = actions.keyUp(keys.get(i));
        actions.perform();
        return true;
    }

    static boolean seleniumClick(WebElement element, WebDriver driver) {
        if (driver != null) {
            WebDriverWait wait =
                    new WebDriverWait(driver, Duration.ofSeconds(MAX_WAIT_UNTILTIME_S));
            // Waits up to 10 s. A timeout throws, and the dispatcher logs it and moves on to the
            // next tier.
            WebElement target = wait.until(ExpectedConditions.elementToBeClickable(element));
            target.click();
        } else {
            // Without a driver there is no wait, only a direct click.
            element.click();
        }
        return true;
    }

    static boolean javascriptClick(WebElement element, WebDriver driver) {
        if (driver == null) {
            throw new RuntimeException("Driver required for JavaScript click");
        }
        ((JavascriptExecutor) driver).executeScript("arguments[0].click();", element);
        return true;
    }

    static boolean actionChainClick(WebElement element, WebDriver driver) {
        if (driver == null) {
            throw new RuntimeException("Driver required for Action chain click");
        }
        new Actions(driver).moveToElement(element).click().perform();
        return true;
    }
}
