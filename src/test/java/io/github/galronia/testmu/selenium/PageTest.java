/*
 * Drives TestMu's browser actions on local runs against the pages that Pages serves on loopback.
 * The tests cover navigation history, waits, until-conditions over stored variables, window and
 * element scrolling, tabs, dialogs, script execution and screenshots. Each test opens its own
 * session, and results are read back through TestMu getters or by running JavaScript with js and
 * out.
 */
package io.github.galronia.testmu.selenium;

import static io.github.galronia.testmu.selenium.ActionsTest.css;
import static io.github.galronia.testmu.selenium.ActionsTest.js;
import static io.github.galronia.testmu.selenium.ActionsTest.out;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.galronia.testmu.selenium.helpers.JsTemplates;
import io.github.galronia.testmu.selenium.helpers.Screenshot;
import io.github.galronia.testmu.selenium.internal.AssertionCondition;
import io.github.galronia.testmu.selenium.internal.ConcatenationOperator;
import io.github.galronia.testmu.selenium.internal.Condition;
import io.github.galronia.testmu.selenium.internal.ConditionEvaluationError;
import io.github.galronia.testmu.selenium.internal.ExecuteResult;
import io.github.galronia.testmu.selenium.internal.ResolvedCondition;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

class PageTest {

    /**
     * Sets run_target to local before each run, because configure keeps keys from earlier calls
     * and another test may have left a cloud setup; TestMu.run then hands the body its driver.
     */
    static void session(Consumer<WebDriver> body) {
        TestMu.configure(Map.of("run_target", "local"));
        TestMu.run(body);
    }

    /**
     * Selenium returns a JavaScript number as Long or Double depending on whether it is whole, so
     * going through Number handles both.
     */
    static long scrollY(WebDriver driver) {
        return ((Number) js(driver, "return window.scrollY")).longValue();
    }

    @Test
    void navigateRefreshBackForward() {
        session(driver -> {
            String first = Pages.url("/pages/app.html");
            TestMu.navigate(driver, first);
            TestMu.navigate(driver, Pages.url("/pages/second.html"));
            assertEquals("Second page", TestMu.getTitle(driver));
            TestMu.goBack(driver);
            assertEquals(first, TestMu.getUrl(driver));
            // The title changes only in the live document, so reading TestMu App after refresh
            // shows the page was loaded again.
            js(driver, "document.title = 'changed'");
            TestMu.refresh(driver);
            assertEquals("TestMu App", TestMu.getTitle(driver));
            TestMu.goForward(driver);
            assertEquals("Second page", TestMu.getTitle(driver));
        });
    }

    @Test
    void waitAndWaitForLoad() {
        session(driver -> {
            TestMu.navigate(driver, Pages.url("/pages/app.html"));
            // The timer fills #out after 300 ms; the wait has to outlast it for the next check to
            // read later.
            js(driver, "setTimeout(() => document.getElementById('out').textContent = 'later', 300)");
            TestMu.wait(driver, 600.9);
            assertEquals("later", out(driver));
            TestMu.waitForLoad(driver, "load");
            TestMu.waitForLoad(driver, "domcontentloaded");
            assertEquals("complete", js(driver, "return document.readyState"));
        });
    }

