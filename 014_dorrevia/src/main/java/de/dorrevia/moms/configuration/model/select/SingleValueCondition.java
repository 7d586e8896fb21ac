package de.dorrevia.moms.configuration.model.select;

import java.io.Serializable;

/**
 * A condition that compares its parameter with one value.
 */
public class SingleValueCondition extends Condition implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	private String value;

	public String getValue()
	{
		return value;
	}

	public void setValue( String value )
	{
		this.value = value;
	}
}
