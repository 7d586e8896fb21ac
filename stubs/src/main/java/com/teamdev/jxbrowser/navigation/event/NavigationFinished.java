package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.net.NetError;

/**
 * Stand-in for the JxBrowser API (not served by any registry, see shared/DEPENDENCIES.md): a
 * navigation has ended. Only the members the workbench calls. The stand-in's SWT browser does not
 * report network errors; an error page is reported only when the stand-in itself could not load
 * the page (see Navigation.loadUrl).
 */
public final class NavigationFinished {

    private final NetError mError;

    public NavigationFinished(NetError error) {
        mError = error;
    }

    public boolean isErrorPage() {
        return mError != NetError.OK;
    }

    public NetError error() {
        return mError;
    }
}
