package io.github.galronia.testmu.selenium.actions;

import io.github.galronia.testmu.selenium.internal.ActionEngine;
import io.github.galronia.testmu.selenium.internal.HealTier;
import io.github.galronia.testmu.selenium.internal.Selector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * set_input_files action.
 *
 * Primary: WebElement.sendKeys(resolvedPath) directly on the element;
 * multiple paths are joined with newlines.
 *
 * Heal coord tier: elementFromPoint resolves the file input at the
 * healed coordinate (handling label-wrapped inputs and point-near
 * nuances in JS), then sendKeys the path to that resolved element.
 */
public final class SetInputFilesAction {

    private SetInputFilesAction() {}
    private static final Logger LOG =
        Logger.getLogger(SetInputFilesAction.class.getName());

    public static final List<HealTier> DEFAULT_TIERS =
        List.of(HealTier.COORDINATE);

    /**
     * DOM-first probe: find the first {@code <input type="file">} on the
     * page. Recurses into open shadow roots — standard
     * querySelectorAll does not pierce shadow boundaries, so upload
     * inputs mounted inside shadow hosts would be missed without this.
     */
    public static final String FIND_FIRST_FILE_INPUT_JS =
        "const found = [];\n"
        + "const collect = (root) => {\n"
        + "    let direct = [];\n"
        + "    try { direct = root.querySelectorAll('input[type=file]'); } catch (e) {}\n"
        + "    for (const inp of direct) found.push(inp);\n"
        + "    let all = [];\n"
        + "    try { all = root.querySelectorAll('*'); } catch (e) {}\n"
        + "    for (const host of all) { if (host.shadowRoot) collect(host.shadowRoot); }\n"
        + "};\n"
        + "collect(document);\n"
        + "return found.length ? found[0] : null;\n";

    /** DOM-first probe. Returns the first file input, or null. */
    public static WebElement resolveFileInputDom(WebDriver driver) {
        try {
            return (WebElement) ((JavascriptExecutor) driver).executeScript(
                FIND_FIRST_FILE_INPUT_JS);
        } catch (Exception e) {
            LOG.log(Level.INFO,
                "    [upload] DOM file-input probe failed", e);
            return null;
        }
    }

    /**
     * JS resolver: given healed coordinates, find a <input type="file">
     * element:
     *
     *  - elementFromPoint hit IS the file input → use it.
     *  - hit is inside a <label> wrapping the file input → use input.
     *  - hit or one of its ancestors below {@code <body>} contains a file
     *    input (also in an open shadow root) → use the first one found.
     *  - fall back to nearest <input type="file"> in the document
     *    (handles the case where coords are slightly off).
     */
    public static final String RESOLVE_FILE_INPUT_JS =
        "const x = arguments[0], y = arguments[1];\n"
        + "const isFile = (n) => !!n && n.tagName === 'INPUT' && (n.type || '').toLowerCase() === 'file';\n"
        + "\n"
        + "let el = document.elementFromPoint(x, y);\n"
        + "if (isFile(el)) return el;\n"
        + "if (el && el.closest) {\n"
        + "    const lbl = el.closest('label');\n"
        + "    if (lbl && isFile(lbl.control)) return lbl.control;\n"
        + "}\n"
        + "let node = el;\n"
        + "while (node && node !== document.body && node !== document.documentElement) {\n"
        + "    if (isFile(node)) return node;\n"
        + "    if (node.shadowRoot) {\n"
        + "        const inner = node.shadowRoot.querySelector('input[type=file]');\n"
        + "        if (inner) return inner;\n"
        + "    }\n"
        + "    if (node.querySelector) {\n"
        + "        const inner = node.querySelector('input[type=file]');\n"
        + "        if (inner) return inner;\n"
        + "    }\n"
        + "    const root = node.getRootNode && node.getRootNode();\n"
        + "    node = node.parentElement || (root instanceof ShadowRoot ? root.host : null);\n"
        + "}\n"
        + "\n"
        + "const found = [];\n"
        + "const collect = (root) => {\n"
        + "    let direct = [];\n"
        + "    try { direct = root.querySelectorAll('input[type=file]'); } catch (e) {}\n"
        + "    for (const inp of direct) found.push(inp);\n"
        + "    let all = [];\n"
        + "    try { all = root.querySelectorAll('*'); } catch (e) {}\n"
        + "    for (const host of all) { if (host.shadowRoot) collect(host.shadowRoot); }\n"
        + "};\n"
        + "collect(document);\n"
        + "if (found.length === 1) return found[0];\n"
        + "if (found.length > 1) {\n"
        + "    let best = null, bestDist = Infinity;\n"
        + "    for (const inp of found) {\n"
        + "        const r = inp.getBoundingClientRect();\n"
        + "        const cx = r.left + r.width / 2, cy = r.top + r.height / 2;\n"
        + "        const d = (cx - x) * (cx - x) + (cy - y) * (cy - y);\n"
        + "        if (d < bestDist) { bestDist = d; best = inp; }\n"
        + "    }\n"
        + "    return best;\n"
        + "}\n"
        + "return null;\n";

