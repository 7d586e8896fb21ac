package com.teamdev.jxbrowser.net;

/**
 * Stand-in for the JxBrowser API (not served by any registry, see shared/DEPENDENCIES.md): one
 * header of an HTTP response. Only the member the workbench calls.
 */
public final class HttpHeader {

    private final String mName;

    private final String mValue;

    private HttpHeader(String name, String value) {
        mName = name;
        mValue = value;
    }

    public static HttpHeader of(String name, String value) {
        if (name == null || value == null) {
            throw new IllegalArgumentException("name and value must not be null");
        }
        return new HttpHeader(name, value);
    }

    @Override
    public String toString() {
        return mName + ": " + mValue;
    }
}
