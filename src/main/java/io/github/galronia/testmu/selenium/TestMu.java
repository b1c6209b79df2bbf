/*
 * Forwards test-script calls to the action, helper and internal classes, so a script needs only
 * this one entry point. Most element actions come in several overloads that each call the same
 * target with fixed defaults: click strategy "se_js_ac", a null argument, and the trailing values
 * true, 4, 0.5. The overloads differ only in which of description, modifiers and a search root the
 * caller supplies; a null root means the whole page. Every variable call goes through
 * VarStore.shared(). executeApi and executeDb unpack a keyword map into positional arguments,
 * using the private coercion helpers and a single shared Jackson ObjectMapper.
 */
package io.github.galronia.testmu.selenium;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.galronia.testmu.selenium.actions.ClearAction;
import io.github.galronia.testmu.selenium.actions.ClickAction;
import io.github.galronia.testmu.selenium.actions.DragDropAction;
import io.github.galronia.testmu.selenium.actions.ElementDragAction;
import io.github.galronia.testmu.selenium.actions.HoverAction;
import io.github.galronia.testmu.selenium.actions.ScrollIntoViewAction;
import io.github.galronia.testmu.selenium.actions.ScrollUntilElementAction;
import io.github.galronia.testmu.selenium.actions.SearchAction;
import io.github.galronia.testmu.selenium.actions.SetInputFilesAction;
import io.github.galronia.testmu.selenium.actions.TypeAction;
import io.github.galronia.testmu.selenium.helpers.ClearAtCoordinate;
import io.github.galronia.testmu.selenium.helpers.ClearElement;
import io.github.galronia.testmu.selenium.helpers.Click;
import io.github.galronia.testmu.selenium.helpers.Dialog;
import io.github.galronia.testmu.selenium.helpers.DragAtCoordinate;
import io.github.galronia.testmu.selenium.helpers.Drivers;
import io.github.galronia.testmu.selenium.helpers.ExecuteApi;
import io.github.galronia.testmu.selenium.helpers.ExecuteDb;
import io.github.galronia.testmu.selenium.helpers.ExecuteJs;
import io.github.galronia.testmu.selenium.helpers.Find;
import io.github.galronia.testmu.selenium.helpers.Input;
import io.github.galronia.testmu.selenium.helpers.Maths;
import io.github.galronia.testmu.selenium.helpers.Navigate;
import io.github.galronia.testmu.selenium.helpers.Navigation;
import io.github.galronia.testmu.selenium.helpers.Network;
import io.github.galronia.testmu.selenium.helpers.Scroll;
import io.github.galronia.testmu.selenium.helpers.SmartUi;
import io.github.galronia.testmu.selenium.helpers.Tabs;
import io.github.galronia.testmu.selenium.helpers.TextualQuery;
import io.github.galronia.testmu.selenium.helpers.Url;
import io.github.galronia.testmu.selenium.helpers.VisionQuery;
import io.github.galronia.testmu.selenium.helpers.Wait;
import io.github.galronia.testmu.selenium.internal.ClickStrategy;
import io.github.galronia.testmu.selenium.internal.Condition;
import io.github.galronia.testmu.selenium.internal.ConditionEvaluationError;
import io.github.galronia.testmu.selenium.internal.Configure;
import io.github.galronia.testmu.selenium.internal.ExecuteResult;
import io.github.galronia.testmu.selenium.internal.HealCascade;
import io.github.galronia.testmu.selenium.internal.HealResult;
import io.github.galronia.testmu.selenium.internal.OnFailure;
import io.github.galronia.testmu.selenium.internal.RouteFailure;
import io.github.galronia.testmu.selenium.internal.Selector;
import io.github.galronia.testmu.selenium.internal.Session;
import io.github.galronia.testmu.selenium.internal.Status;
import io.github.galronia.testmu.selenium.internal.Step;
import io.github.galronia.testmu.selenium.internal.TestConfig;
import io.github.galronia.testmu.selenium.internal.VarStore;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * Static facade over the TestMu Selenium actions and helpers. Java cannot
 * default arguments, so the primitives are overloaded: the plain forms search
 * the whole page, the forms taking a trailing {@link WebElement} searchRoot
 * resolve the selectors inside that element.
 */
