package com.teamdev.jxbrowser.view.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import com.teamdev.jxbrowser.browser.Browser;

/**
 * Stand-in for the JxBrowser SWT view, which no registry serves (see shared/DEPENDENCIES.md). Only
 * the member the workbench calls. It is an empty SWT composite: the stand-in engine renders no
 * page into it.
 */
public final class BrowserView extends Composite {

    private final Browser mBrowser;

    private BrowserView(Composite parent, Browser browser) {
        super(parent, SWT.NONE);
        mBrowser = browser;
    }

    public static BrowserView newInstance(Composite parent, Browser browser) {
        if (browser == null) {
            throw new IllegalArgumentException("browser must not be null");
        }
        return new BrowserView(parent, browser);
    }
}
