package de.dorrevia.mtext.editor.model;

public class CommandDsc extends Command {
    private final String mExpression;

    public CommandDsc(AbstractDocumentPart parent, FontData font, String expression) {
        super(parent, font, MTextCommand.DSC);
        // Stored as an empty string instead of null, so the output is ".DSC " rather than
        // containing "null".
        mExpression = expression == null ? "": expression;
    }
    
    /*
     * @see de.dorrevia.mtext.editor.model.CopyableESElement#toMTextString()
     */
    @Override
    public String toMTextString(String crlf) {
        return ".DSC " + mExpression;
    }

    /**
     * Return the appropriate insert UndoRedoOperation we use to undo a delete.
     * @param position document position where the element was deleted
     * @return operation to undo the delete
     */
    @Override
    public UndoRedoOperation newUndoDeleteOperation(int position) {
        return new UndoInsertArithmeticCommand(true, position,
                        getFont(), MTextCommand.DSC, null, mExpression, null, isTemporary());
    }

    /*
     * @see de.dorrevia.mtext.editor.model.Command#evaluate(VariableValues, String)
     */
    @Override
    public String evaluate(VariableValues variables, String fullName) throws FieldEvaluationException { 
        // This command contributes no text to the evaluated output.
        return ""; //$NON-NLS-1$
    }

    @Override
    public boolean isNotifyOnPageChange() {
        return false;
    }
}
