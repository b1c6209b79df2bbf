package io.github.galronia.testmu.selenium.helpers;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.galronia.testmu.selenium.internal.VarStore;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Logger;

/**
 * Declarative HTTP API executor.
 *
 * <p>Supports GET / POST / PUT / PATCH / DELETE with templated URL / headers / body,
 * Bearer + Basic auth synthesis, and proxy URL resolution.
 */
public final class ExecuteApi {

    private static final Logger LOG = Logger.getLogger("testmu_selenium");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ExecuteApi() {}

    /**
     * HTTP client used for Execute API calls. Initialized to a default config but
     * replaceable via {@link #setHttpClient(HttpClient)}.
     */
    private static HttpClient httpClient = HttpClient.newHttpClient();

    /** Injectable env lookup. Defaults to System::getenv lookups. */
    private static Function<String, String> env = System::getenv;

    /** Replace the configured HTTP client. Pass {@code null} to reset to default. */
    public static void setHttpClient(HttpClient client) {
        // The client is static, so a replacement applies to every later call on any thread.
        httpClient = (client != null) ? client : HttpClient.newHttpClient();
    }

    /**
     * Inject an environment map for env-var lookups (test seam). Replaces the default
     * {@link System#getenv(String)}-backed lookup with {@link Map#get(Object)}.
     */
    public static void setEnv(Map<String, String> envMap) {
        // Keys missing from the map read as null, which getApiProxyUrl treats the same as unset.
        env = envMap::get;
    }

    /** Inject an env-lookup function directly. Pass {@code null} to reset to default. */
    public static void setEnvFunction(Function<String, String> envFn) {
        env = (envFn != null) ? envFn : System::getenv;
    }

    private static String getenv(String key) {
        return env.apply(key);
    }

    /**
     * Resolve the API-proxy URL.
     *
     * @return {@code http://<host>:<port>} when an api-proxy port is set, otherwise
     *         {@code http://127.0.0.1:22000} in cloud mode, or {@code null} otherwise.
     */
    public static String getApiProxyUrl() {
        String port = getenv("TESTMU_API_PROXY_PORT");
        if (port != null && !port.isEmpty()) {
            String host = getenv("TESTMU_API_PROXY_HOST");
            if (host == null || host.isEmpty()) host = "127.0.0.1";
            return "http://" + host + ":" + port;
        }
        if ("cloud".equals(getenv("TESTMU_RUN_TARGET"))) {
            return "http://127.0.0.1:22000";
        }
        return null;
    }

    /** Resolve {@code {{var}}} templates in a string — null stays null. */
    private static String resolveTemplates(String value) {
        if (value == null) return null;
        // String.valueOf turns a non-String result into its text form, and a null result into
        // "null".
        return String.valueOf(VarStore.shared().var(value));
    }

