/*
 * Holds a .DEC command whose parameter expression is resolved against document variables and
 * parsed into decimal and thousand separators. Callers read the separators through
 * getDecimalSeparator and getThousandSeparator, each of which runs evaluate first, while
 * toMTextString writes back only the raw expression.
 */
package de.dorrevia.mtext.editor.model;

/**
 * Command changing the decimal and thousand separators.
 */
public class CommandChangeDecimalSeparator extends Command implements ConfigurationChangeCommand {

    /** resolved value of the separator expression */
    private String mValue;
    private String mExpression;
    /**
     * Holds default separators until evaluate parses a resolved value.
     */
    private DecimalSeparatorValues mSeparators = new DecimalSeparatorValues();

    public CommandChangeDecimalSeparator(AbstractDocumentPart parent, FontData font,
            String parameters) {
        super(parent, font, MTextCommand.DEC);
        mExpression = parameters;
        mValue = parameters;
    }

    @Override
    public String evaluate(VariableValues variables, String fullName) throws FieldEvaluationException {
        // After one successful resolution, later calls reuse the parsed separators without
        // resolving again.
        if (!mIsEvaluated) {
            try {
                // A FieldEvaluationException leaves this method before parsing, so the earlier
                // separators stay in place.
                mValue = EditSet.rtrim(EditSet.resolveValue(
                        variables,
                        variables.getDataProviderManager(), 
                        getDocumentOffset(), 
                        mExpression, 
                        getParent()));
                mIsEvaluated = true;
            } catch (InvalidVariableNameException e) {
                // The raw expression is parsed instead, and mIsEvaluated stays false, so the next
                // call tries resolving again.
                mValue = mExpression;
            }
            mSeparators = MTextDocumentSyntaxParser.parseDecimalSeparator(mValue);
        }
        return "";
    }

    @Override
    public String toMTextString(String crlf) {
        StringBuffer result = new StringBuffer();
        result.append(".DEC");
        result.append(' ');
        // The unresolved expression is written so the command text keeps its variable references.
        result.append(mExpression);
        return result.toString();
    }

    @Override
    public UndoRedoOperation newUndoDeleteOperation(int position) {
        return new UndoInsertArithmeticCommand(true, position, getFont(), mCommand, null, 
                mExpression, null, isTemporary());
    }

    @Override
    public boolean changesConfigurationEntry(int entry) {
        // Entry 1 is the only configuration entry this command reports as changed.
        if (entry == 1) {
            return true;
        }
        return false;
    }

    @Override
    public char getDecimalSeparator(VariableValues variables) throws FieldEvaluationException {
        // Separators are set only inside evaluate, so it must run before reading them.
        evaluate(variables, "");
        return mSeparators.getDecimalSeparator();
    }

    @Override
    public char getThousandSeparator(VariableValues variables) throws FieldEvaluationException {
        evaluate(variables, "");
        return mSeparators.getThousandSeparator();
    }

    /*
     * (non-Javadoc)
     * @see de.dorrevia.mtext.editor.model.Command#isNotifyOnPageChange()
     */
    @Override
    public boolean isNotifyOnPageChange() {
        return false;
    }

}
