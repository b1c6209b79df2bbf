package io.github.galronia.testmu.selenium.internal;

/** One comparison of a {@link Condition}: left and right operand texts and the operator. */
public record ResolvedCondition(String leftOperand, String rightOperand, AssertionCondition operator) {
}
