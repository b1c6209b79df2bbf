/*
 * Maps each assertion condition to the lower-case string used in serialized assertions; value and
 * fromValue convert between the two, and Assertion.evalLeafCondition defines what each condition
 * checks.
 */
package io.github.galronia.testmu.selenium.internal;

/** Supported assertion conditions (JSON wire strings). */
public enum AssertionCondition {
    EQUALS("equals"),
    NOT_EQUALS("not_equals"),
    GREATER_THAN("greater_than"),
    LESS_THAN("less_than"),
    GREATER_THAN_OR_EQUALS("greater_than_or_equal"),
    LESS_THAN_OR_EQUALS("less_than_or_equal"),
    STARTS_WITH("start_with"),
    ENDS_WITH("end_with"),
    CONTAINS("contains"),
    NOT_CONTAINS("not_contains"),
    LENGTH_EQUALS("length_equals"),
    TYPE_EQUALS("type_equals"),
    JSON_KEY_EXISTS("json_key_exists"),
    JSON_KEYS_COUNT("json_keys_count"),
    JSON_ARRAY_LENGTH_EQUALS("json_array_length_equals"),
    JSON_ARRAY_CONTAINS("json_array_contains"),
    JSON_VALUE_EQUALS("json_value_equals"),
    IN("in"),
    NOT_IN("not_in"),
    LOWER_CASE("lower_case"),
    UPPER_CASE("upper_case");

    private final String value;

    AssertionCondition(String value) {
        this.value = value;
    }

    /** @return the JSON wire string for this condition. */
    public String value() {
        return value;
    }

    /** Resolve a condition from its JSON wire string. */
    public static AssertionCondition fromValue(String value) {
        // Exact, case-sensitive linear match. Wire forms differ from constant names, e.g.
        // STARTS_WITH is "start_with" and GREATER_THAN_OR_EQUALS is "greater_than_or_equal".
        for (AssertionCondition c : values()) {
            if (c.value.equals(value)) {
                return c;
            }
        }
        throw new IllegalArgumentException("Unsupported assertion operator: " + value);
    }
}
