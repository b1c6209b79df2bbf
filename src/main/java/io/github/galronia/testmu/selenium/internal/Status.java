package io.github.galronia.testmu.selenium.internal;

/** Test outcome for {@link Session#stop(org.openqa.selenium.WebDriver, Status)}. */
public enum Status {
    /**
     * Session.stop reports "passed" only for PASSED.
     */
    PASSED,
    FAILED;
}
