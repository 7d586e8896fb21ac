/*
 * Accepts a value only if it is in a fixed list of allowed values, after the null rule from the
 * base class has been applied.
 */
package de.dorrevia.base.configuration.constraints;

import de.dorrevia.base.configuration.ParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;

public class ValueEnumerationConstraint<T> extends AbstractNullCheckValueConstraint<T>
{
	protected Collection<T> mAllowedValues;

	/**
	 * The varargs list is a fixed-size view over the passed array, while the collection
	 * constructor copies its argument.
	 */
	public ValueEnumerationConstraint(boolean nullAllowed, T... allowedValues) {
		super(nullAllowed);
		mAllowedValues = Arrays.asList(allowedValues);
	}

	public ValueEnumerationConstraint(boolean nullAllowed, Collection<T> allowedValues) {
		super(nullAllowed);
		mAllowedValues = new ArrayList<>(allowedValues);
	}

	@Override
	public void checkValue(T value, Logger logger) throws ParseException {
		// contains uses equals, so a parsed Integer 5 matches an allowed Integer 5 but not a Long
		// 5.
		super.checkValue(value, logger);
		// null has already been checked against the null rule
		if (value != null && !mAllowedValues.contains(value))
			throwInvalidValueException();
	}

	protected void throwInvalidValueException() throws ParseException {
		throw new ParseException("The value must be one of [" + StringUtils.join(mAllowedValues, ", ") + ")");
	}
}
