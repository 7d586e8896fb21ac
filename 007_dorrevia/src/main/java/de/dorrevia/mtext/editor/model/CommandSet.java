/*
 * Evaluates a .SET expression through EditSet.executeSet, trims trailing blanks from the result
 * and caches it in mValue. markEvaluated sets the cache to the trimmed raw expression without
 * evaluating it.
 */
package de.dorrevia.mtext.editor.model;

/**
 * Implementation of the .SET command.
 */
public class CommandSet extends AbstractSetCommand
{

    /**
     * Main constructor.
     * @param parent
     * @param font
     * @param expression Expression of the .SET command.
     */
    CommandSet(
        final AbstractDocumentPart parent,
        final FontData font,
        final VariableName variable,
        final String expression)
    {
        super(parent, font, MTextCommand.SET, variable, expression);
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
            // If evaluation throws InvalidVariableNameException, the raw expression becomes the
            // value but mIsEvaluated stays false, so the next call tries the evaluation again.
            try
            {
                this.mValue =
                    EditSet.rtrim(EditSet.executeSet(variableValues,
                        variableValues.getDataProviderManager(),
                        getDocumentOffset(), this.mExpression, this.mParent,
                        this));
                // The cache flag is set only after executeSet and rtrim have both succeeded.
                this.mIsEvaluated = true;
            }
            catch (final InvalidVariableNameException ex)
            {
                this.mValue = this.mExpression;
            }
        }
        return this.mValue;
    }

    /**
     * Marks the command as evaluated, with the trimmed expression text as its value, so evaluate
     * then returns that text without calling executeSet.
     */
    public void markEvaluated()
    {
        mIsEvaluated = true;
        mValue = EditSet.rtrim(this.mExpression);
    }

}
