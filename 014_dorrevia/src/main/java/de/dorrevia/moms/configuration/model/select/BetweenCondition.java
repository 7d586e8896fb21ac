/*
 * Holds the low and high bounds of a between condition on a named parameter, both as strings.
 */
package de.dorrevia.moms.configuration.model.select;

import java.io.Serializable;

/**
 * The parameter's value lies between a low and a high value.
 */
public class BetweenCondition extends Condition implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	protected String lowValue;

	protected String highValue;

	public String getLowValue()
	{
		return lowValue;
	}

	public void setLowValue( String lowValue )
	{
		this.lowValue = lowValue;
	}

	public String getHighValue()
	{
		return highValue;
	}

	public void setHighValue( String highValue )
	{
		this.highValue = highValue;
	}

	/**
	 * For example, parameter amount with bounds 10 and 20 renders as " amount between 10 and 20",
	 * with a leading space; unset bounds print as null.
	 */
	@Override
	public String toString()
	{
		return " " + getParameterName() + " between " + lowValue + " and " + highValue;
	}
}
