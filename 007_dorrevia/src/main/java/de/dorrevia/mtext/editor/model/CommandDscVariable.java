/*
 * A DSC command bound to a variable. Its value is looked up once from the variable values and then
 * cached for later calls, and its description falls back to the field name when no expression is
 * set.
 */
package de.dorrevia.mtext.editor.model;

/**
 * A DSC command that refers to a variable.
 */
public class CommandDscVariable extends AbstractSetCommand {

    public CommandDscVariable(AbstractDocumentPart parent, FontData font, MTextCommand command, 
                    VariableName variable, String expression) {
        super(parent, font, command, variable, expression);
    }
    
    /*
     * @see de.dorrevia.mtext.editor.model.Command#evaluate(de.dorrevia.mtext.editor.model.VariableValues, java.lang.String)
     */
    @Override
    public String evaluate(VariableValues variables, String fullName) throws FieldEvaluationException {
        // The value is looked up only once, and later calls return the cached mValue even if the
        // variable values change.
        if (!mIsEvaluated) {
            mValue = variables.valueOf(this);
            mIsEvaluated = true;
        }
        return mValue;
    }

    public String getDescription() {
        // An empty expression falls back to the inherited field name.
        if ("".equals(mExpression)) return super.getFieldName(); //$NON-NLS-1$
        return mExpression;
    }
}
