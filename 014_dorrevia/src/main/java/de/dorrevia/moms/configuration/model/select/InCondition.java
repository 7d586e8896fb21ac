/*
 * Holds the list of strings that an in condition on a parameter lists.
 */
package de.dorrevia.moms.configuration.model.select;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The parameter's value is one of the listed values.
 */
public class InCondition extends Condition implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	/**
	 * Starts as an empty list, and getValues hands out this same list, so callers can add values
	 * to it directly.
	 */
	private List<String> values = new ArrayList<String>();

	public List<String> getValues()
	{
		return values;
	}

	public void setValues( List<String> values )
	{
		this.values = values;
	}

	/**
	 * Values A and B for parameter status give " status in [A, B]".
	 */
	@Override
	public String toString()
	{
		return " " + getParameterName() + " in " + values.toString();
	}
}
