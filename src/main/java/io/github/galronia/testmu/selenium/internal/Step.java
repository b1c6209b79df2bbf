package io.github.galronia.testmu.selenium.internal;

import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Step context.
 *
 * <pre>{@code
 * Step.step("Verify login flow", info -> {
 *     // actions
 * });
 * }</pre>
 *
 * <p>Per-step config:
 * <ul>
 *   <li>{@code timeoutMs} is carried on the {@link StepInfo} for the step's actions.</li>
 *   <li>{@code onFailure=FAIL} (default) re-raises so the enclosing test fails.</li>
 *   <li>{@code onFailure=CONTINUE} swallows the error, logs a warning, and
 *       lets the next step run.</li>
 * </ul>
 */
public final class Step implements AutoCloseable {
    private static final Logger LOG = Logger.getLogger(Step.class.getName());

    /** Per-step values handed to the body lambda — also seen by {@link ActionEngine} via the thread-local. */
    public static final class StepInfo implements ActionEngine.StepHandle {
        public final String description;
        public final Integer timeoutMs;          // null = no per-step override
        public final OnFailure onFailure;
        /** Set to {@code true} via {@link #markAutoHeal()} when an action inside this step was healed. */
        public boolean autoHeal = false;

        public StepInfo(String description, Integer timeoutMs, OnFailure onFailure) {
            this.description = description;
            this.timeoutMs = timeoutMs;
            this.onFailure = onFailure;
        }

        @Override
        public void markAutoHeal() {
            this.autoHeal = true;
        }
    }

    private static final ThreadLocal<StepInfo> CURRENT_STEP = new ThreadLocal<>();
    /**
     * Increments and resets happen under the Step.class lock. volatile lets getStepCount read the
     * latest value without locking. The counter is shared by all threads.
     */
    private static volatile int stepCounter = 0;

    private final StepInfo info;
    private final int n;
    private boolean closed = false;

    private Step(StepInfo info, int n) {
        this.info = info;
        this.n = n;
    }

    public static synchronized void resetStepCounter() {
        stepCounter = 0;
    }

    public static int getStepCount() {
        return stepCounter;
    }

    /** Returns the active step's {@link StepInfo}, or {@code null} outside any step. */
    public static StepInfo currentStep() {
        return CURRENT_STEP.get();
    }

    /** Overload with no per-step overrides. */
    public static void step(String description, Consumer<StepInfo> body) {
        step(description, null, OnFailure.FAIL, body);
    }

    /**
     * Run a step body. Always logs the {@code [STEP n] desc} line
     * and the matching {@code [STEP n] end ...} line on exit.
     */
    public static void step(String description,
                            Integer timeoutMs,
                            OnFailure onFailure,
                            Consumer<StepInfo> body) {
        int n;
        synchronized (Step.class) {
            stepCounter++;
            // n is read inside the lock, so each step gets its own number even when steps run
            // concurrently.
            n = stepCounter;
        }
        LOG.info("  [STEP " + n + "] " + description);
        // A null onFailure is treated as FAIL.
        StepInfo info = new StepInfo(description, timeoutMs, (onFailure != null) ? onFailure : OnFailure.FAIL);
        // Both outer values are saved so a nested step restores the enclosing step on exit instead
        // of clearing it.
        StepInfo previous = CURRENT_STEP.get();
        ActionEngine.StepHandle previousHandle =
                ActionEngine.CURRENT_STEP.get();
        CURRENT_STEP.set(info);
        // The same StepInfo goes into both thread-locals, so markAutoHeal called through
        // ActionEngine shows in the end log line.
        ActionEngine.CURRENT_STEP.set(info);
        String status = "passed";
        try {
            body.accept(info);
        } catch (RuntimeException | Error e) {
            status = "failed";
            // Under CONTINUE, Errors such as AssertionError are swallowed too. The end line still
            // logs status=failed.
            if (info.onFailure == OnFailure.CONTINUE) {
                LOG.log(Level.WARNING, "step '" + description + "' failed (on_failure=continue): " + e);
                // swallow — let the next step run
            } else {
                throw e;
            }
        } finally {
            LOG.info("  [STEP " + n + "] end name='" + description + "' status=" + status
                    + " auto_heal=" + info.autoHeal);
            // With no outer step the value is removed, so the thread holds no step after the
            // outermost one ends.
            if (previous != null) {
                CURRENT_STEP.set(previous);
            } else {
                CURRENT_STEP.remove();
            }
            if (previousHandle != null) {
                ActionEngine.CURRENT_STEP.set(previousHandle);
            } else {
                ActionEngine.CURRENT_STEP.remove();
            }
        }
    }

    @Override
    public void close() {
        // Only a flag is flipped, and a second call does nothing.
        if (closed) return;
        closed = true;
    }
}
