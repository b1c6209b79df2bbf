/*
 * Performs a hover as an ActionEngine spec. hover() passes HOVER_SPEC to runAction. hoverRunner
 * moves the pointer onto the element. hoverCoordRunner moves it to the viewport point (x, y).
 * Neither runner presses a button, and both return true.
 */
package io.github.galronia.testmu.selenium.actions;

import io.github.galronia.testmu.selenium.internal.ActionEngine;
import io.github.galronia.testmu.selenium.internal.HealTier;
import io.github.galronia.testmu.selenium.internal.Selector;

import java.util.List;
import java.util.Map;

import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

/**
 * Cross-driver hover / mouse-over.
 *
 * <p>Element-tier uses {@code Actions.moveToElement}.
 * Coord-tier moves the mouse to {@code (x, y)}.
 */
public final class HoverAction {

    private HoverAction() {
    }

    public static Object hoverRunner(WebElement element, Map<String, Object> ctx) {
        WebDriver driver = (WebDriver) ctx.get("driver");
        // Without perform() the move is only queued, and the pointer never reaches the element.
        new Actions(driver).moveToElement(element).perform();
        return true;
    }

    public static Object hoverCoordRunner(WebDriver driver, int x, int y, Map<String, Object> ctx) {
        new Actions(driver).moveToLocation(x, y).perform();
        return true;
    }

    public static final ActionEngine.CoordRunner COORD_RUNNER = HoverAction::hoverCoordRunner;

    public static final ActionEngine.ActionSpec HOVER_SPEC = new ActionEngine.ActionSpec(
            HoverAction::hoverRunner,
            ActionEngine.DEFAULT_RECOVERABLE,
            COORD_RUNNER,
            "click"
    );

    public static Object hover(WebDriver driver, List<Selector> selector,
                               String description, List<HealTier> tiers,
                               boolean autoheal, int maxAttempts, double retryDelay,
                               SearchContext searchRoot) {
        // No context map is passed, since neither runner reads any key but "driver".
        return ActionEngine.runAction(driver, HOVER_SPEC, selector, description, tiers,
                autoheal, maxAttempts, retryDelay, searchRoot);
    }
}
