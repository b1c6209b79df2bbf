package io.github.galronia.testmu.selenium.helpers;

import io.github.galronia.testmu.selenium.internal.ActionEngine;
import io.github.galronia.testmu.selenium.internal.HealTier;
import io.github.galronia.testmu.selenium.internal.Selector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * Reads an element's text, or one of its attributes, through {@link ActionEngine} (retry and
 * auto-heal), optionally narrows it with a regex and casts it to the requested return type.
 */
public final class TextualQuery {

    private TextualQuery() {
    }

    /** A query needs an element, so it heals only through tiers that yield selectors. */
    static final List<HealTier> HEAL_TIERS = List.of(HealTier.VISION_QUERY, HealTier.LIST_XPATHS);

    static final ActionEngine.ActionSpec TEXTUAL_QUERY_SPEC = new ActionEngine.ActionSpec(
            TextualQuery::queryRunner, ActionEngine.DEFAULT_RECOVERABLE, null, "textual_query");

    /**
     * Without an attribute name the element's visible text is read. With a regex, the first match
     * is kept (its first group when the pattern has one), or "" when nothing matches.
     */
    static Object queryRunner(WebElement element, Map<String, Object> ctx) {
        String attributeName = (String) ctx.get("attribute_name");
        String value = attributeName == null || attributeName.isEmpty()
                ? element.getText()
                : element.getAttribute(attributeName);
        String regexPattern = (String) ctx.get("regex_pattern");
        if (value != null && regexPattern != null && !regexPattern.isEmpty()) {
            Matcher m = Pattern.compile(regexPattern).matcher(value);
            value = !m.find() ? "" : m.group(m.groupCount() > 0 ? 1 : 0);
        }
        return VisionQuery.castValue(value, (String) ctx.get("return_type"));
    }

    public static Object textualQueryHealed(WebDriver driver, List<Selector> selectors, String attributeName,
            String regexPattern, String description, String returnType) {
        return textualQueryHealedWithRoot(driver, selectors, attributeName, regexPattern, description, returnType,
                null);
    }

    public static Object textualQueryHealedWithRoot(WebDriver driver, List<Selector> selectors,
            String attributeName, String regexPattern, String description, String returnType,
            SearchContext searchRoot) {
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("attribute_name", attributeName);
        ctx.put("regex_pattern", regexPattern);
        ctx.put("return_type", returnType);
        return ActionEngine.runAction(driver, TEXTUAL_QUERY_SPEC, selectors, description, HEAL_TIERS, true, 4, 0.5,
                searchRoot, ctx);
    }
}
