/*
 * Tracks editor focus. Gaining focus shows the caret and notifies listeners, losing it hides the
 * caret and notifies listeners, and isEditorFocused reports the last event seen.
 */
package de.dorrevia.mtext.tonic.editor.controller;

public class FocusEventHandler extends AbstractHandler {
    private boolean mFocused = false;

    public FocusEventHandler(Controller controller) {
        super(controller);
    }

    public void focusGained() {
        // The flag is set before the callbacks run, so listeners querying isEditorFocused see the
        // new state.
        mFocused = true;
        Controller controller = getController();
        controller.showCaret(false);
        controller.fireEditorFocusGained();
    }

    public void focusLost() {
        mFocused = false;
        Controller controller = getController();
        controller.getCaret().setHidden(true);
        controller.fireEditorFocusLost();
    }

    public boolean isEditorFocused() {
        return mFocused;
    }
}
