/*
 * Renders a negated range test, reading the inherited lowValue and highValue fields directly.
 */
package de.dorrevia.moms.configuration.model.select;

/**
 * Class for NotBetweenCondition.
 * 
 */
public class NotBetweenCondition extends BetweenCondition
{
	private static final long	serialVersionUID	= 1L;

	@Override
	public String toString()
	{
		return " " + getParameterName() + " not between " + lowValue + " and " + highValue;
	}
}
