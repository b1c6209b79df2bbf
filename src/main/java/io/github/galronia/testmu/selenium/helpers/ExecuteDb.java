/*
 * Sends a database query to a remote gateway as a JSON POST and returns the decoded JSON reply.
 * executeDb fills empty connection settings through environment lookups and builds a nested
 * payload. The query in that payload is first passed through resolveQueryTemplates, and the
 * request goes out on the shared HttpClient. The reply is parsed with parseJson, parsed again if
 * it came back as a JSON string, and rejected if it is a map with an error key. The env reader is
 * static shared state, so a setEnvFunction override stays in effect for every later call until it
 * is replaced.
 */
package io.github.galronia.testmu.selenium.helpers;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.galronia.testmu.selenium.internal.VarStore;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Logger;

/**
 * Runs a database query through the AutoMind gateway.
 *
 * <p>POSTs an HTTP request to {@code AUTOMIND_URL/db-query} with the payload/query JSON body and
 * {@code Authorization: Basic <auth_header>}.
 *
 * <p>Variable templates in {@code query} are resolved via {@link VarStore} before the request is
 * sent.
 *
 * <ul>
 *   <li>Returns the parsed JSON result on success and throws a {@link RuntimeException} on error.
 *   <li>When {@code automindUrl} / {@code tunnelId} / {@code authHeader} are null or empty, they
 *       fall back to environment variables.
 * </ul>
 */
public final class ExecuteDb {

    private static final Logger LOG = Logger.getLogger("testmu_selenium");
    /**
     * One mapper serves both directions: it writes the request payload and parses the reply.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * One client is reused across calls and no request timeout is set on it; the timeout value
     * only travels inside the payload.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Used only when the AUTOMIND_URL lookup returns null.
     */
    private static final String DEFAULT_AUTOMIND_URL = "https://kaneai-api.lambdatest.com";

    /**
     * Indirection for reading env vars. Tests override via {@link #setEnvFunction(Function)}.
     */
    private static Function<String, String> env = System::getenv;

    /** Test hook: override how env vars are read. */
    public static void setEnvFunction(Function<String, String> fn) {
        // Replaces the reader for all later calls in the process, not only the current test.
        env = fn;
    }

    private ExecuteDb() {}

    /**
     * The fallback applies only when the reader returns null; an empty value is returned as is.
     */
    private static String getenv(String key, String fallback) {
        String v = env.apply(key);
        return v != null ? v : fallback;
    }

    public static Object executeDb(String query, String dbId, String dbName) {
        // Defaults are a 10 000 timeout and empty strings, so the URL, tunnel and credentials all
        // come from the environment.
        return executeDb(query, dbId, dbName, 10_000, "", "", "");
    }

