package io.github.galronia.testmu.selenium.helpers;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.galronia.testmu.selenium.internal.Heal;
import io.github.galronia.testmu.selenium.internal.VarStore;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.openqa.selenium.WebDriver;

/**
 * A vision question rendered as a boolean, number or string.
 *
 * <p>Resolves variable placeholders, runs a SmartWait pre-roll, builds an
 * agent-shaped action, posts to {@code /v1/heal/vision} via
 * {@link Heal#visionQuery()}, then defensively casts the {@code vision_query}
 * response field to the requested {@code return_type} ({@code "bool"} or
 * {@code "number"}).
 *
 * <p>Server returns either a raw boolean / numeric or a string. Stringified
 * values are tolerated ("true" → true; "1" → true) plus a numeric-strip
 * fallback for tokens like "$1,500.00".
 */
public final class VisionQuery {

    private VisionQuery() {}

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * An empty or unparsable body becomes an empty map, which ends in the "missing 'vision_query'"
     * error.
     */
    private static Object parseBody(HttpResponse<String> resp) {
        String body = resp.body();
        if (body == null || body.isEmpty()) {
            return new LinkedHashMap<String, Object>();
        }
        try {
            return MAPPER.readValue(body, Object.class);
        } catch (Exception e) {
            return new LinkedHashMap<>();
        }
    }

    /**
     * Only null, false and the empty string count as no error. Any other value, including 0 or an
     * empty map, is treated as an error.
     */
    private static boolean truthy(Object o) {
        if (o == null) return false;
        if (o instanceof Boolean) return (Boolean) o;
        if (o instanceof String) return !((String) o).isEmpty();
        return true;
    }

    static Object castValue(Object value, String returnType) {
        if ("bool".equals(returnType)) {
            if (value instanceof Boolean) return value;
            // Matching ignores case and surrounding whitespace. An Integer 1 gives "1", which is
            // true, but a Double 1.0 gives "1.0", which is false.
            String s = String.valueOf(value).strip().toLowerCase();
            return s.equals("true") || s.equals("1") || s.equals("yes");
        }
        if ("number".equals(returnType)) {
            // Numeric results are always returned as Double.
            if (value instanceof Number) return ((Number) value).doubleValue();
            String s = String.valueOf(value).strip();
            try {
                return Double.parseDouble(s);
            } catch (NumberFormatException e) {
                // Everything except digits, dots and a minus sign that starts the first number is
                // stripped. Example: "$1,500.00" gives 1500.0, and "-3 items" gives -3.0. Text like
                // "1.2.3" still fails to parse and yields 0.0.
                StringBuilder filtered = new StringBuilder();
                for (int i = 0; i < s.length(); i++) {
                    char c = s.charAt(i);
                    boolean sign = c == '-' && filtered.length() == 0 && i + 1 < s.length()
                            && Character.isDigit(s.charAt(i + 1))
                            && (i == 0 || !Character.isLetterOrDigit(s.charAt(i - 1)));
                    if (Character.isDigit(c) || c == '.' || sign) filtered.append(c);
                }
                if (filtered.length() == 0) return 0.0;
                try {
                    return Double.parseDouble(filtered.toString());
                } catch (NumberFormatException e2) {
                    return 0.0;
                }
            }
        }
        // Defensive default — unknown type pass-through.
        return value == null ? "" : String.valueOf(value);
    }

    // Test seams.
    static BiFunction<Map<String, Object>, WebDriver, Heal> healFactory =
        (action, driver) -> new Heal(action, driver, null, null, null, null, null, null);
    static Function<WebDriver, SmartWait> smartWaitFactory = SmartWait::new;

    /**
     * Restores the production factories after tests replace them.
     */
    static void resetSeams() {
        healFactory = (action, driver) -> new Heal(action, driver, null, null, null, null, null, null);
        smartWaitFactory = SmartWait::new;
    }

    /**
     * Ask a vision question; cast the result to {@code returnType} ("bool" or "number").
     */
    @SuppressWarnings("unchecked")
    public static Object visionQuery(String description, String returnType, WebDriver driver) {
        // A null driver falls back to Drivers.getDriver().
        WebDriver resolved = driver != null ? driver : Drivers.getDriver();

        // This is a vision wait, so it always sleeps vision_min on Chrome. smartWait never throws.
        smartWaitFactory.apply(resolved).smartWait(true);

        // String.valueOf turns a null placeholder result into the text "null".
        String resolvedDescription = String.valueOf(VarStore.shared().var(description));

        Map<String, Object> currentAction = new LinkedHashMap<>();
        currentAction.put("operation_type", "VISION_QUERY");
        currentAction.put("operation_intent", resolvedDescription);
        currentAction.put("instruction_id", "");
        currentAction.put("operation_id", "");
        currentAction.put("use_query_v2", true);
        currentAction.put("version", "v3");
        currentAction.put("result_type", returnType);
        currentAction.put("result_hint", "");
        currentAction.put("selector", new ArrayList<>());
        currentAction.put("frame_info", new ArrayList<>());

        Map<String, Object> operationDict = new LinkedHashMap<>();
        operationDict.put("queried_value", resolvedDescription);
        operationDict.put("result_type", returnType);

        Map<String, Object> subInstructionObj = new LinkedHashMap<>();
        subInstructionObj.put("operation_dict", operationDict);
        currentAction.put("sub_instruction_obj", subInstructionObj);

        HttpResponse<String> resp = healFactory.apply(currentAction, resolved).visionQuery();

        if (resp == null) {
            throw new RuntimeException("visionQuery: no response from /v1/heal/vision");
        }
        Object data = parseBody(resp);

        if (data instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) data;
            if (truthy(map.get("error"))) {
                throw new RuntimeException("visionQuery failed: " + map.get("error"));
            }
            // A vision_query key that is present but null is treated as missing.
            if (map.containsKey("vision_query") && map.get("vision_query") != null) {
                return castValue(map.get("vision_query"), returnType);
            }
        }
        throw new RuntimeException("visionQuery response missing 'vision_query': " + data);
    }
}
