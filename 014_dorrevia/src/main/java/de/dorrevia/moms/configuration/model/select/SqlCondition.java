/*
 * Holds a condition given as raw SQL text; toString returns that text after one leading space, as
 * the between and in conditions do.
 */
package de.dorrevia.moms.configuration.model.select;

import java.io.Serializable;

/**
 * A condition given as an SQL expression.
 */
public class SqlCondition extends BaseCondition implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	private String sql;

	public String getSql()
	{
		return sql;
	}

	public void setSql( String sql )
	{
		this.sql = sql;
	}

	@Override
	public String toString()
	{
		return " " + sql;
	}
}
