// Stand-in for the variables service at ATMS_URL: serves the variables and TOTP seeds it was
// given at start; an unknown name is a 404, and a request without Basic credentials a 401.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

public final class VariablesService {
    private static final String PREFIX = "/api/v1/variables/";

    private final Map<String, Object> variables;
    private final Map<String, String> totpSeeds;

    public VariablesService(Map<String, Object> variables, Map<String, String> totpSeeds) {
        this.variables = variables;
        this.totpSeeds = totpSeeds;
    }

    /** Adds /api/v1/variables/ to the server. */
    public void register(HttpServer server) {
        server.createContext(PREFIX, this::lookup);
    }

    private void lookup(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(PREFIX.length());
        if (!hasCredentials(exchange.getRequestHeaders().getFirst("Authorization"))) {
            Json.send(exchange, 401, Map.of("message", "username and access key required"));
        } else if (name.startsWith("totp/") && totpSeeds.containsKey(name.substring(5))) {
            Json.send(exchange, 200, Map.of("data", totpSeeds.get(name.substring(5))));
        } else if (variables.containsKey(name)) {
            Json.send(exchange, 200, Map.of("data", Map.of("value", variables.get(name), "is_persist", true)));
        } else {
            Json.send(exchange, 404, Map.of("message", "variable not found: " + name));
        }
    }

    /** Whether the header carries Basic credentials with a non-empty username and access key. */
    private static boolean hasCredentials(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8)
                .split(":", 2);
        return pair.length == 2 && !pair[0].isEmpty() && !pair[1].isEmpty();
    }
}
