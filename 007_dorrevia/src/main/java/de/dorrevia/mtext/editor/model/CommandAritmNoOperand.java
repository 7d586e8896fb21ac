/*
 * Evaluates a command that transforms one variable's value with no operand. Commands 53 and 108
 * change letter case; the rest parse the value as an MTextNumber and then increment it, turn it
 * into a Roman numeral, or apply exp, log, sqr, sin or cos. The result is cached in mValue with
 * mIsEvaluated until reset. toMTextString writes the command and its variable and, for command 53,
 * the extra expression.
 */
package de.dorrevia.mtext.editor.model;

public class CommandAritmNoOperand extends AbstractSetCommand {
    /**
     * Create a new instance.
     * 
     * @param parent The parent document part.
     * @param font The font of the command.
     * @param command The command enumeration value of the command.
     * @param variable Set the variable name on which the command works.
     * @param expression Set the original expression used for the set command.
     */
    CommandAritmNoOperand(AbstractDocumentPart parent, FontData font, MTextCommand command, VariableName variable, String expression) {
        super(parent, font, command, variable, expression);
    }

    /**
     * Computes at most once per reset. Any exception still marks the command evaluated with the
     * value "0", so a later call returns "0" without throwing.
     */
    public String evaluate(VariableValues variables, String fullVariableName) throws FieldEvaluationException {
        if(!mIsEvaluated) {
            boolean evaluated = false;
            try {
                int commandId = mCommand.getIdent();
                MTextConfiguration mtext = getMTextConfiguration();
                String varValue = variables.valueOf(this);

                int documentOffset = getDocumentOffset();

                if(commandId == 53) {
                    // An expression of exactly N passes true as the flag of the lowercase
                    // conversion; any other expression, including null, passes false.
                    mValue = EditSet.mtextLowerCase(varValue, "N".equals(mExpression));
                    evaluated = true;
                }
                else if(commandId == 108) {
                    mValue = EditSet.mtextUpperCase(varValue);
                    evaluated = true;
                }
                else {
                    MTextNumber varNum;
                    try {
                        varNum = MTextNumber.fromString(varValue, documentOffset, mtext);
                    }
                    catch(NumberFormatException nfe) {
                        // check if we have a character
                        if(commandId == 2) {
                            // Only command 2 accepts a value that does not parse: its last
                            // character is stepped, so AB becomes AC, Z wraps to 0 and z to A. An
                            // empty value stays empty.
                            int len = varValue.length();
                            if(len == 0)
                                mValue = "";
                            else {
                                char c = varValue.charAt(len - 1);
                                switch(c) {
                                    case 'Z':
                                        c = '0';
                                        break;

                                    case 'z':
                                        c = 'A';
                                        break;

                                    default:
                                        c++;
                                        break;
                                }
                                mValue = varValue.substring(0, len - 1) + c;
                            }

                            evaluated = true;
                            return mValue;
                        }

                        // Every other command rejects a value that does not parse.
                        throw invalidNumber(varValue);
                    }

                    // Cleared only when mValue already holds the final text, as the Roman branch
                    // does.
                    boolean convert = true;
                    switch(commandId) {
                        case 2:
                            varNum = varNum.addOne();
                            break;
                        case 19:
                            try {
                                // A failed Roman conversion is reported as an invalid number,
                                // while failures of log and sqr below are reported as invalid
                                // parameter values.
                                mValue = varNum.toRoman();
                                convert = false;
                            }
                            catch(IllegalArgumentException nfe) {
                                throw invalidNumber(varValue);
                            }
                            break;
                        case 31:
                            varNum = varNum.exp();
                            break;
                        case 52:
                            try {
                                varNum = varNum.log();
                            }
                            catch(IllegalArgumentException nfe) {
                                throw invalidParameterValue(varValue);
                            }
                            break;
                        case 98:
                            try {
                                varNum = varNum.sqr();
                            }
                            catch(IllegalArgumentException nfe) {
                                throw invalidParameterValue(varValue);
                            }
                            break;
                        case 95:
                            varNum = varNum.sin();
                            break;
                        case 18:
                            varNum = varNum.cos();
                            break;
                        // Unknown idents leave the number unchanged, but it is still reformatted
                        // below.
                        default:
                            break;
                    }

                    if(convert)
                        mValue = varNum.toMTextString(documentOffset, mtext, varNum.isLeftSign());

                    evaluated = true;
                }
            }
            finally {
                // Reached on any exception that escapes, so the cached value falls back to 0.
                if(evaluated == false)
                    mValue = "0";
                mIsEvaluated = true;
            }
        }
        return mValue;
    }

    public String toMTextString(String crlf) {
        StringBuffer result = new StringBuffer(mCommand.getValue());
        result.append(' ');
        result.append(getVariable().toMTextString());
        // The extra expression is written after a comma, only for command 53 and only if it is not
        // empty.
        if(mCommand.getIdent() == 53 && mExpression != null && mExpression.length() > 0) {
            result.append(',');
            result.append(mExpression);
        }
        return result.toString();
    }
}
