/*
 * Swing caret that shows itself when the screen device gains focus and hides itself when focus is
 * lost, through a listener added in the constructor and removed in dispose.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.view.Caret;
import de.dorrevia.mtext.editor.view.EditorView;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

public class SwingCaret extends AbstractCaret implements Caret {
    
    // Attributes
    private FocusListener mFocusListener;
    private SwingScreenDevice mDevice;
    
    /*
     * FocusListener is automatically installed to hide/show cursor if focus
     * lost.
     */
    SwingCaret(EditorView view, SwingScreenDevice device) {
        super(view);
        mDevice = device;
        // and register a focus listener
        mFocusListener = new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
                show();
            }

            @Override
            public void focusLost(FocusEvent e) {
                hide();
            }};
        
        device.addFocusListener(mFocusListener);
    }
    
    /* (non-Javadoc)
     * @see de.dorrevia.mtext.editor.ui.AbstractCaret#dispose()
     */
    @Override
    void dispose() {
        super.dispose();
        // Deregister before clearing the field, because this same listener instance is needed to
        // remove it; if it stayed registered it would still call show or hide after dispose.
        mDevice.removeFocusListener(mFocusListener);
        mDevice = null;
        mFocusListener = null;
    }
}
