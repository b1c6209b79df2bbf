/*
 * Resolves placeholder templates such as "{{name}}", "${name}" and "{{name|fallback}}" against two
 * in-memory maps, dotted paths into stored JSON-like values, and the namespaces secrets, global,
 * environment, totp and smart. var() is the entry point: a string that is one whole placeholder
 * yields the raw looked-up object, while text with embedded placeholders yields a string with each
 * one replaced by its Python-style rendering from pyStr. The global, environment and totp
 * namespaces call an ATMS REST endpoint when ltAuth is set and otherwise, or on failure, fall back
 * to TESTMU_VAR_ or TESTMU_TOTP_ environment keys read through the replaceable env function. TOTP
 * codes are computed locally from a base32 seed.
 */
package io.github.galronia.testmu.selenium.internal;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each instance keeps its own maps and settings, so changes made through shared() are seen by
 * every caller of that same instance but not by separately constructed ones.
 */
public class VarStore {
    /**
     * Group 1 is the opener "{{" or "${", group 2 the name up to a '}' or '|', and group 3 an
     * optional fallback after '|'; for example "{{user|guest}}" gives name "user" and fallback
     * "guest". The closer is one brace plus an optional second, so both "${x}" and "{{x}}" match.
     */
    private static final Pattern TEMPLATE_RE         = Pattern.compile("(\\{\\{|\\$\\{)([^}|]+)(?:\\|([^}]*))?\\}\\}?");
    /**
     * Matches one path segment with a single index, such as "items[2]"; a segment like "a[0][1]"
     * does not match and is used as a plain key.
     */
    private static final Pattern BRACKET_RE          = Pattern.compile("(\\w+)\\[(\\d+)\\]");

    /**
     * Sentinel compared by identity, so that null or "" returned by a namespace still count as
     * real results.
     */
    private static final Object NOT_A_NAMESPACE      = new Object();
    private static final ObjectMapper MAPPER         = new ObjectMapper();
    private static final Logger LOG                  = Logger.getLogger(VarStore.class.getName());
    private static final VarStore SHARED             = new VarStore();

    public static VarStore shared() {
        return SHARED;
    }

    /**
     * Looked up by both placeholder styles; values may be JSON strings that traverseStore parses
     * on demand.
     */
    private final Map<String, Object> variableStore  = new HashMap<>();
    /**
     * Consulted only by the "${...}" style, and checked before variableStore there.
     */
    private final Map<String, Object> testParams     = new HashMap<>();
    /**
     * Every environment read goes through this function, including secrets, credentials, ATMS_URL
     * and the TESTMU_ fallbacks.
     */
    private Function<String, String> env;
    /**
     * When true, namespace lookups try ATMS first; when false they go straight to environment
     * keys.
     */
    private boolean ltAuth                           = false;
    private HttpClient httpClient;

    public VarStore() {
        this.env        = System::getenv;
        this.httpClient = HttpClient.newHttpClient();
    }

    // ---- dependency injection ----

    public void setEnv(Map<String, String> envMap) {
        // The method reference reads envMap live, so entries added to that map later are still
        // seen.
        this.env = envMap::get;
    }

    public void setEnvFunction(Function<String, String> envFn) {
        this.env = envFn;
    }

    public void setLtAuth(boolean ltAuth) {
        this.ltAuth = ltAuth;
    }

    public boolean ltAuth() {
        return ltAuth;
    }

    public void setHttpClient(HttpClient client) {
        // Passing null installs a new default client instead of leaving the field null.
        this.httpClient = (client != null) ? client : HttpClient.newHttpClient();
    }

    private String getenv(String key) {
        return env.apply(key);
    }

    /**
     * The fallback replaces only null; an empty string is returned as is.
     */
    private String getenv(String key, String fallback) {
        String v = env.apply(key);
        return (v != null) ? v : fallback;
    }

    // ---- public state mutation ----

    public void setVar(String name, Object value) {
        variableStore.put(name, value);
    }

    public void setTestParam(String name, Object value) {
        testParams.put(name, value);
    }

    public void putTestParams(Map<String, Object> params) {
        testParams.putAll(params);
    }

    public Map<String, Object> variables() {
        // Shallow copy: the map is new, but the values are the same objects as in the store.
        return new HashMap<>(variableStore);
    }

    /**
     * Only the two maps are cleared; env, ltAuth and the HTTP client keep their settings.
     */
    public void clearState() {
        variableStore.clear();
        testParams.clear();
    }

