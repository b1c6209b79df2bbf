package io.github.galronia.testmu.selenium.helpers;

import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * In-process scroll helpers that drive JavaScript via Selenium's WebDriver API.
 *
 * <p><b>Scroll modes:</b>
 * <ul>
 *   <li>{@code none}: Scroll to the absolute top or bottom (no coordinates).
 *   <li>{@code pixels}: Scroll by a number of pixels in the given direction.
 *   <li>{@code percentage}: Scroll by a percentage of the viewport / element
 *       scroll dimension (100 == one full dimension).
 *   <li>{@code times}: Scroll a discrete number of times — each step is one
 *       full viewport / element client dimension.
 * </ul>
 *
 * <p><b>Target resolution:</b>
 * <ul>
 *   <li>target is null → browser-level scrolling ({@code window.scroll*}).
 *   <li>target is a WebElement → element-level scrolling
 *       ({@code arguments[0].scroll*}).
 * </ul>
 *
 * <p>Every scroll sleeps ``1s`` after it lands.
 */
public final class Scroll {

  /**
   * Directions absent here, such as "top" or "bottom", get sign +1 through getOrDefault.
   */
  private static final Map<String, Integer> DIRECTION_SIGN =
      Map.of("down", 1, "right", 1, "up", -1, "left", -1);

  /**
   * Shared by all callers; setSleeper swaps it.
   */
  private static IntConsumer sleeper = Scroll::defaultSleep;

  private Scroll() {}

  // ------------------------------------------------------------------------
  // Browser-level scroll. ``mode`` defaults to ``pixels``, ``direction`` to
  // ``down``.
  // ------------------------------------------------------------------------

  /** Convenience: scroll(driver, "down", null, "pixels"), one viewport height down. */
  public static void scroll(WebDriver driver) {
    scroll(driver, "down", null, "pixels", null);
  }

  /** Convenience: scroll(driver, direction, amount, mode). Browser-level. */
  public static void scroll(
      WebDriver driver, String direction, Number amount, String mode) {
    scroll(driver, direction, amount, mode, null);
  }

  /**
   * Scroll the browser or an element according to ``mode`` + ``direction``.
   *
   * @param driver Selenium WebDriver; must implement {@link JavascriptExecutor}.
   * @param direction one of {@code up}, {@code down}, {@code left}, {@code right}
   *     (or {@code top} / {@code bottom} when {@code mode == "none"}).
   * @param amount pixels (for {@code mode == "pixels"}), percentage (for
   *     {@code mode == "percentage"}) or count (for {@code mode == "times"}) —
   *     unused for {@code mode == "none"}. Null scrolls one viewport / element
   *     client dimension, as {@code times} with a count of 1.
   * @param mode one of {@code none}, {@code pixels}, {@code percentage},
   *     {@code times}.
   * @param target optional element to scroll — null for the browser viewport.
   */
  public static void scroll(
      WebDriver driver,
      String direction,
      Number amount,
      String mode,
      WebElement target) {
    if (amount == null && List.of("pixels", "percentage", "times").contains(mode)) {
      mode = "times";
      amount = 1;
    }
    // mode must not be null, because a switch on a null String throws NullPointerException.
    switch (mode) {
      case "none" -> scrollNone(driver, direction, target);
      case "pixels" -> scrollPixels(driver, direction, amount, target);
      case "percentage" -> scrollPercentage(driver, direction, amount, target);
      case "times" -> scrollTimes(driver, direction, amount, target);
      default -> throw new IllegalArgumentException(
          "Unknown scroll mode: '" + mode + "'");
    }
    // Runs once per call, after any mode. It is skipped for an unknown mode because the throw
    // comes first.
    sleeper.accept(1);
  }

  // ------------------------------------------------------------------------
  // scroll_mode_none — scroll to top or bottom.
  // ------------------------------------------------------------------------
  private static void scrollNone(
      WebDriver driver, String direction, WebElement target) {
    JavascriptExecutor js = (JavascriptExecutor) driver;
    if (target == null) {
      // Any direction other than "top" scrolls to the bottom.
      if ("top".equals(direction)) {
        js.executeScript("window.scrollTo(0, 0)");
      } else {
        js.executeScript(
            "window.scrollTo(0, document.documentElement.scrollHeight)");
      }
    } else {
      if ("top".equals(direction)) {
        js.executeScript("arguments[0].scrollTop = 0", target);
      } else {
        js.executeScript(
            "arguments[0].scrollTop = arguments[0].scrollHeight", target);
      }
    }
  }

