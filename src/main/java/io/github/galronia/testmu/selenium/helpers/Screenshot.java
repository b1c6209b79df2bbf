package io.github.galronia.testmu.selenium.helpers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chromium.HasCdp;
import org.openqa.selenium.remote.Command;
import org.openqa.selenium.remote.CommandExecutor;
import org.openqa.selenium.remote.CommandInfo;
import org.openqa.selenium.remote.HttpCommandExecutor;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.http.HttpMethod;

/**
 * In-process screenshot helpers using Selenium 4 and CDP.
 *
 * <p>The viewport screenshot has two branches:
 * <ul>
 *   <li>iOS (platformName=ios): Appium synthetic ``mobile: viewportScreenshot``.
 *   <li>Everything else: native ``TakesScreenshot``.
 * </ul>
 *
 * <p>Full-page capture uses CDP directly:
 * <pre>
 *   Emulation.setDeviceMetricsOverride
 *   Page.captureScreenshot  (captureBeyondViewport)
 *   Emulation.clearDeviceMetricsOverride
 * </pre>
 */
public final class Screenshot {

  private static final Logger LOG = Logger.getLogger(Screenshot.class.getName());

  private Screenshot() {}

  /**
   * Capture a browser screenshot as a base64-encoded PNG.
   *
   * <p>Platform-specific handling:
   * <ul>
   *   <li>iOS: retrieves the native screenshot via the ``mobile: viewportScreenshot``
   *       script (Appium synthetic command — not real CDP).
   *   <li>Everything else: native ``TakesScreenshot``.
   * </ul>
   */
  public static String getBrowserScreenshotAsBase64(WebDriver driver) {
    String platform = platformName(driver);
    // platformName is lowercased, so "iOS" matches. Drivers that are not remote report "" and go
    // straight to the native call.
    if ("ios".equals(platform)) {
      try {
        Object result =
            ((JavascriptExecutor) driver).executeScript("mobile: viewportScreenshot");
        // An empty or non-string result falls through to the native screenshot, the same as an
        // exception does.
        if (result instanceof String s && !s.isEmpty()) {
          return s;
        }
      } catch (Exception e) {
        LOG.warning("Error getting mobile device screenshot: " + e.getMessage());
      }
    }
    // Web, desktop, and anything else — native WebDriver call.
    return ((TakesScreenshot) driver).getScreenshotAs(OutputType.BASE64);
  }

  /**
   * Capture a full page screenshot using unified CDP commands.
   *
   * <p>Workflow:
   * <ol>
   *   <li>Get full page dimensions via JavaScript
   *   <li>Compute the deviceScaleFactor that fits the page into 1024px wide and apply it
   *       with {@code Emulation.setDeviceMetricsOverride}
   *   <li>Use {@code Page.captureScreenshot} with {@code captureBeyondViewport=true}
   *   <li>Clean up with {@code Emulation.clearDeviceMetricsOverride}
   * </ol>
   *
   * @param driver Selenium WebDriver (must surface CDP via {@link HasCdp} or be a
   *     {@link RemoteWebDriver})
   * @return Base64-encoded PNG string
   */
  public static String captureFullPageScreenshot(WebDriver driver) {
    JavascriptExecutor js = (JavascriptExecutor) driver;

    Map<?, ?> metrics =
        (Map<?, ?>) js.executeScript(
            "return {"
                + "width: Math.max(document.body.scrollWidth, document.documentElement.scrollWidth),"
                + "height: Math.max(document.body.scrollHeight, document.documentElement.scrollHeight)"
                + "}");
    // Script numbers come back as Long or Double, so they are read through Number.
    int pageWidth = ((Number) metrics.get("width")).intValue();
    int pageHeight = ((Number) metrics.get("height")).intValue();
    // This scale maps the page width to 1024 px: a width of 2048 gives 0.5, and 512 gives 2.0.
    // Math.max keeps a zero width from dividing by zero.
    double deviceScaleFactor = 1024.0 / Math.max(pageWidth, 1);
    LOG.info(
        String.format(
            "Page dimensions - Width: %d, Height: %d, Device Scale Factor: %.4f",
            pageWidth, pageHeight, deviceScaleFactor));

    Map<String, Object> overrideParams = new LinkedHashMap<>();
    // The emulated viewport takes the full page size, so the capture covers the whole page.
    overrideParams.put("width", pageWidth);
    overrideParams.put("height", pageHeight);
    overrideParams.put("deviceScaleFactor", deviceScaleFactor);
    overrideParams.put("mobile", false);
    executeCdp(driver, "Emulation.setDeviceMetricsOverride", overrideParams);

    try {
      // A 500 ms pause between the override and the capture. An interrupt ends it early and
      // restores the flag.
      Thread.sleep(500);
    } catch (InterruptedException ie) {
      Thread.currentThread().interrupt();
    }

    Map<String, Object> screenshotParams = new LinkedHashMap<>();
    screenshotParams.put("format", "png");
    screenshotParams.put("fromSurface", true);
    screenshotParams.put("captureBeyondViewport", true);
    Map<?, ?> screenshotResult;
    try {
      screenshotResult = (Map<?, ?>) executeCdp(driver, "Page.captureScreenshot", screenshotParams);
    } finally {
      // Cleared only after the capture, because the capture depends on the override being in
      // effect; a failed capture clears it too.
      executeCdp(driver, "Emulation.clearDeviceMetricsOverride", new LinkedHashMap<>());
    }

    // "data" holds the base64 PNG returned by Page.captureScreenshot.
    return (String) screenshotResult.get("data");
  }

