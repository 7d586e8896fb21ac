package de.dorrevia.base.configuration.constraints;

import de.dorrevia.base.configuration.ParseException;

import org.apache.logging.log4j.Logger;

/**
 * Checks a value after deserialization; failures surface through Configuration.resolve as
 * ParseException.
 */
public interface IValueConstraint<T>
{
	/**
	 * Checks the given configuration value.
	 *
	 * @param value the value to be checked
	 * @param logger the logger to be used in case of an error
	 * @throws ParseException if the configuration value is invalid
	 */
	public void checkValue(T value, Logger logger) throws ParseException;
}
