/*
 * Browser tests for TestMu's element actions, each run against the app page on a local browser.
 * onApp configures a local run, opens the page and hands the driver to the test body, so every
 * test starts from a freshly loaded page. Results are read back from the #out element, where the
 * page writes what each action triggered, or through JavaScript when a test needs layout values.
 */
package io.github.galronia.testmu.selenium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.galronia.testmu.selenium.internal.ClickStrategy;
import io.github.galronia.testmu.selenium.internal.Selector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

class ActionsTest {

    /**
     * Wraps one CSS locator as a single-rung selector ladder, the shape that every action here
     * takes.
     */
    static List<Selector> css(String css) {
        return List.of(new Selector(css, false));
    }

    static void onApp(Consumer<WebDriver> body) {
        TestMu.configure(Map.of("run_target", "local"));
        TestMu.run(driver -> {
            TestMu.navigate(driver, Pages.url("/pages/app.html"));
            body.accept(driver);
        });
    }

    static String out(WebDriver driver) {
        return driver.findElement(By.id("out")).getText();
    }

    static Object js(WebDriver driver, String script, Object... args) {
        return ((JavascriptExecutor) driver).executeScript(script, args);
    }

    @Test
    void clickPlainWithModifiersAndInsideASearchRoot() {
        onApp(driver -> {
            TestMu.click(driver, css("#mod"));
            assertEquals("plain click", out(driver));
            TestMu.click(driver, css("#mod"), "the modifier button", List.of("Shift"));
            assertEquals("shift click", out(driver));
            TestMu.click(driver, css(".side"), "side button", TestMu.findElement(driver, css("#right")));
            assertEquals("right", out(driver));
            // The first XPath matches nothing, so the expected "left" shows that the click went
            // through the second locator of the ladder.
            TestMu.click(driver, List.of(new Selector("//*[@id='missing']", true), new Selector("//button[text()='L']", true)),
                    "left button");
            assertEquals("left", out(driver));
        });
    }

    @Test
    void typeThenSearchWithEnter() {
        onApp(driver -> {
            TestMu.type(driver, css("#name"), "Ada", "name field");
            TestMu.click(driver, css("#greet"), "greet");
            assertEquals("Hello Ada", out(driver));
            // A number is accepted as the search text, and the page echoes it back as 42.
            TestMu.search(driver, css("#q"), 42, "search box");
            assertEquals("searched 42", out(driver));
        });
    }

    @Test
    void hoverClearAndScrollIntoView() {
        onApp(driver -> {
            TestMu.hover(driver, css("#hover"), "hover target");
            assertEquals("hovered", out(driver));
            TestMu.type(driver, css("#name"), "Ada", "name field");
            TestMu.clear(driver, css("#name"), "name field");
            assertEquals("", driver.findElement(By.id("name")).getAttribute("value"));
            TestMu.navigate(driver, Pages.url("/pages/tall.html"));
            TestMu.scrollIntoView(driver, css("#far"), "far button");
            // A top edge strictly between 0 and the window height means the element ended up
            // inside the viewport.
            long top = ((Number) js(driver, "return document.getElementById('far').getBoundingClientRect().top")).longValue();
            assertTrue(top > 0 && top < ((Number) js(driver, "return window.innerHeight")).longValue(), "top " + top);
        });
    }

    @Test
    void dragOntoTargetAndByOffset() {
        onApp(driver -> {
            // 140 is the position the page reports after the box is dragged 100 px to the right
            // and 0 px down.
            TestMu.elementDrag(driver, css("#dragme"), 100, 0, "red box");
            assertEquals("dragged to 140", out(driver));
            TestMu.dragDrop(driver, css("#dragme"), css("#drop"), "red box onto green box");
            assertEquals("dropped", out(driver));
        });
    }

    @Test
    void uploadFiles(@TempDir Path dir) throws Exception {
        Path a = Files.writeString(dir.resolve("a.txt"), "a");
        Path b = Files.writeString(dir.resolve("b.txt"), "b");
        StandInServers.startAutomind();
        // HealCascade treats a coordinates [x, y] answer as a hit in viewport pixels. This entry
        // is the answer for the action described as "the second upload", the description passed
        // below.
        StandInServers.AI_TABLE.put("the second upload", Map.of("coordinates", List.of(350, 415)));
        onApp(driver -> {
            TestMu.setInputFiles(driver, css("#file"), List.of(a.toString(), b.toString()), "upload");
            assertEquals("a.txt,b.txt", out(driver));
            TestMu.setInputFiles(driver, css("#renamed-file2"), List.of(a.toString()), "the second upload");
            assertEquals("second a.txt", out(driver), "the file input nearest the healed point on the drop box");
        });
    }

    @Test
    void textualQueryReadsTextOrAttributeThroughRegexAndReturnType() {
        onApp(driver -> {
            // The pattern has one capturing group, so group 1 is kept: the digits after the dollar
            // sign, cast to a number, give 42.5.
            assertEquals(42.5, TestMu.textualQuery(driver, css("#price"), null, "\\$([0-9.]+)", "number", "price"));
            // In the four-argument form the third argument is an attribute name, so data-sku is
            // read instead of the text.
            assertEquals("SKU-7", TestMu.textualQuery(driver, css("#price"), "data-sku", "price sku"));
            // EUR does not match, so the read value becomes an empty string rather than null.
            assertEquals("", TestMu.textualQuery(driver, css("#price"), null, "EUR", null, "price"));
            // A pattern with no groups keeps the whole match: the first digit of SKU-7 is 7, cast
            // to 7.0, found with the body element as the search root.
            assertEquals(7.0, TestMu.textualQuery(driver, css("#price"), "data-sku", "\\d", "number", "sku digit",
                    TestMu.findElement(driver, css("body"))));
        });
    }

    @Test
    void clearAndDragAtCoordinates() {
        onApp(driver -> {
            TestMu.type(driver, css("#name"), "Ada", "name field");
            Map<?, ?> r = (Map<?, ?>) js(driver, "const r = document.getElementById('name').getBoundingClientRect();"
                    + " return {x: r.left + r.width / 2, y: r.top + r.height / 2}");
            // Clears at the input's centre, worked out from its bounding box in viewport pixels.
            TestMu.clearAtCoordinate(driver, ((Number) r.get("x")).intValue(), ((Number) r.get("y")).intValue());
            assertEquals("", driver.findElement(By.id("name")).getAttribute("value"));
            assertEquals(true, js(driver, "return document.body.offsetHeight < innerHeight"), "body shorter than window");
            // From (500, 50) to (700, 110) is 200 px across and 60 px down, which over 40 steps is
            // 5 px and 1.5 px per step.
            TestMu.dragAtCoordinate(driver, 500, 50, 700, 110);
            assertEquals("pad 500,50 -> 700,110", out(driver), "40 steps of (5, 1.5) px");
        });
    }

    @Test
    void elementPrimitives() {
        onApp(driver -> {
            WebElement name = TestMu.findElement(driver, css("#name"));
            TestMu.inputValue(name, driver, "Grace", ClickStrategy.JS_SE_AC, 5, null, false, "");
            assertEquals("Grace", name.getAttribute("value"));
            TestMu.clearElement(name, driver);
            assertEquals("", name.getAttribute("value"));
            WebElement right = TestMu.findElement(driver, css("#right"));
            // Searching from the #right element narrows the lookup to its own button, which the
            // page confirms by writing "right".
            assertTrue(TestMu.clickElement(TestMu.findElement(right, css("button")), driver, "se", null));
            assertEquals("right", out(driver));
        });
    }
}
