/*
 * Unchecked exception for a condition that cannot be evaluated; its message embeds the condition
 * text and the original's toString, and both are kept for callers. Condition raises it for
 * incompatible ordering comparisons.
 */
package io.github.galronia.testmu.selenium.internal;

/** Raised when a condition block cannot be evaluated. */
public class ConditionEvaluationError extends RuntimeException {
    private final String condition;
    private final Throwable original;

    public ConditionEvaluationError(String condition, Throwable original) {
        super("could not evaluate until-condition '" + condition + "': " + original);
        this.condition = condition;
        this.original = original;
    }

    public String condition() { return condition; }
    public Throwable original() { return original; }
}
