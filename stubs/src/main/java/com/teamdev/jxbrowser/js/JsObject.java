package com.teamdev.jxbrowser.js;

import java.util.Optional;

/**
 * Stand-in for the JxBrowser API (not served by any registry, see shared/DEPENDENCIES.md): a
 * JavaScript object of a loaded page, held by Java. Only the members the workbench calls. The object
 * stays in the page's keeping (see JsBridge) and is only valid while that page is loaded.
 */
public class JsObject {

    final JsBridge mBridge;

    final int mIndex;

    final String mPageToken;

    JsObject(JsBridge bridge, int index, String pageToken) {
        mBridge = bridge;
        mIndex = index;
        mPageToken = pageToken;
    }

    /**
     * Returns the value of the property, converted as JsBridge describes; empty if it is null or
     * undefined.
     */
    @SuppressWarnings("unchecked")
    public <T> Optional<T> property(String name) {
        return Optional.ofNullable((T) mBridge.property(this, name));
    }

    /**
     * Sets the property to the value, converted as JsBridge describes.
     */
    public void putProperty(String name, Object value) {
        mBridge.putProperty(this, name, value);
    }
}
