// Starts the stand-ins for a run by hand: the AI service and the DB gateway on AUTOMIND_URL's
// port, the variables service on ATMS_URL's port and the HAR proxy on 8181.
// Arguments: [ai-table.json] [variables.json], the latter {"variables": {...}, "totp": {...}}.
package standins;

import com.fasterxml.jackson.core.type.TypeReference;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Map;

public final class StandIns {
    private StandIns() {
    }

    /** A server on the loopback port of {@code url}. */
    public static HttpServer server(String url) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(url).getPort()), 0);
        server.start();
        return server;
    }

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws IOException {
        Map<String, Map<String, Object>> table = args.length > 0
                ? Json.MAPPER.readValue(new File(args[0]), new TypeReference<Map<String, Map<String, Object>>>() {})
                : Map.of();
        Map<String, Object> vars = args.length > 1 ? Json.MAPPER.readValue(new File(args[1]), Map.class) : Map.of();

        HttpServer automind = server(System.getenv("AUTOMIND_URL"));
        new AiService(table).register(automind);
        new DbGateway().register(automind);
        HttpServer atms = server(System.getenv("ATMS_URL"));
        new VariablesService((Map<String, Object>) vars.getOrDefault("variables", Map.of()),
                (Map<String, String>) vars.getOrDefault("totp", Map.of())).register(atms);
        new HarProxy().start(8181);
        System.out.println("stand-ins up: AUTOMIND_URL=" + System.getenv("AUTOMIND_URL") + " ATMS_URL="
                + System.getenv("ATMS_URL") + " HAR proxy=http://127.0.0.1:8181");
    }
}
