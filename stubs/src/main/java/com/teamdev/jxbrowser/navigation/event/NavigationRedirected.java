package com.teamdev.jxbrowser.navigation.event;

/**
 * Stand-in for the JxBrowser event that a navigation was redirected, which no registry serves (see
 * shared/DEPENDENCIES.md). Only the member the workbench calls. The stand-in's SWT browser does not
 * report redirects, so this event never fires.
 */
public interface NavigationRedirected {

    /**
     * The URL the navigation was redirected to.
     */
    String destinationUrl();
}
