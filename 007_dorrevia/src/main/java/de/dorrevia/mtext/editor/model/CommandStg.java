/*
 * Evaluates a .STG expression once through EditSet.evaluateSubStringValue and caches the string
 * result in mValue. Unlike .SET, the result is not right-trimmed. If a variable name is invalid,
 * the raw expression is returned for that call and nothing is cached.
 */
package de.dorrevia.mtext.editor.model;

/**
 * Implementation of the .STG command.
 */
public class CommandStg extends AbstractSetCommand
{

    /**
     * Main constructor.
     * @param parent
     * @param font
     * @param expression Expression of the .STG command.
     */
    CommandStg(
        final AbstractDocumentPart parent,
        final FontData font,
        final VariableName variable,
        final String expression)
    {
        super(parent, font, MTextCommand.STG, variable, expression);
    }

    /**
     * @see de.dorrevia.mtext.editor.model.Command#evaluate(de.dorrevia.mtext.format.VariableValues)
     */
    public String evaluate(
        final VariableValues variableValues,
        final String completeName) throws FieldEvaluationException
    {
        if (!this.mIsEvaluated)
        {
            // The call passes true as its flag argument and this command as the caller.
            try
            {
                this.mValue =
                    EditSet.evaluateSubStringValue(variableValues,
                        variableValues.getDataProviderManager(),
                        getDocumentOffset(), this.mExpression, getParent(),
                        true, this);
                // The cache flag is set only on success; after an InvalidVariableNameException,
                // the next evaluate call retries.
                this.mIsEvaluated = true;
            }
            catch (final InvalidVariableNameException ex)
            {
                // Falls back to the unevaluated expression text without setting mIsEvaluated.
                this.mValue = this.mExpression;
            }
        }
        return this.mValue;
    }
    
}
