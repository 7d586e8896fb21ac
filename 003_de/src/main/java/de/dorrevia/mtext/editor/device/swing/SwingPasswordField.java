/*
 * Edit field backed by a JPasswordField, which shows an echo character instead of the typed text.
 * A supplied component must be a JPasswordField; one created here gets a lowered bevel border, the
 * length-limiting document filter, an undo manager and the shared focus listener. Unlike the memo
 * field there is no scroll pane, so the password field itself is the control passed to initialize.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IPasswordField;

import javax.swing.BorderFactory;
import javax.swing.JPasswordField;
import javax.swing.border.BevelBorder;
import javax.swing.text.AbstractDocument;

public class SwingPasswordField extends SwingEditField implements IPasswordField
{
    public SwingPasswordField(IComposite parent)
    {
        this(null, parent);
    }

    public SwingPasswordField(Object createForComponent, IComposite parent)
    {
        super(createForComponent, parent);
    }

    @Override
    void initializeControls(Object createForComponent)
    {
        if (createForComponent != null)
        {
            mEditField = (JPasswordField) createForComponent;
        }
        else
        {
            mEditField = new JPasswordField();
            mEditField.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
            AbstractDocument document = (AbstractDocument) mEditField.getDocument();
            document.setDocumentFilter(new MaxLenDocumentFilter());

            registerUndoManager(mEditField);

            mEditField.addFocusListener(SwingControl.createFocusListener(this, mEditField));
        }
        initialize(mEditField);
    }

    /**
     * An echo character of 0 makes the field show the typed text as it is.
     */
    public void setPasswordChar(char value)
    {
        ((JPasswordField) mEditField).setEchoChar(value);
    }

    public char getPasswordChar()
    {
        return ((JPasswordField) mEditField).getEchoChar();
    }

}