    /**
     * Recursively resolve {@code {{var}}} templates inside any value tree. Strings get
     * var_store substitution; Maps and Lists are recursed; primitives pass through unchanged.
     */
    @SuppressWarnings("unchecked")
    static Object resolveDeep(Object v) {
        if (v instanceof String s) {
            return VarStore.shared().var(s);
        }
        if (v instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<String, Object>) m).entrySet()) {
                // Keys are cast to String, so a nested map with non-String keys throws
                // ClassCastException. LinkedHashMap keeps the entry order.
                out.put((String) e.getKey(), resolveDeep(e.getValue()));
            }
            return out;
        }
        if (v instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object item : list) out.add(resolveDeep(item));
            return out;
        }
        return v;
    }

    /** Resolve {@code {{var}}} templates inside every value of a map (recursive). */
    private static Map<String, Object> resolveDictTemplates(Map<String, Object> d) {
        // A null map yields a new mutable empty map, so headers can be added below without a null
        // check.
        if (d == null) return new LinkedHashMap<>();
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : d.entrySet()) {
            out.put(e.getKey(), resolveDeep(e.getValue()));
        }
        return out;
    }

    /**
     * Execute an HTTP request.
     *
     * <p>Pre-flight checks:
     * <ul>
     *   <li>SSE: rejected if any header value is {@code text/event-stream}.</li>
     *   <li>WebSocket: rejected if URL starts with {@code ws://} or {@code wss://}.</li>
     *   <li>Multipart: if headers contain {@code Content-Type: multipart/form-data}, the
     *       header is removed.</li>
     *   <li>User-Agent: defaulted to {@code Mozilla/5.0} if absent.</li>
     *   <li>URL: must have a scheme + host (else raises).</li>
     * </ul>
     *
     * @param method       HTTP method (GET / POST / PUT / PATCH / DELETE)
     * @param urlTemplate  URL with optional {@code {{var_name}}} placeholders
     * @param headersMap   headers map (template-resolved)
     * @param bodyTemplate request body string (template-resolved)
     * @param paramsMap    query params (template-resolved + URL-encoded)
     * @param authMap      auth descriptor — keys: {@code type} (bearer/basic), {@code data}
     * @param timeoutMs    request timeout in ms
     * @return response map: {@code status}, {@code headers}, {@code body} (raw),
     *         {@code response_body} (parsed JSON if valid, else raw), {@code time} (ms);
     *         on a send failure, {@code status} 400 and {@code message}
     */
    public static Map<String, Object> executeApi(
            String method,
            String urlTemplate,
            Map<String, Object> headersMap,
            String bodyTemplate,
            Map<String, Object> paramsMap,
            Map<String, Object> authMap,
            long timeoutMs) {

        LOG.info("[execute_api] " + method + " " + truncate(urlTemplate, 80));
        // Templates are resolved before every check, so the validation and the WebSocket and SSE
        // rejections see the final values.
        String url = resolveTemplates(urlTemplate);
        Map<String, Object> headers = resolveDictTemplates(headersMap);
        Map<String, Object> queryParams = resolveDictTemplates(paramsMap);

        // Drop an explicit Content-Type: multipart/form-data header.
        headers.entrySet().removeIf(e ->
                "content-type".equals(String.valueOf(e.getKey()).toLowerCase())
                && "multipart/form-data".equals(e.getValue()));

        // The key check is case-sensitive, so a "user-agent" header does not stop this default
        // from being added alongside it.
        if (!headers.containsKey("User-Agent")) {
            headers.put("User-Agent", "Mozilla/5.0");
        }

        // URL validation
        URI parsed;
        try {
            // URI.create throws IllegalArgumentException on bad syntax, which is rethrown with the
            // URL. A relative URL parses but fails the scheme and host check below.
            parsed = URI.create(url);
        } catch (RuntimeException e) {
            throw new RuntimeException("Invalid URL: " + url);
        }
        if (parsed.getScheme() == null || parsed.getHost() == null) {
            throw new RuntimeException("Invalid URL: " + url);
        }

        // WebSocket rejection
        if (url.startsWith("wss://") || url.startsWith("ws://")) {
            throw new RuntimeException("Websockets not supported");
        }
        // SSE rejection
        for (Object hval : headers.values()) {
            // Only an exact value match triggers this. Header names are not inspected.
            if ("text/event-stream".equals(hval)) {
                throw new RuntimeException("SSE not supported");
            }
        }

        String body = resolveTemplates(bodyTemplate);

        // Auth synthesis
        if (authMap != null && !authMap.isEmpty()) {
            // The type is matched case-insensitively. A missing or unknown type, or a missing
            // token or username, adds no Authorization header.
            String authType = String.valueOf(authMap.getOrDefault("type", "")).toLowerCase();
            Object dataObj = authMap.get("data");
            Map<String, Object> data = (dataObj instanceof Map<?, ?>)
                    ? (Map<String, Object>) dataObj : new LinkedHashMap<>();
            if ("bearer".equals(authType) && data.get("token") != null) {
                // put overwrites an existing header with the exact key "Authorization", but not
                // one spelled in another case.
                headers.put("Authorization", "Bearer " + data.get("token"));
            } else if ("basic".equals(authType) && data.get("username") != null) {
                String username = String.valueOf(data.get("username"));
                String password = (data.get("password") != null)
                        ? String.valueOf(data.get("password")) : "";
                // For example, username "u" with no password encodes "u:" to "dTo=".
                String cred = Base64.getEncoder().encodeToString(
                        (username + ":" + password).getBytes(StandardCharsets.UTF_8));
                headers.put("Authorization", "Basic " + cred);
            }
        }

        // The proxy URL is only resolved and logged; the request is not routed through it.
        String proxyUrl = getApiProxyUrl();
        if (proxyUrl != null) {
            LOG.fine("[execute_api] proxy resolved: " + proxyUrl);
        }

        // Build URL with query string
        String finalUrl = url;
        if (!queryParams.isEmpty()) {
            StringBuilder qs = new StringBuilder(url.contains("?") ? "&" : "?");
            boolean first = true;
            for (Map.Entry<String, Object> e : queryParams.entrySet()) {
                if (!first) qs.append("&");
                qs.append(enc(e.getKey())).append("=").append(enc(String.valueOf(e.getValue())));
                first = false;
            }
            finalUrl = url + qs;
        }

        String upper = method.toUpperCase();
        // An empty body is sent as no body. A GET never uses the publisher.
        HttpRequest.BodyPublisher publisher = (body == null || body.isEmpty())
                ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(body);

        HttpRequest.Builder rb = HttpRequest.newBuilder()
                .uri(URI.create(finalUrl))
                .timeout(Duration.ofMillis(timeoutMs > 0 ? timeoutMs : 30_000));
        for (Map.Entry<String, Object> e : headers.entrySet()) {
            // HttpClient rejects restricted header names such as Host with
            // IllegalArgumentException, which propagates to the caller.
            rb.header(e.getKey(), String.valueOf(e.getValue()));
        }
        switch (upper) {
            case "GET"    -> rb.GET();
            case "POST", "PUT", "PATCH", "DELETE" -> rb.method(upper, publisher);
            // Any other method throws here, before a request is sent.
            default -> throw new RuntimeException("Unsupported HTTP method: " + upper);
        }

        long start = System.currentTimeMillis();
        HttpResponse<String> response;
        // RuntimeExceptions propagate. Checked failures such as IOException or
        // InterruptedException become a map holding only status 400 and message; an interrupt
        // keeps the thread's interrupt flag set.
        try {
            response = httpClient.send(rb.build(), HttpResponse.BodyHandlers.ofString());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // Soft-error contract: surface network/timeout failures as a structured response.
            Map<String, Object> soft = new LinkedHashMap<>();
            soft.put("status", 400);
            soft.put("message", "API request failed " + e.getMessage());
            return soft;
        }
        // The elapsed time covers only the send call, not the template and header work above.
        long elapsedMs = System.currentTimeMillis() - start;
        LOG.info("[execute_api] status=" + response.statusCode() + " time=" + elapsedMs + "ms");

        // Build response map (raw body + parsed JSON if available)
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("status", response.statusCode());

        Map<String, Object> respHeaders = new LinkedHashMap<>();
        response.headers().map().forEach((k, v) -> {
            // Single-valued headers are unwrapped to a String, and repeated ones stay a List.
            respHeaders.put(k, v.size() == 1 ? v.get(0) : v);
        });
        resp.put("headers", respHeaders);

        // Surface both `body` (raw String) and `response_body` (best-effort parsed JSON).
        String rawBody = response.body();
        resp.put("body", rawBody);
        resp.put("response_body", parseResponseBody(rawBody));
        resp.put("time", elapsedMs);

        // A JSON literal null parses to null, so logging then falls back to the raw body.
        Object bodyForLog = resp.get("response_body") != null
                ? resp.get("response_body") : resp.get("body");
        String bodyStr = String.valueOf(bodyForLog);
        // The logged result is capped at 200 characters.
        LOG.info("[execute_api] result=" + (bodyStr.length() > 200 ? bodyStr.substring(0, 200) : bodyStr));
        return resp;
    }

    /**
     * Best-effort JSON parse. Returns the parsed value for valid JSON, the raw input string
     * when the response is non-JSON, and {@code null} for a null or empty body.
     */
    static Object parseResponseBody(String body) {
        // Valid JSON scalars parse too: "42" gives an Integer, so a parsed body is not always a
        // Map.
        if (body == null || body.isEmpty()) return null;
        try {
            return MAPPER.readValue(body, Object.class);
        } catch (Exception e) {
            return body;
        }
    }

    /**
     * Minimal URL-encoder. Java's {@link URLEncoder#encode(String, java.nio.charset.Charset)}
     * handles this directly — wrap it for readability.
     */
    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String truncate(String s, int n) {
        if (s == null) return "null";
        // Cuts to at most n characters, which keeps the logged URL within 80.
        return s.length() > n ? s.substring(0, n) : s;
    }

    /** Convenience overload: 2-arg form with 30s default timeout. */
    public static Map<String, Object> executeApi(String method, String url) {
        return executeApi(method, url, null, null, null, null, 30_000);
    }
}