public final class TestMu {

    /**
     * The private constructor stops instantiation; every member is static and keeps no per-call
     * state of its own.
     */
    private TestMu() {
    }

    // Configure
    public static void configure(Map<String, Object> kwargs) {
        // The map is handed to Configure unchanged, so key names and value types are checked
        // there, if at all.
        Configure.configure(kwargs);
    }

    // Test lifecycle
    /** No-op marker; sessions are started and stopped explicitly. */
    public static void test() {
    }

    /** Begin a driver session. */
    public static WebDriver start() {
        // The returned driver is the handle that the other methods expect, including stop.
        return Session.start();
    }

    /** End a driver session with a terminal status. */
    public static void stop(WebDriver driver, Status status) {
        Session.stop(driver, status);
    }

    /** Run {@code fn} against a fresh session. */
    public static void run(Consumer<WebDriver> fn) {
        // No profile is given here, so Session.run picks the session setup; the overload below
        // passes an explicit profile string through.
        Session.run(fn);
    }

    /** Run {@code fn} against a fresh session for {@code profile}. */
    public static void run(Consumer<WebDriver> fn, String profile) {
        Session.run(fn, profile);
    }

    // Steps
    public static void step(String description, Consumer<Step.StepInfo> body) {
        // Without a timeout or failure policy, Step applies its own defaults.
        Step.step(description, body);
    }

    /** Step with an explicit timeout and failure policy. */
    public static void step(String description, Integer timeoutMs, OnFailure onFailure,
            Consumer<Step.StepInfo> body) {
        // timeoutMs is boxed so callers can pass null, and the null reaches Step as is.
        Step.step(description, timeoutMs, onFailure, body);
    }

    // Test config
    public static Map<String, Object> loadTestConfig() {
        return TestConfig.loadTestConfig();
    }

    // Variables — all backed by the shared VarStore.
    public static Object var(Object template) {
        // VarStore.shared() is looked up on each call rather than cached in a field, so whatever
        // instance it returns at call time is used.
        return VarStore.shared().var(template);
    }

    /** Resolve with a literal default. */
    public static Object var(Object template, Object defaultValue) {
        // The default is forwarded as given; this method does not decide when it applies.
        return VarStore.shared().var(template, defaultValue);
    }

    /**
     * Stores through the same VarStore.shared() accessor that var and resolveVariable read from.
     */
    public static void setVar(String name, Object value) {
        VarStore.shared().setVar(name, value);
    }

    public static Object resolveVariable(Object name) {
        return VarStore.shared().resolveVariable(name);
    }

    public static Object resolveVariable(Object name, Object template) {
        return VarStore.shared().resolveVariable(name, template);
    }

    public static Object getVariableValue(Object template) {
        return VarStore.shared().getVariableValue(template);
    }

    // Drivers
    public static WebDriver getDriver() {
        return Drivers.getDriver();
    }

    /** Driver of the session for the given profile. */
    public static WebDriver getDriver(String profileId) {
        // profileId is forwarded unchanged; the no-argument form leaves the choice to Drivers.
        return Drivers.getDriver(profileId);
    }

    // Actions
    public static void click(WebDriver driver, List<Selector> selectors, String description) {
        // The cast to WebElement is needed because click(driver, selectors, description, null)
        // would otherwise match both the WebElement and the List<String> modifiers overloads and
        // fail to compile as ambiguous.
        click(driver, selectors, description, (WebElement) null);
    }

    public static void click(WebDriver driver, List<Selector> selectors) {
        // This form calls ClickAction directly with an empty description, no modifiers and a null
        // search root, so resolution covers the whole page.
        ClickAction.click(driver, selectors, "se_js_ac", null, "", null, true, 4, 0.5, null);
    }

    public static void click(WebDriver driver, List<Selector> selectors,
            WebElement searchRoot) {
        // A root without a description becomes an empty-string description, not null.
        click(driver, selectors, "", searchRoot);
    }

