/*
 * Keeps the text of a command that was not recognized and writes it back unchanged. It adds
 * nothing to the output when evaluated, and undoing its deletion recreates it from the same text.
 */
package de.dorrevia.mtext.editor.model;

/**
 * Implementation of an unknown command.
 */
public class CommandUnknown extends Command
{

    /** Expression of the unknown command. */
    private final String mExpression;

    public CommandUnknown(
        final AbstractDocumentPart parent,
        final FontData font,
        final String expression)
    {
        super(parent, font, MTextCommand.UNKNOWN);
        // A null expression is stored as the empty string, so serializing and undoing never handle
        // null.
        this.mExpression = expression == null ? "" : expression;
    }

    /**
     * @see de.dorrevia.mtext.editor.model.DocumentPart#newUndoDeleteOperation(int)
     */
    public UndoRedoOperation newUndoDeleteOperation(final int position)
    {
        // Undo recreates an UNKNOWN command with the same font, text and temporary flag. The
        // variable and the display info are null.
        return new UndoInsertArithmeticCommand(true, position, getFont(),
            MTextCommand.UNKNOWN, null, mExpression, null, isTemporary());
    }

    /**
     * @see de.dorrevia.mtext.editor.model.Command#evaluate(de.dorrevia.mtext.format.VariableValues)
     */
    public String evaluate(
        final VariableValues variableValues,
        final String completeName)
    {
        // An unrecognized command contributes no text to the formatted result.
        return "";
    }

    public boolean isNotifyOnPageChange()
    {
        return false;
    }

    /**
     * @see de.dorrevia.mtext.editor.model.Command#toMTextString()
     */
    public String toMTextString(final String crlf)
    {
        // The stored text is returned as is, with no prefix, so the command's original text
        // survives saving.
        return this.mExpression;
    }

}
