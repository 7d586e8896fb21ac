/*
 * Evaluates its expression as a substring value through EditSet and caches the result after the
 * first success. An invalid variable name makes it return the raw expression and retry on the next
 * call.
 */
package de.dorrevia.mtext.editor.model;

/**
 * @see MTextCommand#STG
 */
public class CommandStg extends AbstractSetCommand {

	CommandStg(AbstractDocumentPart parent, FontData font, VariableName variable, String expression) {
		super(parent, font, MTextCommand.STG, variable, expression);
	}

	@Override
	public String evaluate(VariableValues variables, String fullName) throws FieldEvaluationException {
		if (!mIsEvaluated) {
			try {
				// Unlike SET, the result is stored without rtrim.
				mValue = EditSet.evaluateSubStringValue(
					variables, variables.getDataProviderManager(), getDocumentOffset(), 
					mExpression, getParent(), true, this);
				mIsEvaluated = true;
			} catch (InvalidVariableNameException e) {
				mValue = mExpression;
			}
		}
		return mValue;
	}
}