    @Test
    void untilConditionResolvesVariablesAndJoinsLeftToRight() {
        TestMu.setVar("count", 5);
        TestMu.setVar("status", "'shipped'");
        // status carries its own quotes, so STARTS_WITH ship can only hold once they are stripped;
        // with 5 > 3 also true, the AND gives true.
        Condition met = new Condition(List.of(
                new ResolvedCondition("{{count}}", "3", AssertionCondition.GREATER_THAN),
                new ResolvedCondition("{{status}}", "ship", AssertionCondition.STARTS_WITH)),
                List.of(ConcatenationOperator.AND));
        // With count 5 the checks are 5 != 5 false, 5 == true false and 5 < 10 true, joined in
        // list order by OR and then AND.
        Condition notMet = new Condition(List.of(
                new ResolvedCondition("{{count}}", "5", AssertionCondition.NOT_EQUALS),
                new ResolvedCondition("{{count}}", "true", AssertionCondition.EQUALS),
                new ResolvedCondition("{{count}}", "10", AssertionCondition.LESS_THAN)),
                List.of(ConcatenationOperator.OR, ConcatenationOperator.AND));
        Condition quotedNumbers = new Condition(List.of(
                new ResolvedCondition("'5'", "5", AssertionCondition.EQUALS),
                new ResolvedCondition("5", "'7'", AssertionCondition.LESS_THAN)),
                List.of(ConcatenationOperator.AND));
        // abc is not a number, so GREATER_THAN cannot compare it with 5 and must throw rather than
        // return false.
        Condition incomparable = new Condition(List.of(
                new ResolvedCondition("{{count}}", "abc", AssertionCondition.GREATER_THAN)), List.of());
        session(driver -> {
            assertTrue(TestMu.checkUntilCondition(driver, met));
            assertFalse(TestMu.checkUntilCondition(driver, notMet), "(false OR false) AND true");
            assertTrue(TestMu.checkUntilCondition(driver, quotedNumbers), "'5' == 5 and 5 < '7' compare as numbers");
            assertThrows(ConditionEvaluationError.class, () -> TestMu.checkUntilCondition(driver, incomparable));
            assertThrows(ConditionEvaluationError.class, () -> TestMu.checkUntilCondition(driver, "{{count}} > 3"));
        });
    }

    @Test
    void scrollViewportAndElement() {
        session(driver -> {
            TestMu.navigate(driver, Pages.url("/pages/tall.html"));
            TestMu.scroll(driver, 0, 120);
            assertEquals(120, scrollY(driver));
            long height = ((Number) js(driver, "return window.innerHeight")).longValue();
            // percentage scrolls by that share of window.innerHeight: with a height of 800, 50
            // moves the page from 120 to 520.
            TestMu.scroll(driver, "down", 50, "percentage");
            assertEquals(120 + height / 2, scrollY(driver));
            // times counts whole viewports: two more at height 800 take 520 to 2120.
            TestMu.scroll(driver, "down", 2, "times");
            assertEquals(120 + height / 2 + 2 * height, scrollY(driver));
            // With no amount one viewport is used, so up from 2120 lands at 1320 for height 800.
            TestMu.scroll(driver, "up", "pixels");
            assertEquals(120 + height / 2 + height, scrollY(driver), "with no amount, one viewport");
            // Runs the scroll template directly, one clientHeight step on axis Y, and expects the
            // position to grow by documentElement.clientHeight.
            js(driver, JsTemplates.ScrollJS.timesBodyScroll(1, "clientHeight", "Y"));
            assertEquals(120 + height / 2 + height + ((Number) js(driver, "return document.documentElement.clientHeight"))
                    .longValue(), scrollY(driver), "axis Y scrolls vertically");
            // Nothing has scrolled sideways yet and scroll positions clamp at 0, so scrollX stays
            // 0 and the right scroll below ends at exactly 40; top then sets scrollY to 0.
            TestMu.scroll(driver, -30, 0);
            TestMu.scroll(driver, "top", "none");
            assertEquals(0, scrollY(driver));
            TestMu.scroll(driver, "right", 40, "pixels");
            assertEquals(40L, ((Number) js(driver, "return window.scrollX")).longValue());
            // bottom means the largest reachable scrollY, which is the document's scrollHeight
            // minus its clientHeight.
            TestMu.scroll(driver, "bottom", "none");
            assertEquals(((Number) js(driver, "return document.documentElement.scrollHeight - document.documentElement.clientHeight"))
                    .longValue(), scrollY(driver));
            // Passing an element scrolls that element instead of the window; bottom then overrides
            // the 75-pixel move, and for this page's box the expected bottom is scrollTop 1800.
            TestMu.scroll(driver, "down", 75, "pixels", driver.findElement(By.id("box")));
            TestMu.scroll(driver, "bottom", "none", driver.findElement(By.id("box")));
            assertEquals(1800L, ((Number) js(driver, "return document.getElementById('box').scrollTop")).longValue());
        });
    }

