package com.teamdev.jxbrowser.view.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

import com.teamdev.jxbrowser.browser.Browser;

/**
 * Stand-in for the JxBrowser SWT view, which no registry serves (see shared/DEPENDENCIES.md). Only
 * the member the workbench calls. It is an SWT composite filled by an SWT browser
 * (org.eclipse.swt.browser.Browser), which shows the pages of the JxBrowser browser it is made for.
 */
public final class BrowserView extends Composite {

    private final Browser mBrowser;

    private BrowserView(Composite parent, Browser browser) {
        super(parent, SWT.NONE);
        mBrowser = browser;
        setLayout(new FillLayout());
        mBrowser.attach(new org.eclipse.swt.browser.Browser(this, SWT.NONE));
    }

    public static BrowserView newInstance(Composite parent, Browser browser) {
        if (browser == null) {
            throw new IllegalArgumentException("browser must not be null");
        }
        return new BrowserView(parent, browser);
    }
}