    public static void click(WebDriver driver, List<Selector> selectors, String description,
            WebElement searchRoot) {
        // Each click overload repeats the same strategy and trailing arguments (null, true, 4,
        // 0.5), so changing a default means editing every overload.
        ClickAction.click(driver, selectors, "se_js_ac", null, description, null, true, 4, 0.5,
                searchRoot);
    }

    public static void click(WebDriver driver, List<Selector> selectors, String description,
            List<String> modifiers) {
        // Modifiers are passed with a null search root, so this form searches the whole page.
        ClickAction.click(driver, selectors, "se_js_ac", modifiers, description, null, true, 4, 0.5, null);
    }

    public static void click(WebDriver driver, List<Selector> selectors, List<String> modifiers,
            WebElement searchRoot) {
        ClickAction.click(driver, selectors, "se_js_ac", modifiers, "", null, true, 4, 0.5, searchRoot);
    }

    public static void click(WebDriver driver, List<Selector> selectors, String description, List<String> modifiers,
            WebElement searchRoot) {
        ClickAction.click(driver, selectors, "se_js_ac", modifiers, description, null, true, 4, 0.5, searchRoot);
    }

    /**
     * Type a value into the element resolved by {@code selectors}; a null
     * value is typed as {@code ""}.
     */
    public static void type(WebDriver driver, List<Selector> selectors, Object value,
            String description) {
        // Objects.toString maps null to "" and anything else to its toString; for example, an
        // Integer 42 is typed as "42". This form passes 10, no multiple inputs, an empty
        // interaction tag and a null search root.
        TypeAction.type(driver, selectors, Objects.toString(value, ""), "se_js_ac", 10, null, false, "", description,
                null, true, 4, 0.5, null);
    }

    public static void type(WebDriver driver, List<Selector> selectors, Object value,
            String description, boolean multipleInputs, String manualInteractionTag) {
        // Delegates to the root overload with a null root; that overload also turns a null tag
        // into "".
        type(driver, selectors, value, description, multipleInputs, manualInteractionTag, null);
    }

    public static void type(WebDriver driver, List<Selector> selectors, Object value,
            String description, boolean multipleInputs, String manualInteractionTag, WebElement searchRoot) {
        // A null manualInteractionTag is replaced by "" before the call.
        TypeAction.type(driver, selectors, Objects.toString(value, ""), "se_js_ac", 10, null, multipleInputs,
                manualInteractionTag == null ? "" : manualInteractionTag, description, null, true, 4, 0.5, searchRoot);
    }

    public static Object search(WebDriver driver, List<Selector> selectors, Object value, String description) {
        // The value is stringified as in type, and SearchAction's result is returned unchanged as
        // Object.
        return SearchAction.search(driver, selectors, Objects.toString(value, ""), "se_js_ac", 10, description, null, true, 4, 0.5, null);
    }

    public static Object search(WebDriver driver, List<Selector> selectors, Object value) {
        return SearchAction.search(driver, selectors, Objects.toString(value, ""), "se_js_ac", 10, "", null, true, 4, 0.5, null);
    }

    public static Object search(WebDriver driver, List<Selector> selectors, Object value, WebElement searchRoot) {
        // Only the scope differs from the form above; the description stays empty.
        return SearchAction.search(driver, selectors, Objects.toString(value, ""), "se_js_ac", 10, "", null, true, 4, 0.5, searchRoot);
    }

    public static Object search(WebDriver driver, List<Selector> selectors, Object value, String description,
            WebElement searchRoot) {
        return SearchAction.search(driver, selectors, Objects.toString(value, ""), "se_js_ac", 10, description, null, true, 4, 0.5, searchRoot);
    }

    public static void hover(WebDriver driver, List<Selector> selectors, String description) {
        // Hover passes no strategy string, only the shared null, true, 4, 0.5 defaults.
        HoverAction.hover(driver, selectors, description, null, true, 4, 0.5, null);
    }

    public static void hover(WebDriver driver, List<Selector> selectors) {
        HoverAction.hover(driver, selectors, "", null, true, 4, 0.5, null);
    }

    public static void hover(WebDriver driver, List<Selector> selectors, WebElement searchRoot) {
        HoverAction.hover(driver, selectors, "", null, true, 4, 0.5, searchRoot);
    }

