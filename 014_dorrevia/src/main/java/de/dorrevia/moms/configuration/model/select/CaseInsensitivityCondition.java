package de.dorrevia.moms.configuration.model.select;

import java.io.Serializable;

/**
 * A single value condition that may compare with or without regard to case.
 */
public class CaseInsensitivityCondition extends SingleValueCondition implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	private boolean caseSensitive = true;

	public boolean isCaseSensitive()
	{
		return caseSensitive;
	}

	public void setCaseSensitive( boolean caseSensitive )
	{
		this.caseSensitive = caseSensitive;
	}
}
