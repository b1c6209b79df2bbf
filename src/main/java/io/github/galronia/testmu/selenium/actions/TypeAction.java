/*
 * Types a value into an element without submitting it, routed through ActionEngine.runAction with
 * TYPE_SPEC. type packs every option into a context map keyed by snake_case names. typeRunner
 * unpacks those options for Input.inputValue on an element that has been located. typeCoordRunner
 * is the coordinate path, which clicks a viewport point and sends raw keystrokes.
 */
package io.github.galronia.testmu.selenium.actions;

import io.github.galronia.testmu.selenium.helpers.Input;
import io.github.galronia.testmu.selenium.internal.ActionEngine;
import io.github.galronia.testmu.selenium.internal.HealTier;
import io.github.galronia.testmu.selenium.internal.Selector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

/**
 * type action.
 *
 * Primary: Input.inputValue with strategy, timeout, coords,
 * multiple-inputs and manual-interaction options.
 *
 * Heal coord tier: Actions click + sendKeys (driver-agnostic).
 */
public final class TypeAction {

    private TypeAction() {}

    public static Object typeRunner(WebElement element, Map<String, Object> ctx) {
        WebDriver driver = (WebDriver) ctx.get("driver");
        String value = (String) ctx.get("value");
        String strategy = (String) ctx.getOrDefault("strategy", "se_js_ac");
        int timeout = (Integer) ctx.getOrDefault("timeout", 10);
        // May be null, since type puts whatever int[] its caller passed.
        int[] coords = (int[]) ctx.get("coords");
        boolean multipleInputs = (Boolean) ctx.getOrDefault("multiple_inputs", false);
        // type always puts this key, so the "" default applies only when ctx lacks it; a null tag
        // given to type passes through as null.
        String manualInteractionTag = (String) ctx.getOrDefault("manual_interaction_tag", "");
        Input.inputValue(element, driver, value, strategy, timeout, coords, multipleInputs, manualInteractionTag);
        // Returns null, while typeCoordRunner returns true.
        return null;
    }

    public static Object typeCoordRunner(WebDriver driver, int x, int y, Map<String, Object> ctx) {
        String value = (String) ctx.get("value");
        // The click and the typing are two separate performs; coords, strategy, timeout and the
        // multiple-input and manual-interaction options are all ignored on this path.
        new Actions(driver).moveToLocation(x, y).click().perform();
        new Actions(driver).sendKeys(value).perform();
        return true;
    }

    /**
     * Declared before TYPE_SPEC because static initialisers run in textual order; placed after it,
     * the spec would capture null.
     */
    public static final ActionEngine.CoordRunner COORD_RUNNER = TypeAction::typeCoordRunner;
    public static final ActionEngine.ActionSpec TYPE_SPEC = new ActionEngine.ActionSpec(
        TypeAction::typeRunner, ActionEngine.DEFAULT_RECOVERABLE, COORD_RUNNER, "click");

    public static Object type(
            WebDriver driver, List<Selector> selector, String value,
            String strategy, int timeout, int[] coords,
            boolean multipleInputs, String manualInteractionTag,
            String description, List<HealTier> tiers, boolean autoheal,
            int maxAttempts, double retryDelay, SearchContext searchRoot) {
        Map<String, Object> ctxKwargs = new HashMap<>();
        ctxKwargs.put("value", value);
        ctxKwargs.put("strategy", strategy);
        ctxKwargs.put("timeout", timeout);
        ctxKwargs.put("coords", coords);
        ctxKwargs.put("multiple_inputs", multipleInputs);
        ctxKwargs.put("manual_interaction_tag", manualInteractionTag);
        return ActionEngine.runAction(driver, TYPE_SPEC, selector, description,
            tiers, autoheal, maxAttempts, retryDelay, searchRoot, ctxKwargs);
    }
}