    public static void hover(WebDriver driver, List<Selector> selectors, String description, WebElement searchRoot) {
        HoverAction.hover(driver, selectors, description, null, true, 4, 0.5, searchRoot);
    }

    /** Clear the input/textarea resolved by {@code selectors}. */
    public static void clear(WebDriver driver, List<Selector> selectors, String description) {
        // The cast avoids an ambiguous null argument and routes to the four-argument root
        // overload, which does the actual call.
        clear(driver, selectors, description, (WebElement) null);
    }

    public static void clear(WebDriver driver, List<Selector> selectors) {
        // Clear with no description and a null root, so the whole page is searched.
        ClearAction.clear(driver, selectors, "", null, true, 4, 0.5, null);
    }

    public static void clear(WebDriver driver, List<Selector> selectors, WebElement searchRoot) {
        clear(driver, selectors, "", searchRoot);
    }

    public static void clear(WebDriver driver, List<Selector> selectors, String description, WebElement searchRoot) {
        ClearAction.clear(driver, selectors, description, null, true, 4, 0.5, searchRoot);
    }

    public static void scrollIntoView(WebDriver driver, List<Selector> selectors, String description) {
        // The cast selects the root overload, in the same way as clear.
        scrollIntoView(driver, selectors, description, (WebElement) null);
    }

    public static void scrollIntoView(WebDriver driver, List<Selector> selectors) {
        ScrollIntoViewAction.scrollIntoView(driver, selectors, "", null, true, 4, 0.5, null);
    }

    public static void scrollIntoView(WebDriver driver, List<Selector> selectors, WebElement searchRoot) {
        scrollIntoView(driver, selectors, "", searchRoot);
    }

    public static void scrollIntoView(WebDriver driver, List<Selector> selectors, String description, WebElement searchRoot) {
        ScrollIntoViewAction.scrollIntoView(driver, selectors, description, null, true, 4, 0.5, searchRoot);
    }

    /** Drag the source element onto the target element. */
    public static void dragDrop(WebDriver driver, List<Selector> sourceSelectors, List<Selector> targetSelectors, String description) {
        // The selector form resolves both ends and passes null as its last argument.
        DragDropAction.dragDrop(driver, sourceSelectors, targetSelectors, description, null);
    }

    public static void dragDrop(WebDriver driver, WebElement source, WebElement target) {
        // The element form skips selector resolution, so the caller must already hold both live
        // elements.
        DragDropAction.dragDrop(driver, source, target);
    }

    /** Drag an element by a pixel delta. */
    public static void elementDrag(WebDriver driver, List<Selector> selectors, int deltaX, int deltaY, String description) {
        // deltaX and deltaY are forwarded unchanged; their sign and units are interpreted by
        // ElementDragAction.
        ElementDragAction.elementDrag(driver, selectors, deltaX, deltaY, description, null, true, 4, 0.5, null);
    }

    public static void elementDrag(WebDriver driver, WebElement element, int deltaX, int deltaY) {
        // The element form skips selector resolution and the shared defaults.
        ElementDragAction.elementDrag(driver, element, deltaX, deltaY);
    }

    // Query primitives
    public static Object textualQuery(WebDriver driver, List<Selector> selectors, String query, String description) {
        // The query string goes into the attribute-name slot, with null for both the regex and the
        // return type.
        return TextualQuery.textualQueryHealed(driver, selectors, query, null, description, null);
    }

    public static Object textualQuery(WebDriver driver, List<Selector> selectors, String selectedAttributeName,
            String regexPattern, String returnType, String description) {
        // returnType is the fifth parameter here but the last argument of textualQueryHealed, so
        // the order changes in this call.
        return TextualQuery.textualQueryHealed(driver, selectors, selectedAttributeName, regexPattern, description,
                returnType);
    }

    /** Textual query resolved inside {@code searchRoot}. */
    public static Object textualQuery(WebDriver driver, List<Selector> selectors, String selectedAttributeName,
            String regexPattern, String returnType, String description, WebElement searchRoot) {
        // The scoped variant is a separate TextualQuery method rather than a null-root call of the
        // healed one.
        return TextualQuery.textualQueryHealedWithRoot(driver, selectors, selectedAttributeName, regexPattern,
                description, returnType, searchRoot);
    }

