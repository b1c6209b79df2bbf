package io.github.galronia.testmu.selenium;

import static io.github.galronia.testmu.selenium.ActionsTest.js;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.galronia.testmu.selenium.helpers.Screenshot;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.NoSuchElementException;

class VisionTest {

    @Test
    void visionQueryCastsBoolNumberAndText() {
        StandInServers.startAutomind();
        StandInServers.AI_TABLE.put("Is the cart empty?", Map.of("vision_query", "True"));
        StandInServers.AI_TABLE.put("Price of A-1", Map.of("vision_query", "$1,500.00"));
        StandInServers.AI_TABLE.put("Heading text", Map.of("vision_query", "TestMu App"));
        // The prompt "Price of {{sku}}" becomes "Price of A-1", which is the key put in the table
        // above.
        TestMu.setVar("sku", "A-1");
        ActionsTest.onApp(driver -> {
            assertEquals(true, TestMu.visionQuery("Is the cart empty?", "bool", driver));
            // The "number" cast drops the currency sign and thousands comma, so "$1,500.00" gives
            // 1500.0.
            assertEquals(1500.0, TestMu.visionQuery("Price of {{sku}}", "number", driver));
            assertEquals("TestMu App", TestMu.visionQuery("Heading text", "string", driver));
            // "Never asked" has no table entry, so the service answers with an error.
            RuntimeException e = assertThrows(RuntimeException.class,
                    () -> TestMu.visionQuery("Never asked", "bool", driver));
            assertTrue(e.getMessage().startsWith("visionQuery failed"), e.getMessage());
        });
    }

    @Test
    void scrollUntilElementCentresTheDescribedElement() {
        StandInServers.startAutomind();
        ActionsTest.onApp(driver -> {
            TestMu.navigate(driver, Pages.url("/pages/tall.html"));
            int[] image = PageTest.pngSize(Base64.getDecoder().decode(Screenshot.captureFullPageScreenshot(driver)));
            // The element centre is taken in document coordinates by adding scrollY, together with
            // the full scroll width and height.
            List<?> page = (List<?>) js(driver, "const r = document.getElementById('far').getBoundingClientRect();"
                    + " return [r.left + r.width / 2, r.top + window.scrollY + r.height / 2,"
                    + " document.documentElement.scrollWidth, document.documentElement.scrollHeight]");
            double[] p = page.stream().mapToDouble(v -> ((Number) v).doubleValue()).toArray();
            // Scales from CSS pixels to screenshot pixels: a centre at x 400 on an 800-wide
            // document with a 1600-pixel image gives 800.
            StandInServers.AI_TABLE.put("the far button", Map.of("coordinate",
                    List.of(Math.round(p[0] * image[0] / p[2]), Math.round(p[1] * image[1] / p[3]))));
            TestMu.scrollUntilElement(driver, "the far button");
            // Measures how far the element's centre sits from the middle of the viewport after
            // scrolling.
            double offCentre = ((Number) js(driver, "const r = document.getElementById('far').getBoundingClientRect();"
                    + " return Math.abs(r.top + r.height / 2 - window.innerHeight / 2)")).doubleValue();
            assertTrue(offCentre <= 6, "off centre by " + offCentre);
            // "a missing banner" has no table entry, so the call ends with NoSuchElementException.
            assertThrows(NoSuchElementException.class, () -> TestMu.scrollUntilElement(driver, "a missing banner"));
        });
    }
}
