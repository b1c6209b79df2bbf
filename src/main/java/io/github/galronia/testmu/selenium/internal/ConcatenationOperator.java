/*
 * AND and OR connectors that Condition uses to fold results left to right; fromValue matches the
 * exact, case-sensitive text and throws IllegalArgumentException for anything else, null included.
 */
package io.github.galronia.testmu.selenium.internal;

public enum ConcatenationOperator {
    AND("AND"),
    OR("OR");

    private final String value;

    ConcatenationOperator(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static ConcatenationOperator fromValue(String value) {
        for (ConcatenationOperator o : values()) {
            if (o.value.equals(value)) return o;
        }
        throw new IllegalArgumentException("Unsupported connector: " + value);
    }
}
