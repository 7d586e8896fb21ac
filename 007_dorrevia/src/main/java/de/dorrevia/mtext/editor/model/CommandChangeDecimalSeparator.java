package de.dorrevia.mtext.editor.model;

/**
 * Represents a MTEXT ".DEC <value>" command.
 */
public class CommandChangeDecimalSeparator extends Command implements ConfigurationChangeCommand {
    private String mExpression;
    private String mValue;
    private DecimalSeparatorValues mSeparators;

    public CommandChangeDecimalSeparator(AbstractDocumentPart parent, FontData font, String params) {
        super(parent, font, MTextCommand.DEC);
        // Holds the defaults until the first evaluation replaces them.
        mSeparators = new DecimalSeparatorValues();
        mExpression = params;
        // Until it is evaluated, the value is the raw expression.
        mValue = params;
    }
    /*
     * @see de.dorrevia.mtext.editor.model.Command#evaluate(de.dorrevia.mtext.editor.model.VariableValues, java.lang.String)
     */
    @Override
    public String evaluate(VariableValues variables, String fullName) throws FieldEvaluationException {
        // Resolution succeeds once and is cached. A FieldEvaluationException propagates and leaves
        // the command unevaluated.
        if (!mIsEvaluated) {
            try {
                mValue = EditSet.rtrim(EditSet.resolveValue(variables, variables.getDataProviderManager(), 
                                getDocumentOffset(), mExpression, getParent()));
                mIsEvaluated = true;
            }
            catch (InvalidVariableNameException ex) {
                // An unresolvable expression is parsed literally. mIsEvaluated stays false, so the
                // next call tries to resolve it again.
                mValue = mExpression;
            }
            // The separators are re-parsed on every unevaluated call, so they always follow the
            // latest mValue.
            mSeparators = MTextDocumentSyntaxParser.parseDecimalSeparator(mValue);
        }
        return ""; //$NON-NLS-1$
    }

    @Override
    public String toMTextString(String crlf) {
        StringBuffer result = new StringBuffer();
        result.append(".DEC"); //$NON-NLS-1$
        result.append(' ');
        // Writes the expression rather than the resolved value, so variable references survive a
        // round trip.
        result.append(mExpression);
        return result.toString();
    }

    /**
     * Return the appropriate insert UndoRedoOperation we use to undo a delete.
     * @param position document position where the element was deleted
     * @return operation to undo the delete
     */
    @Override
    public UndoRedoOperation newUndoDeleteOperation(int position) {
        return new UndoInsertArithmeticCommand(true, position,
                        getFont(), mCommand, null, mExpression, null, isTemporary());
    }
    
    /**
     * Return if we change the given decimal configuration entry.
     * @param type decimal configuration type
     * @return true if we change the entry
     */
    @Override
    public boolean changesConfigurationEntry(int type) {
        return type == 1;
    }
    
    /**
     * Return the decimal separator value we changed to at this document position.
     * @param variables
     * @return decimal separator value
     */
    @Override
    public char getDecimalSeparator(VariableValues variables) throws FieldEvaluationException {
        // Evaluates first, so the separator reflects the resolved value rather than the defaults.
        evaluate(variables, ""); //$NON-NLS-1$
        return mSeparators.getDecimalSeparator();
    }
    
    /**
     * Return the thousand separator value we changed to at this document position.
     * @param variables
     * @return thousand separator value
     */
    @Override
    public char getThousandSeparator(VariableValues variables) throws FieldEvaluationException {
        // Evaluates first, like getDecimalSeparator.
        evaluate(variables, ""); //$NON-NLS-1$
        return mSeparators.getThousandSeparator();
    }

    @Override
    public boolean isNotifyOnPageChange() {
        return false;
    }
}
