package io.github.galronia.testmu.selenium.internal;

import java.util.Map;

/** Keeps the run settings that {@link Config} reads. */
public final class Configure {

    private Configure() {
    }

    /** Keep the given settings; a key given again replaces its earlier value. */
    public static void configure(Map<String, Object> kwargs) {
        synchronized (Config.class) {
            Config.SETTINGS.putAll(kwargs);
        }
    }
}
