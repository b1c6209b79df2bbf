package io.github.galronia.testmu.selenium.helpers;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.galronia.testmu.selenium.internal.ExecuteResult;
import io.github.galronia.testmu.selenium.internal.VarStore;

import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;

/**
 * Execute a JavaScript code snippet in the page context and return the result.
 */
public final class ExecuteJs {

    private static final Logger LOG = Logger.getLogger("testmu_selenium");
    /**
     * Names such as "my-var" or "1x" would be a syntax error after "const", so they are skipped.
     */
    private static final Pattern JS_IDENT = Pattern.compile("^[a-zA-Z_$][a-zA-Z0-9_$]*$");
    // Extracts the line number from an "<anonymous>:line:" stack frame
    private static final Pattern ANON_LINE = Pattern.compile("<anonymous>:(\\d+):");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ExecuteJs() {}

    public static ExecuteResult executeJS(WebDriver driver, String userJsCode) {
        try {
            // User code wrapped in its own function with return
            // Every throw gets caught, stack adjusted, returned as {error: stack}
            // executeScript reads return value from the wrapper
            String code = userJsCode + "\n";

            // Inject variables as const declarations at top (skip names that are not JS identifiers)
            StringBuilder preamble = new StringBuilder();
            for (Map.Entry<String, Object> e : VarStore.shared().variables().entrySet()) {
                String name = e.getKey();
                if (!JS_IDENT.matcher(name).matches()) continue;
                String jsonValue;
                try {
                    // JSON form quotes strings. The fallback inserts the raw text, which may not
                    // be valid JS.
                    jsonValue = MAPPER.writeValueAsString(e.getValue());
                } catch (Exception ex) {
                    jsonValue = String.valueOf(e.getValue());
                }
                preamble.append("const ").append(name).append(" = ").append(jsonValue).append(";\n");
            }

            // Offset of the user code inside the wrapper; subtracted from stack line numbers
            // so displayed lines match the user's code
            int linesBeforeUserCode = 2 + countNewlines(preamble);

            // For example, two injected variables add two newlines, so the offset is 4.
            String wrappedJsCode = "(function() { try { "
                    + preamble
                    + "return (function() { " + code + " })(); } "
                    + "catch(e) { const stack = String(e && e.stack || e).replace(/<anonymous>:(\\d+):/g, "
                    + "function(match, lineNumber) { lineNumber = parseInt(lineNumber) - "
                    + linesBeforeUserCode
                    + "; return '<anonymous>:' + lineNumber + ':'; }); "
                    + "return {error: stack}; } })();";

            JavascriptExecutor jsExecutor = (JavascriptExecutor) driver;
            // The "return" prefix makes executeScript hand back the wrapper's value.
            Object clientResponseJs = jsExecutor.executeScript("return " + wrappedJsCode);

            // A user value that is an object with an "error" key is also reported as a failure.
            if (clientResponseJs instanceof Map<?, ?> m && m.containsKey("error")) {
                // parse stack error into: ExecuteResult(js="", error=errorMessage, errorLine)
                String errorStack = String.valueOf(m.get("error"));
                // Split on actual newline — stack is: "Error message\n    at <anonymous>:line:col"
                String[] lines = errorStack.split("\n", -1);
                // Only the first stack frame, on the second line, is searched for a line number.
                String errorMessage = lines[0].strip();
                Integer errorLine = null;
                if (lines.length > 1) {
                    Matcher match = ANON_LINE.matcher(lines[1]);
                    if (match.find()) {
                        // errorLine stays null when that frame has no "<anonymous>:N:" part.
                        errorLine = Integer.parseInt(match.group(1));
                    }
                }
                return new ExecuteResult("", errorMessage, errorLine);
            }

            // success: ExecuteResult(js=returnValue, error="", errorLine=null)
            Object value;
            try {
                // This probe only checks that the value serializes; if it does not, the value is
                // stringified.
                MAPPER.writeValueAsString(clientResponseJs);
                value = clientResponseJs;
                // Null and the empty string are both reported as the text "null".
                if (value == null || "".equals(value)) {
                    value = "null";
                }
            } catch (Exception e) {
                value = String.valueOf(clientResponseJs);
            }
            String valueStr = String.valueOf(value);
            // The log keeps at most the first 200 characters.
            LOG.info("[execute_js] result=" + valueStr.substring(0, Math.min(200, valueStr.length())));
            return new ExecuteResult(value, "", null);
        } catch (Exception e) {
            // Every failure, including a driver that is not a JavascriptExecutor, is returned
            // rather than thrown. The message may be "null".
            String msg = String.valueOf(e.getMessage());
            return new ExecuteResult("", msg, null);
        }
    }

    private static int countNewlines(CharSequence s) {
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') count++;
        }
        return count;
    }
}
