package de.dorrevia.mtext.editor.model;

/**
 * Represents a Mtext ".DSC EXPLAINMODE = [0|1]" command.
 */
public class CommandDscExplainMode extends Command {
    /**
     * "0" is written when dialogs are shown and "1" when they are hidden.
     */
    static final String SHOW_DIALOGS = "0"; //$NON-NLS-1$
    static final String HIDE_DIALOGS = "1"; //$NON-NLS-1$

    private boolean mShowModelDialogs;

    public CommandDscExplainMode(AbstractDocumentPart parent, FontData font, boolean showModelDialogs) {
        super(parent, font, MTextCommand.EXPLAINMODE);
        mShowModelDialogs = showModelDialogs;
    }
    
    public CommandDscExplainMode(AbstractDocumentPart parent, FontData font, String expression) {
        super(parent, font, MTextCommand.EXPLAINMODE);
        // Only the exact text "1" hides dialogs. A null or any other expression shows them.
        mShowModelDialogs = !HIDE_DIALOGS.equals(expression);
    }

    @Override
    public String toMTextString(String crlf) {
        StringBuffer result = new StringBuffer(".DSC EXPLAINMODE="); //$NON-NLS-1$
        // Any value read back through the string constructor restores the same flag.
        result.append(mShowModelDialogs ? SHOW_DIALOGS : HIDE_DIALOGS);
        return result.toString();
    }

    /**
     * Return the appropriate insert UndoRedoOperation we use to undo a delete.
     * @param position document position where the element was deleted
     * @return operation to undo the delete
     */
    @Override
    public UndoRedoOperation newUndoDeleteOperation(int position) {
        return new UndoInsertArithmeticCommand(true, position, getFont(), MTextCommand.EXPLAINMODE,
                        null, mShowModelDialogs ? SHOW_DIALOGS : HIDE_DIALOGS, null, isTemporary());
    }

    /*
     * @see de.dorrevia.mtext.editor.model.Command#evaluate(VariableValues, String)
     */
    @Override
    public String evaluate(VariableValues variables, String fullName) throws FieldEvaluationException { 
        return ""; //$NON-NLS-1$
    }

    @Override
    public boolean isNotifyOnPageChange() {
        return false;
    }
}
