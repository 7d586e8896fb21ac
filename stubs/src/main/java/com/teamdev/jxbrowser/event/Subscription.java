package com.teamdev.jxbrowser.event;

/**
 * Stand-in for the JxBrowser API (not served by any registry, see shared/DEPENDENCIES.md): the
 * registration of an event observer. Only the member the workbench calls.
 */
public interface Subscription {

    /**
     * Removes the observer; it is told of no further event.
     */
    void unsubscribe();
}
