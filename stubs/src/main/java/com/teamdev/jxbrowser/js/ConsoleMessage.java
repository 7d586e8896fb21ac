package com.teamdev.jxbrowser.js;

/**
 * Stand-in for the JxBrowser API (not served by any registry, see shared/DEPENDENCIES.md): a message a
 * page wrote to its console. Only the members the workbench calls.
 */
public final class ConsoleMessage {

    private final String mMessage;

    private final ConsoleMessageLevel mLevel;

    public ConsoleMessage(String message, ConsoleMessageLevel level) {
        mMessage = message;
        mLevel = level;
    }

    public String message() {
        return mMessage;
    }

    public ConsoleMessageLevel level() {
        return mLevel;
    }
}
