package io.github.galronia.testmu.selenium.internal;

import io.github.galronia.testmu.selenium.helpers.Find;
import io.github.galronia.testmu.selenium.helpers.SmartWait;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.openqa.selenium.ElementClickInterceptedException;
import org.openqa.selenium.ElementNotInteractableException;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * The shared runner used by every action in {@code testmu_selenium}.
 *
 * <p>
 * Glue helper that all actions funnel through. Owns the retry loop, the
 * auto-heal cascade dispatch, and the recoverable-exception filter.
 *
 * <p>
 * Each attempt locates the element with {@link Find}, builds a runner ctx
 * whose {@code frame_info} carries any heal-resolved frames, and dispatches
 * {@code runner.run(element, ctx)}. On success its value is returned. On a
 * recoverable exception (an instance of one of {@code spec.recoverable()})
 * {@link HealCascade#heal} is invoked when {@code autoheal} is {@code true}
 * and the next attempt uses the heal-relocated selectors; when
 * {@code autoheal} is off or the attempts are used up, the exception is
 * re-raised. Other exceptions propagate immediately.
 *
 * <p>
 * When the heal cascade returns coordinates (tier {@code COORDINATE}),
 * {@link ActionSpec#coordRunner()} is invoked with the resolved
 * {@code (x, y)} pair.
 *
 * <p>
 * The {@link #CURRENT_STEP} thread-local carries the active
 * {@link StepHandle}; before running the heal cascade {@link #runAction}
 * calls {@code markAutoHeal()} on it. {@code null} in standalone-action
 * mode (no step context).
 */
public final class ActionEngine {

    private static final Logger LOG = Logger.getLogger(ActionEngine.class.getName());

    private ActionEngine() {
    }

    /**
     * Contract for the per-step handle published on {@link #CURRENT_STEP}.
     * The autoheal path calls {@link #markAutoHeal()} before healing.
     */
    public interface StepHandle {
        void markAutoHeal();
    }

    /** Runner callback — receives the resolved element + the ctx map. */
    public interface ActionRunner {
        Object run(WebElement element, Map<String, Object> ctx);
    }

    /**
     * Coordinate runner — receives the driver, the resolved {@code (x, y)} pair,
     * and the ctx map. Runs when the heal cascade resolves a COORDINATE tier hit.
     */
    public interface CoordRunner {
        Object run(WebDriver driver, int x, int y, Map<String, Object> ctx);
    }

    /** Bundle of action-specific config consumed by {@link #runAction}. */
    public record ActionSpec(
            ActionRunner runner,
            Set<Class<? extends Throwable>> recoverable,
            CoordRunner coordRunner,
            String opType) {

        public ActionSpec(ActionRunner runner) {
            // The default spec has no coordRunner. DEFAULT_HEAL_TIERS includes COORDINATE, so a
            // coordinate heal result under these defaults ends in UnsupportedOperationException.
            this(runner, DEFAULT_RECOVERABLE, null, "click");
        }
    }

    /** Default heal-tier cascade, used when no tiers are given. */
    public static final List<HealTier> DEFAULT_HEAL_TIERS = List.of(HealTier.COORDINATE, HealTier.VISION_QUERY);

    /** Exception types that trigger retry and auto-heal by default. */
    public static final Set<Class<? extends Throwable>> DEFAULT_RECOVERABLE = Set.of(
            NoSuchElementException.class,
            StaleElementReferenceException.class,
            ElementClickInterceptedException.class,
            ElementNotInteractableException.class,
            TimeoutException.class);

    /**
     * Per-step handle of the current thread.
     * {@code null} outside a step (standalone action execution).
     */
    public static final ThreadLocal<StepHandle> CURRENT_STEP = new ThreadLocal<>();

    /**
     * Execute {@code spec.runner} with retry + auto-heal, using the default
     * tiers, autoheal on, 4 attempts and a 0.5 s retry delay.
     *
     * @param driver      Selenium WebDriver
     * @param spec        action-specific runner + {@code op_type} +
     *                    recoverable-exception set
     * @param primary     the agent's selector ladder
     * @param description raw {@code action.target} (carried for diagnostics and
     *                    the heal cascade)
     * @return whatever {@code spec.runner} returned on the success attempt
     */
    public static Object runAction(
            WebDriver driver, ActionSpec spec, List<Selector> primary, String description) {
        return runAction(driver, spec, primary, description, null, true, 4, 0.5, null, null);
    }

    public static Object runAction(
            WebDriver driver,
            ActionSpec spec,
            List<Selector> primary,
            String description,
            List<HealTier> healTiers,
            boolean autoheal,
            int maxAttempts,
            double retryDelay,
            SearchContext searchRoot) {
        return runAction(driver, spec, primary, description, healTiers, autoheal, maxAttempts, retryDelay,
                searchRoot, null);
    }

    /**
     * Execute {@code spec.runner} with retry + auto-heal.
     *
     * <p>
     * See class doc for the contract. Returns the runner's return value on
     * the happy path; raises on structural exceptions or when the failure is
     * recoverable but auto-heal is disabled or the attempts are exhausted.
     *
     * @param healTiers    tier ladder (defaults to
     *                     {@link #DEFAULT_HEAL_TIERS} when {@code null})
     * @param autoheal     master enable for the heal cascade
     * @param maxAttempts  number of attempts
     * @param retryDelay   seconds to sleep between attempts
     * @param searchRoot   optional search root
     * @param healCtxExtra extra entries added to the runner ctx
     * @return whatever the runner returned on the success attempt
     */
    public static Object runAction(
            WebDriver driver,
            ActionSpec spec,
            List<Selector> primary,
            String description,
            List<HealTier> healTiers,
            boolean autoheal,
            int maxAttempts,
            double retryDelay,
            SearchContext searchRoot,
            Map<String, Object> healCtxExtra) {
        // Tiers are handed to the cascade by enum name, for example "COORDINATE".
        List<String> tiers = new ArrayList<>();
        List<HealTier> resolvedTiers = healTiers == null ? DEFAULT_HEAL_TIERS : healTiers;
        for (HealTier t : resolvedTiers) {
            tiers.add(t.name());
        }

        LOG.info("    [AutoHeal] autoheal=" + autoheal);

        /*
         * Mutable selector + frame_info state. On the first pass these
         * come from the args; on retries they are replaced with the
         * heal-relocated values.
         */
        List<Selector> selector = primary;
        List<Object> frameInfo = null;
        RuntimeException firstExc = null;

        /* DOM-stability wait before the first lookup. */
        new SmartWait(driver).smartWait(false);

        // With maxAttempts 4, up to three heal cascades run; the fourth failure is thrown without
        // healing. A maxAttempts of 1 never heals, and 0 or less skips the loop entirely.
        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            LOG.info("    is_retry: " + (attempt > 0));

            try {
                WebElement el = Find.findElement(driver, selector, description, false, searchRoot);
                // A fresh ctx is built on every attempt. healCtxExtra entries are added last, so
                // keys named "driver" or "frame_info" in it override the built-in values.
                Map<String, Object> ctx = newCtx(driver, frameInfo, healCtxExtra);
                return spec.runner().run(el, ctx);
            } catch (RuntimeException exc) {
                // Non-recoverable failures leave before firstExc is recorded, so they never get
                // retry, heal or cause chaining.
                if (!isRecoverable(spec, exc)) {
                    throw exc;
                }
                if (firstExc == null) {
                    firstExc = exc;
                }
                // With autoheal off there is no retry at all, whatever maxAttempts is; the first
                // recoverable failure is thrown.
                if (!autoheal) {
                    throw exc;
                }
                if (attempt == maxAttempts - 1) {
                    // On the last attempt, the first failure is chained as the cause so it is not
                    // lost. This is skipped when exc is that same failure or already has a cause.
                    if (exc != firstExc && exc.getCause() == null) {
                        exc.initCause(firstExc);
                    }
                    throw exc;
                }

                LOG.info(String.format("    [retry] attempt %d/%d after %s: %s",
                        attempt + 1, maxAttempts, exc.getClass().getSimpleName(), exc.getMessage()));
                /*
                 * Mark the current active step (if any) as auto-healed; the
                 * heal cascade runs right below.
                 */
                StepHandle activeStep = CURRENT_STEP.get();
                // The step is marked before healing, even if the cascade then fails to relocate.
                if (activeStep != null) {
                    activeStep.markAutoHeal();
                }
                HealResult healResult = HealCascade.heal(
                        description,
                        selector,
                        frameInfo,
                        tiers,
                        exc,
                        driver,
                        null,
                        null,
                        spec.opType());

                // A coordinate hit ends the loop: coordRunner's result is returned directly, with
                // no further Find. Its exceptions are thrown from inside the catch block, so they
                // are never retried.
                if (healResult.coordinates() != null) {
                    int[] coords = healResult.coordinates();
                    LOG.info("    [AutoHeal] relocated via " + healResult.tierUsed()
                            + " -> coordinates [" + coords[0] + ", " + coords[1] + "]");
                    if (spec.coordRunner() == null) {
                        // This is also thrown from inside the catch, so the remaining attempts are
                        // abandoned.
                        throw new UnsupportedOperationException(
                                "heal cascade resolved to coordinates [" + coords[0] + ", " + coords[1]
                                        + "] via tier '" + healResult.tierUsed()
                                        + "', but spec has no coordRunner. "
                                        + "Either provide one on ActionSpec or drop COORDINATE from tiers.");
                    }
                    Map<String, Object> ctx = newCtx(driver, healResult.frameInfo(), healCtxExtra);
                    return spec.coordRunner().run(driver, coords[0], coords[1], ctx);
                }

                List<Selector> healed = healResult.selectors();
                if (healed != null) {
                    for (Selector s : healed) {
                        // This check runs before the selectors are adopted, so a placeholder never
                        // reaches Find.
                        if (s.selector() != null && s.selector().startsWith("coord:")) {
                            throw new IllegalArgumentException(
                                    "HealResult.selectors contains synthetic 'coord:' placeholder: "
                                            + s + ". COORDINATE tier must use HealResult.coordinates instead.");
                        }
                    }
                }
                // The selectors and frame info are replaced together, so the next attempt's ctx
                // frames match the relocated selectors.
                selector = healed;
                frameInfo = healResult.frameInfo();
                List<String> relocatedSelectors = new ArrayList<>();
                if (healed != null) {
                    for (Selector s : healed) {
                        relocatedSelectors.add(s.selector());
                    }
                }
                LOG.info("    [AutoHeal] relocated via " + healResult.tierUsed()
                        + " -> " + relocatedSelectors);
                // The delay applies only between attempts that follow a selector relocation, never
                // before the first attempt or on the coordinate path.
                sleep(retryDelay);
            }
        }

        /*
         * Reached only when maxAttempts is not positive; every attempt
         * otherwise returns or throws.
         */
        throw new IllegalStateException("runAction loop exhausted without result or exception");
    }

    // -----------------------------------------------------------------
    // helpers
    // -----------------------------------------------------------------

    private static Map<String, Object> newCtx(WebDriver driver, List<Object> frameInfo,
            Map<String, Object> kwargs) {
        Map<String, Object> ctx = new LinkedHashMap<>();
        ctx.put("driver", driver);
        ctx.put("frame_info", frameInfo);
        if (kwargs != null) {
            ctx.putAll(kwargs);
        }
        return ctx;
    }

    private static boolean isRecoverable(ActionSpec spec, RuntimeException exc) {
        for (Class<? extends Throwable> t : spec.recoverable()) {
            // isInstance also matches subclasses. An empty recoverable set makes every failure
            // propagate immediately.
            if (t.isInstance(exc)) {
                return true;
            }
        }
        return false;
    }

    private static void sleep(double seconds) {
        // Zero or negative delays skip sleeping, which also keeps a negative value away from
        // Thread.sleep.
        if (seconds <= 0) {
            return;
        }
        try {
            // The cast truncates: 0.5 becomes 500 ms, and 0.0004 becomes 0 ms.
            Thread.sleep((long) (seconds * 1000));
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the loop still proceeds to its next attempt.
            Thread.currentThread().interrupt();
        }
    }
}
