/*
 * Evaluates its expression with EditSet.executeSet and caches the result with trailing blanks
 * removed. markEvaluated lets a caller skip evaluation and use the trimmed expression text as the
 * value.
 */
package de.dorrevia.mtext.editor.model;

/**
 * @see MTextCommand#SET
 */
public class CommandSet extends AbstractSetCommand {

	CommandSet(AbstractDocumentPart parent, FontData font, VariableName variable, String expression) {
		super(parent, font, MTextCommand.SET, variable, expression);
	}
	
	@Override
	public String evaluate(VariableValues variables, String fullName) throws FieldEvaluationException {
		if (!mIsEvaluated) {
			try {
				mValue = EditSet.rtrim(EditSet.executeSet(variables, variables.getDataProviderManager(), getDocumentOffset(), mExpression, mParent, this));
				mIsEvaluated = true;
			} catch (InvalidVariableNameException e) {
				// On an invalid variable name the untrimmed expression is returned and evaluation
				// is retried on the next call.
				mValue = mExpression;
			}
		}
		return mValue;
	}

	/**
	 * Marks the command as already evaluated.
	 */
	public void markEvaluated() {
		mIsEvaluated = true;
		// The expression text itself becomes the value, so executeSet never runs for this command.
		mValue = EditSet.rtrim(mExpression);
	}
}
