package de.dorrevia.mtext.editor.model;

public class CommandAritmWithOperand extends AbstractSetCommand {
    /**
     * Create a new instance.
     *
     * @param parent The parent document part.
     * @param font The font of the command.
     * @param command The command enumeration value of the command.
     * @param variable Set the variable name on which the command works.
     * @param expression Set the original expression used for the set command.
     */
    CommandAritmWithOperand(AbstractDocumentPart parent, FontData font, MTextCommand command, VariableName variable, String expression) {
        super(parent, font, command, variable, expression);
    }

    /**
     * Both the variable and the expression result must parse as numbers; on any failure finally
     * stores "0" and marks the command evaluated.
     */
    public String evaluate(VariableValues vars, String fullVariableName) throws FieldEvaluationException {
        if(!mIsEvaluated) {
            boolean evaluated = false;
            try {
                MTextConfiguration mtext = getMTextConfiguration();
                String varValue = vars.valueOf(this);

                int documentOffset = getDocumentOffset();
                MTextNumber varNum;

                try {
                    varNum = MTextNumber.fromString(varValue, documentOffset, mtext);
                }
                catch(NumberFormatException nfe) {
                    throw invalidNumber(varValue);
                }

                // The operand is the evaluated expression, not the expression text itself.
                String value = EditSet.executeSet(vars,
                    vars.getDataProviderManager(),
                    documentOffset,
                    mExpression,
                    mParent,
                    this);

                MTextNumber valueNum;
                try {
                    valueNum = MTextNumber.fromString(value, documentOffset, mtext);
                }
                catch(NumberFormatException nfe) {
                    throw invalidNumber(value);
                }

                // Ids not listed leave the variable's number unchanged.
                switch(mCommand.getIdent()) {
                    case 3:
                        varNum = varNum.add(valueNum);
                        break;
                    case 22:
                        try {
                            varNum = varNum.div(valueNum);
                        }
                        catch(IllegalArgumentException nfe) {
                            throw invalidParameterValue(value);
                        }
                        break;
                    case 60:
                        varNum = varNum.mul(valueNum);
                        break;
                    case 103:
                        varNum = varNum.sub(valueNum);
                        break;
                }

                // Unlike the no-operand commands, sign placement follows the operand here.
                mValue = varNum.toMTextString(documentOffset, mtext, valueNum.isLeftSign());

                evaluated = true;
            }
            catch(InvalidVariableNameException ex) {
                // without a valid variable name the expression itself is the value
                mValue = mExpression;

                evaluated = true;
            }
            finally {
                if(evaluated == false)
                    mValue = "0";
                mIsEvaluated = true;
            }
        }
        return mValue;
    }
}