  // ------------------------------------------------------------------------
  // scroll_mode_pixels
  // ------------------------------------------------------------------------
  private static void scrollPixels(
      WebDriver driver, String direction, Number amount, WebElement target) {
    JavascriptExecutor js = (JavascriptExecutor) driver;
    int sign = DIRECTION_SIGN.getOrDefault(direction, 1);
    // amount must not be null. The cast truncates toward zero: 12.7 "up" gives -12.
    int signed = (int) (amount.doubleValue() * sign);
    // Anything that is not up or down scrolls horizontally, unknown directions included.
    boolean isVertical = isVertical(direction);

    if (target == null) {
      if (isVertical) {
        // The browser branch builds the number into the script text. The element branch passes it
        // as a script argument.
        js.executeScript("window.scrollBy(0, " + signed + ")");
      } else {
        js.executeScript("window.scrollBy(" + signed + ", 0)");
      }
    } else {
      if (isVertical) {
        js.executeScript(
            "arguments[0].scrollBy(0, arguments[1])", target, signed);
      } else {
        js.executeScript(
            "arguments[0].scrollBy(arguments[1], 0)", target, signed);
      }
    }
  }

  // ------------------------------------------------------------------------
  // scroll_mode_percentage — 100 == one full viewport / element dimension.
  // ------------------------------------------------------------------------
  private static void scrollPercentage(
      WebDriver driver, String direction, Number amount, WebElement target) {
    JavascriptExecutor js = (JavascriptExecutor) driver;
    int sign = DIRECTION_SIGN.getOrDefault(direction, 1);
    boolean isVertical = isVertical(direction);
    double pct = amount.doubleValue();

    if (target == null) {
      if (isVertical) {
        long height = asLong(js.executeScript("return window.innerHeight"));
        // Example: with innerHeight 800, 50 "down" gives 400 and 50 "up" gives -400.
        int delta = (int) ((height * pct) / 100.0 * sign);
        js.executeScript("window.scrollBy(0, " + delta + ")");
      } else {
        long width = asLong(js.executeScript("return window.innerWidth"));
        int delta = (int) ((width * pct) / 100.0 * sign);
        js.executeScript("window.scrollBy(" + delta + ", 0)");
      }
    } else {
      if (isVertical) {
        // For elements the base is scrollHeight, the full content height. The window uses its
        // visible height instead.
        long scrollDim = asLong(
            js.executeScript("return arguments[0].scrollHeight", target));
        int delta = (int) ((scrollDim * pct) / 100.0 * sign);
        js.executeScript(
            "arguments[0].scrollBy(0, arguments[1])", target, delta);
      } else {
        long scrollDim = asLong(
            js.executeScript("return arguments[0].scrollWidth", target));
        int delta = (int) ((scrollDim * pct) / 100.0 * sign);
        js.executeScript(
            "arguments[0].scrollBy(arguments[1], 0)", target, delta);
      }
    }
  }

  // ------------------------------------------------------------------------
  // scroll_mode_times — each call scrolls one full viewport / element height.
  // ------------------------------------------------------------------------
  private static void scrollTimes(
      WebDriver driver, String direction, Number amount, WebElement target) {
    JavascriptExecutor js = (JavascriptExecutor) driver;
    int sign = DIRECTION_SIGN.getOrDefault(direction, 1);
    boolean isVertical = isVertical(direction);
    // Fractions truncate, so 2.9 gives 2. Zero or a negative count scrolls nothing, though the
    // dimension is still read.
    int count = (int) amount.doubleValue();

    if (target == null) {
      if (isVertical) {
        long height = asLong(js.executeScript("return window.innerHeight"));
        // Example: with innerHeight 800, "up" and count 3 give three scrollBy(0, -800) calls.
        int delta = (int) (height * sign);
        for (int i = 0; i < count; i++) {
          js.executeScript("window.scrollBy(0, " + delta + ")");
        }
      } else {
        long width = asLong(js.executeScript("return window.innerWidth"));
        int delta = (int) (width * sign);
        for (int i = 0; i < count; i++) {
          js.executeScript("window.scrollBy(" + delta + ", 0)");
        }
      }
    } else {
      if (isVertical) {
        // clientHeight is the visible height, unlike the scrollHeight used in percentage mode.
        long dim = asLong(
            js.executeScript("return arguments[0].clientHeight", target));
        int delta = (int) (dim * sign);
        for (int i = 0; i < count; i++) {
          js.executeScript(
              "arguments[0].scrollBy(0, arguments[1])", target, delta);
        }
      } else {
        long dim = asLong(
            js.executeScript("return arguments[0].clientWidth", target));
        int delta = (int) (dim * sign);
        for (int i = 0; i < count; i++) {
          js.executeScript(
              "arguments[0].scrollBy(arguments[1], 0)", target, delta);
        }
      }
    }
  }

  // ------------------------------------------------------------------------
  // helpers
  // ------------------------------------------------------------------------

  private static boolean isVertical(String direction) {
    return "up".equals(direction) || "down".equals(direction);
  }

  private static long asLong(Object o) {
    // Script numbers may be Long or Double, and fractions are truncated. A null or non-number
    // result throws.
    return ((Number) o).longValue();
  }

  private static void defaultSleep(int seconds) {
    try {
      Thread.sleep(seconds * 1000L);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers can still see it.
      Thread.currentThread().interrupt();
    }
  }

  /** Replaces the post-scroll sleeper; null restores the default. */
  static void setSleeper(IntConsumer fn) {
    sleeper = fn != null ? fn : Scroll::defaultSleep;
  }
}
