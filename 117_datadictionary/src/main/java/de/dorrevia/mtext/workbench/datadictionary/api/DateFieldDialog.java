/*
 * Describes a date field dialog with a nullable four-digit-year flag, which the package-private
 * setLength also switches on for a length of ten.
 */
package de.dorrevia.mtext.workbench.datadictionary.api;

import de.dorrevia.mtext.editor.model.DialogFieldType;

public class DateFieldDialog extends DialogField
{
	private Boolean mFourDigit;

	public DateFieldDialog(String label, Boolean fourDigit, Integer length)
	{
		// The constructor stores the length directly, so passing 10 here leaves the flag as given.
		super(label, length);
		
		mFourDigit = fourDigit;
	}

	public DateFieldDialog()
	{
		this("", Boolean.valueOf(false), VariableFactory.DEFAULT_EDIT_FIELD_LENGTH);
	}

	public Boolean fourDigitFormat()
	{
		return mFourDigit;
	}
	
	public void setFourDigitFormat(Boolean four)
	{
		mFourDigit = four;
	}
	
	public DialogFieldType getType()
	{
		return DialogFieldType.DATEFIELD;
	}
	
	/**
	 * Other lengths leave the flag unchanged, so setting 10 and then 8 keeps it true; length must
	 * not be null because it is unboxed.
	 */
	void setLength(Integer length)
	{
		super.setLength(length);
		
		// a length of ten implies the four-digit year format
		if (length.intValue() == 10)
			setFourDigitFormat(true);
	}
}
