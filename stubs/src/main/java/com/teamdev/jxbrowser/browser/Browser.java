package com.teamdev.jxbrowser.browser;

import java.util.function.Consumer;

import com.teamdev.jxbrowser.navigation.Navigation;

/**
 * Stand-in for a JxBrowser browser, which no registry serves (see shared/DEPENDENCIES.md). Only the
 * members the workbench calls. Made by Engine.newBrowser; closing it removes it from its engine.
 */
public final class Browser {

    private final Navigation mNavigation = new Navigation();

    private final Consumer<Browser> mOnClose;

    private boolean mClosed;

    /**
     * @param onClose told once when the browser is closed; the engine passes its own bookkeeping
     */
    public Browser(Consumer<Browser> onClose) {
        mOnClose = onClose;
    }

    public Navigation navigation() {
        return mNavigation;
    }

    /**
     * Closes the browser; a second call does nothing.
     */
    public void close() {
        synchronized (this) {
            if (mClosed) {
                return;
            }
            mClosed = true;
        }
        mOnClose.accept(this);
    }
}
