/*
 * Checks a text as a SimpleDateFormat pattern by constructing one; when that throws, the exception
 * message is kept and returned as the tooltip for the invalid value.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import java.text.SimpleDateFormat;

public class JavaDateFormatNodeEditor extends StringNodeEditor {

	private String mLastErrorMessage;

	@Override
	protected boolean isValid(String newValue) {
		boolean result = true;
		try {
			/* SimpleDateFormat throws for invalid date format patterns */
			new SimpleDateFormat(newValue);
			
			mLastErrorMessage = "";
		}
		catch(Exception e) {
			mLastErrorMessage = e.getMessage();
			result = false;
		}
		
		return result;
	}

	@Override
	protected String getValidTooltipTextForInvalidValue(String newText) {
		return mLastErrorMessage;
	}
}
