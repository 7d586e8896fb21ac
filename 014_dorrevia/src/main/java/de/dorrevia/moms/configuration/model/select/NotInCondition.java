/*
 * Renders a negated list test, appending the value list's own toString after " not in ".
 */
package de.dorrevia.moms.configuration.model.select;

/**
 * Class for NotInCondition.
 * 
 */
public class NotInCondition extends InCondition
{
	private static final long	serialVersionUID	= 1L;

	@Override
	public String toString()
	{
		return " " + getParameterName() + " not in " + getValues().toString();
	}
}
