/*
 * Builds JavaScript source strings for scrolling and shadow-DOM access, to be run through a
 * JavascriptExecutor. Templates either splice caller-supplied fragments into the text or refer to
 * arguments[n], in which case the caller must pass matching script arguments. In the element
 * templates arguments[0] is the target element. Spliced values are concatenated verbatim, so each
 * must already be a valid JavaScript expression.
 */
package io.github.galronia.testmu.selenium.helpers;

public final class JsTemplates {

    private JsTemplates() {
    }

    public static final class ScrollJS {
        private ScrollJS() {
        }


        /**
         * deltaAxis is a WheelEvent property name, e.g. ("deltaY", "120") yields a bubbling,
         * cancelable wheel event with deltaY 120 dispatched on arguments[0].
         */
        public static String wheelEvent(String deltaAxis, String deltaValue) {
            return "let event = new WheelEvent('wheel', {bubbles: true, cancelable: true, "
                    + deltaAxis + ": " + deltaValue + "}); arguments[0].dispatchEvent(event);";
        }

        /**
         * Expects the element, deltaX and deltaY as script arguments 0, 1 and 2.
         */
        public static String wheelEventWithArgs() {
            return wheelEventWithArgs("arguments[1]", "arguments[2]");
        }


        public static String wheelEventWithArgs(String deltaX, String deltaY) {
            return "let event = new WheelEvent('wheel', {bubbles: true, cancelable: true, "
                    + "deltaX: " + deltaX + ", deltaY: " + deltaY + "}); arguments[0].dispatchEvent(event);";
        }


        /**
         * Both values are spliced in as expressions and applied to the element in arguments[0].
         */
        public static String scrollBy(String xValue, String yValue) {
            return "arguments[0].scrollBy(" + xValue + ", " + yValue + ");";
        }

        public static String scrollByWithArgs() {
            return "arguments[0].scrollBy(arguments[1], arguments[2]);";
        }

        /**
         * directionPrefix is placed directly before scrollHeight: with no prefix the page scrolls
         * to the bottom, and "-" gives a negative offset that the browser clamps to the top.
         */
        public static String windowScrollTo(String directionPrefix, String target) {
            return "window.scrollTo(0, " + directionPrefix + "document.documentElement.scrollHeight)";
        }

        public static String windowScrollBy(String x, String y) {
            return "window.scrollBy(" + x + ", " + y + ")";
        }

        public static String windowScrollByWithArgs() {
            // Expects a step and a count and scrolls vertically by their product, e.g. 300 and 2
            // scroll down 600 pixels.
            return "window.scrollBy(0, arguments[0] * arguments[1])";
        }

        public static String getScrollHeight() {
            return "return arguments[0].scrollHeight";
        }

        public static String getScrollWidth() {
            return "return arguments[0].scrollWidth";
        }

        public static String getBodyScrollHeight() {
            return "return document.body.scrollHeight";
        }

        public static String getWindowInnerHeight() {
            return "return window.innerHeight";
        }

        /**
         * eventListenerList is not a standard DOM property; the || [] returns an empty array when
         * the page has not defined it.
         */
        public static String getEventListenerList() {
            return "return arguments[0].eventListenerList || []";
        }

        /**
         * Builds a wheel delta of absValue times the element's clientDim property times
         * multiplier, e.g. 2, "clientHeight", "-1" with axis "Y" gives deltaY of minus two client
         * heights.
         */
        public static String timesScrollWheel(String axis, int absValue, String clientDim, String multiplier) {
            return "let amount = " + absValue + " * arguments[0]." + clientDim + " * " + multiplier + "; "
                    + "let event = new WheelEvent('wheel', {bubbles: true, cancelable: true, delta" + axis + ": amount});"
                    + " arguments[0].dispatchEvent(event);";
        }


        /**
         * Defines amount as scrollValue times the element's client dimension; scrollX and scrollY
         * are expressions that may refer to amount, e.g. "0" and "amount".
         */
        public static String timesScrollBy(int scrollValue, String clientDim, String scrollX, String scrollY) {
            return "let amount = " + scrollValue + " * arguments[0]." + clientDim + "; arguments[0].scrollBy("
                    + scrollX + ", " + scrollY + ");";
        }


        /**
         * Chooses the window scroll vector through an inline lookup: axis "X" scrolls by (amount,
         * 0) and "Y" by (0, amount); any other axis makes the script throw.
         */
        public static String timesBodyScroll(int scrollValue, String clientDim, String axis) {
            return "let amount = " + scrollValue + " * document.documentElement." + clientDim
                    + "; window.scrollBy({'X': [amount, 0], 'Y': [0, amount]}['" + axis
                    + "'][0], {'X': [amount, 0], 'Y': [0, amount]}['" + axis
                    + "'][1]);";
        }
    }

    /** Shadow-DOM traversal JS templates. */
    public static final class ShadowDomJS {
        private ShadowDomJS() {
        }

        /**
         * Returns the first child of the element's shadow root; the script throws if the element
         * exposes no shadowRoot.
         */
        public static String getShadowRootChild() {
            return "return arguments[0].shadowRoot.children[0]";
        }
    }

}
