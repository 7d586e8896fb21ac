package com.teamdev.jxbrowser.net;

import java.util.Optional;

import com.teamdev.jxbrowser.browser.Browser;

/**
 * Stand-in for the JxBrowser API (not served by any registry, see shared/DEPENDENCIES.md): a request
 * that a browser is about to send, as an interceptor sees it. Only the members the workbench calls;
 * the stand-in's navigation makes it for the page it loads.
 */
public final class UrlRequest {

    private final String mMethod;

    private final String mUrl;

    private final Browser mBrowser;

    /**
     * @param browser the browser that sends the request, or null if none
     */
    public UrlRequest(String method, String url, Browser browser) {
        mMethod = method;
        mUrl = url;
        mBrowser = browser;
    }

    public String method() {
        return mMethod;
    }

    public String url() {
        return mUrl;
    }

    public Optional<Browser> browser() {
        return Optional.ofNullable(mBrowser);
    }
}
