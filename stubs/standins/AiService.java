// Stand-in for the AI (vision) service behind AUTOMIND_URL. No vision model can run here, so it
// answers from a table, keyed by the intent that each request carries, given when it starts:
// {"<intent>": {"vision_query": v, "coordinates": [x, y], "xpaths": [...], "coordinate": [x, y]}}.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public final class AiService {
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G'};

    private final Map<String, Map<String, Object>> table;

    public AiService(Map<String, Map<String, Object>> table) {
        this.table = table;
    }

    /** Adds /v1/heal/vision and /v2/locate/desktop to the server. */
    public void register(HttpServer server) {
        server.createContext("/v1/heal/vision", this::healVision);
        server.createContext("/v2/locate/desktop", this::locateDesktop);
    }

    @SuppressWarnings("unchecked")
    private void healVision(HttpExchange exchange) throws IOException {
        Map<String, Object> body = Json.readBody(exchange);
        Map<String, Object> action = (Map<String, Object>) body.get("current_action");
        if (!isPng(body.get("image"))) {
            Json.send(exchange, 400, Map.of("error", "image is not a PNG screenshot"));
            return;
        }
        Map<String, Object> entry = table.get(String.valueOf(action.get("operation_intent")));
        Object tier = action.get("heal_tier");
        String key = tier == null ? "vision_query" : "COORDINATE".equals(tier) ? "coordinates" : "xpaths";
        if (entry == null || entry.get(key) == null) {
            Json.send(exchange, 200, Map.of("error", "no " + key + " for intent '" + action.get("operation_intent") + "'"));
            return;
        }
        Json.send(exchange, 200, Map.of(key, entry.get(key)));
    }

    private void locateDesktop(HttpExchange exchange) throws IOException {
        Map<String, Object> body = Json.readBody(exchange);
        if (!isPng(body.get("image"))) {
            Json.send(exchange, 400, Map.of("reason", "image is not a PNG screenshot"));
            return;
        }
        Map<String, Object> entry = table.get(String.valueOf(body.get("intent")));
        Map<String, Object> answer = new HashMap<>();
        if (entry != null && entry.get("coordinate") != null) {
            answer.put("coordinate", entry.get("coordinate"));
        } else {
            answer.put("reason", "element not found for intent '" + body.get("intent") + "'");
        }
        Json.send(exchange, 200, answer);
    }

    private static boolean isPng(Object image) {
        try {
            byte[] data = Base64.getDecoder().decode(String.valueOf(image));
            return data.length > 4 && Arrays.equals(Arrays.copyOf(data, 4), PNG_SIGNATURE);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
