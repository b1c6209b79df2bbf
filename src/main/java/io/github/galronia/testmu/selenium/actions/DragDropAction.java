package io.github.galronia.testmu.selenium.actions;

import io.github.galronia.testmu.selenium.helpers.Find;
import io.github.galronia.testmu.selenium.internal.Selector;

import java.util.List;
import java.util.function.Function;

import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

/**
 * HTML5 sortable-list drag.
 *
 * <p>Moves to the source, presses, moves to the target, applies a small
 * {@code moveByOffset} nudge and releases.
 */
public final class DragDropAction {

    /** Drop-zone nudge; truncated to {@code int 0} by {@code moveByOffset}. */
    static final double DROP_ZONE_NUDGE_X = 0.1;
    static final double DROP_ZONE_NUDGE_Y = 0.1;

    /**
     * Static holder for drag-and-drop; never instantiated.
     */
    private DragDropAction() {
    }

    /** Swap-able chain for tests — production form wraps {@link Actions}. */
    public interface DragChain {
        DragChain moveToElement(WebElement e);
        DragChain clickAndHold(WebElement e);
        DragChain moveByOffset(double x, double y);
        DragChain release();
        void perform();
    }

    /**
     * Each call reassigns the field to the builder that Actions returns, so the steps keep
     * accumulating into the one chain that perform() runs. The (int) casts truncate toward zero.
     */
    private static final class ActionsDragChain implements DragChain {
        private Actions actions;
        ActionsDragChain(WebDriver driver) {
            this.actions = new Actions(driver);
        }
        @Override public DragChain moveToElement(WebElement e) {
            actions = actions.moveToElement(e); return this;
        }
        @Override public DragChain clickAndHold(WebElement e) {
            actions = actions.clickAndHold(e); return this;
        }
        @Override public DragChain moveByOffset(double x, double y) {
            actions = actions.moveByOffset((int) x, (int) y); return this;
        }
        @Override public DragChain release() {
            actions = actions.release(); return this;
        }
        @Override public void perform() {
            actions.perform();
        }
    }

    /** Seam: swap the chain factory in tests. */
    private static Function<WebDriver, DragChain> chainFactory =
            ActionsDragChain::new;

    /**
     * Replaces the factory for every later dragDrop call in the JVM, not only the current
     * caller's. Pair it with resetChainFactory so later tests get the real Actions chain again.
     */
    public static void setChainFactory(Function<WebDriver, DragChain> factory) {
        chainFactory = factory;
    }

    public static void resetChainFactory() {
        chainFactory = ActionsDragChain::new;
    }

    /** Resolve source + target via {@link Find}, then drag. */
    public static void dragDrop(WebDriver driver, List<Selector> source,
                                List<Selector> target, String description,
                                SearchContext searchRoot) {
        // Source and target are resolved with the same description and search root. The source is
        // looked up first.
        WebElement sourceElement = Find.findElement(driver, source, description, false, searchRoot);
        WebElement targetElement = Find.findElement(driver, target, description, false, searchRoot);
        dragDrop(driver, sourceElement, targetElement);
    }

    /** Direct overload that skips {@link Find} for callers that already hold
     *  both elements. */
    public static void dragDrop(WebDriver driver, WebElement sourceElement,
                                WebElement targetElement) {
        // The pointer moves onto the source before the press, and onto the target before the nudge
        // and release. Sortable lists see hover, press and move events in this order; reordering
        // them changes which events fire.
        chainFactory.apply(driver)
                .moveToElement(sourceElement)
                .clickAndHold(sourceElement)
                .moveToElement(targetElement)
                .moveByOffset(DROP_ZONE_NUDGE_X, DROP_ZONE_NUDGE_Y)
                .release()
                .perform();
    }
}
