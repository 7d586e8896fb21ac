package com.teamdev.jxbrowser.browser.event;

import com.teamdev.jxbrowser.js.ConsoleMessage;

/**
 * Stand-in for the JxBrowser API (not served by any registry, see shared/DEPENDENCIES.md): a page has
 * written a message to its console. Only the member the workbench calls.
 */
public final class ConsoleMessageReceived {

    private final ConsoleMessage mConsoleMessage;

    public ConsoleMessageReceived(ConsoleMessage consoleMessage) {
        mConsoleMessage = consoleMessage;
    }

    public ConsoleMessage consoleMessage() {
        return mConsoleMessage;
    }
}
