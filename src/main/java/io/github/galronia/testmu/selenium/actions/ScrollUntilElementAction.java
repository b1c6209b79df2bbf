package io.github.galronia.testmu.selenium.actions;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.galronia.testmu.selenium.helpers.Http;
import io.github.galronia.testmu.selenium.helpers.Screenshot;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Logger;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;

/**
 * Viewport scroll to an element located by natural-language intent.
 *
 * <p>Pipeline:
 * <ol>
 *   <li>Take a full-page screenshot ({@code Screenshot.captureFullPageScreenshot})</li>
 *   <li>Read page + viewport dims via JS</li>
 *   <li>POST to {@code AUTOMIND_URL/v2/locate/desktop} with a Basic-auth
 *       header built from {@code LT_USERNAME} + {@code LT_ACCESS_KEY}</li>
 *   <li>Read {@code coordinate} from the response JSON</li>
 *   <li>Scale image-space coords back to page pixels via
 *       {@code pageWidth/imageWidth} + {@code pageHeight/imageHeight}</li>
 *   <li>{@code window.scrollTo(pageX - viewportW/2, pageY - viewportH/2)}
 *       via JS</li>
 * </ol>
 *
 * <p>Failure modes: a non-200 locate response, a missing coordinate, or a
 * screenshot that can't be parsed for dimensions raise
 * {@link NoSuchElementException}.
 */
public final class ScrollUntilElementAction {

    /**
     * Logs the intent, the dimensions, the scaling and the final scroll target at INFO.
     */
    private static final Logger LOG =
            Logger.getLogger(ScrollUntilElementAction.class.getName());

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Default locate API base URL, used when AUTOMIND_URL is unset or empty. */
    private static final String DEFAULT_AUTOMIND_URL = "https://locate-api.example";

    /** JS returning [scrollWidth, scrollHeight, innerWidth, innerHeight]. */
    private static final String DIMS_SCRIPT =
            "return [document.documentElement.scrollWidth, "
          + "document.documentElement.scrollHeight, "
          + "window.innerWidth, "
          + "window.innerHeight]";

    /**
     * Static holder for the scroll-by-intent flow; never instantiated.
     */
    private ScrollUntilElementAction() {
    }

    // === Test seams ===============================================================

    interface HttpPoster {
        HttpResponse<String> post(String url, Map<String, String> headers, Map<String, Object> body);
    }

    /** Seam — production calls {@link Screenshot#captureFullPageScreenshot}. */
    static Function<WebDriver, String> screenshotFn = Screenshot::captureFullPageScreenshot;

    /** Seam — production posts via {@link Http#makeHttpRequestWithRetry}. */
    static HttpPoster httpFn = (url, headers, jsonBody) -> Http.makeHttpRequestWithRetry(
            "POST", url, headers, null, jsonBody, 0, null, false);

    /** Seam — production reads env vars directly. */
    static Function<String, String> env = System::getenv;

    /** Reset seams for between-test isolation. */
    static void resetSeams() {
        // Must restore exactly the production defaults declared above, or tests leak stubs into
        // each other.
        screenshotFn = Screenshot::captureFullPageScreenshot;
        httpFn = (url, headers, jsonBody) -> Http.makeHttpRequestWithRetry(
                "POST", url, headers, null, jsonBody, 0, null, false);
        env = System::getenv;
    }

    // === Helpers ==================================================================

    private static String getenv(String key, String fallback) {
        // Falls back only when the variable is unset. An empty value is returned as is, unlike in
        // resolveAutomindUrl.
        String v = env.apply(key);
        return v != null ? v : fallback;
    }

    /** AUTOMIND_URL, or the default when unset or empty. */
    private static String resolveAutomindUrl() {
        String url = env.apply("AUTOMIND_URL");
        if (url == null || url.isEmpty()) {
            url = DEFAULT_AUTOMIND_URL;
        }
        return url;
    }

