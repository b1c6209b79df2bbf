package io.github.galronia.testmu.selenium.internal;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.galronia.testmu.selenium.helpers.Screenshot;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.openqa.selenium.WebDriver;

/**
 * Tries the named heal tiers in order through {@link Heal}. A {@code coordinates} [x, y] answer
 * (viewport pixels) is a coordinate hit, a non-empty {@code xpaths} list a selector hit; a failed
 * request, a non-200 status, an {@code error} or no answer is a miss. When every tier misses,
 * {@link AutohealExhausted} is thrown.
 */
public final class HealCascade {
    private static final Logger LOG = Logger.getLogger(HealCascade.class.getName());
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private HealCascade() {
    }

    /**
     * @param screenshot  base64 PNG already taken, or null to take one before the first tier
     * @param automindUrl vision service base URL, or null for AUTOMIND_URL
     */
    @SuppressWarnings("unchecked")
    public static HealResult heal(String description, List<Selector> currentSelector, List<Object> currentFrameInfo,
            List<String> tiers, Throwable exception, WebDriver driver, String screenshot, String automindUrl,
            String opType) {
        Throwable lastMiss = null;
        String image = screenshot;
        Map<String, Object> action = action(description, currentSelector, currentFrameInfo);
        for (String tier : tiers) {
            try {
                if (image == null) {
                    image = Screenshot.getBrowserScreenshotAsBase64(driver);
                }
                HttpResponse<String> resp = new Heal(action, driver, image, tier, exception, opType, automindUrl,
                        null).visionQuery();
                if (resp == null || resp.statusCode() != 200) {
                    throw new IllegalStateException("tier " + tier + " answered "
                            + (resp == null ? "nothing" : resp.statusCode() + ": " + resp.body()));
                }
                Object parsed = MAPPER.readValue(resp.body(), Object.class);
                Map<String, Object> answer = parsed instanceof Map ? (Map<String, Object>) parsed : Map.of();
                Object error = answer.get("error");
                if (error != null && !"".equals(error) && !Boolean.FALSE.equals(error)) {
                    throw new IllegalStateException("tier " + tier + " error: " + error);
                }
                List<Object> frameInfo = answer.get("frame_info") instanceof List
                        ? (List<Object>) answer.get("frame_info") : currentFrameInfo;
                if (answer.get("coordinates") instanceof List<?> c && c.size() >= 2) {
                    int[] xy = {((Number) c.get(0)).intValue(), ((Number) c.get(1)).intValue()};
                    return new HealResult(null, frameInfo, xy, tier);
                }
                if (answer.get("xpaths") instanceof List<?> xpaths && !xpaths.isEmpty()) {
                    List<Selector> selectors = new ArrayList<>();
                    for (Object xpath : xpaths) {
                        selectors.add(new Selector(String.valueOf(xpath), true));
                    }
                    return new HealResult(selectors, frameInfo, null, tier);
                }
                throw new IllegalStateException("tier " + tier + " gave no answer: " + resp.body());
            } catch (Exception e) {
                lastMiss = e;
                LOG.info("    [AutoHeal] tier " + tier + " missed: " + e);
            }
        }
        throw new AutohealExhausted(exception, lastMiss);
    }

    /** The agent-shaped action, as VisionQuery builds it, for the element being healed. */
    private static Map<String, Object> action(String description, List<Selector> selectors, List<Object> frameInfo) {
        List<String> selectorStrings = new ArrayList<>();
        if (selectors != null) {
            for (Selector s : selectors) {
                selectorStrings.add(s.selector());
            }
        }
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("operation_intent", description);
        action.put("instruction_id", "");
        action.put("operation_id", "");
        action.put("use_query_v2", true);
        action.put("version", "v3");
        action.put("selector", selectorStrings);
        action.put("frame_info", frameInfo != null ? frameInfo : new ArrayList<>());
        return action;
    }
}