  /**
   * Execute a CDP command via the active driver.
   *
   * <p>Dispatch order:
   * <ol>
   *   <li>{@link HasCdp} — Selenium-bundled CDP support.
   *   <li>{@link RemoteWebDriver} with {@code platformName=android} — the
   *       {@code /goog/cdp/execute} route.
   *   <li>{@link RemoteWebDriver} with anything else — the
   *       {@code /chromium/send_command_and_get_result} route.
   * </ol>
   *
   * @param driver active WebDriver
   * @param cmd  CDP method (e.g. {@code "Page.captureScreenshot"})
   * @param params CDP parameters — may be null/empty
   * @return the CDP command's response value (typically a Map)
   */
  public static Object executeCdp(
      WebDriver driver, String cmd, Map<String, Object> params) {
    // Checked first, so drivers with built-in CDP never use the remote passthrough.
    if (driver instanceof HasCdp) {
      return ((HasCdp) driver).executeCdpCommand(cmd, params);
    }
    if (driver instanceof RemoteWebDriver remoteDriver) {
      return remoteCdpPassthrough(remoteDriver, cmd, params);
    }
    throw new UnsupportedOperationException(
        "executeCdp requires a CDP-capable driver (HasCdp) or a RemoteWebDriver; got: "
            + driver.getClass().getName());
  }

  // ------------------------------------------------------------------------
  // Remote CDP passthrough — CDP routed by the remote server.
  //
  // The route is chosen by *platformName* (lowercase), so ``"Android"`` /
  // ``"android"`` / ``"ANDROID"`` all hit the goog-vendor route.
  // ------------------------------------------------------------------------

  /**
   * Sender hook; defaults to {@link #sendViaCommandExecutor}.
   */
  @FunctionalInterface
  interface CdpPassthroughSender {
    Object send(RemoteWebDriver driver, String endpointTemplate, Map<String, Object> body);
  }

  /**
   * Static and shared by all threads. Replacing it changes how every later passthrough is sent.
   */
  static CdpPassthroughSender cdpPassthroughSender = Screenshot::sendViaCommandExecutor;

  /** Command name registered on the executor. */
  private static final String CDP_PASSTHROUGH_COMMAND = "testmuCdpPassthrough";

