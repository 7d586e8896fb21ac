/*
 * Resolves its expression through EditSet and stores the character count of the result as decimal
 * text. The count is cached after the first successful resolution, so later calls return it
 * without resolving again.
 */
package de.dorrevia.mtext.editor.model;

/**
 * @see MTextCommand#LEN
 */
public class CommandLen extends AbstractSetCommand {

	CommandLen(AbstractDocumentPart parent, FontData font, VariableName variable, String expression) {
		super(parent, font, MTextCommand.LEN, variable, expression);
	}

	@Override
	public String evaluate(VariableValues variables, String fullName) throws FieldEvaluationException {
		if (!mIsEvaluated) {
			try {
				String value = EditSet.resolveValue(variables, variables.getDataProviderManager(), getDocumentOffset(), mExpression, getParent(), this);
				// A resolved value "Hallo" gives "5".
				mValue = String.valueOf(value.length());
				mIsEvaluated = true;
			} catch (InvalidVariableNameException e) {
				// The raw expression is returned, and the evaluated flag stays false, so the next
				// call tries again.
				mValue = mExpression;
			}
		}
		return mValue;
	}
	
	@Override
	public boolean isNotifyOnPageChange() {
		return false;
	}
}
