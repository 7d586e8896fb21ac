/*
 * Renders a negated pattern test with a case-sensitivity marker, e.g. " name NOT LIKE (case
 * sensitive) A%".
 */
package de.dorrevia.moms.configuration.model.select;

import java.io.Serializable;

/**
 * Class for NotLikeCondition.
 * 
 */
public class NotLikeCondition extends CaseInsensitivityCondition implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	@Override
	public String toString()
	{
		return " " + getParameterName() + " NOT LIKE " + ( super.isCaseSensitive() ? "(case sensitive) " : "(case insensitive) " ) + getValue();
	}
}