    /**
     * Compute the file-paths payload. Multi-file when file_paths is
     * non-empty; each path separated by '\n'. Otherwise falls back to
     * file_path.
     */
    @SuppressWarnings("unchecked")
    private static String pathValue(Map<String, Object> ctx) {
        List<Object> filePaths = (List<Object>) ctx.get("file_paths");
        if (filePaths != null && !filePaths.isEmpty()) {
            return filePaths.stream().map(String::valueOf).collect(Collectors.joining("\n"));
        }
        return String.valueOf(ctx.get("file_path"));
    }

    public static Object setInputFilesRunner(WebElement element, Map<String, Object> ctx) {
        element.sendKeys(pathValue(ctx));
        return null;
    }

    public static Object setInputFilesCoordRunner(WebDriver driver, int x, int y, Map<String, Object> ctx) {
        Object resolved = ((JavascriptExecutor) driver).executeScript(RESOLVE_FILE_INPUT_JS, x, y);
        if (resolved == null) {
            throw new NoSuchElementException(
                "set_input_files: no <input type='file'> at/near healed coordinate ("
                + x + ", " + y + ")");
        }
        ((WebElement) resolved).sendKeys(pathValue(ctx));
        return null;
    }

    public static final ActionEngine.CoordRunner COORD_RUNNER = SetInputFilesAction::setInputFilesCoordRunner;
    public static final ActionEngine.ActionSpec SET_INPUT_FILES_SPEC = new ActionEngine.ActionSpec(
        SetInputFilesAction::setInputFilesRunner, ActionEngine.DEFAULT_RECOVERABLE, COORD_RUNNER, "click");

    public static Object setInputFiles(
            WebDriver driver, List<Selector> selector, String filePath,
            List<String> filePaths, String description,
            List<HealTier> tiers, boolean autoheal,
            int maxAttempts, double retryDelay, SearchContext searchRoot) {
        List<HealTier> resolvedTiers = tiers == null ? DEFAULT_TIERS : tiers;
        Map<String, Object> ctxKwargs = new HashMap<>();
        ctxKwargs.put("file_path", filePath);
        ctxKwargs.put("file_paths", filePaths);

        // DOM-first: when no selector and no search root were given and
        // auto-heal is enabled, probe the page for a file input FIRST and
        // sendKeys directly — no locate / no click on the drop-zone region.
        //
        // If a selector WAS given, the element is located normally below.
        if ((selector == null || selector.isEmpty()) && searchRoot == null && autoheal) {
            WebElement dom = resolveFileInputDom(driver);
            if (dom != null) {
                try {
                    dom.sendKeys(pathValue(ctxKwargs));
                    return null;
                } catch (Exception pre) {
                    // DOM hit failed; fall through to the normal heal flow.
                    LOG.log(Level.INFO,
                        "    [upload] DOM-first sendKeys failed; falling back to heal", pre);
                }
            }
        }

        return ActionEngine.runAction(driver, SET_INPUT_FILES_SPEC, selector,
            description, resolvedTiers, autoheal, maxAttempts, retryDelay,
            searchRoot, ctxKwargs);
    }
}
