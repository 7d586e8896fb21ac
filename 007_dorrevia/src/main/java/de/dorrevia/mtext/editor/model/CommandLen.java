/*
 * Computes the character length of its resolved expression as the value for its target variable,
 * resolving once and caching the result.
 */
package de.dorrevia.mtext.editor.model;

public class CommandLen extends AbstractSetCommand
{
	CommandLen(AbstractDocumentPart parent, FontData font,
		VariableName variable, String expression)
	{
		super(parent, font, MTextCommand.LEN, variable, expression);
	}

	@Override
	public String evaluate(VariableValues variables, String fullName)
		throws FieldEvaluationException
	{
		// On an invalid variable name the raw expression is returned and the flag stays unset, so
		// the next call tries again; a resolved "abcd" gives "4".
		if (!mIsEvaluated)
		{
			try
			{
				String value = EditSet.resolveValue(variables, 
					variables.getDataProviderManager(),
					getDocumentOffset(), mExpression, getParent(), this);
				mValue = String.valueOf(value.length());
				mIsEvaluated = true;
			}
			catch (InvalidVariableNameException ex)
			{
				// fall back to the unresolved expression
				mValue = mExpression;
			}
		}
		return mValue;
	}

	@Override
	public boolean isNotifyOnPageChange()
	{
		return false;
	}
}
