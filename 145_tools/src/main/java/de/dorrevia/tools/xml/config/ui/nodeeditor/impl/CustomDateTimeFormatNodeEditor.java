/*
 * String node editor that accepts a value only if it parses as a date with the pattern from the
 * date-time-pattern editor parameter, defaulting to dd.MM.yyyy.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import java.text.SimpleDateFormat;

public class CustomDateTimeFormatNodeEditor extends StringNodeEditor
{
	private String mPattern;
	private String mLastErrorMessage;
	
	public static final String DATE_TIME_PATTERN = "date-time-pattern"; 
	
	public CustomDateTimeFormatNodeEditor()
	{
	}

	@Override
	protected boolean isValid(String newValue)
	{
		boolean result = true;
		try
		{
			// Will flag the control
			new SimpleDateFormat(mPattern).parse(newValue);
			mLastErrorMessage = "";
		}
		catch (Exception e)
		{
			mLastErrorMessage = e.getMessage();
			result = false;
		}
		return result;
	}
	
	@Override
	protected String getValidTooltipTextForInvalidValue(String newText)
	{
		return mLastErrorMessage;
	}
	
	@Override
	protected void loadEditorParameters()
	{
		super.loadEditorParameters();
		// The pattern is read only on the first call and kept afterwards.
		if (mPattern == null)
		{
			mPattern = getEditorParamValue(DATE_TIME_PATTERN);
			if (mPattern == null)
				mPattern = "dd.MM.yyyy";
		}
	}
}
