/*
 * Represents a .PLAINTEXT command that carries a title expression and a display string. It adds no
 * text when evaluated and serializes as ".PLAINTEXT " followed by the title. When the command is
 * inserted into or removed from the document, it tells the owning document so the document can
 * keep track of such commands. Undoing a delete rebuilds it from the same strings.
 */
package de.dorrevia.mtext.editor.model;

/**
 * Implementation of the .PLAINTEXT command in the editor.
 */
public class CommandPlainText extends Command implements Comparable
{

    private final String mExpression;

    private final String mDisplayInfo;

    /**
     * @param parent
     * @param font
     * @param title - name from additional parameter. If null, this is replaced
     *            by the empty string.
     */
    public CommandPlainText(final AbstractDocumentPart parent,
        final FontData font, final String title, final String displayInfo)
    {
        super(parent, font, MTextCommand.PLAINTEXT);
        // Null arguments are stored as the empty string, so toMTextString, isStart and the undo
        // operation never see null.
        this.mExpression = title == null ? "" : title;
        this.mDisplayInfo = displayInfo == null ? "" : displayInfo;
    }

    /**
     * @see de.dorrevia.mtext.editor.model.Command#toMTextString()
     */
    public String toMTextString(final String crlf)
    {
        return ".PLAINTEXT " + this.mExpression;
    }

    /**
     * @see de.dorrevia.mtext.editor.model.DocumentPart#newUndoDeleteOperation(int)
     */
    public UndoRedoOperation newUndoDeleteOperation(final int position)
    {
        // A delete is undone by re-inserting an equivalent command with the same font, title,
        // display info and temporary flag. The variable is null because this command sets none.
        return new UndoInsertArithmeticCommand(true, position, getFont(),
            MTextCommand.PLAINTEXT, null, mExpression, mDisplayInfo,
            this.isTemporary());
    }

    /**
     * @see de.dorrevia.mtext.editor.model.Command#evaluate(de.dorrevia.mtext.format.VariableValues)
     */
    public String evaluate(
        final VariableValues variableValues,
        final String completeName)
    {
        return "";
    }

    public boolean isNotifyOnPageChange()
    {
        return false;
    }

    public boolean isStart()
    {
        // The match is exact and case-sensitive: only a title of "START" returns true.
        return "START".equals(mExpression);
    }

    /**
     * @return Returns the display info.
     */
    public String getDisplayInfo()
    {
        return this.mDisplayInfo;
    }

    protected void beforeRemoval()
    {
        // A command that is not attached to any part has no parent, so no document is notified.
        final AbstractDocumentPart parent = this.getParent();
        if (parent != null)
        {
            // The document is notified before super.beforeRemoval runs, which mirrors afterInsert,
            // where the notification comes after super.
            parent.getDocument().plainTextCommandRemoved(this);
        }
        super.beforeRemoval();
    }

    protected void afterInsert()
    {
        // The base insert handling runs first; only then is the document told about the new
        // command.
        super.afterInsert();
        final AbstractDocumentPart parent = this.getParent();
        if (parent != null)
        {
            parent.getDocument().plainTextCommandInserted(this);
        }
    }

}
