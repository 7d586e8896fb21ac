/*
 * Evaluates a .ZON expression that yields "number,length" and converts the number into a zoned
 * decimal string of that width. The number is scaled by its decimals to an integer, left-padded
 * with zeros or cut to its rightmost digits, and a negative sign is folded into the last digit by
 * replacing it with a letter. The result is cached once it succeeds; an invalid variable name
 * returns the raw expression for that call without caching it.
 */
package de.dorrevia.mtext.editor.model;

import java.math.BigDecimal;

/**
 * Implementation of the .zon command. It converts a number into a zoned
 * decimal value.
 */
public class CommandZon extends AbstractSetCommand
{

    /**
     * Main constructor.
     * @param parent The parent of this zon command.
     * @param font
     * @param expression Expression of the .ZON command.
     */
    public CommandZon(
        final AbstractDocumentPart parent,
        final FontData font,
        final VariableName variable,
        final String expression)
    {
        super(parent, font, MTextCommand.ZON, variable, expression);
    }

    /**
     * Maps the last digit of a negative number to a letter: '0' becomes 'S' and '1' to '9' become
     * 'J' to 'R'. Any other character is returned unchanged.
     */
    private String getReplaceStr(final char ch)
    {
        switch (ch)
        {
            case '0':
                return "S";
            case '1':
                return "J";
            case '2':
                return "K";
            case '3':
                return "L";
            case '4':
                return "M";
            case '5':
                return "N";
            case '6':
                return "O";
            case '7':
                return "P";
            case '8':
                return "Q";
            case '9':
                return "R";
            default:
                return String.valueOf(ch);
        }
    }

    private String convert(final MTextNumber number, final int length)
    {
        final BigDecimal value = number.value();
        // Moving the point right by the number's decimals turns the fraction into integer digits,
        // and longValue drops any remaining fraction. For example, 12.34 with 2 decimals becomes
        // 1234.
        long sourceNum =
            value.movePointRight(number.decimals()).longValue();
        boolean replaceLastChar = false;
        // The sign is removed from the digits and remembered, so it can be folded into the last
        // digit.
        if (sourceNum < 0)
        {
            sourceNum = Math.abs(sourceNum);
            replaceLastChar = true;
        }
        final StringBuffer numStr = new StringBuffer();
        numStr.append(sourceNum);
        final int numLength = numStr.length();

        final StringBuffer result = new StringBuffer(length);
        // Adds length - numLength zeros in front, and none when the digits already fill or exceed
        // the width.
        for (int i = numLength; i < length; ++i)
        {
            result.append("0");
        }
        // The sign letter replaces the last digit before any cut, so it always ends up as the last
        // character kept.
        if (replaceLastChar)
        {
            numStr.replace(numLength - 1, numLength,
                getReplaceStr(numStr.charAt(numLength - 1)));
        }
        // Only the rightmost length characters are kept. For example, -1234 with length 6 gives
        // "00123M", and 1234567 with length 3 gives "567".
        if (numLength > length)
        {
            result.append(numStr.substring(numLength - length));
        }
        else
        {
            result.append(numStr);
        }
        return result.toString();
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
            try
            {
                final MTextConfiguration conf = this
                    .getMTextConfiguration();
                final String values =
                    EditSet.executeSet(variableValues,
                        variableValues.getDataProviderManager(),
                        getDocumentOffset(), this.mExpression, this.mParent,
                        this);
                // The last comma separates the width, so a number that itself contains commas
                // still works. For example, "12.5,7" gives the source "12.5" and length 7.
                final int pos = values.lastIndexOf(',');
                MTextNumber sourceMTextNum;
                final String source;
                int length;
                // A missing comma, or a comma in the first position, leaves no number part and is
                // reported as an invalid number.
                if (pos > 0)
                {
                    // The text after the comma is parsed as the width, with 15 passed as the
                    // second argument, which matches the upper limit checked below.
                    length =
                        Constants.safeStringToInt(values.substring(pos + 1),
                            15);
                    source = values.substring(0, pos);
                }
                else
                {
                    throw invalidNumber("");
                }
                // The width must be between 1 and 15 inclusive; anything else raises a range error
                // that carries the width.
                if (length > 15 || length < 1)
                {
                    throw valueOutOfRange(String.valueOf(length), 1, 15);
                }
                // The number is parsed with this command's offset and configuration. A
                // NumberFormatException becomes an invalid-number error that carries the source
                // text.
                try
                {
                    sourceMTextNum =
                        MTextNumber.fromString(source, getDocumentOffset(),
                            conf);
                }
                catch (final NumberFormatException e)
                {
                    throw invalidNumber(source);
                }
                this.mValue = convert(sourceMTextNum, length);
                // The cache flag is set only after the conversion succeeds.
                this.mIsEvaluated = true;
            }
            catch (final InvalidVariableNameException ex)
            {
                // An invalid variable name returns the raw expression without caching, so the next
                // call evaluates again.
                this.mValue = this.mExpression;
            }
        }
        return this.mValue;
    }

}
