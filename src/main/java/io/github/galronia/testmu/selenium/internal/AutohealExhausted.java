package io.github.galronia.testmu.selenium.internal;

/**
 * Terminal error raised when all heal tiers miss.
 *
 * <p>Carries the original failure and the last tier failure.
 */
public class AutohealExhausted extends RuntimeException {

    private final Throwable original;
    private final Throwable lastMiss;

    public AutohealExhausted(final Throwable original, final Throwable lastMiss) {
        // Either cause may be null; it then appears as "null" in the message.
        super("all heal tiers miss; original: " + original + "; last_miss: "
                + lastMiss);
        this.original = original;
        this.lastMiss = lastMiss;
    }

    /**
     * Both causes are exposed for the caller, but neither is set as this exception's cause.
     */
    public Throwable original() { return original; }
    public Throwable lastMiss() { return lastMiss; }
}
