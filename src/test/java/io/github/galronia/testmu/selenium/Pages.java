/*
 * Starts one shared HTTP server on a free loopback port the first time url is called, and builds
 * absolute URLs on it. The server serves files from the classpath's /pages/ directory and echoes
 * requests under /api/echo. Later calls reuse the same server and port.
 */
package io.github.galronia.testmu.selenium;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Serves the test pages under src/test/resources/pages on a loopback port, and /api/echo, which
 * answers a JSON object with the request's method, query and body.
 */
final class Pages {
    private static HttpServer server;

    private Pages() {
    }

    /**
     * synchronized so that two first calls cannot each create a server.
     */
    static synchronized String url(String path) {
        if (server == null) {
            try {
                // Port 0 lets the system choose a free port; the real port is read back when the
                // URL is built.
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server.createContext("/pages/", exchange -> {
                // The request path, such as /pages/app.html, is used as an absolute classpath
                // resource name; a missing file gives null, which is answered with 404.
                try (InputStream in = Pages.class.getResourceAsStream(exchange.getRequestURI().getPath())) {
                    byte[] body = in == null ? new byte[0] : in.readAllBytes();
                    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                    // A length of -1 tells HttpServer there is no body, while 0 would mean chunked
                    // output.
                    exchange.sendResponseHeaders(in == null ? 404 : 200, body.length == 0 ? -1 : body.length);
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            server.createContext("/api/echo", exchange -> {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                // The request body is spliced in raw, so it has to be JSON already; an empty body
                // becomes null, while an absent query or Authorization header appears as the
                // quoted text null.
                byte[] out = ("{\"method\":\"" + exchange.getRequestMethod() + "\",\"query\":\""
                        + exchange.getRequestURI().getRawQuery() + "\",\"auth\":\"" + auth + "\",\"body\":"
                        + (body.isEmpty() ? "null" : body) + "}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
                exchange.sendResponseHeaders(200, out.length);
                exchange.getResponseBody().write(out);
                exchange.close();
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
