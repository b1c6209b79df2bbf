/*
 * Evaluates a parsed condition block: each ResolvedCondition's two operands are resolved to
 * values, coerced to comparable types and tested with its AssertionCondition operator, and the
 * boolean results are folded strictly left to right by the AND/OR connectors, with no precedence.
 * Operands are resolved either through a caller-supplied function or, without one, by reading
 * {{name}} or ${name} placeholders from the variable dump with dotted paths and list indices.
 * Coercion treats booleans as 1/0 and numeric strings as numbers when the other side is numeric,
 * and ordering between incompatible types raises ConditionEvaluationError. The result also records
 * each variable consulted and its value.
 */
package io.github.galronia.testmu.selenium.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

/**
 * Evaluate {{}} condition blocks.
 *
 * Evaluates a list of resolved conditions joined left to right by AND/OR connectors.
 */
public final class Condition {

    /** Result record returned by {@link #evaluate(Map, java.util.function.BiFunction)}. */
    public record EvalResult(boolean result, Map<String, Object> usedVariables) {}

    /**
     * Parallel lists: connector i joins the running result with result i+1, so normally there is
     * one connector fewer than conditions. Both lists are stored as given.
     */
    private final List<ResolvedCondition> conditions;
    private final List<ConcatenationOperator> connectors;

    public Condition(List<ResolvedCondition> conditions, List<ConcatenationOperator> connectors) {
        this.conditions = conditions;
        this.connectors = connectors;
    }

    /** Evaluate all conditions with concatenation operators.
     *
     * getVariableValue.apply(String operand, Map<String,Object> variableDump)
     * providing the value of a variable. If null, {{}} is resolved from variableDump.
     */
    public EvalResult evaluate(Map<String, Object> variableDump, BiFunction<Object, Object, Object> getVariableValue) {
        // Insertion order follows first use; a name seen again keeps its first position.
        Map<String, Object> usedVariables = new LinkedHashMap<>();
        List<Boolean> results = new ArrayList<>();

        // Every condition is evaluated before combining, so nothing short-circuits: a later
        // condition that throws still throws even when an earlier OR has already decided the
        // outcome.
        for (ResolvedCondition condition : conditions) {
            Resolved left = resolvePlaceholder(condition.leftOperand(), variableDump, getVariableValue);
            Resolved right = resolvePlaceholder(condition.rightOperand(), variableDump, getVariableValue);

            boolean result = evalCondition(condition.operator(), left.value, right.value);
            usedVariables.putAll(left.used);
            usedVariables.putAll(right.used);
            results.add(result);
        }

        // No conditions yields true. E.g. results [true, false, true] with connectors [AND, OR]
        // give (true AND false) OR true = true, since AND does not bind tighter than OR. A
        // connector with no matching result combines with false, and results beyond the connectors
        // are ignored.
        boolean finalResult = results.isEmpty() ? true : results.get(0);
        for (int idx = 0; idx < connectors.size(); idx++) {
            ConcatenationOperator connector = connectors.get(idx);
            boolean operand = idx + 1 < results.size() ? results.get(idx + 1) : false;
            if (connector == ConcatenationOperator.AND) finalResult = finalResult && operand;
            else if (connector == ConcatenationOperator.OR) finalResult = finalResult || operand;
            else throw new IllegalArgumentException("Unsupported connector: " + connector);
        }
        return new EvalResult(finalResult, usedVariables);
    }

    // Resolve `{{variableName}}` / `${variableName}` -> values, tracking usage.
    // With getVariableValue the used key is the raw operand; otherwise it is the inner variable name.
    private record Resolved(Object value, Map<String, Object> used) {}

    /**
     * A supplied getVariableValue handles every operand, literals included, and records the raw
     * operand text as the key; the placeholder parsing below runs only without it, and a plain
     * operand is returned unchanged with nothing recorded.
     */
    private Resolved resolvePlaceholder(String s, Map<String, Object> variableDump, BiFunction<Object, Object, Object> getVariableValue) {
        if (getVariableValue != null) {
            Object result = getVariableValue.apply(s, variableDump);
            Map<String, Object> used = new HashMap<>();
            used.put(s, result);
            return new Resolved(result, used);
        }
        // fallback: extract from {{}} or ${}
        String trimmed = s.strip();
        // E.g. " {{ user.name }} " is stripped to key user.name and looked up; a missing final key
        // resolves to null, which is still recorded.
        if (trimmed.startsWith("{{") && trimmed.endsWith("}}")) {
            String key = trimmed.substring(2, trimmed.length() - 2).strip();
            Object result = accessNestedValue(variableDump, key);
            Map<String, Object> used = new HashMap<>();
            used.put(key, result);
            return new Resolved(result, used);
        }
        // ${variable} format
        if (trimmed.startsWith("${") && trimmed.endsWith("}")) {
            // Checked after the {{ form and needs only a trailing }, e.g. ${count} gives key
            // count.
            String key = trimmed.substring(2, trimmed.length() - 1).strip();
            Object result = accessNestedValue(variableDump, key);
            Map<String, Object> used = new HashMap<>();
            used.put(key, result);
            return new Resolved(result, used);
        }
        // Not a placeholder — return as is
        return new Resolved(s, Map.of());
    }

