/*
 * Renders a null test from the parameter name alone, e.g. " price IS NULL".
 */
package de.dorrevia.moms.configuration.model.select;

import java.io.Serializable;

/**
 * Class for IsNullCondition.
 * 
 */
public class IsNullCondition extends Condition implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	@Override
	public String toString()
	{
		return " " + getParameterName() + " IS NULL";
	}
}
