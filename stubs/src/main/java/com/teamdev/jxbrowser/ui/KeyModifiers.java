package com.teamdev.jxbrowser.ui;

/**
 * Stand-in for the JxBrowser API (not served by any registry, see shared/DEPENDENCIES.md): the
 * modifier keys held down with a key press. Only the members the workbench calls.
 */
public final class KeyModifiers {

    private final boolean mControlDown;

    private final boolean mShiftDown;

    private final boolean mAltDown;

    public KeyModifiers(boolean controlDown, boolean shiftDown, boolean altDown) {
        mControlDown = controlDown;
        mShiftDown = shiftDown;
        mAltDown = altDown;
    }

    public boolean isControlDown() {
        return mControlDown;
    }

    public boolean isShiftDown() {
        return mShiftDown;
    }

    public boolean isAltDown() {
        return mAltDown;
    }
}