    public static void setInputFiles(WebDriver driver, List<Selector> selectors, List<String> filePaths, String description) {
        // A null is passed ahead of filePaths; the list of paths is forwarded unchanged.
        SetInputFilesAction.setInputFiles(driver, selectors, null, filePaths, description, null, true, 4, 0.5, null);
    }

    public static void setInputFiles(WebDriver driver, List<Selector> selectors, List<String> filePaths) {
        SetInputFilesAction.setInputFiles(driver, selectors, null, filePaths, "", null, true, 4, 0.5, null);
    }

    public static void setInputFiles(WebDriver driver, List<Selector> selectors, List<String> filePaths, WebElement searchRoot) {
        SetInputFilesAction.setInputFiles(driver, selectors, null, filePaths, "", null, true, 4, 0.5, searchRoot);
    }

    public static void setInputFiles(WebDriver driver, List<Selector> selectors, List<String> filePaths, String description, WebElement searchRoot) {
        SetInputFilesAction.setInputFiles(driver, selectors, null, filePaths, description, null, true, 4, 0.5, searchRoot);
    }

    // Composite primitives

    /** The selectors are not used; only the description is forwarded. */
    public static void scrollUntilElement(WebDriver driver, List<Selector> selectors, String description) {
        // Both scrollUntilElement overloads reach the same call, so they behave the same for a
        // given description.
        ScrollUntilElementAction.scrollUntilElement(driver, description);
    }

    public static void scrollUntilElement(WebDriver driver, String description) {
        ScrollUntilElementAction.scrollUntilElement(driver, description);
    }

    public static void clearAtCoordinate(WebDriver driver, int x, int y) {
        ClearAtCoordinate.clearAtCoordinate(driver, x, y);
    }

    public static void dragAtCoordinate(WebDriver driver, int startX, int startY, int endX, int endY) {
        // Start and end are absolute coordinates passed in pairs, not a delta.
        DragAtCoordinate.dragAtCoordinate(driver, startX, startY, endX, endY);
    }

    // Navigate
    public static void navigate(WebDriver driver, String url) {
        Navigate.navigate(driver, url);
    }

    /** Wait. */
    public static void wait(WebDriver driver, double milliseconds) {
        // The cast truncates toward zero, so 1500.9 ms becomes 1500. Java narrowing also
        // saturates, so values beyond the int range become Integer.MAX_VALUE or MIN_VALUE, and NaN
        // becomes 0.
        Wait.wait(driver, (int) milliseconds);
    }

    // Load-state waits
    public static void waitForLoad(WebDriver driver, String state) {
        Wait.waitForLoad(driver, state);
    }

    public static boolean checkUntilCondition(WebDriver driver, Condition condition) {
        // Only a prebuilt Condition can be evaluated; the String overload below cannot.
        return Wait.checkUntilCondition(driver, condition);
    }

    /**
     * Expression-string overload of {@link #checkUntilCondition(WebDriver, Condition)}.
     * The Java runtime has no expression evaluator, so this always throws
     * {@link ConditionEvaluationError}.
     */
    public static boolean checkUntilCondition(WebDriver driver, String untilCondition) {
        // The raw condition text travels in the error, with an UnsupportedOperationException as
        // the cause; the boolean return type is never produced.
        throw new ConditionEvaluationError(
                untilCondition,
                new UnsupportedOperationException(
                        "Raw-string until-conditions are not locally evaluable in the Java runtime "
                                + "(no expression eval); predicate translation is producer-owned."));
    }

    // Scroll
    public static void scroll(WebDriver driver, int deltaX, int deltaY) {
        // Vertical first, then horizontal, each by its magnitude in pixels.
        if (deltaY != 0) {
            // Example: scroll(driver, -30, 120) scrolls down 120 pixels, then left 30. A zero
            // delta skips that axis, so (0, 0) makes no Scroll call at all.
            Scroll.scroll(driver, deltaY > 0 ? "down" : "up", Math.abs(deltaY), "pixels");
        }
        if (deltaX != 0) {
            // The sign chooses the direction and Math.abs gives the amount.
            // Math.abs(Integer.MIN_VALUE) stays negative, per Java int overflow.
            Scroll.scroll(driver, deltaX > 0 ? "right" : "left", Math.abs(deltaX), "pixels");
        }
    }

