package io.github.galronia.testmu.selenium.actions;

import io.github.galronia.testmu.selenium.internal.ActionEngine;
import io.github.galronia.testmu.selenium.internal.HealTier;
import io.github.galronia.testmu.selenium.internal.Selector;

import java.util.List;
import java.util.Map;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * Scroll an element into view.
 *
 * <p>The top-down path heals only through {@link HealTier#VISION_QUERY}.
 * The shadow-DOM path uses {@link HealTier#LIST_XPATHS} and
 * {@link HealTier#VISION_QUERY}. The shadow-vs-top-down branch is driven
 * by whether {@code searchRoot} is provided.
 */
public final class ScrollIntoViewAction {

    /**
     * Static holder for the scroll-into-view spec; never instantiated.
     */
    private ScrollIntoViewAction() {
    }

    /** Top-down heal tiers. */
    static final List<HealTier> HEAL_TIERS = List.of(HealTier.VISION_QUERY);
    /** Shadow-DOM heal tiers. */
    static final List<HealTier> SHADOW_HEAL_TIERS = List.of(HealTier.LIST_XPATHS, HealTier.VISION_QUERY);

    /**
     * Centres the element vertically, then waits a fixed 1 s on every call, including every retry.
     */
    public static Object scrollRunner(WebElement element, Map<String, Object> ctx) {
        WebDriver driver = (WebDriver) ctx.get("driver");
        ((JavascriptExecutor) driver).executeScript(
                "arguments[0].scrollIntoView({block:'center'})", element);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the method returns normally instead of throwing,
            // so a caller can still see the interrupt.
            Thread.currentThread().interrupt();
        }
        return null;
    }

    /**
     * No coord runner: a coordinate result cannot be turned into a scroll here.
     */
    public static final ActionEngine.ActionSpec SCROLL_INTO_VIEW_SPEC = new ActionEngine.ActionSpec(
            ScrollIntoViewAction::scrollRunner,
            ActionEngine.DEFAULT_RECOVERABLE,
            null,
            "scroll_until_element"
    );

    /**
     * Public API: caller passes all the cascade arguments. Picks
     * {@link #HEAL_TIERS} when no shadow anchor, {@link #SHADOW_HEAL_TIERS}
     * when one is given.
     *
     * @param searchRoot shadow anchor or {@code null} for top-down
     * @param tiers caller-supplied tier list; {@code null} uses the defaults
     */
    public static Object scrollIntoView(WebDriver driver, List<Selector> selector,
                                        String description, List<HealTier> tiers,
                                        boolean autoheal, int maxAttempts, double retryDelay,
                                        SearchContext searchRoot) {
        List<HealTier> resolvedTiers;
        // Only null selects the defaults. An empty list is non-null and is passed through
        // unchanged.
        if (tiers != null) {
            resolvedTiers = tiers;
        } else {
            resolvedTiers = (searchRoot != null) ? SHADOW_HEAL_TIERS : HEAL_TIERS;
        }
        return ActionEngine.runAction(driver, SCROLL_INTO_VIEW_SPEC, selector, description,
                resolvedTiers, autoheal, maxAttempts, retryDelay, searchRoot);
    }
}
