package io.github.galronia.testmu.selenium.internal;

/** What a failing {@link Step} does: re-raise, or log and let the next step run. */
public enum OnFailure {
    FAIL,
    CONTINUE
}
