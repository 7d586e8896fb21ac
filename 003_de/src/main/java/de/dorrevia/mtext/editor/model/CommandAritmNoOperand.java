/*
 * Computes a variable's new value from its current value alone, chosen by the command ident: lower
 * or upper case conversion, or cos, exp, log, sin, sqr, toRoman and addOne on a parsed
 * MTextNumber. evaluate caches the text result in mValue and sets mIsEvaluated, so repeated calls
 * return the cached value until reset clears the flag.
 */
package de.dorrevia.mtext.editor.model;

/**
 * This class represents the MText commands that work only with a
 * variable and have no operand: arithmetic functions, roman numerals
 * and case conversion.
 */
public class CommandAritmNoOperand extends AbstractSetCommand
{

  CommandAritmNoOperand(AbstractDocumentPart parent, FontData font,
      MTextCommand command, VariableName variable, String expression)
  {
    super(parent, font, command, variable, expression);
  }

  @Override
public String evaluate(VariableValues variables, String fullName)
      throws FieldEvaluationException
  {

    if(!mIsEvaluated)
    {
      // Stays false if any step throws, so the finally block can substitute a fallback value.
      boolean evaluated = false;
      try
      {
        int commandId = mCommand.getIdent();
        MTextConfiguration conf = getMTextConfiguration();

        // The command's document offset is also passed to number parsing and formatting.
        String var = variables.valueOf(this);

        int documentOffset = getDocumentOffset();

        switch(commandId)
        {
          // Case conversion works on the raw text and never parses a number; an expression of
          // exactly "N" is passed as the flag to the lower-case conversion.
          case 53:
            mValue = EditSet.mtextLowerCase(var, "N".equals(mExpression));
            break;
          case 108:
            mValue = EditSet.mtextUpperCase(var);
            break;
          default:
          {
            MTextNumber varNum;
            try
            {
              // Only the add-one ident accepts a non-numeric value; every other numeric ident
              // reports invalidNumber.
              varNum = MTextNumber.fromString(var, documentOffset, conf);
            }
            catch(NumberFormatException e)
            {
              // A non-numeric value is incremented on its last character
              if(commandId == 2)
              {
                // Add-one on text advances the last character, wrapping 'z' to 'A' and 'Z' to '0',
                // so "ab" becomes "ac" and "az" becomes "aA"; an empty value stays empty. These
                // breaks leave the outer switch and skip the numeric code.
                final int len = var.length();
                if(len == 0)
                {
                  mValue = "";
                  break;
                }
                char c = var.charAt(len - 1);
                switch(c)
                {
                  case 'z': c = 'A'; break;
                  case 'Z': c = '0'; break;
                  default: ++c;
                }
                mValue = var.substring(0, len-1) + c;
                break;
              }
              else
                throw invalidNumber(var);
            }

            boolean convert = true;
            switch(commandId)
            {
              case 18:
                varNum = varNum.cos(); break;
              case 31:
                varNum = varNum.exp(); break;
              case 2:
                varNum = varNum.addOne(); break;
              case 52:
                // An IllegalArgumentException from log or sqr becomes an invalid-parameter error.
                try
                {
                  varNum = varNum.log();
                }
                catch(IllegalArgumentException e)
                {
                  throw invalidParameterValue(var);
                }
                break;
              case 19:
                // toRoman yields text directly, so convert is cleared to skip number formatting.
                try
                {
                  mValue = varNum.toRoman();
                  convert = false;
                }
                catch(IllegalArgumentException e)
                {
                  throw invalidNumber(var);
                }
                break;
              case 95:
                varNum = varNum.sin(); break;
              case 98:
                try
                {
                  varNum = varNum.sqr();
                }
                catch(IllegalArgumentException e)
                {
                  throw invalidParameterValue(var);
                }
                break;
              // Any other ident leaves the number unchanged, so it is only reformatted.
              default:
            }

            if(convert)
              mValue = varNum.toMTextString(documentOffset, conf,
                  varNum.isLeftSign());
            break;
          }
        }
        evaluated = true;
      }
      finally
      {
        // After any exception the value becomes "0" and stays cached, so later calls return "0"
        // without rethrowing until reset.
        if(!evaluated)
          mValue = "0";
        mIsEvaluated = true;
      }
    }
    return mValue;
  }


  @Override
public String toMTextString(String crlf)
  {
    final StringBuffer result = new StringBuffer(mCommand.getValue());
    result.append(' ');
    result.append(getVariable().toMTextString());
    // Only the lower-case ident writes its expression, as ",N" after the variable, and only when
    // it is non-empty.
    if(mCommand.getIdent() == 53 && mExpression != null && mExpression.length() > 0)
    {
      result.append(',');
      result.append(mExpression);
    }
    return result.toString();
  }

}
