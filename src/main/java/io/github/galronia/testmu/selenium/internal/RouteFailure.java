package io.github.galronia.testmu.selenium.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Collects failures that a test routes instead of throwing. {@link Session#run} fails the run
 * when any are pending at its end.
 */
public final class RouteFailure {
    private static final Logger LOG = Logger.getLogger(RouteFailure.class.getName());

    private static final List<String> PENDING = new ArrayList<>();

    private RouteFailure() {
    }

    /** Record a failure as pending and log it. */
    public static synchronized void routeFailure(Object condition, Throwable error, String label) {
        String failure = label + ": " + condition + " -> " + error;
        PENDING.add(failure);
        LOG.warning("[route_failure] " + failure);
    }

    public static synchronized boolean hasPendingFailures() {
        return !PENDING.isEmpty();
    }

    public static synchronized String pendingFailuresMessage() {
        return PENDING.size() + " routed failure(s): " + String.join("; ", PENDING);
    }

    /** Throws {@link AssertionFailedError} naming every pending failure, if there is any. */
    public static synchronized void assertNoPendingFailures() {
        if (!PENDING.isEmpty()) {
            throw new AssertionFailedError(pendingFailuresMessage());
        }
    }

    public static synchronized void resetPendingFailures() {
        PENDING.clear();
    }
}
