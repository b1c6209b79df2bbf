package io.github.galronia.testmu.selenium.actions;

import io.github.galronia.testmu.selenium.helpers.ClearAtCoordinate;
import io.github.galronia.testmu.selenium.internal.ActionEngine;
import io.github.galronia.testmu.selenium.internal.HealTier;
import io.github.galronia.testmu.selenium.internal.Selector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.InvalidElementStateException;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

/**
 * Cross-driver {@code clear()} as an {@link ActionEngine} spec.
 *
 * <p>Strategy: the runner calls {@code element.clear()} and falls back to
 * keyboard Ctrl-A + Delete only when the element rejects {@code clear()}
 * (InvalidElementStateException, e.g. a contenteditable div). On a
 * coord-tier heal the coord runner from {@link ClearAtCoordinate} is used.
 */
public final class ClearAction {

    /**
     * Static holder for the clear spec and its runners; never instantiated.
     */
    private ClearAction() {
    }

    /**
     * Only InvalidElementStateException triggers the keyboard fallback; any other exception from
     * clear() propagates to the caller unchanged. Returns null in both paths.
     */
    public static Object clearRunner(WebElement element, Map<String, Object> ctx) {
        try {
            element.clear();
        } catch (InvalidElementStateException e) {
            keystrokeClear((WebDriver) ctx.get("driver"), element);
        }
        return null;
    }

    /**
     * Focus must land on the element before the key chords, because Ctrl+A and Delete go to
     * whatever element is focused. If click() throws for any reason, JS focus() is used instead.
     */
    private static void keystrokeClear(WebDriver driver, WebElement element) {
        try {
            element.click();
        } catch (Exception ignored) {
            ((JavascriptExecutor) driver).executeScript("arguments[0].focus();", element);
        }
        // Select all with Ctrl+A, then delete the selection.
        new Actions(driver)
                .keyDown(Keys.CONTROL)
                .sendKeys("a")
                .keyUp(Keys.CONTROL)
                .perform();
        // Delete is sent as its own perform() so it only runs after the select-all chord has been
        // released.
        new Actions(driver)
                .sendKeys(Keys.DELETE)
                .perform();
    }

    /**
     * Declared before CLEAR_SPEC because static initialisers run in textual order; moving it below
     * would hand the spec a null coord runner.
     */
    public static final ActionEngine.CoordRunner COORD_RUNNER = ClearAtCoordinate::clearCoordRunner;

    public static final ActionEngine.ActionSpec CLEAR_SPEC = new ActionEngine.ActionSpec(
            ClearAction::clearRunner,
            ActionEngine.DEFAULT_RECOVERABLE,
            COORD_RUNNER,
            "click"
    );

    public static Object clear(WebDriver driver, List<Selector> selector, String description,
                               List<HealTier> tiers, boolean autoheal, int maxAttempts,
                               double retryDelay, SearchContext searchRoot) {
        return ActionEngine.runAction(driver, CLEAR_SPEC, selector, description, tiers,
                autoheal, maxAttempts, retryDelay, searchRoot, new HashMap<>());
    }
}
