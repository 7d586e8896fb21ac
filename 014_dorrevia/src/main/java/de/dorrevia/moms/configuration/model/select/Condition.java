package de.dorrevia.moms.configuration.model.select;

import java.io.Serializable;

/**
 * A condition on one parameter of the select.
 */
public class Condition extends BaseCondition implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	/**
	 * A value that starts with this prefix is native SQL and is taken as it is.
	 */
	public static final String NATIVE_SQL_VALUE_PREFIX = "sql:";

	private String parameterName;

	public String getParameterName()
	{
		return parameterName;
	}

	public void setParameterName( String parameterName )
	{
		this.parameterName = parameterName;
	}
}
