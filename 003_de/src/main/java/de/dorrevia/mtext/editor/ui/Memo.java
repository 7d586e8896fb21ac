package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.IMemoField;
import de.dorrevia.mtext.editor.device.IStrings;
import de.dorrevia.mtext.editor.model.DialogFieldType;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.IDialogMemo;
import de.dorrevia.mtext.editor.model.VariableName;

public class Memo extends EditField implements IDialogMemo
{
    private DialogUnitValue mWidth;
    private DialogUnitValue mHeight;
    private int mMaxLines;
    private String[] mLines;
    private boolean mVariablePerLine;

    /**
     * Create dialog memo.
     * @param name memo variable name.
     * @param aY row.
     * @param aX column.
     * @param width width.
     * @param height height.
     * @param maxLines maximum number of lines.
     * @param varPerLine one variable/data provider per line, otherwise line breaks are escaped as <A0D>.
     */
    public Memo(VariableName name,
                DialogUnitValue aY, DialogUnitValue aX, DialogUnitValue width, DialogUnitValue height,
                int maxLines, boolean varPerLine)
    {
        super(aY, aX, width, name, "");
        mWidth = width;
        mHeight = height;
        mMaxLines = maxLines;
        mVariablePerLine = varPerLine;
        // Runs after the fields are set because getVariableCount reads mVariablePerLine and
        // mMaxLines. The result is one slot, or maxLines slots with one variable per line.
        mLines = new String[getVariableCount()];
    }

    /**
     * Return MEMOFIELD.
     * @return MEMOFIELD.
     * @see DialogFieldType
     */
    public DialogFieldType getId()
    {
        return DialogFieldType.MEMOFIELD;
    }

    public DialogUnitValue getWidth()
    {
        return mWidth;
    }

    public DialogUnitValue getHeight()
    {
        return mHeight;
    }

    public int getMaxLines()
    {
        return mMaxLines;
    }

    /**
     * Set maximum number of lines.
     * @param value maximum number of lines.
     */
    public void setMaxLines(int value)
    {
        // Keeps existing values. Shrinking drops trailing lines, so 5 to 3 keeps lines 0 to 2.
        // Without per-line variables the array stays at one slot. mMaxLines is updated last, so a
        // failed allocation leaves the state unchanged.
        String[] newLines = new String[mVariablePerLine ? value : 1];
        System.arraycopy(mLines, 0, newLines, 0, Math.min(mLines.length, newLines.length));
        mLines = newLines;
        mMaxLines = value;
    }

    /**
     * Return number of associated variables.
     * @return 1 for single variable, number of lines for variablePerLine.
     */
    public int getVariableCount()
    {
        return !mVariablePerLine  ? 1 : mMaxLines;
    }

    /**
     * Set logical memo line.
     * @param index zero-based line index.
     * @param value line value.
     */
    void setLine(int index, String value)
    {
        // An out-of-range index skips the stored value, but the text is still appended to the
        // control.
        if (index > -1 && index < mLines.length)
        {
            mLines[index] = value;
        }
        if (mControl != null)
        {
            IStrings lines = ((IMemoField) mControl).getLines();
            lines.add(value, true);
        }
    }

    /**
     * Return text representation.
     * @return control text, line breaks are escaped unless there is one variable per line.
     */
    String getControlText()
    {
        String result = super.getControlText();
        if (!mVariablePerLine)
        {
            VariableName variable = getVariable();
            // Plain variables, or no variable, get "<A0D>". Data provider names get "\r".
            result = escapeLineBreaks(result, variable == null || !variable.isDataProviderName());
        }
        return result;
    }

    /**
     * Return line of memo.
     * @param index zero-based index (also for systematic lines).
     * @return line value or null if line has not been set.
     */
    public String getLine(int index)
    {
        // No bounds check; an index outside the array throws ArrayIndexOutOfBoundsException.
        return mLines[index];
    }

    /**
     * Return memo line from viewer.
     * @param index zero-based line index.
     * @return line text or an empty string if the line does not exist.
     */
    String getControlLine(int index)
    {
        IMemoField memo = (IMemoField) mControl;
        if (memo != null)
        {
            IStrings lines = memo.getLines();
            // Returns "" when there is no control or the index is past the last line.
            if (lines != null && lines.getCount() > index)
            {
                return memo.getLines().get(index);
            }
        }
        return "";
    }

    /**
     * Clear control text without effecting line values.
     */
    void clearControlText()
    {
        if (mControl != null)
        {
            ((IMemoField) mControl).getLines().clear();
        }
    }

    /**
     * Set width of memo.
     * @param width width.
     */
    public void setWidth(DialogUnitValue width)
    {
        mWidth = width;
    }

    /**
     * Set height of memo.
     * @param height height.
     */
    public void setHeight(DialogUnitValue height)
    {
        mHeight = height;
    }

    /**
     * Set text representation.
     * @param value memo lines separated by line breaks or <a0d>;
     * @see #getControlText()
     */
    void setControlText(String value)
    {
        if (!mVariablePerLine)
        {
            // Only the single-variable form is unescaped. Per-line text is split on "\n" alone.
            value = unescapeLineBreaks(value);
        }
        // Every stored line is reset first, so lines beyond the new text become empty rather than
        // keeping old values.
        for(int i=0;i<mLines.length;i++)
        {
            mLines[i] = "";
        }
        if (mControl != null)
        {
            IStrings memoLines = ((IMemoField) mControl).getLines();
            memoLines.clear();
        }
        String[] lines = mVariablePerLine ? value.split("\n") : new String[] { value };
        // With maxLines 3 and five lines of text, only three lines are set. String.split drops
        // trailing empty strings, so "a\n\n" yields one line.
        int count = mVariablePerLine ? Math.min(mMaxLines, lines.length) : lines.length;
        for (int i=0;i<count;i++)
        {
            setLine(i, lines[i]);
        }
    }

    public boolean isVariablePerLine()
    {
        return mVariablePerLine;
    }

    public static String unescapeLineBreaks(String value)
    {
        if (value == null) return value;
        String lineBreak = "\n";
        // "\r" and "<A0D>" both become "\n", which reverses either escape form. "\r\n" therefore
        // becomes two breaks.
        return value.replace("\r", lineBreak).replace("<A0D>", lineBreak);
    }

    public static String escapeLineBreaks(String value, boolean isVariable)
    {
        // A null value is returned unchanged.
        if (value == null) return value;
        String oldLineBreak = "\n";
        String newLineBreak = isVariable ? "<A0D>" : "\r";
        return value.replace(oldLineBreak, newLineBreak);
    }
}
