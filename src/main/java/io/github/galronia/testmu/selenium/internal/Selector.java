package io.github.galronia.testmu.selenium.internal;

/**
 * One locator of an action's selector ladder: an XPath when {@code isXPath}, else a CSS selector.
 */
public record Selector(String selector, boolean isXPath) {
}
