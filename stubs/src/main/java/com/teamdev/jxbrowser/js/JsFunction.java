package com.teamdev.jxbrowser.js;

/**
 * Stand-in for the JxBrowser API (not served by any registry, see shared/DEPENDENCIES.md): a
 * JavaScript function of a loaded page, held by Java. Only the member the workbench calls.
 */
public final class JsFunction extends JsObject {

    JsFunction(JsBridge bridge, int index, String pageToken) {
        super(bridge, index, pageToken);
    }

    /**
     * Calls the function in the page and returns its result, converted as JsBridge describes.
     *
     * @param thisObject the object the function is called on, or null
     */
    @SuppressWarnings("unchecked")
    public <T> T invoke(JsObject thisObject, Object... args) {
        return (T) mBridge.invoke(this, thisObject, args);
    }
}
