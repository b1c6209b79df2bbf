/*
 * Checks how TestMu.step tracks the current step and handles failures in nested steps. It also
 * checks that routeFailure records a failure without stopping the run body, yet fails the run once
 * the body completes.
 */
package io.github.galronia.testmu.selenium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.galronia.testmu.selenium.internal.ActionEngine;
import io.github.galronia.testmu.selenium.internal.AssertionFailedError;
import io.github.galronia.testmu.selenium.internal.OnFailure;
import io.github.galronia.testmu.selenium.internal.Step;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StepTest {

    @Test
    void nestedStepsContinueOrFailAndRestoreTheOuterStep() {
        List<String> seen = new ArrayList<>();
        TestMu.step("outer", outer -> {
            assertSame(outer, ActionEngine.CURRENT_STEP.get());
            // With OnFailure.CONTINUE the thrown boom is swallowed and the outer body goes on; the
            // 500 arrives as timeoutMs.
            TestMu.step("tolerated", 500, OnFailure.CONTINUE, inner -> {
                assertEquals(500, inner.timeoutMs);
                throw new IllegalStateException("boom");
            });
            // After each nested step ends, the current step points back to the outer one.
            assertSame(outer, Step.currentStep());
            IllegalStateException e = assertThrows(IllegalStateException.class,
                    () -> TestMu.step("fatal", null, null, inner -> {
                        throw new IllegalStateException("fatal boom");
                    }));
            seen.add(e.getMessage());
            assertSame(outer, ActionEngine.CURRENT_STEP.get());
        });
        assertEquals(List.of("fatal boom"), seen);
        // Once the outer step ends, neither place holds a step.
        assertNull(ActionEngine.CURRENT_STEP.get());
        assertNull(Step.currentStep());
    }

    @Test
    void routedFailuresFailTheRunAfterTheBodyCompletes() {
        TestMu.configure(Map.of("run_target", "local"));
        List<String> after = new ArrayList<>();
        AssertionFailedError e = assertThrows(AssertionFailedError.class, () -> TestMu.run(driver -> {
            TestMu.routeFailure("{{total}} equals 3", new AssertionError("was 4"), "cart total");
            after.add("body went on");
        }));
        assertEquals(List.of("body went on"), after);
        assertTrue(e.getMessage().contains("cart total") && e.getMessage().contains("was 4"), e.getMessage());
        // A later run named clean starts with a step count of 0, so steps of the failed run do not
        // carry over.
        TestMu.run(driver -> assertEquals(0, Step.getStepCount(), "the run starts with no steps"), "clean");
    }
}