    /** scroll(direction, unit) at the viewport. */
    public static void scroll(WebDriver driver, String direction, String unit) {
        // The amount is passed as a null Number, so the amount overload below receives null for
        // it.
        scroll(driver, direction, (Number) null, unit);
    }

    /** scroll(direction, unit) on an element. */
    public static void scroll(WebDriver driver, String direction, String unit, WebElement element) {
        // As above, but on the given element, through the five-argument overload.
        scroll(driver, direction, (Number) null, unit, element);
    }

    /** scroll(direction, amount, unit) at the viewport. */
    public static void scroll(WebDriver driver, String direction, Number amount, String unit) {
        Scroll.scroll(driver, direction, amount, unit);
    }

    /** scroll(direction, amount, unit) on an element. */
    public static void scroll(WebDriver driver, String direction, Number amount, String unit, WebElement element) {
        Scroll.scroll(driver, direction, amount, unit, element);
    }

    // Tabs
    public static void newTab(WebDriver driver, String url) {
        Tabs.newTab(driver, url);
    }

    public static void switchTab(WebDriver driver, Integer index, String title) {
        // Both index and title may be null; they are forwarded as is, and Tabs decides which one
        // applies.
        Tabs.switchTab(driver, index, title);
    }

    public static void closeTab(WebDriver driver, Integer index, String title) {
        // The parameters match switchTab: a nullable index and title.
        Tabs.closeTab(driver, index, title);
    }

    // Navigation
    public static void refresh(WebDriver driver) {
        Navigation.refresh(driver);
    }

    public static void goBack(WebDriver driver) {
        Navigation.goBack(driver);
    }

    public static void goForward(WebDriver driver) {
        Navigation.goForward(driver);
    }

    // Alerts
    public static void handleAlert(WebDriver driver, String mode, String promptText) {
        // The trailing 4 and 0.5 are fixed here and cannot be set by callers.
        Dialog.handleAlert(driver, mode, promptText, 4, 0.5);
    }

    public static void handleAlert(WebDriver driver, String mode) {
        // With no prompt text, an empty string is passed rather than null.
        Dialog.handleAlert(driver, mode, "", 4, 0.5);
    }

    // Page info
    public static String getUrl(WebDriver driver) {
        return Url.getUrl(driver);
    }

    public static String getTitle(WebDriver driver) {
        return Url.getTitle(driver);
    }

    // ExecuteJS
    public static ExecuteResult executeJS(WebDriver driver, String userJsCode) {
        return ExecuteJs.executeJS(driver, userJsCode);
    }

    // VisionQuery
    public static Object visionQuery(String prompt, String outputType, WebDriver driver) {
        // The driver is the last argument here, unlike most methods in this class.
        return VisionQuery.visionQuery(prompt, outputType, driver);
    }

    // ExecuteAPI — accepts {method, url, headers?, body?, params?, authorization?,
    // timeout?}; headers/params/authorization may be maps or JSON-object strings,
    // a non-string body is serialized to JSON.
    public static Object executeApi(Map<String, Object> kwargs) {
        // A null map is treated as an empty immutable map, so every lookup below gets null and
        // each field falls back to its default.
        Map<String, Object> k = (kwargs == null) ? Map.of() : kwargs;
        // Any non-null value is stringified, so a method given as an object still reaches
        // ExecuteApi as text.
        String method = asString(k.get("method"));
        String url = asString(k.get("url"));
        // Headers may be a Map or a JSON-object string; a JSON array, a scalar, blank text or
        // malformed JSON all give null.
        Map<String, Object> headers = asMapOrNull(k.get("headers"));
        // A String body is sent verbatim; a Map or List is serialized to JSON text.
        String body = bodyToString(k.get("body"));
        Map<String, Object> params = asMapOrNull(k.get("params"));
        Map<String, Object> authorization = asMapOrNull(k.get("authorization"));
        // The default is 30000 ms. For example, 12.7 gives 12, " 5000 " gives 5000, and "5s" or a
        // Boolean gives 30000.
        long timeoutMs = asLong(k.get("timeout"), 30000L);
        return ExecuteApi.executeApi(method, url, headers, body, params, authorization, timeoutMs);
    }

