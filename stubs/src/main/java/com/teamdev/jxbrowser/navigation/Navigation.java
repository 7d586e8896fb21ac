package com.teamdev.jxbrowser.navigation;

import java.util.function.Consumer;

/**
 * Stand-in for the navigation of a JxBrowser browser, which no registry serves (see
 * shared/DEPENDENCIES.md). Only the members the workbench calls. The stand-in engine loads no
 * page: loadUrl fetches nothing and no navigation event ever reaches an observer.
 */
public final class Navigation {

    /**
     * Does not load the page; the stand-in engine has no renderer.
     */
    public void loadUrl(String url) {
        if (url == null) {
            throw new IllegalArgumentException("url must not be null");
        }
    }

    /**
     * Accepts an observer for events of the given type. As no page is ever loaded, it is never
     * called.
     */
    public <E> void on(Class<E> eventType, Consumer<E> observer) {
        if (eventType == null || observer == null) {
            throw new IllegalArgumentException("eventType and observer must not be null");
        }
    }
}