    /** Build Basic-auth + JSON headers from LT credentials. */
    private static Map<String, String> buildAuthHeaders() {
        // Missing credentials do not stop the request; the header is still built and sent.
        String username = getenv("LT_USERNAME", "");
        String accesskey = getenv("LT_ACCESS_KEY", "");
        String token = Base64.getEncoder().encodeToString(
                (username + ":" + accesskey).getBytes(StandardCharsets.UTF_8));
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", "Basic " + token);
        return headers;
    }

    private static Map<String, Object> buildLocateDesktopPayload(String intent, String imageBase64) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("intent", intent);
        payload.put("image", imageBase64);
        payload.put("os", "desktop");
        payload.put("platform", "web");
        payload.put("screen_height", 0);
        payload.put("screen_width", 0);
        payload.put("drop_aware", false);
        return payload;
    }

    /**
     * Read PNG dimensions from the first 24 bytes — signature + IHDR chunk.
     * Verifying both signature AND the chunk-type {@code IHDR} avoids false
     * positives on random non-PNG binaries that happen to start with the
     * 8-byte signature.
     *
     * @throws NoSuchElementException if {@code data} isn't a valid PNG
     */
    static int[] pngDimensions(byte[] data) {
        // PNG signature: 89 50 4E 47 0D 0A 1A 0A
        byte[] sig = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};
        // The 24-byte minimum is checked first, so the indexing below can never go out of bounds.
        boolean validSig = data.length >= 24;
        for (int i = 0; validSig && i < sig.length; i++) {
            if (data[i] != sig[i]) validSig = false;
        }
        // IHDR chunk-type bytes at offsets 12-15: 'I','H','D','R'
        boolean validIhdr = validSig
                && data[12] == 0x49 && data[13] == 0x48
                && data[14] == 0x44 && data[15] == 0x52;
        // Anything short, off-signature or without IHDR at offsets 12-15 is reported as
        // NoSuchElementException, the same type as a missing element.
        if (!validIhdr) {
            throw new NoSuchElementException(
                    "scroll_until_element: screenshot is not a valid PNG");
        }
        // Width is bytes 16..19, height 20..23 — big-endian.
        int width  = ((data[16] & 0xFF) << 24) | ((data[17] & 0xFF) << 16)
                   | ((data[18] & 0xFF) << 8)  |  (data[19] & 0xFF);
        int height = ((data[20] & 0xFF) << 24) | ((data[21] & 0xFF) << 16)
                   | ((data[22] & 0xFF) << 8)  |  (data[23] & 0xFF);
        return new int[]{width, height};
    }

    /** Parse a JSON response body into a map; empty map if absent or not a JSON object. */
    private static Map<String, Object> parseBody(HttpResponse<String> resp) {
        String body = resp.body();
        if (body == null || body.isEmpty()) return new LinkedHashMap<>();
        try {
            Object parsed = MAPPER.readValue(body, Object.class);
            // A JSON array or scalar body yields an empty map, which leads to the
            // missing-coordinate error below.
            return parsed instanceof Map ? (Map<String, Object>) parsed : new LinkedHashMap<>();
        } catch (Exception e) {
            // Malformed JSON is swallowed here. It shows up as a missing coordinate, not as a
            // parse error.
            return new LinkedHashMap<>();
        }
    }

    // === Main entry ===============================================================

    /**
     * Scroll the browser viewport until the element described by
     * {@code description} is centred in view.
     *
     * @throws NoSuchElementException if the locate API returns a non-200 status
     *                                or no coordinate, or the screenshot isn't a
     *                                valid PNG
     */
    @SuppressWarnings("unchecked")
    public static void scrollUntilElement(WebDriver driver, String description) {
        // A null description becomes an empty intent, which is still sent to the API.
        String intent = description != null ? description : "";
        LOG.info("scroll_until_element: intent=" + intent);

        // 1. Full-page screenshot to base64
        String imageBase64 = screenshotFn.apply(driver);

        // 2. Page + viewport dims in one JS call to save round-trips
        // The script returns four numbers. Each is read through Number because the driver may hand
        // back Long or Double.
        List<?> dims = (List<?>) ((JavascriptExecutor) driver).executeScript(DIMS_SCRIPT);
        int pageWidth      = ((Number) dims.get(0)).intValue();
        int pageHeight     = ((Number) dims.get(1)).intValue();
        int viewportWidth  = ((Number) dims.get(2)).intValue();
        int viewportHeight = ((Number) dims.get(3)).intValue();
        LOG.info(String.format("scroll_until_element: page %dx%d viewport %dx%d",
                pageWidth, pageHeight, viewportWidth, viewportHeight));

        // 3. POST to locate/desktop
        String endpoint = resolveAutomindUrl() + "/v2/locate/desktop";
        Map<String, String> headers = buildAuthHeaders();
        Map<String, Object> payload = buildLocateDesktopPayload(intent, imageBase64);
        HttpResponse<String> response = httpFn.post(endpoint, headers, payload);

        // Any status other than 200 fails, including other 2xx codes. The response body is
        // included in the message.
        if (response.statusCode() != 200) {
            throw new NoSuchElementException(
                    "scroll_until_element: locate API returned status "
                            + response.statusCode() + " for intent '" + intent + "': "
                            + response.body());
        }

        // 4. Parse + validate coordinate
        Map<String, Object> apiResp = parseBody(response);
        Object coordObj = apiResp.get("coordinate");
        List<?> coordinate = (coordObj instanceof List) ? (List<?>) coordObj : null;
        // A coordinate that is absent, not a list, or shorter than 2 counts as not found.
        boolean missing = coordinate == null || coordinate.size() < 2;
        if (!missing) {
            int cx = ((Number) coordinate.get(0)).intValue();
            int cy = ((Number) coordinate.get(1)).intValue();
            // (0, 0) is treated as "not found". A single zero axis, such as (0, 5), is accepted.
            if (cx == 0 && cy == 0) missing = true;
        }
        if (missing) {
            throw new NoSuchElementException(
                    "scroll_until_element: element not found for intent '" + intent
                            + "' (coordinate=" + coordObj
                            + ", reason=" + apiResp.getOrDefault("reason", "") + ")");
        }
        int rawX = ((Number) coordinate.get(0)).intValue();
        int rawY = ((Number) coordinate.get(1)).intValue();

        // 5. Scale image coords → page pixels using the screenshot's PNG dimensions
        String imgB64 = imageBase64.contains(",")
                ? imageBase64.substring(imageBase64.indexOf(',') + 1)
                : imageBase64;
        // The PNG is decoded only after the API call. An invalid screenshot therefore fails only
        // after the request has already been sent.
        int[] imgDims = pngDimensions(Base64.getDecoder().decode(imgB64));
        int imageWidth = imgDims[0];
        int imageHeight = imgDims[1];
        // Maps screenshot pixels to page CSS pixels. Max(…, 1) avoids dividing by a zero
        // dimension. For example, a 1280 px page and a 2560 px image give a scale of 0.5, so rawX
        // 800 becomes pageX 400.
        double scaleX = (double) pageWidth / Math.max(imageWidth, 1);
        double scaleY = (double) pageHeight / Math.max(imageHeight, 1);
        int pageX = (int) (rawX * scaleX);
        int pageY = (int) (rawY * scaleY);
        LOG.info(String.format(
                "scroll_until_element: image=(%d,%d) page=(%d,%d) scale=(%.3f,%.3f)",
                rawX, rawY, pageX, pageY, scaleX, scaleY));

        // 6. Scroll via JS so the target is centred in the viewport.
        int targetX = Math.max(0, pageX - viewportWidth / 2);
        int targetY = Math.max(0, pageY - viewportHeight / 2);
        ((JavascriptExecutor) driver).executeScript(
                "window.scrollTo(arguments[0], arguments[1])", targetX, targetY);
        LOG.info(String.format("scroll_until_element: scrollTo(%d, %d)", targetX, targetY));
    }
}