    public static Object executeDb(
            String query,
            String dbId,
            String dbName,
            Object timeout,
            String tunnelId,
            String authHeader,
            String automindUrl) {
        // Null ids become empty strings, so the JSON carries "" instead of null.
        String dbIdResolved = dbId != null ? dbId : "";
        String dbNameResolved = dbName != null ? dbName : "";

        if (automindUrl == null || automindUrl.isEmpty()) {
            automindUrl = getenv("AUTOMIND_URL", DEFAULT_AUTOMIND_URL);
        }
        if (tunnelId == null || tunnelId.isEmpty()) {
            tunnelId = getenv("LT_PROXY_TUNNEL_ID", "");
        }
        // An explicit authHeader is sent unchanged after "Basic ", so it must already be Base64.
        if (authHeader == null || authHeader.isEmpty()) {
            String u = getenv("LT_USERNAME", "");
            String k = getenv("LT_ACCESS_KEY", "");
            // Credentials are built only when both values are non-empty; for example "u" and "k"
            // give "u:k", which encodes to "dTpr".
            if (!u.isEmpty() && !k.isEmpty()) {
                authHeader = Base64.getEncoder()
                        .encodeToString((u + ":" + k).getBytes(StandardCharsets.UTF_8));
            }
        }
        // Fails before any network call when neither an argument nor the environment supplies
        // credentials.
        if (authHeader == null || authHeader.isEmpty()) {
            throw new RuntimeException("execute_db: auth_header is required");
        }

        LOG.info("    [execute_db] db_id=" + dbIdResolved + " db_name=" + dbNameResolved);
        String url = automindUrl + "/db-query";
        // For example "5000" becomes 5000; see coerceTimeout for the fallbacks.
        int timeoutMs = coerceTimeout(timeout);

        // LinkedHashMap keeps the key order of the serialized JSON stable.
        Map<String, Object> innerPayload = new LinkedHashMap<>();
        innerPayload.put("id", dbIdResolved);
        innerPayload.put("timeout", timeoutMs);
        innerPayload.put("db_name", dbNameResolved);
        innerPayload.put("tunnel_id", tunnelId);

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("payload", innerPayload);
        payload.put("query", resolveQueryTemplates(query));

        String body = toJson(payload);
        HttpResponse<String> resp;
        try {
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("content-type", "application/json")
                    .header("Authorization", "Basic " + authHeader)
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                    .build();
            resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            throw new RuntimeException("execute_db failed: " + e, e);
        }

        // Only exactly 200 counts as success; any other status, including other 2xx codes, throws
        // with the body attached.
        if (resp.statusCode() != 200) {
            throw new RuntimeException(
                    "DB query failed: status=" + resp.statusCode() + " body=" + resp.body());
        }

        Object result = parseJson(resp.body());
        // Handles a JSON string that holds JSON: "\"[1,2]\"" first parses to "[1,2]", then to a
        // list. If the second parse fails, the string is kept.
        if (result instanceof String s) {
            result = parseJson(s);
        }
        // An error key fails the call even when the HTTP status was 200.
        if (result instanceof Map<?, ?> m && m.containsKey("error")) {
            throw new RuntimeException("DB query error: " + m.get("error"));
        }
        // Logging sits in its own try block, so a failure while counting rows never loses the
        // result. A rows value that is not a list logs as 0 rows.
        try {
            if (result instanceof List<?> l) {
                LOG.info("    [execute_db] result=" + l.size() + " rows");
            } else if (result instanceof Map<?, ?> m && m.containsKey("rows")) {
                Object rows = m.get("rows");
                int n = rows instanceof List<?> rl ? rl.size() : 0;
                LOG.info("    [execute_db] result=" + n + " rows");
            } else {
                LOG.info(
                        "    [execute_db] result="
                                + (result == null ? "null" : result.getClass().getSimpleName()));
            }
        } catch (Exception ignore) {
            LOG.info("    [execute_db] completed");
        }
        return result;
    }

    /**
     * Resolves variable templates in the query using {@link VarStore#var(String)}.
     *
     * <p>The query is expected to be Base64-encoded: it is decoded, resolved, then re-encoded. A
     * query that is not valid Base64 is returned unchanged.
     */
    static String resolveQueryTemplates(String query) {
        // Null and empty queries are returned unchanged.
        if (query == null || query.isEmpty()) return query;
        byte[] decoded;
        try {
            decoded = Base64.getDecoder().decode(query);
        } catch (IllegalArgumentException iae) {
            // If it's not valid BASE64, leave it alone.
            return query;
        }
        String decodedStr = new String(decoded, StandardCharsets.UTF_8);
        String resolved = String.valueOf(VarStore.shared().var(decodedStr));
        // Re-encoded so the gateway still receives Base64.
        return Base64.getEncoder().encodeToString(resolved.getBytes(StandardCharsets.UTF_8));
    }

    private static int coerceTimeout(Object timeout) {
        // Numbers are truncated, so 2.9 becomes 2.
        if (timeout instanceof Number n) return n.intValue();
        if (timeout instanceof String s) {
            try {
                // Trimming accepts " 3000 "; unparsable text falls back to 10 000, and so does
                // null or any other type.
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException nfe) {
                return 10_000;
            }
        }
        return 10_000;
    }

    private static Object parseJson(String s) {
        // An empty body yields an empty map, so a 200 with no body returns {} and no error.
        if (s == null || s.isEmpty()) return new LinkedHashMap<>();
        try {
            return MAPPER.readValue(s, Object.class);
        } catch (Exception e) {
            // Text that is not JSON is returned as a String rather than failing.
            return s;
        }
    }

    private static String toJson(Map<String, Object> payload) {
        try {
            return MAPPER.writeValueAsString(payload);
        } catch (Exception e) {
            throw new RuntimeException("payload serialization failed", e);
        }
    }
}
