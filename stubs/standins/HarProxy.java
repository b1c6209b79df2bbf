// Stand-in for the HAR recording proxy that Network reads (default http://127.0.0.1:8181): an
// HTTP forward proxy that forwards each request, keeps a HAR entry for it and answers
// GET /logs and GET /logs/entry?id= itself.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class HarProxy {
    private static final Set<String> HOP_BY_HOP = Set.of("connection", "proxy-connection", "keep-alive",
            "transfer-encoding", "content-length", "host", "upgrade", "te", "trailer", "proxy-authorization");

    private final HttpClient client = HttpClient.newHttpClient();
    private final List<Map<String, Object>> entries = new ArrayList<>();
    private HttpServer server;

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        if (uri.isAbsolute()) {
            forward(exchange, uri);
        } else if (uri.getPath().equals("/logs")) {
            Json.send(exchange, 200, Map.of("log", Map.of("entries", snapshot())));
        } else if (uri.getPath().equals("/logs/entry")) {
            String id = uri.getQuery() == null ? "" : uri.getQuery().replaceFirst("^id=", "");
            Map<String, Object> found = new LinkedHashMap<>();
            for (Map<String, Object> entry : snapshot()) {
                if (id.equals(entry.get("_id"))) {
                    found.put("entry", entry);
                }
            }
            Json.send(exchange, found.isEmpty() ? 404 : 200, found);
        } else {
            Json.send(exchange, 404, Map.of("error", "unknown path " + uri.getPath()));
        }
    }

    private synchronized List<Map<String, Object>> snapshot() {
        return new ArrayList<>(entries);
    }

    private void forward(HttpExchange exchange, URI uri) throws IOException {
        long start = System.currentTimeMillis();
        byte[] requestBody = exchange.getRequestBody().readAllBytes();
        HttpRequest.Builder rb = HttpRequest.newBuilder(uri)
                .method(exchange.getRequestMethod(), requestBody.length == 0
                        ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(requestBody));
        exchange.getRequestHeaders().forEach((name, values) -> {
            if (!HOP_BY_HOP.contains(name.toLowerCase())) {
                values.forEach(v -> rb.header(name, v));
            }
        });
        HttpResponse<byte[]> response;
        try {
            response = client.send(rb.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException | InterruptedException | IllegalArgumentException e) {
            Json.send(exchange, 502, Map.of("error", String.valueOf(e)));
            return;
        }
        response.headers().map().forEach((name, values) -> {
            if (!HOP_BY_HOP.contains(name.toLowerCase()) && !name.startsWith(":")) {
                exchange.getResponseHeaders().put(name, values);
            }
        });
        record(exchange, uri, requestBody, response, start);
        byte[] body = response.body();
        exchange.sendResponseHeaders(response.statusCode(), body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private void record(HttpExchange exchange, URI uri, byte[] requestBody, HttpResponse<byte[]> response,
            long start) {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("method", exchange.getRequestMethod());
        request.put("url", uri.toString());
        request.put("headers", harHeaders(exchange.getRequestHeaders()));
        if (requestBody.length > 0) {
            request.put("postData", Map.of(
                    "mimeType", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")),
                    "text", new String(requestBody, StandardCharsets.UTF_8)));
        }
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("size", response.body().length);
        content.put("mimeType", response.headers().firstValue("Content-Type").orElse(""));
        content.put("text", new String(response.body(), StandardCharsets.UTF_8));
        Map<String, Object> responseEntry = new LinkedHashMap<>();
        responseEntry.put("status", response.statusCode());
        responseEntry.put("headers", harHeaders(response.headers().map()));
        responseEntry.put("content", content);
        // The entry holds only part of HAR 1.2. Request and response have no httpVersion, cookies,
        // headersSize or bodySize. The response has no statusText or redirectURL. There are no
        // timings or cache objects, though the format requires them.
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("startedDateTime", Instant.ofEpochMilli(start).toString());
        entry.put("time", System.currentTimeMillis() - start);
        entry.put("request", request);
        entry.put("response", responseEntry);
        synchronized (this) {
            // The _id field follows HAR's underscore rule for custom fields. Ids count up from 1
            // in the order entries are recorded, so GET /logs/entry?id=1 finds the first entry.
            entry.put("_id", String.valueOf(entries.size() + 1));
            entries.add(entry);
        }
    }

    private static List<Map<String, String>> harHeaders(Map<String, List<String>> headers) {
        List<Map<String, String>> out = new ArrayList<>();
        headers.forEach((name, values) -> values.forEach(v -> out.add(Map.of("name", name, "value", v))));
        return out;
    }
}