    // Access nested values from the variable dump (dot notation and array index).
    @SuppressWarnings("unchecked")
    static Object accessNestedValue(Object variableDump, String name) {
        // Walks one dot-separated segment at a time, and each segment may carry several [n]
        // suffixes. E.g. items[0].tags[1] reads map key items, list index 0, then key tags, index
        // 1. Intermediate values are cast to Map or List, so reaching another type throws
        // ClassCastException, and an index out of range throws too.
        Object value = variableDump;
        for (String rawKey : name.split("\\.")) {
            String key = rawKey;
            while (key.contains("[") && key.contains("]")) {
                int br = key.indexOf('[');
                String baseKey = key.substring(0, br);
                int idx = Integer.parseInt(key.substring(br + 1, key.indexOf(']')));
                // An empty base key indexes the current value directly, which is how matrix[0][1]
                // takes its second index.
                if (!baseKey.isEmpty()) value = ((Map<String, Object>) value).get(baseKey);
                value = ((List<Object>) value).get(idx);
                key = key.substring(key.indexOf(']') + 1);
            }
            if (!key.isEmpty()) value = ((Map<String, Object>) value).get(key);
        }
        return value;
    }

    private boolean evalCondition(AssertionCondition operator, Object leftOperand, Object rightOperand) {
        // Coercion runs first, so quotes are already stripped before the boolean-text conversion
        // below.
        Object[] coerced = typecastOperands(leftOperand, rightOperand);
        Object left = coerced[0];
        Object right = coerced[1];

        // Turn "true"/"false" strings into booleans when compared with a boolean
        if (left instanceof Boolean && right instanceof String) {
            // Only exact true or false text, trimmed and in any case, converts; "yes" stays a
            // string and then compares unequal to a Boolean.
            String lowered = ((String) right).strip().toLowerCase();
            if (lowered.equals("true") || lowered.equals("false")) {
                right = lowered.equals("true");
            }
        } else if (right instanceof Boolean && left instanceof String) {
            String lowered = ((String) left).strip().toLowerCase();
            if (lowered.equals("true") || lowered.equals("false")) {
                left = lowered.equals("true");
            }
        }

        // The text operators compare String.valueOf forms, so null becomes the text null, and
        // coerced numbers compare as Java prints them: "2.50" contains "0" is false because both
        // sides became numbers and 2.5 has no 0.
        switch (operator) {
            case EQUALS: return pyEquals(left, right);
            case NOT_EQUALS: return !pyEquals(left, right);
            case GREATER_THAN: return compare(left, right) > 0;
            case LESS_THAN: return compare(left, right) < 0;
            case GREATER_THAN_OR_EQUALS: return compare(left, right) >= 0;
            case LESS_THAN_OR_EQUALS: return compare(left, right) <= 0;
            case CONTAINS: return String.valueOf(left).contains(String.valueOf(right));
            case NOT_CONTAINS: return !String.valueOf(left).contains(String.valueOf(right));
            case STARTS_WITH: return String.valueOf(left).startsWith(String.valueOf(right));
            case ENDS_WITH: return String.valueOf(left).endsWith(String.valueOf(right));
            default: throw new IllegalArgumentException("Unsupported condition: " + operator);
        }
    }

    // Equality with numeric equivalence for booleans and numbers (1 == true);
    // other values use Objects.equals.
    static boolean pyEquals(Object left, Object right) {
        // Booleans compare by their 1/0 value against booleans or numbers, so true equals 1 and
        // 1.0; a boolean against a string or null falls through to Objects.equals and is false.
        if (left instanceof Boolean || right instanceof Boolean) {
            double l = toDouble(left);
            double r = toDouble(right);
            if (!Double.isNaN(l) && !Double.isNaN(r)) return l == r;
        }
        // Numbers of different classes compare by double value, so Integer 5 equals Double 5.0,
        // while NaN never equals NaN.
        if (left instanceof Number && right instanceof Number) {
            return ((Number) left).doubleValue() == ((Number) right).doubleValue();
        }
        return Objects.equals(left, right);
    }

    /**
     * NaN tells callers the operand has no numeric value.
     */
    private static double toDouble(Object o) {
        if (o instanceof Boolean) return ((Boolean) o) ? 1 : 0;
        if (o instanceof Number) return ((Number) o).doubleValue();
        return Double.NaN;
    }

