package de.dorrevia.mtext.tonic.serialize;

import de.dorrevia.mtext.tonic.utils.shared.Utils;

public class CharacterConverter implements Converter<Character> {

	/**
	 * Only "null" is returned for a "null" Character object!
	 */
	@Override
	public String convert (Character pValue) throws SerializationException {
		// Written as the numeric code so digits survive the round trip. For example, 'A' becomes
		// "65" and '4' becomes "52".
		return (pValue==null) ? null : String.valueOf((int)pValue.charValue());
	}

	/**
	 * Only "null" is returned for an "empty" string!
	 * If the first character of the given string is a number, this number is converted into the character 
	 * using the integer value of the number. To represent the number character '4' there must be given 
	 * the integer value (52). If the given string is no valid integer number, then an exception is thrown.
	 * Otherwise the input string is expected to consist of one character only and returned.
	 */
	@Override
	public Character deconvert (String pValueAsString) throws SerializationException {
		if (Utils.isEmpty(pValueAsString))
			return null;
		
		char aChar = pValueAsString.charAt(0);
		// A leading digit means a code. "52" becomes '4'. The char cast wraps large values, so
		// "65601" becomes 'A'. A malformed number such as "4x" throws NumberFormatException, an
		// IllegalArgumentException.
		if (aChar>='0' && aChar<='9') {
			try {
				Integer aCharValue = Integer.valueOf(pValueAsString);
				return (char)(int)aCharValue;
			}
			catch (IllegalArgumentException e) {
				throw new SerializationException("Invalid character attribute value \"" + pValueAsString + "\"");
			}
		}
		else if (pValueAsString.length()==1) {
			return aChar;
		}
		else {
			throw new SerializationException("Invalid character attribute value \"" + pValueAsString + "\"");
		}
	}

}
