/*
 * Six orderings of three click methods named se, js and ac; order() gives each constant's
 * lowercase, underscore-joined code.
 */
package io.github.galronia.testmu.selenium.internal;

public enum ClickStrategy {
    SE_JS_AC("se_js_ac"),
    SE_AC_JS("se_ac_js"),
    JS_SE_AC("js_se_ac"),
    JS_AC_SE("js_ac_se"),
    AC_SE_JS("ac_se_js"),
    AC_JS_SE("ac_js_se");

    private final String order;

    ClickStrategy(String order) {
        this.order = order;
    }

    public String order() {
        return order;
    }
}
