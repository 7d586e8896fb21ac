/*
 * Renders a pattern test, putting a case-sensitivity marker before the value, e.g. " name LIKE
 * (case insensitive) A%".
 */
package de.dorrevia.moms.configuration.model.select;

import java.io.Serializable;

/**
 * Class for LikeCondition.
 * 
 */
public class LikeCondition extends CaseInsensitivityCondition implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	@Override
	public String toString()
	{
		return " " + getParameterName() + " LIKE " + ( super.isCaseSensitive() ? "(case sensitive) " : "(case insensitive) " ) + getValue();
	}
}
