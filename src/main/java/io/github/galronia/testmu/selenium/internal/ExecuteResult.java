package io.github.galronia.testmu.selenium.internal;

/**
 * Result of a JavaScript execution: the returned value, or the error message and the line of the
 * user's code it came from.
 */
public record ExecuteResult(Object js, String error, Integer errorLine) {
}
