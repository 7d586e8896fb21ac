/*
 * Provides a system field whose value is a formatted date: a fixed date if one was given,
 * otherwise the current time. evaluate caches the formatted text as the field value, and reset
 * forces it to be formatted again on the next call.
 */
package de.dorrevia.mtext.editor.model;

import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateSystemField extends SystemField {
	private final Date mFixedDate;
	
	private DateFormat mDateFormat;
	
	private long mLastEvaluation;

	public DateSystemField(final int position, final VariableName variable,
			final String name, final DateFormat defaultDateFormat, final boolean fixedValue,
			final String commandLine, final Date fixedDate) {
		super(position, variable, name, null, fixedValue, commandLine);
		this.mDateFormat = defaultDateFormat;
		this.mFixedDate = fixedDate;
	}
	
	/**
	 * With no format supplied, it lazily falls back to the pattern dd.MM.yyyy.
	 */
	private Format getDateFormat() {
		if (mDateFormat == null)
			mDateFormat = new SimpleDateFormat("dd.MM.yyyy");
		return mDateFormat;
	}
	
	public String evaluate(final VariableValues variables, final String intermediateValue) {
		final long now = System.currentTimeMillis();
		// The value is reformatted when it has not been evaluated, or when there is no fixed date
		// and the last evaluation is over 1000 ms old. Example: after an evaluation at t=5000, a
		// call at 6000 reuses the value and a call at 6001 reformats it.
		if (!this.mIsEvaluated || (mFixedDate == null && mLastEvaluation < now - 1000)) {
			setValue(getDateFormat().format(mFixedDate == null ? new Date() : this.mFixedDate));
			this.mIsEvaluated = true;
			mLastEvaluation = now;
		}
		return getValue();
	}

	public void reset() {
		this.mIsEvaluated = false;
	}

}