    // ExecuteDB — accepts the flat {query, dbId, dbName, timeout, tunnelId,
    // authHeader, automindUrl} map.
    public static Object executeDb(Map<String, Object> kwargs) {
        // A null map becomes empty, as in executeApi.
        Map<String, Object> k = (kwargs == null) ? Map.of() : kwargs;
        String query = asString(k.get("query"));
        String dbId = asString(k.get("dbId"));
        String dbName = asString(k.get("dbName"));
        // getOrDefault applies 10000 only when the key is missing. A key mapped to null passes
        // null, and a string such as "15000" is passed uncoerced, unlike executeApi's timeout.
        Object timeout = k.getOrDefault("timeout", 10000);
        // Each of these string fields is null when absent, because asString keeps null as null.
        String tunnelId = asString(k.get("tunnelId"));
        String authHeader = asString(k.get("authHeader"));
        String automindUrl = asString(k.get("automindUrl"));
        return ExecuteDb.executeDb(query, dbId, dbName, timeout, tunnelId, authHeader, automindUrl);
    }

    // SmartUI snapshot
    public static Object smartuiSnapshot(WebDriver driver, String name, Map<String, Object> options) {
        return SmartUi.smartuiSnapshot(driver, name, options);
    }

    public static Object smartuiSnapshot(WebDriver driver, String name) {
        // Without options, null is passed to SmartUi rather than an empty map.
        return SmartUi.smartuiSnapshot(driver, name, null);
    }

    // Evaluates a server-emitted math tree.
    public static double evaluateMath(Map<String, Object> mathTree) {
        // The tree is passed as the raw map; Maths does the evaluation and its validation.
        return Maths.evaluateMath(mathTree);
    }

    // Network
    public static boolean evaluateNetworkAssertion(Map<String, Object> assertionTree) {
        // A new Network instance is created for each call, so no Network state carries between
        // facade calls.
        return new Network().evaluateNetworkAssertion(assertionTree);
    }

    public static Object networkQuery(String method, String url, int index) {
        // The short form uses the three-argument networkQuery rather than filling in polling
        // defaults here.
        return new Network().networkQuery(method, url, index);
    }

    public static Object networkQuery(String method, String url, int index,
            String networkLogId, int pollingInterval, int maxPollingTime) {
        // The polling values are forwarded unchanged; their units are defined by Network.
        return new Network().networkQuery(method, url, index, networkLogId, pollingInterval, maxPollingTime);
    }

    // Failure routing
    public static void routeFailure(Object condition, Throwable error, String label) {
        RouteFailure.routeFailure(condition, error, label);
    }

    // Healing cascade, invoked with the caught exception and the live driver.
    public static HealResult healCascade(String description, List<Selector> currentSelector,
            List<Object> currentFrameInfo, List<String> tiers, Throwable exception, WebDriver driver, String opType) {
        // Two nulls are passed between the driver and opType, so callers of this facade cannot
        // supply those arguments.
        return HealCascade.heal(description, currentSelector, currentFrameInfo, tiers, exception, driver, null, null,
                opType);
    }

    // Element lookup
    static WebElement findElement(WebDriver driver, List<Selector> selectors, String description) {
        // This form is package-private and never autoheals.
        return Find.findElement(driver, selectors, description, false, null);
    }

    public static WebElement findElement(WebDriver driver, List<Selector> selectors, String description,
            boolean allowAutoheal) {
        return Find.findElement(driver, selectors, description, allowAutoheal, null);
    }

    public static WebElement findElement(WebDriver driver, List<Selector> selectors) {
        // No description and no autoheal.
        return Find.findElement(driver, selectors, "", false, null);
    }

    /** Resolves the selectors inside {@code searchRoot}. */
    public static WebElement findElement(WebElement searchRoot, List<Selector> selectors, String description,
            boolean allowAutoheal) {
        // The driver is null and scoping comes only from searchRoot, so Find must work from the
        // element alone here.
        return Find.findElement(null, selectors, description, allowAutoheal, searchRoot);
    }

