/*
 * Sends HTTP requests and retries the ones that fail with a transient status code or an I/O error.
 * makeHttpRequestWithRetry calls attempt up to MAX_ATTEMPTS times. Each attempt builds a fresh
 * client and request, and it throws TransientHttpError when the status is in
 * TRANSIENT_HTTP_STATUS_CODES. Any other status, including 4xx or 500, is returned normally. Waits
 * between attempts go through the static sleeper, which setSleeper swaps for every caller.
 */
package io.github.galronia.testmu.selenium.helpers;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.function.LongConsumer;
import java.util.logging.Logger;

/**
 * HTTP client with retry for transient upstream errors.
 */
public final class Http {

    private static final Logger LOG = Logger.getLogger(Http.class.getName());
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Status codes that are retried before bubbling up as a {@link TransientHttpError}. */
    public static final Set<Integer> TRANSIENT_HTTP_STATUS_CODES =
            Set.of(408, 429, 499, 502, 503, 504);

    /**
     * Counts total attempts, not retries: 3 attempts mean at most 2 waits.
     */
    private static final int MAX_ATTEMPTS = 3;

    private static LongConsumer sleeper = millis -> {
        try {
            // If interrupted, the sleep ends early and the interrupt flag is restored so callers
            // can still see it.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    };

    private Http() {}

    /** Test hook: replace the sleep used between retries; null restores {@link Thread#sleep}. */
    public static void setSleeper(LongConsumer s) {
        // Passing null puts back the default Thread.sleep behaviour.
        sleeper = s != null ? s : millis -> {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };
    }

    /**
     * Raised when the upstream server returns a transient status code.
     */
    public static final class TransientHttpError extends RuntimeException {
        private final int statusCode;

        public TransientHttpError(int statusCode, String message) {
            // A null or empty message is replaced with one that names the code.
            super(
                    message != null && !message.isEmpty()
                            ? message
                            : "Transient HTTP error with status code " + statusCode);
            this.statusCode = statusCode;
        }

        public int statusCode() {
            return statusCode;
        }
    }

    public static boolean isTransientHttpError(int statusCode) {
        // For example 503 is transient and 500 is not.
        return TRANSIENT_HTTP_STATUS_CODES.contains(statusCode);
    }

    /**
     * Retry an HTTP call up to 3 times, backing off {@code min(10000, 1000 * 2^(attempt-1))} ms
     * between attempts. After the last failed attempt, a transient error is rethrown as is and an
     * I/O error is wrapped in a {@link RuntimeException}.
     *
     * @param auth array of [username, password]; may be null for no auth
     * @param jsonData JSON body (takes precedence over {@code data})
     */
    public static HttpResponse<String> makeHttpRequestWithRetry(
            String method,
            String url,
            Map<String, String> headers,
            String data,
            Map<String, Object> jsonData,
            int timeout,
            String[] auth,
            boolean silent) {
        TransientHttpError lastTransient = null;
        IOException lastIo = null;
        // Any other runtime exception from attempt, such as a bad URI or a serialization failure,
        // escapes at once without a retry.
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            try {
                return attempt(method, url, headers, data, jsonData, timeout, auth, silent);
            } catch (TransientHttpError e) {
                lastTransient = e;
                // Only the latest failure is kept; clearing the other kind makes the final throw
                // match the last attempt. For example, transient then I/O twice ends in a
                // RuntimeException wrapping the last IOException.
                lastIo = null;
            } catch (IOException e) {
                lastIo = e;
                lastTransient = null;
            } catch (InterruptedException e) {
                // Interruption is not retried; the flag is restored before failing.
                Thread.currentThread().interrupt();
                throw new RuntimeException("HTTP request interrupted", e);
            }
            if (attempt < MAX_ATTEMPTS) {
                // Attempt 1 waits 1000 ms and attempt 2 waits 2000 ms; the 10 000 cap would only
                // matter from attempt 5 (16 000).
                long waitMs = Math.min(10_000L, 1_000L * (1L << (attempt - 1)));
                sleeper.accept(waitMs);
            }
        }
        if (lastTransient != null) {
            // Preserve the transient error for the caller's mapping.
            throw lastTransient;
        }
        // The last IOException becomes the cause.
        throw new RuntimeException(
                "HTTP request failed after " + MAX_ATTEMPTS + " attempts", lastIo);
    }

    private static HttpResponse<String> attempt(
            String method,
            String url,
            Map<String, String> headers,
            String data,
            Map<String, Object> jsonData,
            int timeout,
            String[] auth,
            boolean silent)
            throws IOException, InterruptedException {
        if (!silent) {
            LOG.info(method + " -> " + url);
        }
        long start = System.currentTimeMillis();

        // NORMAL follows redirects except from HTTPS to HTTP.
        HttpClient client =
                HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

        // The timeout is in seconds; 0 or a negative value means 120 s.
        HttpRequest.Builder rb =
                HttpRequest.newBuilder()
                        .uri(URI.create(url))
                        .timeout(Duration.ofSeconds(timeout > 0 ? timeout : 120));
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                rb.header(e.getKey(), e.getValue());
            }
        }
        // basic auth (username:password -> Authorization: Basic ...)
        if (auth != null && auth.length >= 1) {
            // A one-element array gives an empty password, so ["u"] sends "u:".
            String username = auth[0] != null ? auth[0] : "";
            String password = auth.length >= 2 && auth[1] != null ? auth[1] : "";
            String cred = Base64.getEncoder()
                    .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
            rb.header("Authorization", "Basic " + cred);
        }

        HttpRequest.BodyPublisher publisher;
        // jsonData takes precedence over data, and only the JSON path sets Content-Type.
        if (jsonData != null) {
            String jsonBody = toCompactJson(jsonData);
            publisher = HttpRequest.BodyPublishers.ofString(jsonBody, StandardCharsets.UTF_8);
            rb.header("Content-Type", "application/json");
        } else if (data != null) {
            publisher = HttpRequest.BodyPublishers.ofString(data, StandardCharsets.UTF_8);
        } else {
            publisher = HttpRequest.BodyPublishers.noBody();
        }
        // The method is upper-cased, so "post" becomes "POST".
        rb.method(method.toUpperCase(), publisher);

        HttpResponse<String> response =
                client.send(rb.build(), HttpResponse.BodyHandlers.ofString());

        // Elapsed seconds are logged with two decimals.
        if (!silent) {
            double elapsed = (System.currentTimeMillis() - start) / 1000.0;
            LOG.info(
                    String.format(
                            "%s -> %s completed in %.2fs (status: %d)",
                            method, url, elapsed, response.statusCode()));
        }

        // The transient check comes after logging, so retried statuses are still logged.
        if (isTransientHttpError(response.statusCode())) {
            throw new TransientHttpError(
                    response.statusCode(),
                    "Transient HTTP error: " + response.statusCode() + " for " + method + " " + url);
        }
        return response;
    }

    private static String toCompactJson(Map<String, Object> jsonData) {
        try {
            return MAPPER.writeValueAsString(jsonData);
        } catch (Exception e) {
            // The serialization failure is unchecked, so the retry loop does not retry it.
            throw new RuntimeException("JSON body serialization failed", e);
        }
    }
}
