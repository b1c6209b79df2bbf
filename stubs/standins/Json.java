// Stand-in support: JSON request and response helpers shared by the stand-ins in this folder.
package standins;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

/**
 * Parses JSON request bodies into maps, and writes objects as JSON responses before closing the
 * exchange.
 */
final class Json {
    static final ObjectMapper MAPPER = new ObjectMapper();

    private Json() {
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> readBody(HttpExchange exchange) throws IOException {
        return MAPPER.readValue(exchange.getRequestBody(), Map.class);
    }

    static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] out = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }
}