    /** Selectors-only scoped finder. */
    public static WebElement findElement(WebElement searchRoot, List<Selector> selectors) {
        // Scoped lookup with an empty description and autoheal off.
        return Find.findElement(null, selectors, "", false, searchRoot);
    }

    /** Not supported without an element; always throws. */
    public static boolean clickElement(WebDriver driver) {
        // The boolean return type is only there to match the element overload; this always throws
        // before returning.
        throw new UnsupportedOperationException(
                "TestMu.clickElement(driver) requires an element — use "
                        + "TestMu.clickElement(element, driver) instead, or collapse to "
                        + "TestMu.click(driver, selectors, description).");
    }

    /** Not supported without an element; always throws. */
    public static boolean clickElement(WebDriver driver, List<String> modifiers) {
        throw new UnsupportedOperationException(
                "TestMu.clickElement(driver, modifiers) requires an element — use "
                        + "TestMu.clickElement(element, driver, order, modifiers) instead.");
    }

    public static boolean clickElement(WebElement element, WebDriver driver, String order, List<String> modifiers) {
        // Returns whatever Click reports; order and modifiers are forwarded unchanged.
        return Click.clickElement(element, driver, order, modifiers);
    }

    /**
     * Package-private. The strategy string is used directly as the order, with timeout 10, no
     * coordinates, single input and an empty tag, and the method always returns null.
     */
    static Object inputValue(WebElement element, WebDriver driver, String value, String strategy) {
        Input.inputValue(element, driver, value, strategy, 10, null, false, "");
        return null;
    }

    public static void inputValue(WebElement element, WebDriver driver, String value, ClickStrategy strategy,
            int timeout, int[] coords, boolean multipleInputs, String manualInteractionTag) {
        // strategy.order() is called before Input runs, so a null strategy throws
        // NullPointerException here.
        Input.inputValue(element, driver, value, strategy.order(), timeout, coords, multipleInputs,
                manualInteractionTag);
    }

    public static void clearElement(WebElement element, WebDriver driver) {
        // ClearElement takes the driver first, so the argument order is swapped relative to this
        // method.
        ClearElement.clearElement(driver, element);
    }

    // private helpers

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static String asString(Object v) {
        // A null value stays null rather than becoming the text "null"; for example, 42 becomes
        // "42".
        return v == null ? null : String.valueOf(v);
    }

    /** Coerce a Map or a JSON-object string to a Map<String,Object>, else null. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMapOrNull(Object v) {
        // The Map is returned as is with an unchecked cast; its keys are not checked to be
        // Strings.
        if (v instanceof Map) return (Map<String, Object>) v;
        // Blank strings skip parsing and fall through to null.
        if (v instanceof String s && !s.isBlank()) {
            try {
                // Parsing to Object lets non-object JSON be rejected: "[1]" parses to a List and
                // yields null.
                Object parsed = MAPPER.readValue(s, Object.class);
                return (parsed instanceof Map) ? (Map<String, Object>) parsed : null;
            } catch (Exception e) {
                // Malformed JSON yields null instead of propagating the parse exception.
                return null;
            }
        }
        // Any other type, such as a number or boolean, yields null.
        return null;
    }

    private static long asLong(Object v, long dflt) {
        // Fractional numbers are truncated by longValue: 2.9 gives 2.
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof String) {
            // The text is trimmed before parsing; anything unparsable, such as "abc", returns the
            // default.
            try { return Long.parseLong(((String) v).trim()); } catch (NumberFormatException e) { return dflt; }
        }
        // Types other than Number and String, such as Boolean, also fall back to the default.
        return dflt;
    }

    private static String bodyToString(Object body) {
        // Both null and String pass through here; the cast of null is legal and returns null.
        if (body == null || body instanceof String) return (String) body;
        // For example, the Map {a=1} becomes {"a":1}. If Jackson cannot serialize the body, its
        // toString text is sent instead.
        try { return MAPPER.writeValueAsString(body); } catch (Exception e) { return String.valueOf(body); }
    }

}
