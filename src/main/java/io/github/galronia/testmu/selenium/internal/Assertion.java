/*
 * Builds and evaluates a tree of comparisons. Leaves compare a left and right operand under one or
 * more conditions that must all hold, and groups fold their children's results with AND or OR.
 * Before evalLeafCondition applies a condition, evaluation passes each operand through resolve,
 * which does a placeholder lookup or calls an injected resolver and then coerces numbers, and it
 * collects every looked-up variable into an ordered map. check turns a false result into an
 * AssertionFailedError whose text comes from describe. fromJson and toDict convert between the
 * tree and nested maps keyed by operator, assertion_operands, left_operand, right_operand and
 * operands.
 */
package io.github.galronia.testmu.selenium.internal;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recursive assertion tree.
 *
 * <p>One branch per node: a leaf carries an {@code operator} plus
 * {@code leftOperand}/{@code rightOperand}; an internal node carries an empty
 * {@code operator} and the connector lives in {@code assertionOperands[0]}.
 *
 * <p>{@link #evaluate} computes a boolean result together with the variables that
 * participated in the comparison.
 * {@link #check} raises {@link AssertionFailedError} when the result is false.
 */
public final class Assertion {

    /**
     * Boolean result and the variables seen during evaluation. The map is an
     * insertion-ordered {@link LinkedHashMap} so it preserves the order
     * variables were visited.
     */
    public record EvalResult(boolean result, Map<String, Object> usedVariables) {}

    /**
     * Conditions of a leaf, all of which must hold; empty on a group node.
     */
    private final List<AssertionCondition> assertionOperator;
    /**
     * Connector of a group, read from index 0 only; empty on a leaf.
     */
    private final List<ConcatenationOperator> assertionOperands;
    /**
     * Not final because updateVariableScope rewrites string operands in place; null on a group
     * node.
     */
    private Object leftOperand;
    private Object rightOperand;
    /**
     * Child nodes; a non-empty list alone makes evaluate and describe treat the node as a group.
     */
    private final List<Assertion> operands;

    private Assertion(List<AssertionCondition> assertionOperator,
                      List<ConcatenationOperator> assertionOperands,
                      Object leftOperand, Object rightOperand,
                      List<Assertion> operands) {
        this.assertionOperator = assertionOperator;
        this.assertionOperands = assertionOperands;
        this.leftOperand = leftOperand;
        this.rightOperand = rightOperand;
        this.operands = operands;
    }

    /** Leaf node with a single operator. */
    public static Assertion leaf(AssertionCondition operator, Object left, Object right) {
        // List.of rejects a null operator with a NullPointerException; the fresh mutable lists
        // give every node its own storage.
        return new Assertion(new ArrayList<>(List.of(operator)), new ArrayList<>(),
                left, right, new ArrayList<>());
    }

    /** Leaf node with an operator list; all operators must hold. */
    public static Assertion leaf(List<AssertionCondition> operators, Object left, Object right) {
        // Copies the caller's list, so later changes to it do not reach the node; an empty list
        // yields a leaf that evaluates true.
        return new Assertion(new ArrayList<>(operators), new ArrayList<>(), left, right,
                new ArrayList<>());
    }

    /**
     * Internal node combining {@code children} with {@code connector}
     * ({@code AND}/{@code OR}).
     */
    public static Assertion group(ConcatenationOperator connector, List<Assertion> children) {
        // Left and right stay null; the child list is copied, but the child nodes themselves are
        // shared with the caller.
        return new Assertion(new ArrayList<>(), new ArrayList<>(List.of(connector)),
                null, null, new ArrayList<>(children));
    }

    public Object leftOperand() {
        return leftOperand;
    }

    public Object rightOperand() {
        return rightOperand;
    }

    /**
     * Returns the live child list, so edits through it change this tree's evaluation and
     * serialization.
     */
    public List<Assertion> operands() {
        return operands;
    }

    /**
     * Rename a variable reference in any string operand, recursively.
     */
    public void updateVariableScope(String newRef, String oldRef) {
        // Plain replacement of every occurrence: oldRef "step1" and newRef "step2" turn
        // "{{step1.id}}" into "{{step2.id}}". Maps, lists and numbers are left untouched.
        if (leftOperand instanceof String s) {
            leftOperand = s.replace(oldRef, newRef);
        }
        if (rightOperand instanceof String s) {
            rightOperand = s.replace(oldRef, newRef);
        }
        // Recursion covers the whole subtree, so a group renames references in all its leaves.
        for (Assertion child : operands) {
            child.updateVariableScope(newRef, oldRef);
        }
    }

    // ---- evaluation -------------------------------------------------------

    /**
     * Evaluate to a boolean, recording referenced variables. {@code config} is
     * the variable map; {@code getVariableValue} resolves string operands; may be
     * {@code null}, in which case strings resolve directly against {@code config}.
     */
    public EvalResult evaluate(Map<String, Object> config,
                               BiFunction<Object, Object, Object> getVariableValue) {
        if (!operands.isEmpty()) {
            // Falls back to AND when no connector is stored.
            ConcatenationOperator op = assertionOperands.isEmpty()
                    ? ConcatenationOperator.AND : assertionOperands.get(0);
            // Every child is evaluated with no short-circuit, so usedVariables reports variables
            // from all branches even after the result is decided.
            EvalResult first = operands.get(0).evaluate(config, getVariableValue);
            boolean result = first.result;
            Map<String, Object> used = new LinkedHashMap<>(first.usedVariables);
            for (int idx = 1; idx < operands.size(); idx++) {
                EvalResult child = operands.get(idx).evaluate(config, getVariableValue);
                // A variable seen in several children keeps its first position in the
                // LinkedHashMap, while a later child's value overwrites the stored value.
                used.putAll(child.usedVariables);
                if (op == ConcatenationOperator.AND) {
                    result = result && child.result;
                } else if (op == ConcatenationOperator.OR) {
                    result = result || child.result;
                } else {
                    // Reached only from the second child on, so a group with one child returns
                    // that child's result whatever its connector.
                    throw new IllegalArgumentException("Unsupported logical operator: " + op);
                }
            }
            return new EvalResult(result, used);
        }

        // Both operands are resolved before any condition runs, so the resolver is called for each
        // string operand even when the first condition fails.
        Resolved l = resolve(leftOperand, config, getVariableValue);
        Resolved r = resolve(rightOperand, config, getVariableValue);
        Map<String, Object> used = new LinkedHashMap<>();
        // Right-side entries override left-side ones under the same key.
        used.putAll(l.used);
        used.putAll(r.used);

        // Conditions run in list order and stop at the first false one, so later conditions,
        // including ones that would throw, are skipped. With [greater_than, less_than], left 5 and
        // right 3, greater_than is true, less_than is false, and the result is false.
        for (AssertionCondition cond : assertionOperator) {
            if (!evalLeafCondition(cond, l.value, r.value)) {
                return new EvalResult(false, used);
            }
        }
        return new EvalResult(true, used);
    }

    /** Raise {@link AssertionFailedError} when {@link #evaluate} is false. */
    public void check(Map<String, Object> config,
                      BiFunction<Object, Object, Object> getVariableValue) {
        // The message is built by describe from the operands as stored, before resolution, so it
        // shows placeholders rather than their values.
        if (!evaluate(config, getVariableValue).result()) {
            throw new AssertionFailedError("Assertion failed: " + describe());
        }
    }

    /**
     * A group renders as each child's text in parentheses, joined by the connector's enum name,
     * e.g. "(a equals 1) AND (b contains x)". A leaf renders as its left operand, the comma-joined
     * wire strings of its conditions, and its right operand, e.g. "{{n}} greater_than,less_than
     * 10".
     */
    private String describe() {
        if (!operands.isEmpty()) {
            ConcatenationOperator connector = assertionOperands.isEmpty()
                    ? ConcatenationOperator.AND : assertionOperands.get(0);
            List<String> parts = new ArrayList<>();
            for (Assertion child : operands) {
                parts.add("(" + child.describe() + ")");
            }
            return String.join(" " + connector.name() + " ", parts);
        }
        List<String> ops = new ArrayList<>();
        for (AssertionCondition cond : assertionOperator) {
            ops.add(cond.value());
        }
        return leftOperand + " " + String.join(",", ops) + " " + rightOperand;
    }

    // ---- operand resolution ----------------------------------------------

    private record Resolved(Object value, Map<String, Object> used) {}

    /**
     * Resolve one operand. Strings route through the injected resolver when
     * present (which both resolves the reference and reports variable usage);
     * otherwise they resolve directly against {@code config}. Strings that parse
     * as numbers are coerced.
     */
    private Resolved resolve(Object value, Map<String, Object> config,
                             BiFunction<Object, Object, Object> getVariableValue) {
        if (value instanceof String) {
            String str = (String) value;
            // When a resolver is present, it alone decides the value; the string reaches it
            // unstripped, together with the whole config.
            if (getVariableValue != null) {
                Object resolved = getVariableValue.apply(str, config);
                try {
                    // A resolved value whose string form parses as a number becomes a Double, so
                    // "42" becomes 42.0, while the used map keeps the raw resolved value under the
                    // operand string. A null result stringifies to "null", fails to parse and
                    // stays null.
                    return new Resolved(Double.parseDouble(String.valueOf(resolved)),
                            nullSafeMap(str, resolved));
                } catch (Exception ignored) {
                    return new Resolved(resolved, nullSafeMap(str, resolved));
                }
            }
            // Without a resolver, surrounding whitespace is dropped first, so " {{ x }} " still
            // counts as a placeholder.
            String s = str.strip();
            if (s.startsWith("{{") && s.endsWith("}}")) {
                // The inner text is stripped, so "{{ user.name }}" looks up key "user.name", which
                // is also the key recorded as used. The looked-up value is not coerced to a
                // number.
                String key = s.substring(2, s.length() - 2).strip();
                Object resolved = Condition.accessNestedValue(config, key);
                return new Resolved(resolved, nullSafeMap(key, resolved));
            }
            // The same lookup for the "${...}" form, e.g. "${count}" gives key "count".
            if (s.startsWith("${") && s.endsWith("}")) {
                String key = s.substring(2, s.length() - 1).strip();
                Object resolved = Condition.accessNestedValue(config, key);
                return new Resolved(resolved, nullSafeMap(key, resolved));
            }
            // Literal strings record no variable. Numeric text becomes a Double ("3" becomes 3.0),
            // and any other text stays as the stripped string.
            try {
                return new Resolved(Double.parseDouble(s), Map.of());
            } catch (Exception ignored) {
                return new Resolved(s, Map.of());
            }
        }
        // Numbers, booleans, lists, maps and null pass through unchanged and record nothing.
        return new Resolved(value, Map.of());
    }

    /**
     * HashMap accepts a null value where Map.of throws, so a variable that resolves to null is
     * still reported as used.
     */
    private static Map<String, Object> nullSafeMap(String key, Object value) {
        Map<String, Object> m = new HashMap<>();
        m.put(key, value);
        return m;
    }

    // ---- comparison helpers ----------------------------------------------

    private static final Pattern HEX_COLOR_RE =
            Pattern.compile("^#([0-9a-fA-F]{3,4}|[0-9a-fA-F]{6}|[0-9a-fA-F]{8})$");
    /**
     * Accepts rgb(...) or rgba(...) in any letter case, with three components, an optional fourth
     * alpha and spaces around each; only digits and dots are allowed, so a minus sign never
     * matches.
     */
    private static final Pattern RGB_COLOR_RE = Pattern.compile(
            "^rgba?\\(\\s*([\\d.]+)\\s*,\\s*([\\d.]+)\\s*,\\s*([\\d.]+)\\s*(?:,\\s*([\\d.]+)\\s*)?\\)$",
            Pattern.CASE_INSENSITIVE);

    /** Normalize a hex/RGB color to {@code [r,g,b,aMill]}, or {@code null}. */
    static int[] normalizeColor(Object value) {
        if (!(value instanceof String)) {
            return null;
        }
        // Non-strings return null above, which makes EQUALS and NOT_EQUALS fall back to ordinary
        // equality.
        String s = ((String) value).trim();

        Matcher hex = HEX_COLOR_RE.matcher(s);
        if (hex.matches()) {
            String h = hex.group(1);
            // Short forms double each digit: "#f0c" becomes "ff00cc" and "#f0c8" becomes
            // "ff00cc88", so the 4-digit form reaches the 8-digit alpha branch below.
            if (h.length() == 3 || h.length() == 4) {
                StringBuilder b = new StringBuilder();
                for (char c : h.toCharArray()) {
                    b.append(c).append(c);
                }
                h = b.toString();
            }
            int r = Integer.parseInt(h.substring(0, 2), 16);
            int g = Integer.parseInt(h.substring(2, 4), 16);
            int b = Integer.parseInt(h.substring(4, 6), 16);
            int aMille = 1000;
            if (h.length() == 8) {
                // Alpha is scaled to thousandths: "80" gives 128/255*1000 ≈ 501.96, which rounds
                // to 502. Without an alpha pair the value stays 1000.
                aMille = (int) Math.round((Integer.parseInt(h.substring(6, 8), 16) / 255.0) * 1000.0);
            }
            return new int[]{r, g, b, aMille};
        }

        Matcher rgb = RGB_COLOR_RE.matcher(s);
        if (rgb.matches()) {
            // Components are rounded before the range check, so "rgb(254.6, 0, 0)" gives red 255,
            // while "rgb(256, 0, 0)" returns null.
            int r = (int) Math.round(Double.parseDouble(rgb.group(1)));
            int g = (int) Math.round(Double.parseDouble(rgb.group(2)));
            int b = (int) Math.round(Double.parseDouble(rgb.group(3)));
            if (r < 0 || r > 255 || g < 0 || g > 255 || b < 0 || b > 255) {
                return null;
            }
            // Alpha is written as a fraction and scaled to thousandths, so 0.5 gives 500, and
            // "rgba(0,0,0,1)" and "#000" both give [0,0,0,1000].
            int aMille = rgb.group(4) != null
                    ? (int) Math.round(Double.parseDouble(rgb.group(4)) * 1000.0) : 1000;
            return new int[]{r, g, b, aMille};
        }
        return null;
    }

    /**
     * Normalize boolean-string pairs: when one side is a boolean and the other a
     * string, lower-case both.
     */
    private static Object[] normalizeBoolStr(Object left, Object right) {
        // Only mixed Boolean/String pairs are changed: true and "True" become "true" and "true",
        // which then compare equal. A Boolean against a number is left to pyEquals.
        if ((left instanceof Boolean && right instanceof String)
                || (left instanceof String && right instanceof Boolean)) {
            return new Object[]{String.valueOf(left).toLowerCase(Locale.ROOT),
                    String.valueOf(right).toLowerCase(Locale.ROOT)};
        }
        return new Object[]{left, right};
    }

    /**
     * Normalize a text value for contains/startswith/endswith comparisons.
     */
    private static String normalizeText(Object value, boolean caseInsensitive) {
        String s = String.valueOf(value);
        // A null value arrives here as the text "null", since String.valueOf is used.
        if (s.isEmpty()) {
            return s;
        }
        // NFKD decompose and strip combining marks
        String nfkd = Normalizer.normalize(s, Normalizer.Form.NFKD);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nfkd.length(); i++) {
            char c = nfkd.charAt(i);
            // Removing non-spacing marks after NFKD decomposition strips accents, so "Café"
            // becomes "Cafe".
            if (Character.getType(c) == Character.NON_SPACING_MARK) {
                continue;
            }
            sb.append(c);
        }
        // Curly quotes become straight ones, a non-breaking space becomes a space, zero-width
        // characters are removed, and whitespace runs collapse to one space before the ends are
        // trimmed.
        String r = sb.toString()
                .replace('\u2018', '\'').replace('\u2019', '\'')
                .replace('\u201c', '"').replace('\u201d', '"')
                .replace('\u00a0', ' ')
                .replaceAll("[\\u200B\\u200C\\u200D\\uFEFF]", "")
                .replaceAll("\\s+", " ")
                .strip();
        // Locale.ROOT keeps the case mapping independent of the JVM default locale.
        return caseInsensitive ? r.toLowerCase(Locale.ROOT) : r;
    }

    /**
     * Length of a value: a whole number counts as its own value, anything else
     * as the length of its string form.
     */
    private static int numericLengthOf(Object val) {
        // 5 gives 5, "abc" gives 3, 2.5 gives 3 (the length of "2.5"), and 5.0 gives 5 because it
        // is whole.
        String s = String.valueOf(val);
        try {
            double d = Double.parseDouble(s);
            // Infinity and NaN parse but are excluded here, so they count as the lengths of their
            // text, 8 and 3.
            if (!Double.isInfinite(d) && !Double.isNaN(d) && d == Math.floor(d)) {
                return (int) d;
            }
        } catch (NumberFormatException ignored) {
            // fall through to string length
        }
        return s.length();
    }

    /**
     * Because whole numbers count as their own value, "abc" against a right operand "3" is equal:
     * resolve turns "3" into 3.0, which counts as 3.
     */
    private static boolean areLengthsEqual(Object left, Object right) {
        return numericLengthOf(left) == numericLengthOf(right);
    }

    /**
     * Keyword aliases for the expected-type side; "boolean" folds into "bool".
     */
    private static final Map<String, String> TYPE_NAME_MAP = Map.of(
            "int", "int", "str", "str", "float", "float",
            "bool", "bool", "boolean", "bool", "list", "list", "dict", "dict"
    );

    private static boolean areTypesEqual(Object left, Object right) {
        return resolveTypeName(left).equals(resolveTypeName(right));
    }

    /** Type name from either a type keyword or the value's own type. */
    private static String resolveTypeName(Object val) {
        // Any value whose lower-cased text contains "true" or "false" is typed as bool before the
        // keyword map is consulted.
        String v = String.valueOf(val).strip().toLowerCase(Locale.ROOT);
        if (v.contains("true") || v.contains("false")) {
            return "bool";
        }
        String mapped = TYPE_NAME_MAP.get(v);
        if (mapped != null) {
            return mapped;
        }
        // Values that are not keywords fall back to their runtime type. Since resolve turns
        // numeric strings into Doubles, a literal "5" operand types as "float", while an Integer
        // from config types as "int".
        return typeName(val);
    }

    /**
     * Both operands arrive already resolved; LOWER_CASE and UPPER_CASE ignore the right operand.
     */
    private boolean evalLeafCondition(AssertionCondition cond, Object left, Object right) {
        switch (cond) {
            case EQUALS: {
                // Colour-aware equality applies only when both sides parse as colours: "#ff0000"
                // and "rgb(255, 0, 0)" both give [255,0,0,1000] and are equal despite different
                // text.
                int[] lc = normalizeColor(left);
                int[] rc = normalizeColor(right);
                if (lc != null && rc != null) {
                    return Arrays.equals(lc, rc);
                }
                Object[] nb = normalizeBoolStr(left, right);
                return pyEquals(nb[0], nb[1]);
            }
            case NOT_EQUALS: {
                int[] lc = normalizeColor(left);
                int[] rc = normalizeColor(right);
                if (lc != null && rc != null) {
                    return !Arrays.equals(lc, rc);
                }
                Object[] nb = normalizeBoolStr(left, right);
                return !pyEquals(nb[0], nb[1]);
            }
            case GREATER_THAN:
                // Ordering needs two numbers or two strings; anything else throws
                // ConditionEvaluationError from cmp.
                return cmp(left, right) > 0;
            case LESS_THAN:
                return cmp(left, right) < 0;
            case GREATER_THAN_OR_EQUALS:
                return cmp(left, right) >= 0;
            case LESS_THAN_OR_EQUALS:
                return cmp(left, right) <= 0;
            case CONTAINS:
                // Text conditions compare case-insensitively after normalizeText on both sides, so
                // "Café Menu" contains "cafe".
                return normalizeText(left, true).contains(normalizeText(right, true));
            case NOT_CONTAINS:
                return !normalizeText(left, true).contains(normalizeText(right, true));
            case STARTS_WITH:
                return normalizeText(left, true).startsWith(normalizeText(right, true));
            case ENDS_WITH:
                return normalizeText(left, true).endsWith(normalizeText(right, true));
            case LENGTH_EQUALS:
                return areLengthsEqual(left, right);
            case TYPE_EQUALS:
                return areTypesEqual(left, right);
            case LOWER_CASE:
                // Holds when lower-casing would change no letter, so "abc 1" passes, "Abc" fails,
                // and text with no letters passes.
                return normalizeText(left, false).equals(normalizeText(left, true));
            case UPPER_CASE:
                // Holds when the text equals its own upper-cased form, so "ABC 1" passes and "ABc"
                // fails.
                return normalizeText(left, false).equals(
                        normalizeText(left, true).toUpperCase(Locale.ROOT));
            case IN:
                // With a list, each element is tested with pyEquals. Otherwise the left value must
                // appear as a normalized substring of the right, so "ab" in "xxABxx" holds.
                if (right instanceof List) {
                    for (Object e : (List<?>) right) {
                        if (pyEquals(left, e)) {
                            return true;
                        }
                    }
                    return false;
                }
                return normalizeText(right, true).contains(normalizeText(left, true));
            case NOT_IN:
                if (right instanceof List) {
                    for (Object e : (List<?>) right) {
                        if (pyEquals(left, e)) {
                            return false;
                        }
                    }
                    return true;
                }
                return !normalizeText(right, true).contains(normalizeText(left, true));
            case JSON_KEY_EXISTS:
                // The key is stringified, so a right operand "1", resolved to 1.0, looks up the
                // key "1.0".
                return left instanceof Map && ((Map<?, ?>) left).containsKey(String.valueOf(right));
            case JSON_KEYS_COUNT:
                // intOf truncates numbers, so 3.0 becomes 3, and non-numeric text throws
                // NumberFormatException; a left value that is not a map simply gives false.
                return left instanceof Map && ((Map<?, ?>) left).size() == intOf(right);
            case JSON_ARRAY_LENGTH_EQUALS:
                return left instanceof List && ((List<?>) left).size() == intOf(right);
            case JSON_ARRAY_CONTAINS:
                if (!(left instanceof List)) {
                    return false;
                }
                // Matching uses pyEquals, so an Integer 1 in the list matches a right operand
                // resolved to 1.0.
                for (Object elem : (List<?>) left) {
                    if (pyEquals(elem, right)) {
                        return true;
                    }
                }
                return false;
            case JSON_VALUE_EQUALS:
                // Right must be a two-element list [key, expected] with the key stringified, e.g.
                // left {"a": 1} with ["a", 1.0] holds. A missing key yields null, which matches
                // only a null expected value.
                if (left instanceof Map && right instanceof List) {
                    List<?> pair = (List<?>) right;
                    return pair.size() == 2
                            && pyEquals(((Map<?, ?>) left).get(String.valueOf(pair.get(0))), pair.get(1));
                }
                return false;
            default:
                // Reached only by a constant that has no case above.
                throw new IllegalArgumentException("Unsupported condition: " + cond);
        }
    }

    /**
     * Equality with bool↔number coercion ({@code true == 1}) and numeric
     * comparison across number types; otherwise {@link Objects#equals}.
     */
    private static boolean pyEquals(Object left, Object right) {
        // Booleans count as 1 or 0 against numbers, so true equals 1.0. Against a non-number,
        // boolOrNumToDouble gives NaN and control drops to Objects.equals, so true against "1" is
        // false.
        if (left instanceof Boolean || right instanceof Boolean) {
            double lNum = boolOrNumToDouble(left);
            double rNum = boolOrNumToDouble(right);
            if (!Double.isNaN(lNum) && !Double.isNaN(rNum)) {
                return lNum == rNum;
            }
        }
        if (left instanceof Number && right instanceof Number) {
            // Comparing doubleValue lets Integer 1 equal Double 1.0, which Objects.equals would
            // reject.
            return ((Number) left).doubleValue() == ((Number) right).doubleValue();
        }
        return Objects.equals(left, right);
    }

    /** bool→1/0, Number→value, else NaN (not coercible). */
    private static double boolOrNumToDouble(Object o) {
        if (o instanceof Boolean) {
            return ((Boolean) o).booleanValue() ? 1.0 : 0.0;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        return Double.NaN;
    }

    /**
     * Order two values: numbers compare numerically, strings lexicographically.
     * Ordering between any other types raises {@link ConditionEvaluationError}.
     */
    private static int cmp(Object left, Object right) {
        // Mixed number types compare by doubleValue, so Integer 2 is below Double 2.5.
        if (left instanceof Number && right instanceof Number) {
            return Double.compare(((Number) left).doubleValue(), ((Number) right).doubleValue());
        }
        if (left instanceof String && right instanceof String) {
            // Strings compare case-sensitively by UTF-16 code units, so "B" sorts before "a".
            return ((String) left).compareTo((String) right);
        }
        // Also reached when either side is null.
        throw new ConditionEvaluationError(left + " vs " + right,
                new ClassCastException("ordering comparison between incompatible types"));
    }

    /**
     * intValue truncates, so 2.9 gives 2.
     */
    private static int intOf(Object o) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        return Integer.parseInt(String.valueOf(o).strip());
    }

    /**
     * Produces the same names TYPE_NAME_MAP maps keywords to, with "NoneType" for null and the
     * simple class name for any other type, e.g. a Short gives "Short".
     */
    private static String typeName(Object o) {
        if (o == null) {
            return "NoneType";
        }
        if (o instanceof String) {
            return "str";
        }
        if (o instanceof Boolean) {
            return "bool";
        }
        if (o instanceof Integer || o instanceof Long) {
            return "int";
        }
        if (o instanceof Double || o instanceof Float) {
            return "float";
        }
        if (o instanceof List) {
            return "list";
        }
        if (o instanceof Map) {
            return "dict";
        }
        return o.getClass().getSimpleName();
    }

    // ---- dict <-> model --------------------------------------------------

    /** Serialize to the recursive assertion object. */
    public Map<String, Object> toDict() {
        // LinkedHashMap fixes the key order; conditions and connectors are written as their wire
        // strings via value().
        Map<String, Object> d = new LinkedHashMap<>();
        List<Object> ops = new ArrayList<>();
        for (AssertionCondition c : assertionOperator) {
            ops.add(c.value());
        }
        d.put("operator", ops);
        List<Object> connectors = new ArrayList<>();
        for (ConcatenationOperator c : assertionOperands) {
            connectors.add(c.value());
        }
        d.put("assertion_operands", connectors);
        d.put("left_operand", leftOperand);
        d.put("right_operand", rightOperand);
        List<Object> children = new ArrayList<>();
        for (Assertion child : operands) {
            // Children serialize recursively, so the output nests to the full depth of the tree.
            children.add(child.toDict());
        }
        d.put("operands", children);
        return d;
    }

    /**
     * Parse an assertion object, dispatching on whether it is a connector
     * branch (AND/OR) or a leaf.
     */
    @SuppressWarnings("unchecked")
    public static Assertion fromJson(Map<String, Object> jsonData) {
        // A non-empty assertion_operands list whose first entry is exactly "AND" or "OR" makes a
        // group; any other entry falls through to the leaf checks.
        Object ao = jsonData.get("assertion_operands");
        if (ao instanceof List && !((List<?>) ao).isEmpty()
                && isConnector(String.valueOf(((List<?>) ao).get(0)))) {
            ConcatenationOperator concat =
                    ConcatenationOperator.fromValue(String.valueOf(((List<?>) ao).get(0)));
            return group(concat, childrenOf(jsonData));
        }
        Object opData = jsonData.get("operator");
        // A connector string in operator also makes a group, so {"operator": "OR", "operands":
        // [...]} parses as one.
        if (opData instanceof String && isConnector((String) opData)) {
            return group(ConcatenationOperator.fromValue((String) opData), childrenOf(jsonData));
        }
        List<AssertionCondition> conditions = new ArrayList<>();
        // An empty operator list, a missing or empty operator, or a value that is neither string
        // nor list all default to EQUALS; an unknown name throws IllegalArgumentException from
        // fromValue.
        if (opData instanceof List) {
            for (Object o : (List<?>) opData) {
                conditions.add(AssertionCondition.fromValue(String.valueOf(o)));
            }
            if (conditions.isEmpty()) {
                conditions.add(AssertionCondition.EQUALS);
            }
        } else if (opData instanceof String && !((String) opData).isEmpty()) {
            conditions.add(AssertionCondition.fromValue((String) opData));
        } else {
            conditions.add(AssertionCondition.EQUALS);
        }
        // Operands are taken as stored, and any "operands" key on a leaf is ignored.
        return leaf(conditions, jsonData.get("left_operand"), jsonData.get("right_operand"));
    }

    @SuppressWarnings("unchecked")
    private static List<Assertion> childrenOf(Map<String, Object> jsonData) {
        // A missing or non-list "operands" gives no children, and such a group then evaluates as a
        // leaf with null operands and no conditions, hence true; each element must be a Map, or
        // the cast throws ClassCastException.
        List<Assertion> children = new ArrayList<>();
        Object ops = jsonData.get("operands");
        if (ops instanceof List) {
            for (Object o : (List<?>) ops) {
                children.add(fromJson((Map<String, Object>) o));
            }
        }
        return children;
    }

    /**
     * The match is case-sensitive, so "and" is not a connector.
     */
    private static boolean isConnector(String value) {
        return "AND".equals(value) || "OR".equals(value);
    }
}
