/*
 * Edit field whose inserted or replacing text may contain only digits, comma, period, minus and
 * apostrophe, on top of the base field's own checks. Both edit paths run the base check first and
 * then the character check, and any other character throws BadLocationException so the whole edit
 * is rejected. Only the new text is checked, not the value it produces, so input such as "1-2" is
 * accepted.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.INumericField;

import javax.swing.text.BadLocationException;

public class SwingNumericEditField extends SwingEditField implements INumericField
{
    public SwingNumericEditField(IComposite parent)
    {
        this(null, parent);
    }

    public SwingNumericEditField(Object createForComponent, IComposite parent)
    {
        super(createForComponent, parent);
    }

    /**
     * Throws at the first disallowed character, reporting the edit offset; "12.5" passes, "1e3"
     * fails at 'e'.
     */
    private void checkValue(int offset, String string) throws BadLocationException
    {
        int len = string.length();
        for (int i=0; i<len; i++)
        {
            char c = string.charAt(i);
            if ((c < '0' || c > '9') && c != ',' && c != '.' && c != '-' && c != '\'')
                throw new BadLocationException("Invalid input", offset);
        }
    }

    @Override
    void checkInsertString(int offset, String string) throws BadLocationException
    {
        // The base check runs first, so an over-long insertion is rejected there before its
        // characters are examined.
        super.checkInsertString(offset, string);
        checkValue(offset, string);
    }

    @Override
    void checkReplaceString(int offset, int length, String text) throws BadLocationException
    {
        super.checkReplaceString(offset, length, text);
        checkValue(offset, text);
    }
}
