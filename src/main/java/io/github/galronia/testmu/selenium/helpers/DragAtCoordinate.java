package io.github.galronia.testmu.selenium.helpers;

import io.github.galronia.testmu.selenium.internal.TestmuConfigError;

import java.time.Duration;
import java.util.List;
import java.util.function.Function;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

/**
 * Drag from one viewport coordinate to another.
 *
 * <p>Coordinates given as {@code (startX, startY)} → {@code (endX, endY)} in viewport px. The
 * move is decomposed into {@link #DRAG_STEP_PX}-pixel steps separated by
 * {@link #DRAG_STEP_PAUSE_S}s pauses.
 *
 * <p>Test seam ({@link #setChainFactory}) replaces the production
 * {@link Actions} chain with a fake recorder for unit tests.
 */
public final class DragAtCoordinate {

    private static final double DRAG_STEP_PX = 5.0;
    private static final double DRAG_STEP_PAUSE_S = 0.01;

    private DragAtCoordinate() {}

    /**
     * Recordable chain abstraction — {@code Selenium Actions} for production,
     * recorder for tests.
     */
    public interface DragChain {
        DragChain moveToElementWithOffset(WebElement element, double xOffset, double yOffset);

        DragChain clickAndHold();

        DragChain moveByOffset(double xOffset, double yOffset);

        DragChain pause(double seconds);

        DragChain release();

        void perform();
    }

    private static final class ActionsDragChain implements DragChain {
        private final WebDriver driver;
        private Actions actions;
        // The fractions that the (int) casts have dropped so far, added to the next move.
        private double carryX;
        private double carryY;

        ActionsDragChain(WebDriver driver) {
            this.driver = driver;
            this.actions = new Actions(driver);
        }

        @Override
        public DragChain moveToElementWithOffset(
                WebElement element, double xOffset, double yOffset) {
            // The offsets are from the viewport centre; Selenium measures them from the element's
            // in-view centre, the floored centre of its first box clipped to the viewport.
            List<?> shift = (List<?>) ((JavascriptExecutor) driver).executeScript(
                    "const r = arguments[0].getClientRects()[0];"
                            + " const x = (Math.max(r.left, 0) + Math.min(r.right, innerWidth)) / 2;"
                            + " const y = (Math.max(r.top, 0) + Math.min(r.bottom, innerHeight)) / 2;"
                            + " return [innerWidth / 2 - Math.floor(x), innerHeight / 2 - Math.floor(y)];",
                    element);
            actions = actions.moveToElement(element,
                    take(xOffset + ((Number) shift.get(0)).doubleValue(), true),
                    take(yOffset + ((Number) shift.get(1)).doubleValue(), false));
            return this;
        }

        /** Casts the offset plus the carried fraction to int and carries what the cast drops. */
        private int take(double offset, boolean xAxis) {
            double wanted = offset + (xAxis ? carryX : carryY);
            int whole = (int) wanted;
            if (xAxis) {
                carryX = wanted - whole;
            } else {
                carryY = wanted - whole;
            }
            return whole;
        }

        @Override
        public DragChain clickAndHold() {
            actions = actions.clickAndHold();
            return this;
        }

        @Override
        public DragChain moveByOffset(double xOffset, double yOffset) {
            actions = actions.moveByOffset(take(xOffset, true), take(yOffset, false));
            return this;
        }

        @Override
        public DragChain pause(double seconds) {
            // For example, 0.01 s becomes 10,000,000 ns.
            actions = actions.pause(Duration.ofNanos((long) (seconds * 1_000_000_000L)));
            return this;
        }

        @Override
        public DragChain release() {
            actions = actions.release();
            return this;
        }

        @Override
        public void perform() {
            actions.perform();
        }
    }

    /**
     * This factory is shared and static. setChainFactory affects every later drag until
     * resetChainFactory restores the Actions-backed chain.
     */
    private static Function<WebDriver, DragChain> chainFactory =
            ActionsDragChain::new;

    /** Test seam — replace the Actions-chain factory. Reset to default with {@link #resetChainFactory()}. */
    public static void setChainFactory(
            Function<WebDriver, DragChain> factory) {
        chainFactory = factory;
    }

    public static void resetChainFactory() {
        chainFactory = ActionsDragChain::new;
    }

    /**
     * Drag from one viewport point to another.
     */
    public static void dragAtCoordinate(
            WebDriver driver, double startX, double startY, double endX, double endY) {

        // The body element is the anchor for the first move, given as an offset from the viewport
        // centre.
        WebElement body = driver.findElement(By.xpath("/html/body"));

        // Fetch current viewport dimensions so we can translate absolute viewport (x, y) to
        // offsets from the viewport centre.
        Object vwRaw = ((JavascriptExecutor) driver).executeScript("return window.innerWidth");
        Object vhRaw = ((JavascriptExecutor) driver).executeScript("return window.innerHeight");

        // Either value is null when the dimension can't be read. The method fails here, before any
        // pointer action.
        if (vwRaw == null || vhRaw == null) {
            throw new TestmuConfigError(
                    "drag_at_coordinate: viewport width/height unavailable — page may be mid-navigation or have a blocking dialog.");
        }

        double vw = ((Number) vwRaw).doubleValue();
        double vh = ((Number) vhRaw).doubleValue();

        // Converts viewport coordinates to offsets from the centre. For example, a 1200x800
        // viewport with start (100, 200) gives (-500, -200).
        double sx = startX - vw / 2.0;
        double sy = startY - vh / 2.0;
        double ex = endX - vw / 2.0;
        double ey = endY - vh / 2.0;

        double deltaX = ex - sx;
        double deltaY = ey - sy;
        // The step count follows the larger axis. With end (400, 260) and the start above, the
        // delta is (300, 60), giving ceil(300 / 5) = 60 steps of (5, 1). A zero-length drag still
        // gets one zero move.
        int steps = (int) Math.max(1.0, Math.ceil(Math.max(Math.abs(deltaX), Math.abs(deltaY)) / DRAG_STEP_PX));
        double stepDx = deltaX / steps;
        double stepDy = deltaY / steps;

        DragChain chain =
                chainFactory
                        .apply(driver)
                        .moveToElementWithOffset(body, sx, sy)
                        .clickAndHold();

        // A short pause follows each step, so the page sees a series of pointer moves instead of
        // one jump.
        for (int i = 0; i < steps; i++) {
            chain.moveByOffset(stepDx, stepDy).pause(DRAG_STEP_PAUSE_S);
        }
        // Nothing reaches the browser until perform, and the button stays held until this release.
        chain.release().perform();
    }

}
