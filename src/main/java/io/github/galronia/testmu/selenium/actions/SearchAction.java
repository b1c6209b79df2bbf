/*
 * Fills a text field with a value and submits it with an ENTER key press, routed through
 * ActionEngine.runAction with SEARCH_SPEC. search packs the value, strategy and timeout into a
 * context map. searchRunner fills an element that has been located, using Input.inputValue.
 * searchCoordRunner instead clicks a viewport point and types there.
 */
package io.github.galronia.testmu.selenium.actions;

import io.github.galronia.testmu.selenium.helpers.Input;
import io.github.galronia.testmu.selenium.internal.ActionEngine;
import io.github.galronia.testmu.selenium.internal.HealTier;
import io.github.galronia.testmu.selenium.internal.Selector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.Keys;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

/** search action — fills input + presses ENTER. */
public final class SearchAction {

    private SearchAction() {}

    public static Object searchRunner(WebElement element, Map<String, Object> ctx) {
        WebDriver driver = (WebDriver) ctx.get("driver");
        String value = (String) ctx.get("value");
        // getOrDefault falls back only when the key is missing. search always puts "strategy", so
        // a null strategy from the caller reaches Input.inputValue as null rather than as
        // "se_js_ac".
        String strategy = (String) ctx.getOrDefault("strategy", "se_js_ac");
        int timeout = (Integer) ctx.getOrDefault("timeout", 10);
        Input.inputValue(element, driver, value, strategy, timeout, null, false, "");
        // ENTER is sent through Actions to whichever element has keyboard focus, not to element
        // itself.
        new Actions(driver).sendKeys(Keys.ENTER).perform();
        return true;
    }

    public static Object searchCoordRunner(WebDriver driver, int x, int y, Map<String, Object> ctx) {
        String value = (String) ctx.get("value");
        new Actions(driver).moveToLocation(x, y).click().perform();
        // No strategy or timeout applies on this path; value is typed as plain keystrokes into
        // whatever the click focused.
        new Actions(driver).sendKeys(value).sendKeys(Keys.ENTER).perform();
        return true;
    }

    /**
     * Must stay above SEARCH_SPEC: static fields are initialised in textual order, so moving it
     * below would hand the spec a null coord runner.
     */
    public static final ActionEngine.CoordRunner COORD_RUNNER = SearchAction::searchCoordRunner;
    public static final ActionEngine.ActionSpec SEARCH_SPEC = new ActionEngine.ActionSpec(
        SearchAction::searchRunner, ActionEngine.DEFAULT_RECOVERABLE, COORD_RUNNER, "click");

    public static Object search(
            WebDriver driver, List<Selector> selector, String value,
            String strategy, int timeout,
            String description, List<HealTier> tiers, boolean autoheal,
            int maxAttempts, double retryDelay, SearchContext searchRoot) {
        Map<String, Object> ctxKwargs = new HashMap<>();
        ctxKwargs.put("value", value);
        ctxKwargs.put("strategy", strategy);
        ctxKwargs.put("timeout", timeout);
        return ActionEngine.runAction(driver, SEARCH_SPEC, selector, description,
            tiers, autoheal, maxAttempts, retryDelay, searchRoot, ctxKwargs);
    }
}
