/*
 * Renders a not-null test from the parameter name alone, e.g. " price IS NOT NULL".
 */
package de.dorrevia.moms.configuration.model.select;

import java.io.Serializable;

/**
 * Class for IsNotNullCondition.
 * 
 */
public class IsNotNullCondition extends Condition implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	@Override
	public String toString()
	{
		return " " + getParameterName() + " IS NOT NULL";
	}
}
