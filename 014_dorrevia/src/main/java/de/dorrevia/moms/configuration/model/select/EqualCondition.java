/*
 * Renders an equality test as text with a leading space, e.g. " price = 10".
 */
package de.dorrevia.moms.configuration.model.select;

import java.io.Serializable;

/**
 * Class for EqualCondition.
 * 
 */
public class EqualCondition extends SingleValueCondition implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	@Override
	public String toString()
	{
		return " " + getParameterName() + " = " + getValue();
	}
}
