package de.dorrevia.mtext.editor.model;

/**
 * Defines the possible case corrections for letters.
 */
public enum CaseCorrectionType implements IPropertyValue
{
	NONE, LOWER, UPPER;


	/**
	 * Switch the case of the specified character depending the value of the
	 * specific reference instance.<br>
	 * Case type {@link #UPPER}:<br>
	 * The character is converted to his upper case.<br>
	 * Case type {@link #LOWER}:<br>
	 * The character is converted to his lower case.<br>
	 * Other case types leave the character unmodified.<br>
	 * 
	 * @param letter
	 * @return
	 */
	public char switchCase(char letter)
	{
		switch (this)
		{
			case UPPER : return Character.toUpperCase(letter);
			case LOWER : return Character.toLowerCase(letter);
		} // switch

		// NONE falls through the switch and returns the letter unchanged.
		return letter;
	} // switchCase
	

	/**
	 * Switch the case of the specified character depending the value of the
	 * specific reference instance.<br>
	 * Case type {@link #UPPER}:<br>
	 * The character is converted to his lower case.<br>
	 * Case type {@link #LOWER}:<br>
	 * The character is converted to his upper case.<br>
	 * Other case types leave the character unmodified.<br>
	 * 
	 * @param letter
	 * @return
	 */
	public char switchInvertCase(char letter)
	{
		// This is the opposite mapping of switchCase. UPPER gives lower case here.
		switch (this)
		{
			case UPPER : return Character.toLowerCase(letter);
			case LOWER : return Character.toUpperCase(letter);
		} // switch

		return letter;
	} // switchInvertCase
	

	//--------------------------------------------------------------------------------
	// Interface IPropertyValue
	//--------------------------------------------------------------------------------

	/**
	 * @see de.dorrevia.mtext.editor.model.IPropertyValue#getAsString()
	 */
	public String getAsString()
	{
		return toMTextString();
	} // getAsString
	

	/**
	 * @see de.dorrevia.mtext.editor.model.IPropertyValue#toMTextString()
	 */
	public String toMTextString()
	{
		// The first letter is kept and the rest is lowercased, for example UPPER becomes "Upper"
		// and NONE becomes "None".
		return this.name().substring(0, 1) + name().substring(1).toLowerCase();
	} // toMTextString

} // enum
