package de.dorrevia.mtext.editor.model;

import java.math.BigDecimal;

/**
 * FDL Command .ZON (zoned numbers)
 * 
 * A ZON value is an integer number. A negative sign is given by replacing the last digit of the number
 * following the schema below. A length for the resulting string gives the number of digits; shorter
 * numbers are padded with leading zeros, longer ones keep their last digits.
 * 
 * E.g. .ZON +1234,8 will result in 00001234, .ZON -12345,4 does result in 234N and .ZON +12345,2 in 45
 * 
 * Number: +	-
 * 0	S
 * 1	J
 * 2	K
 * 3	L
 * 4	M
 * 5	N
 * 6	O
 * 7	P
 * 8	Q
 * 9	R
 */
public class CommandZon extends AbstractSetCommand
{
	public CommandZon(AbstractDocumentPart parent, FontData font,
		VariableName variable, String expression)
	{
		super(parent, font, MTextCommand.ZON, variable, expression);
	}
	
	/**
	 * Non-digit characters are returned unchanged.
	 */
	private String getReplaceStr(char ch)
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
	
	private String convert(MTextNumber number, int length)
	{
		BigDecimal value = number.value();
		// Scales to an integer using the number's decimals, e.g. 12.34 with 2 decimals gives 1234.
		// Any further fraction is truncated by longValue.
		long sourceNum = value.movePointRight(number.decimals()).longValue();
		boolean replaceLastChar = false;
		if (sourceNum < 0)
		{
			sourceNum = Math.abs(sourceNum);
			replaceLastChar = true;
		}
		
		StringBuffer numStr = new StringBuffer();
		numStr.append(sourceNum);
		int numLength = numStr.length();
		StringBuffer result = new StringBuffer(length);
		// Padding is counted on the digit string. Replacing the sign digit does not change its
		// length.
		for (int i = numLength; i < length; ++i)
			result.append("0");
			
		if (replaceLastChar)
			numStr.replace(numLength - 1, numLength, 
				getReplaceStr(numStr.charAt(numLength - 1)));

		// Keeps the last length characters, e.g. -12345 with length 4 becomes "1234N" and then
		// "234N".
		if (numLength > length)
			result.append(numStr.substring(numLength - length));
		else
			result.append(numStr);
		
		return result.toString();
	}

	@Override
	public String evaluate(VariableValues variables, String fullName) throws FieldEvaluationException
	{
		// The result is cached once evaluated. After InvalidVariableNameException the raw
		// expression is returned and evaluation is retried on the next call.
		if (! mIsEvaluated)
		{
			try
			{
				MTextConfiguration conf = getMTextConfiguration();
				
				String values = EditSet.executeSet(variables, variables.getDataProviderManager(), 
					getDocumentOffset(), mExpression, mParent, this);

				// The evaluated text has the form "number,length". The last comma separates them,
				// and a comma at position 0 or no comma at all is rejected.
				int pos = values.lastIndexOf(',');
				if (pos <= 0)
					throw invalidNumber("");
				
				int length = Constants.safeStringToInt(values.substring(pos + 1), 
					15);
				
				String source = values.substring(0, pos);
				// Only lengths from 1 to 15 are accepted.
				if (length > 15 || length < 1)
					throw valueOutOfRange(String.valueOf(length), 1, 15);
	
				MTextNumber sourceMTextNum;
				try
				{
					sourceMTextNum = MTextNumber.fromString(source, getDocumentOffset(), conf);
				}
				catch (NumberFormatException e)
				{
					throw invalidNumber(source);
				}
				mValue = convert(sourceMTextNum, length);
				mIsEvaluated = true;
			}
			catch (InvalidVariableNameException e)
			{
				mValue = mExpression;
			}
		}
		return mValue;
	}
}