    // ---- var() — main template resolver ----

    public Object var(Object template) {
        return var(template, null);
    }

    public Object var(Object template, Object defaultValue) {
        // Non-string input, including null, is returned unchanged without any lookup.
        if (!(template instanceof String)) {
            return template;
        }
        String str = (String) template;

        // Whole-string mode: after trimming, if the input is exactly one placeholder, the stored
        // object is returned with its own type, such as a Map or Integer, rather than as text.
        Matcher m = TEMPLATE_RE.matcher(str.strip());
        if (m.matches()) {
            String name       = m.group(2).strip();
            String fallback   = m.group(3);
            boolean isDollar  = "${".equals(m.group(1));
            // "${" order: test params, then the exact name in variableStore, then a dotted-path
            // walk, then the inline fallback, then defaultValue, and finally the template itself.
            // Namespaces are never consulted in this style.
            if (isDollar) {
                if (testParams.containsKey(name)) return testParams.get(name);
                if (variableStore.containsKey(name)) return variableStore.get(name);
                Object traversed = traverseStore(name);
                if (traversed != null) return traversed;
                if (fallback != null) return fallback;
                if (defaultValue != null) return defaultValue;
                return template;
            } else {
                // A namespace lookup can throw TestmuConfigError from resolveGlobal,
                // resolveEnvironment or resolveTotp, and that error propagates out of var().
                Object ns = resolveSingle(name);
                // A namespace that resolves to an empty string still counts as a result and stops
                // the lookup.
                if (ns != NOT_A_NAMESPACE) return ns;
                if (variableStore.containsKey(name)) return variableStore.get(name);
                Object traversed = traverseStore(name);
                if (traversed != null) return traversed;
                if (fallback != null) return fallback;
                if (defaultValue != null) return defaultValue;
                return template;
            }
        }

        // Embedded mode: every placeholder inside the text becomes a string and the result is
        // always a String; defaultValue has no effect here, and an unresolved placeholder is left
        // as its literal text.
        m = TEMPLATE_RE.matcher(str);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String name      = m.group(2).strip();
            String fallback  = m.group(3);
            boolean isDollar = "${".equals(m.group(1));
            String replacement = embeddedReplacement(name, fallback, isDollar, m.group(0));
            // quoteReplacement stops a '$' or '\' inside a resolved value from being read as a
            // group reference by appendReplacement.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Follows the same lookup order as whole-string mode, but renders hits through pyStr and
     * returns the original placeholder text when nothing resolves.
     */
    private String embeddedReplacement(String name, String fallback, boolean isDollar, String literal) {
        if (isDollar) {
            if (testParams.containsKey(name)) return pyStr(testParams.get(name));
            if (variableStore.containsKey(name)) return pyStr(variableStore.get(name));
            Object traversed = traverseStore(name);
            if (traversed != null) return pyStr(traversed);
            if (fallback != null) return fallback;
            return literal;
        } else {
            Object ns = resolveSingle(name);
            if (ns != NOT_A_NAMESPACE) return pyStr(ns);
            if (variableStore.containsKey(name)) return pyStr(variableStore.get(name));
            Object traversed = traverseStore(name);
            if (traversed != null) return pyStr(traversed);
            if (fallback != null) return fallback;
            return literal;
        }
    }

    // ---- pyStr: Python str() parity ----

    static String pyStr(Object value) {
        // Top-level strings come back unquoted, while strings inside a Map or List are quoted by
        // pyRepr; for example Map {a=true} renders as "{'a': True}" and List ["x", null] as "['x',
        // None]".
        if (value == null) return "None";
        if (value instanceof Boolean) return ((Boolean) value) ? "True" : "False";
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            StringBuilder sb = new StringBuilder("{");
            boolean first = true;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (!first) sb.append(", ");
                first = false;
                sb.append(pyRepr(entry.getKey()));
                sb.append(": ");
                sb.append(pyRepr(entry.getValue()));
            }
            sb.append("}");
            return sb.toString();
        }
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) sb.append(", ");
                sb.append(pyRepr(list.get(i)));
            }
            sb.append("]");
            return sb.toString();
        }
        return String.valueOf(value);
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
     * doubled again; "it's" becomes 'it\'s'.
     */
    private static String pyRepr(Object value) {
        if (value == null) return "None";
        if (value instanceof Boolean) return ((Boolean) value) ? "True" : "False";
        if (value instanceof String) {
            String s = (String) value;
            s = s.replace("\\", "\\\\").replace("'", "\\'");
            return "'" + s + "'";
        }
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            StringBuilder sb = new StringBuilder("{");
            boolean first = true;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (!first) sb.append(", ");
                first = false;
                sb.append(pyRepr(entry.getKey()));
                sb.append(": ");
                sb.append(pyRepr(entry.getValue()));
            }
            sb.append("}");
            return sb.toString();
        }
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) sb.append(", ");
                sb.append(pyRepr(list.get(i)));
            }
            sb.append("]");
            return sb.toString();
        }
        return String.valueOf(value);
    }

    // ---- traverseStore: dotted-path walker ----

    @SuppressWarnings("unchecked")
    private Object traverseStore(String path) {
        // A name with no '.' or '[' is not a path, so returning null here leaves plain names to
        // the direct map lookups in var().
        if (!path.contains(".") && !path.contains("[")) {
            return null;
        }
        // The limit of -1 keeps trailing empty segments, so "user." gives ["user", ""] and looks
        // up the key "".
        String[] parts   = path.split("\\.", -1);
        String rootKey   = parts[0];
        Integer rootIdx  = null;

        Matcher rootMatch = BRACKET_RE.matcher(rootKey);
        if (rootMatch.matches()) {
            rootKey = rootMatch.group(1);
            rootIdx = Integer.parseInt(rootMatch.group(2));
        }

        // Only variableStore is walked; test params are never traversed.
        if (!variableStore.containsKey(rootKey)) return null;
        Object obj = variableStore.get(rootKey);
        // A stored JSON text holding an object or array is parsed here; the parsed value is not
        // written back, so the parse repeats on every lookup.
        obj = parseIfString(obj);

        if (rootIdx != null) {
            // Example: "items[1].name" with items stored as the text [{"name":"a"},{"name":"b"}]
            // parses to a list, takes index 1, then reads "name" and returns "b".
            if (obj instanceof List && rootIdx < ((List<?>) obj).size()) {
                obj = ((List<?>) obj).get(rootIdx);
            } else {
                return null;
            }
        }

        for (int i = 1; i < parts.length; i++) {
            String key = parts[i];
            // Parsing again at each step lets JSON text be nested inside already parsed maps.
            obj = parseIfString(obj);

            Matcher keyMatch = BRACKET_RE.matcher(key);
            if (keyMatch.matches()) {
                if (!(obj instanceof Map)) return null;
                // For "tags[0]" the current value must be a Map; its "tags" entry (parsed if it is
                // JSON text) must then be a List long enough for the index.
                obj = parseIfString(((Map<?, ?>) obj).get(keyMatch.group(1)));
                int idx = Integer.parseInt(keyMatch.group(2));
                if (obj instanceof List && idx < ((List<?>) obj).size()) {
                    obj = ((List<?>) obj).get(idx);
                } else {
                    return null;
                }
            } else if (obj instanceof Map) {
                obj = ((Map<?, ?>) obj).get(key);
            } else if (obj instanceof List) {
                // A numeric plain segment indexes a list, so "list.2" reads the third element; any
                // non-numeric key on a list ends the walk with null.
                try {
                    int idx = Integer.parseInt(key);
                    List<?> list = (List<?>) obj;
                    if (idx >= 0 && idx < list.size()) {
                        obj = list.get(idx);
                    } else {
                        return null;
                    }
                } catch (NumberFormatException e) {
                    return null;
                }
            } else {
                return null;
            }

            // A null at any step ends the walk, so a stored null looks the same as a missing key
            // and var() moves on to its fallbacks.
            if (obj == null) return null;
        }
        return obj;
    }

    /**
     * Only parses that give a Map or List are kept; text such as "42" or "true" parses to a scalar
     * but the original string is returned.
     */
    private static Object parseIfString(Object value) {
        if (!(value instanceof String)) return value;
        try {
            Object parsed = MAPPER.readValue((String) value, Object.class);
            if (parsed instanceof Map || parsed instanceof List) return parsed;
        } catch (Exception ignored) {}
        return value;
    }

    // ---- resolveSingle: id.suffix dispatch ----

    private Object resolveSingle(String name) {
        // The -1 limit keeps empty segments, so "global." yields a two-part name whose second part
        // is "".
        String[] parts = name.split("\\.", -1);

        if ("secrets".equals(parts[0]) && parts.length >= 2) {
            // Only the last segment is used as the environment key, so "secrets.a.KEY" reads KEY;
            // an unset key resolves to "" and still stops the lookup.
            return getenv(parts[parts.length - 1], "");
        }

        if ("global".equals(parts[0]) && parts.length >= 2) {
            // Segments after the second are ignored for global, environment and totp.
            return resolveGlobal(parts[1]);
        }

        if ("environment".equals(parts[0]) && parts.length >= 2) {
            return resolveEnvironment(parts[1]);
        }

        if ("totp".equals(parts[0]) && parts.length >= 2) {
            return resolveTotp(parts[1]);
        }

        // smart needs exactly two segments; "smart.a.b" is not treated as a namespace.
        if ("smart".equals(parts[0]) && parts.length == 2) {
            return resolveSmart(parts[1]);
        }

        return NOT_A_NAMESPACE;
    }

    // ---- global.X / environment.X / totp.X — ATMS REST API ----

    private String resolveGlobal(String name) {
        // Without ATMS the name maps straight to an environment key, for example
        // "{{global.token}}" reads TESTMU_VAR_token.
        if (!ltAuth) {
            String fallback = getenv("TESTMU_VAR_" + name);
            if (fallback != null) return fallback;
            throw new TestmuConfigError(
                    "Variable {{global." + name + "}} cannot be resolved: " +
                    "no LT credentials and no TESTMU_VAR_" + name + " env var set");
        }

        try {
            Map<String, Object> data = atmsGetVariable(name, 0);
            // A missing "value" key gives ""; a key that is present with a JSON null gives the
            // text "null" through String.valueOf.
            String resolved = String.valueOf(data.getOrDefault("value", ""));

            // Non-persistent values may be replaced by a session value, if one is available.
            if (!Boolean.TRUE.equals(data.getOrDefault("is_persist", true))) {
                String sv = sessionVariableValue(name);
                if (sv != null) resolved = sv;
            }

            LOG.info("global." + name + " resolved from ATMS");
            return resolved;

        } catch (RuntimeException exc) {
            LOG.warning("ATMS variable lookup for global." + name + " failed: " + exc);
            String fallback = getenv("TESTMU_VAR_" + name);
            if (fallback != null) return fallback;
            throw new TestmuConfigError(
                    "Variable {{global." + name + "}} cannot be resolved: " +
                    "ATMS failed and no TESTMU_VAR_" + name + " env var set", exc);
        }
    }

    private String resolveEnvironment(String name) {
        if (!ltAuth) {
            String fallback = getenv("TESTMU_VAR_" + name);
            if (fallback != null) return fallback;
            throw new TestmuConfigError(
                    "Variable {{environment." + name + "}} cannot be resolved: " +
                    "no LT credentials and no TESTMU_VAR_" + name + " env var set");
        }

        try {
            int envId;
            try {
                // A missing ENVIRONMENT_ID becomes "0" and a non-numeric one also ends up as 0,
                // the same id that global lookups use.
                envId = Integer.parseInt(getenv("ENVIRONMENT_ID", "0"));
            } catch (NumberFormatException nfe) {
                envId = 0;
            }
            Map<String, Object> data = atmsGetVariable(name, envId);
            String resolved = String.valueOf(data.getOrDefault("value", ""));
            LOG.info("environment." + name + " resolved from ATMS (env_id=" + envId + ")");
            return resolved;

        } catch (RuntimeException exc) {
            LOG.warning("ATMS variable lookup for environment." + name + " failed: " + exc);
            String fallback = getenv("TESTMU_VAR_" + name);
            if (fallback != null) return fallback;
            throw new TestmuConfigError(
                    "Variable {{environment." + name + "}} cannot be resolved: " +
                    "ATMS failed and no TESTMU_VAR_" + name + " env var set", exc);
        }
    }

    private String resolveTotp(String name) {
        if (!ltAuth) {
            String seed = getenv("TESTMU_TOTP_" + name);
            // An empty seed counts as unset, so the error is thrown rather than decoding an empty
            // key.
            if (seed != null && !seed.isEmpty()) return totpNow(seed);
            throw new TestmuConfigError(
                    "Variable {{totp." + name + "}} cannot be resolved: " +
                    "no LT credentials and no TESTMU_TOTP_" + name + " env var set");
        }
        try {
            String seed = atmsGetTotpSeed(name);
            if (seed == null || seed.isEmpty()) {
                // Treating an empty seed as a failure sends control to the catch block and its
                // environment-seed fallback.
                throw new RuntimeException("empty TOTP seed returned from ATMS");
            }
            String totpVal = totpNow(seed);
            // The generated code is left out of the log on purpose of the message text, which
            // names only the variable.
            LOG.info("totp." + name + " TOTP generated (value hidden)");
            return totpVal;

        } catch (RuntimeException exc) {
            LOG.warning("ATMS TOTP lookup for totp." + name + " failed: " + exc);
            String seed = getenv("TESTMU_TOTP_" + name);
            if (seed != null && !seed.isEmpty()) return totpNow(seed);
            throw new TestmuConfigError(
                    "Variable {{totp." + name + "}} cannot be resolved: " +
                    "ATMS failed and no TESTMU_TOTP_" + name + " env var set", exc);
        }
    }

    // ---- ATMS REST helpers ----

    private Map<String, String> atmsAuthHeaders() {
        // Missing credentials become empty strings, so a Basic header is still sent and any
        // rejection shows up as a non-200 status.
        String username  = getenv("LT_USERNAME", "");
        String accessKey = getenv("LT_ACCESS_KEY", "");
        String encoded   = Base64.getEncoder().encodeToString(
                (username + ":" + accessKey).getBytes(StandardCharsets.UTF_8));
        Map<String, String> headers   = new LinkedHashMap<>();
        headers.put("Content-Type",  "application/json");
        headers.put("Authorization", "Basic " + encoded);
        return headers;
    }

    /**
     * Builds <ATMS_URL>/api/v1/variables/<name>?environment_id=<id>. A value that forms an invalid
     * URI makes URI.create throw IllegalArgumentException, which callers catch as a
     * RuntimeException like any other lookup failure.
     */
    Map<String, Object> atmsGetVariable(String variableName, int environmentId) {
        String atmsUrl = getenv("ATMS_URL", "");
        String url     = atmsUrl + "/api/v1/variables/" + variableName +
                         "?environment_id=" + environmentId;

        HttpRequest.Builder rb = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .GET();
        for (Map.Entry<String, String> e : atmsAuthHeaders().entrySet()) {
            rb.header(e.getKey(), e.getValue());
        }

        HttpResponse<String> response;
        try {
            // Any failure from send is wrapped in an unchecked exception so the callers' single
            // RuntimeException handler covers it.
            response = httpClient.send(rb.build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new RuntimeException("ATMS variable lookup failed: " + e.getMessage(), e);
        }

        // Only status 200 is accepted; other 2xx codes are treated as failures too.
        if (response.statusCode() != 200) {
            throw new RuntimeException(
                    "ATMS variable lookup failed (" + response.statusCode() + "): " +
                    response.body());
        }

        try {
            Map<String, Object> parsed = MAPPER.readValue(
                    response.body(), new TypeReference<Map<String, Object>>() {});
            // The body must be a JSON object whose "data" member is itself an object; that inner
            // map is what callers read value and is_persist from.
            Object data = parsed.get("data");
            if (!(data instanceof Map)) {
                throw new RuntimeException(
                        "ATMS response missing 'data' field: " + response.body());
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> dataMap = (Map<String, Object>) data;
            return dataMap;
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            throw new RuntimeException("ATMS response parse failed: " + e.getMessage(), e);
        }
    }

    /**
     * Same request and error handling as atmsGetVariable but on the totp path and with no
     * environment id.
     */
    String atmsGetTotpSeed(String variableName) {
        String atmsUrl = getenv("ATMS_URL", "");
        String url     = atmsUrl + "/api/v1/variables/totp/" + variableName;

        HttpRequest.Builder rb = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .GET();
        for (Map.Entry<String, String> e : atmsAuthHeaders().entrySet()) {
            rb.header(e.getKey(), e.getValue());
        }

        HttpResponse<String> response;
        try {
            response = httpClient.send(rb.build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new RuntimeException("ATMS TOTP seed lookup failed: " + e.getMessage(), e);
        }

        if (response.statusCode() != 200) {
            throw new RuntimeException(
                    "ATMS TOTP seed lookup failed (" + response.statusCode() + "): " +
                    response.body());
        }

        try {
            Map<String, Object> parsed = MAPPER.readValue(
                    response.body(), new TypeReference<Map<String, Object>>() {});
            Object data = parsed.get("data");
            // A non-null data member is turned into text whatever its JSON type; null gives "",
            // which resolveTotp treats as a failure.
            return (data != null) ? String.valueOf(data) : "";
        } catch (Exception e) {
            throw new RuntimeException("ATMS TOTP response parse failed: " + e.getMessage(), e);
        }
    }

    // No session values are kept, so the ATMS value is always used.
    private String sessionVariableValue(String name) {
        return null;
    }

    // ---- smart.X — built-in generated values ----

    private String resolveSmart(String name) {
        // Date and time values use the system default zone at the moment of the call, so two
        // placeholders in one string can straddle a minute or day boundary.
        LocalDateTime now = LocalDateTime.now();
        switch (name) {
            case "current_date":
                return now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            case "current_day":
                return now.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
            case "current_month_number":
                return now.format(DateTimeFormatter.ofPattern("MM"));
            case "current_year":
                return now.format(DateTimeFormatter.ofPattern("yyyy"));
            case "current_month":
                return now.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
            case "current_hour":
                return now.format(DateTimeFormatter.ofPattern("HH"));
            case "current_minute":
                return now.format(DateTimeFormatter.ofPattern("mm"));
            case "current_timestamp":
                return now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            case "current_timezone":
                return ZonedDateTime.now(ZoneId.systemDefault())
                        .format(DateTimeFormatter.ofPattern("zzz", Locale.ENGLISH));
            case "next_day":
                return now.toLocalDate().plusDays(1).format(DateTimeFormatter.ISO_LOCAL_DATE);
            case "previous_day":
                return now.toLocalDate().minusDays(1).format(DateTimeFormatter.ISO_LOCAL_DATE);
            case "start_of_week":
                // previousOrSame(MONDAY) and nextOrSame(SUNDAY) make a Monday-to-Sunday week that
                // contains today.
                return now.toLocalDate()
                        .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                        .format(DateTimeFormatter.ISO_LOCAL_DATE);
            case "end_of_week":
                return now.toLocalDate()
                        .with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY))
                        .format(DateTimeFormatter.ISO_LOCAL_DATE);
            case "start_of_month":
                return now.toLocalDate()
                        .withDayOfMonth(1)
                        .format(DateTimeFormatter.ISO_LOCAL_DATE);
            case "end_of_month":
                return now.toLocalDate()
                        .with(TemporalAdjusters.lastDayOfMonth())
                        .format(DateTimeFormatter.ISO_LOCAL_DATE);
            case "random_int":
                // The upper bound is exclusive, so the result is a three-digit number from 100 to
                // 999.
                return String.valueOf(ThreadLocalRandom.current().nextInt(100, 1000));
            case "random_float": {
                // The value is in [1, 100) and rounded to two decimals; trailing zeros are then
                // stripped and a bare '.' gets a "0" back, so 42.50 gives "42.5" and 7.00 gives
                // "7.0".
                double rawFloat = ThreadLocalRandom.current().nextDouble(1, 100);
                double rounded  = Math.round(rawFloat * 100.0) / 100.0;
                String formatted = String.format(Locale.US, "%.2f", rounded);
                formatted = formatted.replaceAll("0+$", "");
                if (formatted.endsWith(".")) {
                    formatted = formatted + "0";
                }
                return formatted;
            }
            case "random_string_8":
                return randomString(
                        "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", 8);
            case "random_string_56":
                return randomString(
                        "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", 56);
            case "random_email":
                return randomString("abcdefghijklmnopqrstuvwxyz0123456789", 10) + "@example.com";
            case "random_phone":
                // The bounds give exactly ten digits, from 1000000000 to 9999999999.
                return String.valueOf(ThreadLocalRandom.current().nextLong(1000000000L, 10000000000L));
            case "latitude":
                return "13.2257";
            case "longitude":
                return "77.5750";
            case "country":
                return "India";
            case "city":
                return "Doddaballapura";
            case "ip_address":
                return "203.0.113.88";
            case "user_name":
                return getenv("LT_USERNAME", "");
            case "os_type":
            // os_type and os read the same environment key.
            case "os":
                return getenv("smart_os", "");
            case "os_version":
                return getenv("smart_os_version", "");
            case "browser_name":
                return getenv("smart_browser_name", "");
            case "browser_version":
                return getenv("smart_browser_version", "");
            // Unknown smart names give "", which still counts as a namespace result, so var()
            // returns "" rather than the placeholder.
            default:
                return "";
        }
    }

    /**
     * Each character is drawn independently and uniformly from the alphabet, which must not be
     * empty.
     */
    private static String randomString(String alphabet, int len) {
        StringBuilder sb = new StringBuilder(len);
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        for (int i = 0; i < len; i++) {
            sb.append(alphabet.charAt(rnd.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    // ---- RFC 6238 TOTP (inline, no external dep) ----

    private static String totpNow(String base32Seed) {
        try {
            byte[] key        = base32Decode(base32Seed);
            // The counter is the number of whole 30-second steps since the Unix epoch; at 59
            // seconds it is 1, and at 60 it becomes 2.
            long counter      = (System.currentTimeMillis() / 1000L) / 30L;
            // The counter is written as 8 big-endian bytes, which is the message the HMAC is
            // computed over.
            byte[] data       = ByteBuffer.allocate(8).putLong(counter).array();

            Mac mac           = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] hash       = mac.doFinal(data);

            // The low 4 bits of the last byte give an offset of 0 to 15; with the 20-byte SHA-1
            // result, offset + 3 is at most 18, so all four reads stay in range.
            int offset        = hash[hash.length - 1] & 0x0F;
            // Masking the first byte with 0x7F clears the sign bit, so the 31-bit value is never
            // negative before the modulo.
            int binary        = ((hash[offset]     & 0x7F) << 24)
                              | ((hash[offset + 1] & 0xFF) << 16)
                              | ((hash[offset + 2] & 0xFF) << 8)
                              |  (hash[offset + 3] & 0xFF);

            // Taking the value modulo one million keeps six digits, and %06d zero-pads them, so
            // 4821 becomes "004821".
            int otp           = binary % 1_000_000;
            return String.format("%06d", otp);

        } catch (Exception e) {
            throw new TestmuConfigError("TOTP generation failed: " + e.getMessage(), e);
        }
    }

    private static byte[] base32Decode(String s) {
        final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        // Padding '=' and spaces are removed and the text is upper-cased, so lower-case seeds
        // decode the same way.
        String clean = s.replace("=", "").replace(" ", "").toUpperCase(Locale.ROOT);

        List<Byte> out = new ArrayList<>();
        int buffer = 0;
        int bits   = 0;

        for (char c : clean.toCharArray()) {
            int val = alphabet.indexOf(c);
            // Characters outside the alphabet are skipped silently rather than rejected.
            if (val < 0) continue;
            // Each character adds 5 bits; bits never passes 12 before a byte is taken, so only the
            // low 12 bits are read and older bits shifting off the top of the int do no harm.
            buffer = (buffer << 5) | val;
            bits  += 5;
            if (bits >= 8) {
                bits -= 8;
                // A byte is emitted once at least 8 bits are buffered; leftover bits at the end
                // are dropped, so 8 characters (40 bits) give exactly 5 bytes.
                out.add((byte) ((buffer >> bits) & 0xFF));
            }
        }

        byte[] result = new byte[out.size()];
        for (int i = 0; i < out.size(); i++) result[i] = out.get(i);
        return result;
    }

    // ---- compatibility aliases ----

    public Object getVariableValue(Object template) {
        // Same as var(template) with no default, so an unresolved whole template is returned
        // unchanged.
        return var(template);
    }

    public Object getVariableValue(Object template, Object variables) {
        return var(template);
    }

    public Object resolveVariable(Object name) {
        return resolveVariable(name, null);
    }

    /**
     * A template containing "{{" or "${" is resolved directly; otherwise the name is wrapped as
     * "{{name}}" and tried, and template is the result whenever nothing resolves.
     */
    public Object resolveVariable(Object name, Object template) {
        String templateStr = (template != null) ? String.valueOf(template) : "";

        if (templateStr.contains("{{") || templateStr.contains("${")) {
            try {
                return var(template);
            } catch (TestmuConfigError e) {
                // A namespace error gives back the unresolved template instead of propagating.
                return template;
            }
        }

        if (name != null && !"".equals(name)) {
            String wrapped = "{{" + name + "}}";
            Object resolved;
            try {
                // Wrapping in "{{" skips test params, which only the "${" style reads.
                resolved = var(wrapped);
            } catch (TestmuConfigError e) {
                return template;
            }
            // var() returns the wrapped string itself when nothing matched, so equality means
            // unresolved; a smart name that yields "" still counts as resolved.
            if (!wrapped.equals(resolved)) return resolved;
        }

        return template;
    }
}
