package com.teamdev.jxbrowser.browser.callback.input;

import com.teamdev.jxbrowser.ui.event.KeyPressed;

/**
 * Stand-in for the JxBrowser API (not served by any registry, see shared/DEPENDENCIES.md): told of
 * every key pressed in a browser before the page gets it. Only the members the workbench calls: the
 * key always goes on to the page.
 */
public interface PressKeyCallback {

    Response on(Params params);

    /**
     * The key press.
     */
    interface Params {

        KeyPressed event();
    }

    /**
     * What happens to the key press.
     */
    final class Response {

        private static final Response PROCEED = new Response();

        private Response() {
        }

        /**
         * The page gets the key press.
         */
        public static Response proceed() {
            return PROCEED;
        }
    }
}
