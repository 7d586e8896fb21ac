/*
 * Holds a .USES command as a UsesDef. The definition handles serialization, evaluation adds no
 * text, and undoing a delete re-inserts a command built from the same definition object.
 */
package de.dorrevia.mtext.editor.model;

/**
 * Implementation of the .USES command in the editor document.
 */
public class CommandUses extends Command
{

    private final UsesDef mDef;

    public CommandUses(final AbstractDocumentPart parent, final FontData font,
        final UsesDef def)
    {
        super(parent, font, MTextCommand.USES);
        mDef = def;
    }

    /**
     * Returns the definition exactly as it was passed to the constructor.
     */
    public UsesDef getDef()
    {
        return mDef;
    }

    /**
     * @see de.dorrevia.mtext.editor.model.Command#toMTextString()
     */
    public String toMTextString(final String crlf)
    {
        // The definition produces the command's text; the crlf argument is not passed to it.
        return this.mDef.toMTextString();
    }

    /**
     * @see de.dorrevia.mtext.editor.model.Command#newUndoDeleteOperation(int)
     */
    public UndoRedoOperation newUndoDeleteOperation(final int position)
    {
        // The undo operation receives the same UsesDef reference together with the current font.
        return new UndoInsertUsesCommand(true, position, this.getFont(),
            this.mDef);
    }

    /**
     * @see de.dorrevia.mtext.editor.model.Command#evaluate(de.dorrevia.mtext.format.VariableValues)
     */
    public String evaluate(
        final VariableValues variableValues,
        final String completeName)
    {
        // A .USES command contributes no text to the formatted result.
        return "";
    }

    public boolean isNotifyOnPageChange()
    {
        return false;
    }

}
