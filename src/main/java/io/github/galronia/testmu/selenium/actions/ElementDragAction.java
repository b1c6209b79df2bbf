package io.github.galronia.testmu.selenium.actions;

import io.github.galronia.testmu.selenium.internal.ActionEngine;
import io.github.galronia.testmu.selenium.internal.HealTier;
import io.github.galronia.testmu.selenium.internal.Selector;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

/**
 * Drag an element by an offset.
 *
 * <p>Steps the mouse by 5px per move; the number of moves scales with the
 * requested dx/dy (so a dx of 160 fires exactly 32 moveByOffset calls, not
 * a fixed frame count).
 */
public final class ElementDragAction {

    /**
     * Largest per-axis move per step. The final step on an axis takes whatever remainder is left.
     */
    private static final int DRAG_STEP_PX = 5;
    /** Per-step pause in seconds. */
    private static final double DRAG_STEP_PAUSE_S = 0.01;

    /**
     * Static holder for offset drags; never instantiated.
     */
    private ElementDragAction() {
    }

    /**
     * Press on the element and drag it by (dx, dy) in small steps, then
     * release.
     */
    public static Object dragRunner(WebElement element, Map<String, Object> ctx) {
        WebDriver driver = (WebDriver) ctx.get("driver");
        // ctx must hold numeric "dx" and "dy". A missing key throws NullPointerException on
        // intValue().
        int dx = ((Number) ctx.get("dx")).intValue();
        int dy = ((Number) ctx.get("dy")).intValue();

        Actions actions = new Actions(driver);
        actions.clickAndHold(element);
        int remainingX = dx;
        int remainingY = dy;
        // Each step moves every axis toward zero by at most DRAG_STEP_PX, so the loop always ends.
        // For example, dx=12, dy=-3 gives the moves (5,-3), (5,0) and (2,0): three moves. dx=dy=0
        // gives no moves, just a press and a release.
        while (remainingX != 0 || remainingY != 0) {
            int stepX = Math.abs(remainingX) >= DRAG_STEP_PX
                    ? (remainingX > 0 ? DRAG_STEP_PX : -DRAG_STEP_PX)
                    : remainingX;
            int stepY = Math.abs(remainingY) >= DRAG_STEP_PX
                    ? (remainingY > 0 ? DRAG_STEP_PX : -DRAG_STEP_PX)
                    : remainingY;
            actions.moveByOffset(stepX, stepY);
            // 0.01 s becomes 10,000,000 ns, so there is a 10 ms pause after every move.
            actions.pause(Duration.ofNanos((long)(DRAG_STEP_PAUSE_S * 1e9)));
            remainingX -= stepX;
            remainingY -= stepY;
        }
        actions.release();
        // Nothing reaches the browser until this single perform() call.
        actions.perform();
        return null;
    }

    /**
     * No coord runner, so a coordinate-tier heal has nothing to run for drags.
     */
    public static final ActionEngine.ActionSpec DRAG_SPEC = new ActionEngine.ActionSpec(
            ElementDragAction::dragRunner,
            ActionEngine.DEFAULT_RECOVERABLE,
            null,
            "click_drag"
    );

    public static Object elementDrag(WebDriver driver, List<Selector> selector,
                                     int dx, int dy, String description,
                                     List<HealTier> tiers, boolean autoheal, int maxAttempts,
                                     double retryDelay, SearchContext searchRoot) {
        Map<String, Object> ctxKwargs = new HashMap<>();
        ctxKwargs.put("dx", dx);
        ctxKwargs.put("dy", dy);
        return ActionEngine.runAction(driver, DRAG_SPEC, selector, description, tiers,
                autoheal, maxAttempts, retryDelay, searchRoot, ctxKwargs);
    }

    /** Direct overload — caller already has the element. */
    public static Object elementDrag(WebDriver driver, WebElement element, int dx, int dy) {
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("driver", driver);
        ctx.put("dx", dx);
        ctx.put("dy", dy);
        return dragRunner(element, ctx);
    }
}
