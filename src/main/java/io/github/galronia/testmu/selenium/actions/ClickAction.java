/*
 * Wraps a click as an ActionEngine spec. click() packs strategy and modifiers into a context map
 * and hands CLICK_SPEC to ActionEngine.runAction. clickRunner is the element path: it reads
 * driver, strategy and modifiers from that map and delegates to Click.clickElement.
 * clickCoordRunner is the coordinate path, which presses at a viewport point. The
 * recoverable-exception set is the engine default plus ClickAllMethodsFailed.
 */
package io.github.galronia.testmu.selenium.actions;

import io.github.galronia.testmu.selenium.helpers.Click;
import io.github.galronia.testmu.selenium.internal.ActionEngine;
import io.github.galronia.testmu.selenium.internal.ClickAllMethodsFailed;
import io.github.galronia.testmu.selenium.internal.HealTier;
import io.github.galronia.testmu.selenium.internal.Selector;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

/**
 * Cross-driver {@code click} as an {@link ActionEngine} spec.
 *
 * <p>Accepts ONLY {@code WebElement}. The strategy and modifiers are
 * forwarded via the runner's {@code ctx} map.
 */
public final class ClickAction {

    private ClickAction() {
    }

    public static Object clickRunner(WebElement element, Map<String, Object> ctx) {
        WebDriver driver = (WebDriver) ctx.get("driver");
        // The "se_js_ac" default applies only when the key is absent. click() always puts the key,
        // so a null strategy passed there reaches clickElement as null.
        Object strategy = ctx.getOrDefault("strategy", "se_js_ac");
        @SuppressWarnings("unchecked")
        List<String> modifiers = (List<String>) ctx.get("modifiers");
        return Click.clickElement(element, driver, (String) strategy, modifiers);
    }

    public static Object clickCoordRunner(WebDriver driver, int x, int y, Map<String, Object> ctx) {
        // Moves the pointer to viewport point (x, y) and clicks in one performed chain, with no
        // element lookup.
        new Actions(driver).moveToLocation(x, y).click().perform();
        return true;
    }

    public static final ActionEngine.CoordRunner COORD_RUNNER = ClickAction::clickCoordRunner;

    private static final Set<Class<? extends Throwable>> CLICK_RECOVERABLE = buildRecoverable();

    /**
     * Copies the defaults into a fresh set so the shared DEFAULT_RECOVERABLE is never altered,
     * then freezes the result with Set.copyOf.
     */
    private static Set<Class<? extends Throwable>> buildRecoverable() {
        Set<Class<? extends Throwable>> s =
                new HashSet<>(ActionEngine.DEFAULT_RECOVERABLE);
        s.add(ClickAllMethodsFailed.class);
        return Set.copyOf(s);
    }

    public static final ActionEngine.ActionSpec CLICK_SPEC = new ActionEngine.ActionSpec(
            ClickAction::clickRunner,
            CLICK_RECOVERABLE,
            COORD_RUNNER,
            "click"
    );

    public static Object click(WebDriver driver, List<Selector> selector,
                               String strategy, List<String> modifiers,
                               String description, List<HealTier> tiers,
                               boolean autoheal, int maxAttempts, double retryDelay,
                               SearchContext searchRoot) {
        Map<String, Object> ctxKwargs = new HashMap<>();
        ctxKwargs.put("strategy", strategy);
        ctxKwargs.put("modifiers", modifiers);
        return ActionEngine.runAction(driver, CLICK_SPEC, selector, description, tiers,
                autoheal, maxAttempts, retryDelay, searchRoot, ctxKwargs);
    }
}