    // Ordering: numeric for booleans/numbers, lexicographic for strings;
    // other mixes throw ConditionEvaluationError.
    private static int compare(Object left, Object right) {
        // When both sides convert, Double.compare orders them, e.g. true > 0.5, and it puts NaN
        // above every number, so nan > inf holds. Strings reach the string branch only when
        // coercion left them as text and compare by code units, e.g. "10" < "9a"; a null or mixed
        // pair throws.
        double l = toDouble(left);
        double r = toDouble(right);
        if (Double.isNaN(l) || Double.isNaN(r)) {
            if (left instanceof Number && right instanceof Number)
                return Double.compare(((Number) left).doubleValue(), ((Number) right).doubleValue());
            if (left instanceof String && right instanceof String)
                return ((String) left).compareTo((String) right);
            throw new ConditionEvaluationError(
                left + " vs " + right,
                new ClassCastException("ordering comparison between incompatible types: " + typeName(left) + " and " + typeName(right)));
        }
        return Double.compare(l, r);
    }

    private static String typeName(Object o) {
        return o == null ? "null" : o.getClass().getSimpleName();
    }

    // Converts both operands to numbers when both are numeric; otherwise strips quotes
    // from strings and converts a numeric string when the other side is numeric.
    private Object[] typecastOperands(Object leftOperand, Object rightOperand) {
        // Booleans count as numeric here, so "3" against true becomes 3 against 1.
        boolean leftIsStr = leftOperand instanceof String;
        boolean rightIsStr = rightOperand instanceof String;
        boolean leftIsNumeric = isNumeric(leftOperand);
        boolean rightIsNumeric = isNumeric(rightOperand);

        if (leftIsNumeric && rightIsNumeric) {
            return new Object[]{toNumeric(leftOperand), toNumeric(rightOperand)};
        }

        Object left = leftOperand;
        Object right = rightOperand;
        if (leftIsStr) left = cleanString((String) leftOperand);
        if (rightIsStr) right = cleanString((String) rightOperand);

        // A quoted numeric string becomes a number only when the other side is numeric, and that
        // side becomes a number too, e.g. "'5'" vs "5" gives 5 vs 5.
        if (leftIsStr && rightIsNumeric) {
            // The cleaned text must itself be numeric; otherwise both cleaned values come back
            // with the numeric side unconverted, e.g. "'abc'" against 5 gives abc against 5.
            if (isNumeric(left)) {
                Object numeric = toNumeric(left);
                if (numeric != null) return new Object[]{numeric, toNumeric(rightOperand)};
            }
            return new Object[]{left, right};
        } else if (rightIsStr && leftIsNumeric) {
            if (isNumeric(right)) {
                Object numeric = toNumeric(right);
                if (numeric != null) return new Object[]{toNumeric(leftOperand), numeric};
            }
            return new Object[]{left, right};
        }

        // With neither side numeric only quotes are removed, so "'a'" against "a" compares equal.
        return new Object[]{left, right};
    }

    // Strict numeric check: booleans and numbers are numeric; strings accept
    // inf/infinity/nan and decimal literals, but reject '_' separators,
    // hex literals and f/d type suffixes.
    private static boolean isNumeric(Object val) {
        if (val instanceof Boolean) return true;
        if (val instanceof Number) return true;
        if (val instanceof String) {
            String s = ((String) val).strip();
            if (s.isEmpty()) return false;
            if (s.contains("_")) return false;
            String lower = s.toLowerCase(Locale.ROOT);
            if (lower.equals("inf") || lower.equals("infinity")
                || lower.equals("-inf") || lower.equals("-infinity")
                || lower.equals("+inf") || lower.equals("+infinity") || lower.equals("nan")) {
                return true;
            }
            // Double.parseDouble would accept 1f or 2d, so these suffixes are rejected before
            // parsing.
            if (lower.endsWith("f") || lower.endsWith("d")) return false;
            if (lower.startsWith("0x") || lower.startsWith("-0x") || lower.startsWith("+0x")) return false;
            try {
                Double.parseDouble(s);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    // Booleans become 1/0; strings map special values to infinities/NaN,
    // then parse as Integer, else Double, else null.
    private static Object toNumeric(Object val) {
        // Integer is tried before Double, so "7" becomes Integer 7, while "7.0" or digits past int
        // range become Double; null tells callers the text did not convert.
        if (val instanceof Boolean) return (Boolean) val ? 1 : 0;
        if (val instanceof Number) return val;
        String s = ((String) val).strip();
        String lower = s.toLowerCase(Locale.ROOT);
        if (lower.equals("inf") || lower.equals("+inf") || lower.equals("infinity") || lower.equals("+infinity"))
            return Double.POSITIVE_INFINITY;
        if (lower.equals("-inf") || lower.equals("-infinity")) return Double.NEGATIVE_INFINITY;
        if (lower.equals("nan")) return Double.NaN;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            try {
                return Double.parseDouble(s);
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }

    private static String cleanString(String s) {
        // Removes one pair of matching outer quotes, e.g. 'abc' becomes abc; the length check
        // keeps a lone quote character, and mismatched or space-padded quotes stay.
        if (s.length() > 1 && (s.startsWith("\"") && s.endsWith("\"") || s.startsWith("'") && s.endsWith("'"))) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

}
