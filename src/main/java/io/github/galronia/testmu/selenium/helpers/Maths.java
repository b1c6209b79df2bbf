/*
 * Evaluates arithmetic expression trees given as nested maps with an operator and a list of
 * operands, returning a double. Operands may be nested trees, numbers, booleans or numeric
 * strings. They may also be {{name}} or ${name} references, which are looked up by dotted and
 * indexed paths in the shared VarStore variables. evaluateTree recurses depth first, converting
 * every operand to a number before it checks arity and applies the operator.
 */
package io.github.galronia.testmu.selenium.helpers;

import io.github.galronia.testmu.selenium.internal.VarStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class Maths {

    private static final Set<String> OPERATORS = Set.of(
            "add", "subtract", "multiply", "divide", "mod", "pow", "negate", "abs");

    private Maths() { }

    public static double evaluateMath(Map<String, Object> mathTree) {
        return evaluateTree(mathTree, VarStore.shared().variables());
    }

    private static double evaluateTree(Map<String, Object> tree, Map<String, Object> variables) {
        // A missing operator defaults to add, so a map holding only operands sums them; an unknown
        // name is rejected before any operand is evaluated.
        String op = tree.containsKey("operator") ? String.valueOf(tree.get("operator")) : "add";
        if (!OPERATORS.contains(op)) {
            throw new IllegalArgumentException("Unsupported math operator: " + op);
        }

        // Missing or non-list operands become an empty list, so add returns 0 and multiply returns
        // 1.
        List<Object> rawOperands = tree.get("operands") instanceof List
                ? (List<Object>) tree.get("operands") : List.of();

        List<Double> resolved = new ArrayList<>();
        for (Object operand : rawOperands) {
            // Only maps with an operator key are evaluated recursively; other maps reach asNumber
            // and are rejected.
            if (operand instanceof Map && ((Map<?, ?>) operand).containsKey("operator")) {
                resolved.add(evaluateTree((Map<String, Object>) operand, variables));
            } else if (operand instanceof String) {
                Object value = resolveOperand((String) operand, variables);
                resolved.add(asNumber(value));
            } else {
                resolved.add(asNumber(operand));
            }
        }

        // Arity is checked after all operands are evaluated, so an error in an operand surfaces
        // before an arity error.
        if (("subtract".equals(op) || "divide".equals(op) || "mod".equals(op) || "pow".equals(op))
                && resolved.size() != 2) {
            throw new IllegalArgumentException(op + " requires exactly 2 operands, got " + resolved.size());
        }
        if (("negate".equals(op) || "abs".equals(op)) && resolved.size() != 1) {
            throw new IllegalArgumentException(op + " requires exactly 1 operand, got " + resolved.size());
        }

        switch (op) {
            case "add":
                // add and multiply accept any number of operands, including none.
                return resolved.stream().mapToDouble(Double::doubleValue).sum();
            case "subtract":
                return resolved.get(0) - resolved.get(1);
            case "multiply": {
                double product = 1.0;
                for (double d : resolved) {
                    product *= d;
                }
                return product;
            }
            case "divide":
                // The unboxed comparison is numeric, so both 0.0 and -0.0 trip it.
                if (resolved.get(1) == 0) {
                    throw new ArithmeticException("Division by zero");
                }
                return resolved.get(0) / resolved.get(1);
            case "mod":
                if (resolved.get(1) == 0) {
                    throw new ArithmeticException("Modulo by zero");
                }
                // The result takes the divisor's sign: -7 mod 3 is ((-7 % 3) + 3) % 3 = (-1 + 3) %
                // 3 = 2, and 7 mod -3 is (1 - 3) % -3 = -2.
                return ((resolved.get(0) % resolved.get(1)) + resolved.get(1)) % resolved.get(1);
            case "pow":
                return Math.pow(resolved.get(0), resolved.get(1));
            case "negate":
                return -resolved.get(0);
            case "abs":
                return Math.abs(resolved.get(0));
            default:
                throw new IllegalArgumentException("Unsupported operator: " + op);
        }
    }

    /**
     * Surrounding whitespace is stripped, and the {{ name }} and ${ name } forms are looked up by
     * name. Any other string is returned stripped, for asNumber to parse.
     */
    private static Object resolveOperand(String operandStr, Map<String, Object> variables) {
        String s = operandStr.strip();
        if (s.startsWith("{{") && s.endsWith("}}")) {
            String key = s.substring(2, s.length() - 2).strip();
            return accessNestedValue(variables, key);
        }
        if (s.startsWith("${") && s.endsWith("}")) {
            String key = s.substring(2, s.length() - 1).strip();
            return accessNestedValue(variables, key);
        }
        return s;
    }

    /**
     * Walks a path such as "users[0].scores[2]": it splits on dots, reads the text before a
     * bracket as a map key and each [n] as a list index, and repeats for chains like "grid[1][0]".
     * A missing key yields null, which asNumber later rejects. A null midway, a wrong container
     * type, a bad index or a non-integer index throws.
     */
    private static Object accessNestedValue(Object variableDump, String name) {
        Object value = variableDump;
        for (String rawKey : name.split("\\.")) {
            String key = rawKey;
            while (key.contains("[") && key.contains("]")) {
                int br = key.indexOf('[');
                String baseKey = key.substring(0, br);
                int idx = Integer.parseInt(key.substring(br + 1, key.indexOf(']')));
                if (!baseKey.isEmpty()) {
                    value = ((Map<?, ?>) value).get(baseKey);
                }
                value = ((List<?>) value).get(idx);
                key = key.substring(key.indexOf(']') + 1);
            }
            if (!key.isEmpty()) {
                value = ((Map<?, ?>) value).get(key);
            }
        }
        return value;
    }

    /**
     * Booleans count as 1 and 0. Strings are stripped and parsed, so " 2.5 " gives 2.5 and "NaN"
     * or "Infinity" are accepted. Null and any other type are rejected.
     */
    private static double asNumber(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1.0 : 0.0;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble(((String) value).strip());
            } catch (Exception e) {
                throw new IllegalArgumentException("Non-numeric operand encountered: " + value);
            }
        }
        throw new IllegalArgumentException("Unsupported operand type: "
                + (value == null ? "null" : value.getClass().getSimpleName()));
    }
}
