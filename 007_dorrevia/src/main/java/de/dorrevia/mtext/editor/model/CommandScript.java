package de.dorrevia.mtext.editor.model;

/**
 * Implementation of the script command in the editor.
 */
public class CommandScript extends Command
{

    /** Script definition object. */
    private ScriptDef mScriptDef;

    /**
     * Main constructor.
     * @param parent
     * @param font
     * @param def
     */
    CommandScript(final AbstractDocumentPart parent, final FontData font,
        final ScriptDef def)
    {
        super(parent, font, MTextCommand.JS);
        // toMTextString dereferences this definition, so it must not be null.
        this.mScriptDef = def;
    }

    /**
     * @see de.dorrevia.mtext.editor.model.DocumentPart#newUndoDeleteOperation(int)
     */
    public UndoRedoOperation newUndoDeleteOperation(final int position)
    {
        // The undo step keeps the same ScriptDef, so a re-insert writes the same script text.
        return new UndoInsertScriptCommand(true, position, this.getFont(),
            this.mScriptDef);
    }

    /**
     * @see de.dorrevia.mtext.editor.model.Command#evaluate(de.dorrevia.mtext.format.VariableValues)
     */
    public String evaluate(
        final VariableValues variableValues,
        final String completeName)
    {
        // A script command contributes no text of its own.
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
        return this.mScriptDef.toMTextString();
    }

}
