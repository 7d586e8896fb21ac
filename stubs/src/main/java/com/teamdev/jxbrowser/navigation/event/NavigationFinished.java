package com.teamdev.jxbrowser.navigation.event;

/**
 * Stand-in for the JxBrowser event that a page has finished loading, which no registry serves (see
 * shared/DEPENDENCIES.md). The stand-in engine loads no page, so this event never fires.
 */
public interface NavigationFinished {
}
