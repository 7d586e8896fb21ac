package de.dorrevia.moms.configuration.model;

import java.io.Serializable;

/**
 * A date pattern (SimpleDateFormat) with which the configured date parameters are parsed.
 */
public class DateParsePattern extends Node implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String pattern;

	public String getPattern()
	{
		return pattern;
	}

	public void setPattern( String pattern )
	{
		this.pattern = pattern;
	}
}
