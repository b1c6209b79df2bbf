package io.github.galronia.testmu.selenium.internal;

/** Raised when testmu_selenium configuration is invalid or missing. */
public class TestmuConfigError extends RuntimeException {
    /**
     * Unchecked, so it passes through Consumer bodies and Session.run's rethrow without wrapping.
     */
    public TestmuConfigError(String message) {
        super(message);
    }

    public TestmuConfigError(String message, Throwable cause) {
        super(message, cause);
    }
}
