/*
 * Wraps a JTextField behind the IEditField interface: initializeControls either adopts a
 * caller-supplied field as is or builds a new one with a bevel border, undo support, popup menu
 * and a MaxLenDocumentFilter. Every edit on a built field passes through that filter. The filter
 * first enforces the length limit, then lets registered listeners veto the change, applies it,
 * reports the new text to the listeners and may move focus to the next component. The
 * mValidateInput flag is the shared state that lets setText skip the length check for programmatic
 * updates.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IEditField;
import de.dorrevia.mtext.editor.device.IValueChangedListener;

import java.awt.Component;
import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * This class delegates IEditField to a JTextField.
 */
public class SwingEditField extends SwingControl implements IEditField {

    JTextField mEditField;

    /**
     * Stays null while no listener is registered, so the filter's null checks skip every veto and
     * notification step.
     */
    private ValueChangedListenerList mChangeListeners;
    /**
     * A value of 0 or less means no length limit; the check methods only act when it is positive.
     */
    private int mMaxLength = 0;
    /**
     * Cleared only for the duration of a bypassing setText, and always restored to true in its
     * finally block.
     */
    private boolean mValidateInput = true;
    private boolean mFocusNextIfFilled;

    public SwingEditField( IComposite parent ) {
        this( null, parent );
    }

    public SwingEditField( Object createForComponent, IComposite parent ) {
        super( createForComponent, parent);
    }

    /**
     * A supplied component gets no document filter, undo manager or popup menu here, so max
     * length, listeners and focus-next only take effect on a field created by this method.
     */
    void initializeControls( Object createForComponent ) {
        if ( createForComponent != null )
            mEditField = (JTextField) createForComponent;
        else {
            mEditField = new JTextField();
            mEditField.setBorder( BorderFactory.createBevelBorder( BevelBorder.LOWERED ) );
            AbstractDocument document = (AbstractDocument) mEditField.getDocument();
            document.setDocumentFilter( new MaxLenDocumentFilter() );
            registerUndoManager( mEditField );
            mEditField.addFocusListener( createFocusListener(this, mEditField) );
            TextFieldPopupMenuHelper.configurePopupMenu(mEditField);
        }
        initialize(mEditField);
    }

    Component getSwingComponent() {
        return mEditField;
    }

    public String getText() {
        return mEditField.getText();
    }

    public void setText(String value) {
        setText(value, false);
    }

    /**
     * JTextField.setText goes through the document filter's replace, so clearing mValidateInput
     * suppresses the length check, while listener vetoes still apply. Undo history is discarded,
     * so programmatic text cannot be undone.
     */
    public void setText(String value, boolean bypassValidation) {
        if ( bypassValidation ) mValidateInput = false;
        try {
            mEditField.setText(value);
            mEditField.selectAll();
            getUndoManager().discardAllEdits();
        }
        finally {
            mValidateInput = true;
        }
    }

    public int getMaxLength() {
        return mMaxLength;
    }

    public void setMaxLength(int value) {
        mMaxLength = value;
    }

    /**
     * Counts the whole current text plus the insertion. For example, with a max of 5, a current
     * length of 4 and an insertion of "ab", 4 + 2 = 6 > 5 and the insertion is rejected.
     */
    void checkInsertString(int offset, String str ) throws BadLocationException {
        if ( mValidateInput && mMaxLength > 0 ) {
            if ( mEditField.getText().length()+ str.length() > mMaxLength )
                throw new BadLocationException("Text too long", offset);
        }
    }

    /**
     * Subtracts the replaced length. For example, with "abcde", a max of 5 and 2 characters
     * replaced by "xyz", 5 + 3 - 2 = 6 > 5 and the replacement is rejected.
     */
    void checkReplaceString(int offset, int len, String text ) throws BadLocationException {
        if ( mValidateInput && mMaxLength > 0 ) {
            if ( mEditField.getText().length()+ text.length()- len > mMaxLength )
                throw new BadLocationException("Text too long", offset);
        }
    }

    public void addValueChangeListener(IValueChangedListener notification ) {
        if (mChangeListeners == null)
            mChangeListeners = new ValueChangedListenerList();

        mChangeListeners.add(notification);
    }

    public void removeValueChangeListener( IValueChangedListener notification ) {
        if (mChangeListeners != null ) {
            mChangeListeners.remove(notification);
            // Dropping the empty list restores the cheap null path in the filter.
            if (mChangeListeners.getCount() == 0)
                mChangeListeners = null;
        }
    }

    /**
     * Advances focus only when the field is exactly full and the caret sits at the end. For
     * example, with a max of 4, typing the fourth character at the end moves focus, while editing
     * in the middle does not.
     */
    private void checkFocusNext() {
        if ( mFocusNextIfFilled ) {
           if (mMaxLength > 0 && mEditField.getText().length() == mMaxLength) {
               if (mEditField.getCaretPosition() == mMaxLength ) {
                   Container focusCycleRoot = mEditField.getFocusCycleRootAncestor();
                   if (focusCycleRoot != null) {
                       Component next = focusCycleRoot.getFocusTraversalPolicy().getComponentAfter(focusCycleRoot, mEditField);
                       if (next != null) {
                           //noinspection ResultOfMethodCallIgnored
                           next.requestFocusInWindow();
                       }
                   }
               }
           }
        }
    }

    /**
     * Throwing BadLocationException is how a failed check or a listener veto cancels the edit
     * before the document changes.
     */
    class MaxLenDocumentFilter extends DocumentFilter {

        public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
            if ( mChangeListeners != null && !mChangeListeners.notifyBeforeChange(SwingEditField.this, mEditField.getText(), offset, length, "") )
                throw new BadLocationException("Invalid deletion", offset );

            // Listeners are notified only after the removal, so they receive the resulting text;
            // removal never triggers focus-next.
            fb.remove(offset, length);

            if ( mChangeListeners != null ) {
                mChangeListeners.notify(SwingEditField.this, mEditField.getText());
            }
        }

        public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
            checkInsertString(offset, string);

             if ( mChangeListeners != null && !mChangeListeners.notifyBeforeChange(SwingEditField.this, mEditField.getText(), offset, 0, string) )
                 throw new BadLocationException("Invalid insertion", offset );

            fb.insertString(offset, string, attr);

            if ( mChangeListeners != null ) {
                mChangeListeners.notify(SwingEditField.this, mEditField.getText());
            }

            checkFocusNext();
        }

        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
            checkReplaceString(offset, length, text);

            if ( mChangeListeners != null && !mChangeListeners.notifyBeforeChange(SwingEditField.this, mEditField.getText(), offset, length, text) )
                throw new BadLocationException("Invalid replace", offset );

            fb.replace(offset, length, text, attrs);
            if ( mChangeListeners != null ) {
                mChangeListeners.notify(SwingEditField.this, mEditField.getText());
            }

            checkFocusNext();
        }
    }

    public boolean isFocusNextIfFilled() {
        return mFocusNextIfFilled;
    }

    public void setFocusNextIfFilled(boolean focusNextIfFilled) {
        mFocusNextIfFilled = focusNextIfFilled;
    }
}
