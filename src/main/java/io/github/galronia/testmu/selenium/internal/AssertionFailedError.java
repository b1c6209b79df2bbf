package io.github.galronia.testmu.selenium.internal;

/**
 * Thrown by {@link Assertion#check} when an assertion evaluates false.
 */
public class AssertionFailedError extends RuntimeException {

    /**
     * Unchecked, so callers of check need not declare it.
     */
    public AssertionFailedError(final String message) {
        super(message);
    }
}
