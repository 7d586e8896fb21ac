package com.teamdev.jxbrowser.engine;

import java.util.ArrayList;
import java.util.List;

import com.teamdev.jxbrowser.browser.Browser;

/**
 * Stand-in for the JxBrowser engine, which no registry serves (see shared/DEPENDENCIES.md): a
 * browser engine is not rebuilt. Only the members the workbench calls. The engine keeps its
 * options and the browsers it has opened; each browser shows its pages in the SWT browser of its
 * BrowserView.
 */
public final class Engine {

    private final EngineOptions mOptions;

    private final List<Browser> mBrowsers = new ArrayList<Browser>();

    private boolean mClosed;

    private Engine(EngineOptions options) {
        mOptions = options;
    }

    public static Engine newInstance(EngineOptions options) {
        if (options == null) {
            throw new IllegalArgumentException("options must not be null");
        }
        return new Engine(options);
    }

    /**
     * Opens a new browser in this engine.
     *
     * @throws IllegalStateException if the engine is closed
     */
    public synchronized Browser newBrowser() {
        if (mClosed) {
            throw new IllegalStateException("The engine is closed");
        }
        Browser browser = new Browser(this, this::browserClosed);
        mBrowsers.add(browser);
        return browser;
    }

    public EngineOptions options() {
        return mOptions;
    }

    /**
     * Returns a copy of the browsers that are open, so a caller may close them while iterating.
     */
    public synchronized List<Browser> browsers() {
        return new ArrayList<Browser>(mBrowsers);
    }

    public synchronized boolean isClosed() {
        return mClosed;
    }

    /**
     * Closes every browser still open and then the engine; a second call does nothing.
     */
    public void close() {
        for (Browser browser : browsers()) {
            browser.close();
        }
        synchronized (this) {
            mClosed = true;
        }
    }

    private synchronized void browserClosed(Browser browser) {
        mBrowsers.remove(browser);
    }
}
