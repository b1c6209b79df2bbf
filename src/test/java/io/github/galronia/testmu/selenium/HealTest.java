/*
 * Exercises auto-healing: when a CSS selector misses, TestMu asks the AI service that
 * StandInServers starts on AUTOMIND_URL. That service answers from the AI_TABLE row keyed by the
 * intent string given as the action's last argument. AI_TABLE is one static map, so rows added
 * here stay for later tests.
 */
package io.github.galronia.testmu.selenium;

import static io.github.galronia.testmu.selenium.ActionsTest.css;
import static io.github.galronia.testmu.selenium.ActionsTest.js;
import static io.github.galronia.testmu.selenium.ActionsTest.onApp;
import static io.github.galronia.testmu.selenium.ActionsTest.out;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.galronia.testmu.selenium.helpers.Http;
import io.github.galronia.testmu.selenium.internal.AutohealExhausted;
import io.github.galronia.testmu.selenium.internal.HealResult;
import io.github.galronia.testmu.selenium.internal.Selector;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.NoSuchElementException;

class HealTest {

    @Test
    void brokenSelectorsHealByCoordinatesThenByXpaths() {
        StandInServers.startAutomind();
        onApp(driver -> {
            // Measures the real button's centre in viewport pixels, rounded, so a box at left 10
            // with width 81 gives x 51; the coordinate answer then lands on #mod although
            // #renamed-mod matches nothing.
            List<?> center = (List<?>) js(driver, "const r = document.getElementById('mod').getBoundingClientRect();"
                    + " return [Math.round(r.left + r.width / 2), Math.round(r.top + r.height / 2)]");
            StandInServers.AI_TABLE.put("the modifier button", Map.of("coordinates", center));
            // A one-slot array lets the step lambda pass the flag out, since a lambda cannot
            // assign a local variable.
            boolean[] healed = new boolean[1];
            TestMu.step("click through a heal", info -> {
                TestMu.click(driver, css("#renamed-mod"), "the modifier button");
                healed[0] = info.autoHeal;
            });
            assertEquals("plain click", out(driver));
            assertTrue(healed[0], "the step is marked auto-healed");

            // This row holds only an xpath, so the text can reach #name only through it, and
            // #greet then greets whatever was typed.
            StandInServers.AI_TABLE.put("the name field", Map.of("xpaths", List.of("//input[@id='name']")));
            TestMu.type(driver, css("#renamed-name"), "Ada", "the name field");
            TestMu.click(driver, css("#greet"));
            assertEquals("Hello Ada", out(driver));
        });
    }

    @Test
    void coordinateHealIsRefusedForAnActionWithoutACoordinateRunner() {
        StandInServers.startAutomind();
        // The row offers only coordinates, and the drag cannot act on a bare point, so the call
        // must throw instead of performing the drag.
        StandInServers.AI_TABLE.put("the red box", Map.of("coordinates", List.of(70, 350)));
        onApp(driver -> {
            UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class,
                    () -> TestMu.elementDrag(driver, css("#renamed-box"), 100, 0, "the red box"));
            assertTrue(e.getMessage().contains("via tier 'COORDINATE'"), e.getMessage());
        });
    }

    @Test
    void healCascadeTriesTiersInOrder() {
        StandInServers.startAutomind();
        // This row answers both tiers, so which one is used depends only on the order of the tier
        // list passed in.
        StandInServers.AI_TABLE.put("price label", Map.of("xpaths", List.of("//p[@id='price']"), "coordinates", List.of(5, 6)));
        onApp(driver -> {
            NoSuchElementException miss = new NoSuchElementException("gone");
            HealResult byXpath = TestMu.healCascade("price label", css("#gone"), null, List.of("LIST_XPATHS", "COORDINATE"),
                    miss, driver, "click");
            assertEquals(List.of(new Selector("//p[@id='price']", true)), byXpath.selectors());
            assertEquals("LIST_XPATHS", byXpath.tierUsed());
            assertNull(byXpath.coordinates());
            // With COORDINATE as the only tier, the same row yields its point (5, 6).
            HealResult byPoint = TestMu.healCascade("price label", css("#gone"), List.of(), List.of("COORDINATE"), miss,
                    driver, "click");
            assertArrayEquals(new int[] {5, 6}, byPoint.coordinates());
            // An intent with no row fails every listed tier. The exception keeps the
            // NoSuchElementException passed in as original, and a lastMiss whose message names the
            // intent with no xpaths.
            AutohealExhausted exhausted = assertThrows(AutohealExhausted.class, () -> TestMu.healCascade(
                    "unknown thing", css("#gone"), null, List.of("COORDINATE", "VISION_QUERY"), miss, driver, "click"));
            assertEquals(miss, exhausted.original());
            assertTrue(exhausted.lastMiss().getMessage().contains("no xpaths for intent 'unknown thing'"),
                    exhausted.lastMiss().getMessage());
        });
    }

    @Test
    void healWithNothingListeningEndsInAutohealExhausted() {
        // Nothing listens on the AI port. The no-op sleeper makes any waits Http takes between
        // attempts return at once.
        StandInServers.stopAutomind();
        Http.setSleeper(millis -> { });
        try {
            onApp(driver -> {
                AutohealExhausted e = assertThrows(AutohealExhausted.class,
                        () -> TestMu.click(driver, css("#renamed-mod"), "the modifier button"));
                assertTrue(e.original() instanceof NoSuchElementException);
                assertEquals("", out(driver), "nothing was clicked");
            });
        } finally {
            // Runs in finally, so the no-op sleeper is cleared even when an assertion above fails.
            Http.setSleeper(null);
        }
    }
}
