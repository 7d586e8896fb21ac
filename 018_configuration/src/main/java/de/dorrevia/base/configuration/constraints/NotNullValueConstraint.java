/*
 * Rejects only null, with a ParseException. In Configuration.resolve such a null comes from an
 * empty raw string, since defaults skip constraints.
 */
package de.dorrevia.base.configuration.constraints;

import de.dorrevia.base.configuration.ParseException;

import org.apache.logging.log4j.Logger;

public class NotNullValueConstraint<T> implements IValueConstraint<T>
{
	@Override
	public void checkValue(T value, Logger logger) throws ParseException {
		if (value == null)
			throw new ParseException("The value must not be null");
	}
}
