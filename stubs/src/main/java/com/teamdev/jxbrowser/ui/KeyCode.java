package com.teamdev.jxbrowser.ui;

/**
 * Stand-in for the JxBrowser API (not served by any registry, see shared/DEPENDENCIES.md): the code of
 * a pressed key. Only the member the workbench calls. For letters and digits the number is the
 * virtual key code (the upper-case character); other keys keep the SWT key code that the stand-in's
 * SWT browser reports.
 */
public final class KeyCode {

    private final int mNumber;

    /**
     * @param swtKeyCode the key code of the SWT key event
     */
    public KeyCode(int swtKeyCode) {
        mNumber = swtKeyCode >= 'a' && swtKeyCode <= 'z' ? Character.toUpperCase(swtKeyCode) : swtKeyCode;
    }

    public int getNumber() {
        return mNumber;
    }
}
