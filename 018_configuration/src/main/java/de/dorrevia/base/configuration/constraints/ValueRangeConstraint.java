/*
 * Accepts non-null values that lie between a start bound and an end bound, both inclusive, after
 * the base class's null rule.
 */
package de.dorrevia.base.configuration.constraints;

import de.dorrevia.base.configuration.ParseException;

import org.apache.logging.log4j.Logger;

public class ValueRangeConstraint<T extends Comparable> extends AbstractNullCheckValueConstraint<T>
{
	protected T mRangeStart;
	protected T mRangeEnd;

	public ValueRangeConstraint(T rangeStart, T rangeEnd, boolean nullAllowed) {
		super(nullAllowed);
		mRangeStart = rangeStart;
		mRangeEnd = rangeEnd;
	}

	@Override
	public void checkValue(T value, Logger logger) throws ParseException {
		super.checkValue(value, logger);
		// null has already been checked against the null rule
		if (value == null)
			return;
		// With bounds 1 and 10, the value 0 fails because 1.compareTo(0) > 0, 11 fails because
		// 10.compareTo(11) < 0, and 1 and 10 themselves pass.
		if (mRangeStart.compareTo(value) > 0 || mRangeEnd.compareTo(value) < 0)
			throwInvalidValueException();
	}

	protected void throwInvalidValueException() throws ParseException {
		throw new ParseException("The value must be in range [" + mRangeStart + "; " + mRangeEnd + ")");
	}
}
