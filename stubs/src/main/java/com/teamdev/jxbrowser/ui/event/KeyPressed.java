package com.teamdev.jxbrowser.ui.event;

import com.teamdev.jxbrowser.ui.KeyCode;
import com.teamdev.jxbrowser.ui.KeyModifiers;

/**
 * Stand-in for the JxBrowser API (not served by any registry, see shared/DEPENDENCIES.md): a key
 * pressed in a browser. Only the members the workbench calls.
 */
public final class KeyPressed {

    private final KeyCode mKeyCode;

    private final KeyModifiers mKeyModifiers;

    public KeyPressed(KeyCode keyCode, KeyModifiers keyModifiers) {
        mKeyCode = keyCode;
        mKeyModifiers = keyModifiers;
    }

    public KeyCode keyCode() {
        return mKeyCode;
    }

    public KeyModifiers keyModifiers() {
        return mKeyModifiers;
    }
}
