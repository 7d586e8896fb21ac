package com.teamdev.jxbrowser.net;

/**
 * Stand-in for the JxBrowser API (not served by any registry, see shared/DEPENDENCIES.md): a URL
 * scheme whose requests an engine hands to an interceptor. Only the schemes the workbench names;
 * toString gives the scheme as it stands before the ':' of a URL.
 */
public final class Scheme {

    public static final Scheme HTTP = new Scheme("http");

    public static final Scheme HTTPS = new Scheme("https");

    private final String mName;

    private Scheme(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
