/*
 * Base for constraints that share a null rule: checkValue rejects null unless it is allowed and
 * accepts any non-null value, so subclasses call super first and then test non-null values
 * themselves.
 */
package de.dorrevia.base.configuration.constraints;

import de.dorrevia.base.configuration.ParseException;

import org.apache.logging.log4j.Logger;

public abstract class AbstractNullCheckValueConstraint<T> implements IValueConstraint<T>
{
	protected boolean mNullAllowed;

	public AbstractNullCheckValueConstraint(boolean nullAllowed) {
		mNullAllowed = nullAllowed;
	}

	@Override
	public void checkValue(T value, Logger logger) throws ParseException {
		if (value == null) {
			if (!mNullAllowed)
				throwValueNullException();
			return;
		}
	}

	protected void throwValueNullException() throws ParseException {
		throw new ParseException("The value must not be null");
	}
}