    @Test
    void tabsOpenSwitchAndClose() {
        session(driver -> {
            TestMu.navigate(driver, Pages.url("/pages/app.html"));
            TestMu.newTab(driver, Pages.url("/pages/second.html"));
            assertEquals("Second page", TestMu.getTitle(driver));
            // switchTab picks by index when the title is null and by title when the index is null.
            TestMu.switchTab(driver, 0, null);
            assertEquals("TestMu App", TestMu.getTitle(driver));
            TestMu.switchTab(driver, null, "Second page");
            assertEquals("Second page", TestMu.getTitle(driver));
            TestMu.closeTab(driver, null, "Second page");
            assertEquals(1, driver.getWindowHandles().size());
            assertEquals("TestMu App", TestMu.getTitle(driver));
        });
    }

    @Test
    void alertsAcceptDismissAndPrompt() {
        session(driver -> {
            TestMu.navigate(driver, Pages.url("/pages/second.html"));
            TestMu.click(driver, css("#confirm"));
            // Each button opens a browser dialog and writes the choice into #out: dismiss gives
            // no, accept gives yes, and accept with text fills the prompt.
            TestMu.handleAlert(driver, "dismiss");
            assertEquals("no", out(driver));
            TestMu.click(driver, css("#confirm"));
            TestMu.handleAlert(driver, "accept");
            assertEquals("yes", out(driver));
            TestMu.click(driver, css("#prompt"));
            TestMu.handleAlert(driver, "accept", "Ada");
            assertEquals("name=Ada", out(driver));
        });
    }

    @Test
    void executeJsSeesVariablesAndReportsTheErrorLine() {
        TestMu.setVar("price", 20);
        session(driver -> {
            // price was stored before the session and is visible as a script variable; 20 * 2
            // comes back as 40L because Selenium returns whole numbers as Long.
            ExecuteResult ok = TestMu.executeJS(driver, "return price * 2;");
            assertEquals(40L, ok.js());
            assertEquals("", ok.error());
            ExecuteResult failed = TestMu.executeJS(driver, "const a = 1;\nundefinedFn();");
            assertEquals("ReferenceError: undefinedFn is not defined", failed.error());
            // errorLine counts script lines from 1, so the call on the second line reports 2.
            assertEquals(2, failed.errorLine());
            // A script with no return yields the text null, not a Java null.
            assertEquals("null", TestMu.executeJS(driver, "let x = 1;").js());
        });
    }

    @Test
    void screenshotsOfViewportAndFullPage() {
        session(driver -> {
            TestMu.navigate(driver, Pages.url("/pages/tall.html"));
            byte[] viewport = Base64.getDecoder().decode(Screenshot.getBrowserScreenshotAsBase64(driver));
            byte[] full = Base64.getDecoder().decode(Screenshot.captureFullPageScreenshot(driver));
            int[] v = pngSize(viewport);
            int[] f = pngSize(full);
            assertEquals(1024, f[0], "the full page is scaled to 1024 px wide");
            assertTrue(f[1] > 2 * v[1], "the full page is taller than the viewport: " + f[1] + " vs " + v[1]);
        });
    }

    /**
     * A PNG file starts with a signature whose bytes 1 to 3 spell PNG, and its first chunk stores
     * the width at byte 16 and the height at byte 20.
     */
    static int[] pngSize(byte[] png) {
        assertEquals("PNG", new String(png, 1, 3));
        return new int[] {readInt(png, 16), readInt(png, 20)};
    }

    /**
     * Reads four bytes big-endian; masking with 0xFF keeps Java's signed bytes from spreading sign
     * bits, so bytes 0x00 0x00 0x04 0x00 give 1024.
     */
    private static int readInt(byte[] b, int at) {
        return ((b[at] & 0xFF) << 24) | ((b[at + 1] & 0xFF) << 16) | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
    }
}
