/*
 * Combines a variable's current value with an operand computed from the command's expression,
 * choosing add, sub, mul or div by the command ident. evaluate parses both values as MTextNumber,
 * caches the formatted result in mValue and sets mIsEvaluated until reset clears it.
 */
package de.dorrevia.mtext.editor.model;

/**
 * This class represents arithmetic MText commands that work with a
 * variable and an expression (operand). These commands are:<br>
 * <ul>
 *   <li>ADD</li>
 *   <li>DIV</li>
 *   <li>MUL</li>
 *   <li>SUB</li>
 * </ul>
 *
 */
public class CommandAritmWithOperand extends AbstractSetCommand
{

  CommandAritmWithOperand(AbstractDocumentPart parent, FontData font,
      MTextCommand command, VariableName variable, String expression)
  {
    super(parent, font, command, variable, expression);
  }

  /**
   * Evaluates the command.
   */
  @Override
public String evaluate(VariableValues variables, String fullName)
      throws FieldEvaluationException
  {

    if(!mIsEvaluated)
    {
      boolean evaluated = false;
      try
      {
        MTextConfiguration conf = getMTextConfiguration();

        String var = variables.valueOf(this);
        MTextNumber varNum;
        int documentOffset = getDocumentOffset();

        // The variable is parsed before the expression is evaluated, so a non-numeric variable
        // fails first.
        try
        {
          varNum = MTextNumber.fromString(var, documentOffset, conf);
        }
        catch(NumberFormatException e)
        {
          throw invalidNumber(var);
        }

        // The expression is evaluated with the command's offset and parent part, so the operand is
        // the value at this position.
        String value = EditSet.executeSet(variables,
            variables.getDataProviderManager(), documentOffset, mExpression,
            mParent, this);
        MTextNumber valueNum;
        try
        {
          valueNum = MTextNumber.fromString(value, documentOffset, conf);
        }
        catch(NumberFormatException e)
        {
          throw invalidNumber(value);
        }
        switch(mCommand.getIdent())
        {
          case 3:
            varNum = varNum.add(valueNum); break;
          case 103:
            varNum = varNum.sub(valueNum); break;
          case 60:
            varNum = varNum.mul(valueNum); break;
          // An IllegalArgumentException from div becomes an invalid-parameter error naming the
          // operand.
          case 22:
            try
            {
              varNum = varNum.div(valueNum); break;
            }
            catch(IllegalArgumentException e)
            {
              throw invalidParameterValue(value);
            }
          default:
        }
        // The sign placement is taken from the operand, not the variable.
        mValue = varNum.toMTextString(documentOffset, conf,
            valueNum.isLeftSign());
        evaluated = true;
      }
      catch(InvalidVariableNameException e)
      {
        // An invalid variable name yields the raw expression text as the value, counted as a
        // success.
        mValue = this.mExpression;
        evaluated = true;
      }
      finally
      {
        // Any other exception leaves "0" cached and evaluated.
        if(!evaluated)
          mValue = "0";
        mIsEvaluated = true;
      }
    }
    return mValue;
  }

}
