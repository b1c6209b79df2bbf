package io.github.galronia.testmu.selenium.helpers;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.galronia.testmu.selenium.internal.VarStore;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Access to the HAR captured by the network proxy.
 *
 * <p>Queries the proxy's HTTP API ({@code /logs} and {@code /logs/entry}) directly over
 * {@code java.net.http}.
 *
 * <p>{@link #networkQuery} returns a plain map of the captured HAR entry.
 */
public class Network {

  private static final Logger LOG = Logger.getLogger(Network.class.getName());

  private static final ObjectMapper MAPPER = new ObjectMapper();
  /**
   * One client is shared by every instance and every request. Per-request timeouts are set in
   * getJson.
   */
  private static final HttpClient HTTP = HttpClient.newHttpClient();

  /**
   * After stripping, the whole operand must be "{{...}}". "{{resp.status}}" captures
   * "resp.status", but "x {{a}}" does not match.
   */
  private static final Pattern OPERAND_RE = Pattern.compile("^\\{\\{(.+?)\\}\\}$");

  private final String harBase;

  /** Default base URL for the HAR API (loopback). */
  public Network() {
    this("http://127.0.0.1:8181");
  }

  /** Uses the given HAR API base URL. */
  public Network(String harBase) {
    this.harBase = harBase;
  }

  // ------------------------------------------------------------------------
  // network_query
  // ------------------------------------------------------------------------

  /** Overload with no log id, a 2s polling interval and a 10s budget. */
  public Map<String, Object> networkQuery(String method, String url, int matchIndex) {
    return networkQuery(method, url, matchIndex, null, 2, 10);
  }

  /**
   * Query the HAR for a matching entry.
   *
   * @param method         HTTP method to match (e.g. {@code "POST"}).
   * @param url            URL to match (exact).
   * @param matchIndex     1-based: which match to return when multiple match.
   * @param networkLogId   Optional HAR entry id; looked up directly via
   *     {@code GET /logs/entry?id=...} before falling back to polling.
   * @param pollingInterval Seconds between retry attempts.
   * @param maxPollingTime  Seconds total budget before returning empty.
   * @return Map with the matched HAR entry, or empty map if no match.
   */
  public Map<String, Object> networkQuery(
      String method,
      String url,
      int matchIndex,
      String networkLogId,
      int pollingInterval,
      int maxPollingTime) {
    LOG.info("    [network_query] starting — method=" + method
        + ", url=" + safePrefix(url, 80)
        + ", index=" + matchIndex
        + ", network_log_id=" + networkLogId);

    // Direct lookup by log id when one is given.
    if (networkLogId != null && !networkLogId.isEmpty()) {
      // Any failure of the lookup by id is logged and falls through to polling instead of failing
      // the query. This includes a transport error or an unparsable body.
      try {
        Map<String, Object> data = getJson(harBase + "/logs/entry?id=" + networkLogId);
        Map<String, Object> entry = asMap(data.get("entry"));
        if (!entry.isEmpty()) {
          LOG.info("    [network_query] found entry by network_log_id=" + networkLogId);
          return decodeHarEntry(entry);
        }
        LOG.info("    [network_query] entry not found by network_log_id, falling "
            + "back to polling");
      } catch (Exception exc) {
        LOG.info("    [network_query] network_log_id lookup failed: " + exc
            + ", falling back to polling");
      }
    }

    int numTries = 0;
    // pollingInterval must be above zero, or this division throws ArithmeticException. Integer
    // division: 10 / 2 gives 5 attempts and 10 / 3 gives 3. A budget smaller than the interval
    // gives 0 attempts and an immediate empty result.
    int maxTries = maxPollingTime / pollingInterval;
    while (numTries < maxTries) {
      numTries += 1;
      LOG.info("    [network_query] polling attempt " + numTries + "/" + maxTries);
      try {
        Map<String, Object> data = getJson(harBase + "/logs");
        List<Object> entries = asList(asMap(data.get("log")).get("entries"));
        LOG.info("    [network_query] HAR has " + entries.size()
            + " entries, matching method=" + method + " url=" + safePrefix(url, 60));
        int matchCount = 0;
        for (Object entryObj : entries) {
          Map<String, Object> entry = asMap(entryObj);
          Map<String, Object> request = asMap(entry.get("request"));
          Object reqMethod = request.get("method");
          Object reqUrl = request.get("url");
          // Method and URL must match exactly and case-sensitively. Matches are counted in HAR
          // entry order.
          if (method.equals(reqMethod) && url.equals(reqUrl)) {
            matchCount += 1;
            // matchIndex is 1-based. A value of 0 or below never matches, so the loop runs out its
            // whole budget.
            if (matchCount == matchIndex) {
              // Prefer the full entry fetched by id when the entry has one.
              String entryId = String.valueOf(entry.getOrDefault("_id", ""));
              LOG.info("    [network_query] matched at match_index=" + matchCount
                  + ", entry_id=" + entryId);
              if (entryId != null && !entryId.isEmpty()) {
                // If this fetch throws, the catch below counts the attempt as failed and polling
                // retries. The list entry is not returned in that case.
                Map<String, Object> fullData = getJson(
                    harBase + "/logs/entry?id=" + entryId);
                Map<String, Object> fullEntry = asMap(fullData.get("entry"));
                if (!fullEntry.isEmpty()) {
                  LOG.info("    [network_query] fetched full entry for id=" + entryId);
                  return decodeHarEntry(fullEntry);
                }
              }
              // Used when the entry has no id, or when the lookup by id came back without an
              // entry.
              return decodeHarEntry(entry);
            }
          }
        }
      } catch (Exception exc) {
        // Errors are only logged, and each one still uses up an attempt.
        LOG.info("    [network_query] polling error: " + exc);
      }
      // This also sleeps after the last attempt. An unmatched query therefore takes about maxTries
      // * pollingInterval seconds, plus request time.
      sleep(pollingInterval);
    }
    LOG.info("    [network_query] no match found after " + maxTries + " attempts");
    return new LinkedHashMap<>();
  }

  void sleep(long seconds) {
    try {
      Thread.sleep(Duration.ofSeconds(seconds).toMillis());
    } catch (InterruptedException e) {
      // The flag stays set, so every later sleep returns at once and the remaining attempts run
      // back to back.
      Thread.currentThread().interrupt();
    }
  }

  /** Minimal GET + JSON-parse helper. */
  private Map<String, Object> getJson(String url) {
    try {
      HttpRequest req = HttpRequest.newBuilder()
          .uri(URI.create(url))
          .timeout(Duration.ofSeconds(30))
          .GET()
          .build();
      HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
      return asMap(MAPPER.readValue(resp.body(), Object.class));
    } catch (Exception e) {
      // Every failure surfaces as this RuntimeException carrying the URL. That includes the 30 s
      // timeout and an unparsable body; an interrupt keeps the thread's interrupt flag set.
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      throw new RuntimeException("HAR GET failed: " + url, e);
    }
  }

  /** Parses JSON response and request bodies in place. Mutates and returns the entry. */
  @SuppressWarnings("unchecked")
  public Map<String, Object> decodeHarEntry(Map<String, Object> entry) {
    // Response body.
    Map<String, Object> respContent = asMap(asMap(entry.get("response")).get("content"));
    // This is a substring test, so "application/json; charset=utf-8" matches. A missing mimeType
    // becomes "null" and skips decoding.
    if (String.valueOf(respContent.get("mimeType")).contains("application/json")) {
      String respText = respContent.get("text") == null ? "" : String.valueOf(respContent.get("text"));
      if ("base64".equals(respContent.get("encoding")) && !respText.isEmpty()) {
        try {
          // Invalid base64 keeps the raw text, which the parse below then tries as it is.
          respText = new String(Base64.getDecoder().decode(respText), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
          // leave raw
        }
      }
      // An empty JSON body becomes an empty map.
      if (!respText.isEmpty()) {
        try {
          // "text" is replaced by the parsed value (map, list, number or string), so callers read
          // structured JSON. Unparsable text stays a string.
          respContent.put("text", MAPPER.readValue(respText, Object.class));
        } catch (Exception ignored) {
          // leave text as string
        }
      } else {
        respContent.put("text", new LinkedHashMap<String, Object>());
      }
    }
    // Request body.
    Map<String, Object> reqPost = asMap(asMap(entry.get("request")).get("postData"));
    // Same decoding as the response body, applied to the request's postData.
    if (String.valueOf(reqPost.get("mimeType")).contains("application/json")) {
      String reqText = reqPost.get("text") == null ? "" : String.valueOf(reqPost.get("text"));
      if ("base64".equals(reqPost.get("encoding")) && !reqText.isEmpty()) {
        try {
          reqText = new String(Base64.getDecoder().decode(reqText), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
      }
      if (!reqText.isEmpty()) {
        try {
          reqPost.put("text", MAPPER.readValue(reqText, Object.class));
        } catch (Exception ignored) {
        }
      } else {
        reqPost.put("text", new LinkedHashMap<String, Object>());
      }
    }
    return entry;
  }

  // ------------------------------------------------------------------------
  // network_assertion — tree evaluator over the VarStore variables.
  // ------------------------------------------------------------------------

  /**
   * Evaluate an assertion tree against the {@link VarStore}.
   *
   * <p>Returns {@code true} on match; throws {@link AssertionError} on mismatch.
   */
  @SuppressWarnings("unchecked")
  public boolean evaluateNetworkAssertion(Map<String, Object> assertionTree) {
    // Operands resolve against the process-wide VarStore as it stands at call time.
    Map<String, Object> variables = VarStore.shared().variables();
    LOG.info("    [network_assertion] evaluating operator="
        + assertionTree.getOrDefault("operator", "?")
        + " operands=" + asList(assertionTree.get("operands")).size());
    boolean result = evaluateNode(assertionTree, variables);
    LOG.info("    [network_assertion] result=" + (result ? "PASS" : "FAIL"));
    // Never returns false: a failing tree throws, with the whole tree in the message.
    if (!result) {
      throw new AssertionError("Network assertion failed: " + assertionTree);
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  private boolean evaluateNode(Map<String, Object> node, Map<String, Object> variables) {
    // Operators are case-insensitive. A missing operator becomes "" and ends in the default
    // branch.
    String op = String.valueOf(node.getOrDefault("operator", "")).toLowerCase();
    if (op.equals("and") || op.equals("or")) {
      List<Object> operands = asList(node.get("operands"));
      // An empty "and" is true and an empty "or" is false. Every operand is evaluated, with no
      // short-circuit.
      boolean combined = op.equals("and");
      for (Object operand : operands) {
        // A non-map operand becomes an empty node, which evaluates to false.
        boolean r = evaluateNode(asMap(operand), variables);
        if (op.equals("and")) {
          combined = combined && r;
        } else {
          combined = combined || r;
        }
      }
      return combined;
    }
    Object left = resolveOperand(node.get("left_operand"), variables);
    Object right = resolveOperand(node.get("right_operand"), variables);
    // The string operators compare these forms. Integer 200 matches "200", but Double 200.0 gives
    // "200.0" and does not.
    String leftStr = stringify(left);
    String rightStr = stringify(right);

    return switch (op) {
      case "equals" -> leftStr.equals(rightStr);
      case "not_equals" -> !leftStr.equals(rightStr);
      case "contains" -> leftStr.contains(rightStr);
      case "not_contains" -> !leftStr.contains(rightStr);
      // Numeric operators take the resolved values, not the strings above.
      case "greater_than" -> numericCompare(left, right, "gt");
      case "greater_than_or_equal" -> numericCompare(left, right, "ge");
      case "less_than" -> numericCompare(left, right, "lt");
      case "less_than_or_equal" -> numericCompare(left, right, "le");
      case "start_with" -> leftStr.startsWith(rightStr);
      case "end_with" -> leftStr.endsWith(rightStr);
      default -> {
        LOG.warning("    [network_assertion] unknown operator '" + op + "'");
        yield false;
      }
    };
  }

  /** Resolves {{var.path.to.field}} tokens against the variables. */
  @SuppressWarnings("unchecked")
  private Object resolveOperand(Object operand, Map<String, Object> variables) {
    if (operand instanceof Map<?, ?> m) {
      // A map operand resolves to its first key.
      operand = m.isEmpty() ? "" : String.valueOf(m.keySet().iterator().next());
    }
    String text = String.valueOf(operand == null ? "" : operand).strip();
    Matcher match = OPERAND_RE.matcher(text);
    if (!match.matches()) {
      // Operands that are not tokens come back unchanged, without the strip.
      return operand;
    }
    String path = match.group(1);
    // Limit 2 splits "resp.body.id" into "resp" and "body.id".
    String[] parts = path.split("\\.", 2);
    String varName = parts[0];
    if (!variables.containsKey(varName)) {
      // An unknown variable leaves the literal "{{...}}" text as the operand.
      return operand;
    }
    Object value = variables.get(varName);
    if (parts.length > 1) {
      for (String key : parts[1].split("\\.")) {
        if (!(value instanceof Map<?, ?> m2)) {
          // Stepping into a non-map, or a missing key below, yields "". A missing field therefore
          // compares equal to "", not to "None".
          return "";
        }
        value = ((Map<String, Object>) m2).getOrDefault(key, "");
      }
    }
    return value;
  }

  private static String stringify(Object value) {
    if (value == null) {
      // Null renders as "None" and booleans as "True"/"False". Expected values must use these
      // spellings.
      return "None";
    }
    if (value instanceof Boolean b) {
      return b.booleanValue() ? "True" : "False";
    }
    return String.valueOf(value);
  }

  private static boolean numericCompare(Object left, Object right, String op) {
    double l;
    double r;
    try {
      l = toDouble(left);
      r = toDouble(right);
    } catch (NumberFormatException | NullPointerException e) {
      return false;
    }
    return switch (op) {
      case "gt" -> l > r;
      case "ge" -> l >= r;
      case "lt" -> l < r;
      case "le" -> l <= r;
      default -> false;
    };
  }

  private static double toDouble(Object v) {
    if (v instanceof Number n) {
      return n.doubleValue();
    }
    if (v == null) {
      throw new NullPointerException("null operand");
    }
    // parseDouble also accepts forms like "1e3" and "NaN". Any comparison with NaN is false.
    return Double.parseDouble(String.valueOf(v).strip());
  }

  // ------------------------------------------------------------------------
  // Type helpers
  // ------------------------------------------------------------------------

  @SuppressWarnings("unchecked")
  private static Map<String, Object> asMap(Object o) {
    if (o instanceof Map) {
      return (Map<String, Object>) o;
    }
    // The fresh map is not attached to o, so writes to it are lost.
    return new LinkedHashMap<>();
  }

  @SuppressWarnings("unchecked")
  private static List<Object> asList(Object o) {
    if (o instanceof List) {
      return (List<Object>) o;
    }
    // The empty list is immutable; callers only iterate.
    return Collections.emptyList();
  }

  private static String safePrefix(String s, int n) {
    if (s == null) {
      return "null";
    }
    return s.length() <= n ? s : s.substring(0, n);
  }
}
