package io.github.galronia.testmu.selenium.internal;

import io.github.galronia.testmu.selenium.helpers.Http;
import io.github.galronia.testmu.selenium.helpers.Screenshot;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.openqa.selenium.WebDriver;

/**
 * One request to the vision service: the agent-shaped action and a PNG screenshot of the page,
 * posted to {@code AUTOMIND_URL/v1/heal/vision} with Basic auth from {@code LT_USERNAME} and
 * {@code LT_ACCESS_KEY}.
 */
public final class Heal {
    private static final Logger LOG = Logger.getLogger(Heal.class.getName());

    /** Used when AUTOMIND_URL is unset or empty. */
    private static final String DEFAULT_AUTOMIND_URL = "https://kaneai-api.lambdatest.com";

    private final Map<String, Object> action;
    private final WebDriver driver;
    private final String screenshot;
    private final String healTier;
    private final Throwable error;
    private final String opType;
    private final String automindUrl;
    private final Integer timeoutSeconds;

    /**
     * Every argument after the driver may be null: {@code screenshot} is a base64 PNG already
     * taken (null takes one now), {@code healTier} and {@code opType} are set on the posted action
     * as {@code heal_tier} and {@code operation_type}, {@code error} is the failure being healed
     * (logged), {@code automindUrl} overrides AUTOMIND_URL and {@code timeoutSeconds} the request
     * timeout.
     */
    public Heal(Map<String, Object> action, WebDriver driver, String screenshot, String healTier, Throwable error,
            String opType, String automindUrl, Integer timeoutSeconds) {
        this.action = action;
        this.driver = driver;
        this.screenshot = screenshot;
        this.healTier = healTier;
        this.error = error;
        this.opType = opType;
        this.automindUrl = automindUrl;
        this.timeoutSeconds = timeoutSeconds;
    }

    /** Post the action and the screenshot; transient statuses are retried by {@link Http}. */
    public HttpResponse<String> visionQuery() {
        Map<String, Object> currentAction = new LinkedHashMap<>(action);
        if (healTier != null) {
            currentAction.put("heal_tier", healTier);
        }
        if (opType != null) {
            currentAction.put("operation_type", opType);
        }
        if (error != null) {
            LOG.info("    [AutoHeal] healing " + currentAction.get("operation_intent") + " after " + error);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("current_action", currentAction);
        body.put("image", screenshot != null ? screenshot : Screenshot.getBrowserScreenshotAsBase64(driver));

        String base = automindUrl;
        if (base == null || base.isEmpty()) {
            base = Config.env().apply("AUTOMIND_URL");
        }
        if (base == null || base.isEmpty()) {
            base = DEFAULT_AUTOMIND_URL;
        }
        return Http.makeHttpRequestWithRetry("POST", base + "/v1/heal/vision", authHeaders(), null, body,
                timeoutSeconds != null ? timeoutSeconds : 0, null, false);
    }

    private static Map<String, String> authHeaders() {
        String username = Config.env().apply("LT_USERNAME");
        String accessKey = Config.env().apply("LT_ACCESS_KEY");
        String token = Base64.getEncoder().encodeToString(
                ((username != null ? username : "") + ":" + (accessKey != null ? accessKey : ""))
                        .getBytes(StandardCharsets.UTF_8));
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", "Basic " + token);
        return headers;
    }
}
