package com.teamdev.jxbrowser.frame;

import com.teamdev.jxbrowser.js.JsBridge;

/**
 * Stand-in for the JxBrowser API (not served by any registry, see shared/DEPENDENCIES.md): the main
 * frame of a page in the stand-in's SWT browser. Only the member the workbench calls.
 */
public final class Frame {

    private final JsBridge mBridge;

    public Frame(JsBridge bridge) {
        mBridge = bridge;
    }

    /**
     * Runs the script in the page and returns its value, converted as JsBridge describes.
     */
    @SuppressWarnings("unchecked")
    public <T> T executeJavaScript(String javaScript) {
        return (T) mBridge.evaluate(javaScript);
    }
}