  /**
   * Route a CDP command through the remote server's vendor extension.
   *
   * @param driver  active RemoteWebDriver
   * @param cmd     CDP method (e.g. {@code "Page.captureScreenshot"})
   * @param params  CDP parameters — may be null/empty
   * @return the CDP command's response value (typically a Map)
   */
  static Object remoteCdpPassthrough(
      RemoteWebDriver driver, String cmd, Map<String, Object> params) {
    String platform = platformName(driver);
    // Only "android" (any case, via platformName) takes the goog route. Everything else, including
    // no platform, takes the chromium route.
    String endpointTemplate =
        "android".equals(platform)
            ? "/session/:sessionId/goog/cdp/execute"
            : "/session/:sessionId/chromium/send_command_and_get_result";

    Map<String, Object> body = new LinkedHashMap<>();
    body.put("cmd", cmd);
    // Null params are sent as an empty JSON object.
    body.put("params", params != null ? params : new LinkedHashMap<>());
    return cdpPassthroughSender.send(driver, endpointTemplate, body);
  }

  private static Object sendViaCommandExecutor(
      RemoteWebDriver driver, String endpointTemplate, Map<String, Object> body) {
    CommandExecutor executor = driver.getCommandExecutor();
    HttpCommandExecutor httpExecutor = unwrapHttpExecutor(executor);
    if (httpExecutor == null) {
      throw new UnsupportedOperationException(
          "CDP passthrough could not resolve an HttpCommandExecutor from: "
              + executor.getClass().getName());
    }

    try {
      // defineCommand is not public, so it is reached by reflection.
      Method defineCommand =
          HttpCommandExecutor.class.getDeclaredMethod(
              "defineCommand", String.class, CommandInfo.class);
      defineCommand.setAccessible(true);
      // Re-registering the same command name points it at this call's template. The lock
      // serializes registration on one executor; the execute below runs outside it.
      synchronized (httpExecutor) {
        defineCommand.invoke(
            httpExecutor,
            CDP_PASSTHROUGH_COMMAND,
            new CommandInfo(endpointTemplate, HttpMethod.POST));
      }
      Response response =
          executor.execute(new Command(driver.getSessionId(), CDP_PASSTHROUGH_COMMAND, body));
      return response.getValue();
    } catch (ReflectiveOperationException | IOException e) {
      throw new RuntimeException(
          "CDP passthrough request failed (" + endpointTemplate + "): " + e.getMessage(), e);
    }
  }

  /**
   * Find the {@link HttpCommandExecutor} inside a {@link CommandExecutor} chain.
   *
   * <p>Walks the chain generically: it follows whichever field holds a
   * {@link CommandExecutor}, stopping at the first executor that <em>is</em> an
   * HTTP executor. Returns {@code null} if none is found.
   */
  static HttpCommandExecutor unwrapHttpExecutor(CommandExecutor executor) {
    // The identity set stops the walk if delegates form a cycle; a cycle ends with null.
    Set<CommandExecutor> seen =
        Collections.newSetFromMap(new IdentityHashMap<>());
    CommandExecutor current = executor;
    while (current != null && seen.add(current)) {
      if (current instanceof HttpCommandExecutor http) {
        return http;
      }
      current = delegateOf(current);
    }
    return null;
  }

  /** The {@link CommandExecutor} nested inside {@code executor}, or {@code null}. */
  private static CommandExecutor delegateOf(CommandExecutor executor) {
    // Superclasses are walked too, because the delegate field may be declared on a parent class.
    for (Class<?> c = executor.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        if (CommandExecutor.class.isAssignableFrom(field.getType())) {
          try {
            // Module access rules can make setAccessible throw a RuntimeException, so that is
            // caught as well.
            field.setAccessible(true);
            Object value = field.get(executor);
            // Null fields and references back to the same executor are skipped.
            if (value instanceof CommandExecutor delegate && delegate != executor) {
              return delegate;
            }
          } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Inaccessible field — try the next one.
          }
        }
      }
    }
    return null;
  }

  private static String platformName(WebDriver driver) {
    if (driver instanceof RemoteWebDriver rwd) {
      Object pn = rwd.getCapabilities().getCapability("platformName");
      return pn == null ? "" : String.valueOf(pn).toLowerCase();
    }
    return "";
  }
}
