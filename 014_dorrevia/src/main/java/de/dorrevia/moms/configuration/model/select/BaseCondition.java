/*
 * Base of the selection condition tree: keeps an optional logical operator that joins this
 * condition to the one before it, readable as text or as the LogicalOperator enum. An unset
 * operator reads as AND from getLogicalOperator and _getLogicalOperator but as null from
 * getlogicalOperatorOrNull. Equality and hashing both rest on toString.
 */
package de.dorrevia.moms.configuration.model.select;

import de.dorrevia.moms.configuration.model.Node;

import java.io.Serializable;

/**
 * Class for Condition containing logical operator.
 * 
 */
public class BaseCondition extends Node implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	public static enum LogicalOperator
	{
		OR( "OR" ),
		AND( "AND" ),
		OR_NOT( "OR NOT" ),
		AND_NOT( "AND NOT" );

		private String operator;

		private LogicalOperator(String operator)
		{
			this.operator = operator;
		}

		public String getOperator()
		{
			return operator;
		}

		/**
		 * Matches exact, case-sensitive text: "AND NOT" gives AND_NOT, while "and not" or
		 * "AND_NOT" gives null.
		 */
		public static LogicalOperator getByOperator( String operator )
		{
			for(  LogicalOperator lo : values()  )
			{
				if(  lo.operator.equals( operator )  )
					return lo;
			}
			return null;
		}

		public String toString()
		{
			return operator;
		}
	}

	private LogicalOperator logicalOperator = null;

	// String accessors; an unset operator is reported as AND
	public String getLogicalOperator()
	{
		return logicalOperator == null
				? LogicalOperator.AND.getOperator()
				: logicalOperator.getOperator();
	}

	public String getlogicalOperatorOrNull()
	{
		return logicalOperator == null
				? null
				: logicalOperator.getOperator();
	}

	public void setLogicalOperator( String value )
	{
		// Unknown or null text leaves the operator unset, which the getters then report as AND.
		logicalOperator = LogicalOperator.getByOperator( value );
	}

	// enum accessors; an unset operator is reported as AND
	public LogicalOperator _getLogicalOperator()
	{
		return logicalOperator == null
				? LogicalOperator.AND
				: logicalOperator;
	}

	public void _setLogicalOperator( LogicalOperator value )
	{
		logicalOperator = value;
	}

	public int hashCode()
	{
		return toString().hashCode();
	}

	public boolean equals( Object o )
	{
		if(  o instanceof BaseCondition == false  )
			return false;

		BaseCondition other = (BaseCondition)o;

		// Only rendered text is compared, so two conditions of different classes that print the
		// same text are equal.
		return toString().equals( other.toString() );
	}
}
