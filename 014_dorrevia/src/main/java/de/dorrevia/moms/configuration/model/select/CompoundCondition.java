/*
 * Groups child conditions and renders them as one expression, writing each later child's operator
 * before it and wrapping nested compounds in parentheses.
 */
package de.dorrevia.moms.configuration.model.select;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Class for CompoundCondition.
 * 
 */
public class CompoundCondition extends BaseCondition implements Serializable
{
	private static final long		serialVersionUID	= 1L;
	private List<BaseCondition>	conditions			= new ArrayList<BaseCondition>();

	public void setConditions( List<BaseCondition> conditions )
	{
		this.conditions = conditions;
	}

	public List<BaseCondition> getConditions()
	{
		return conditions;
	}

	@Override
	public String toString()
	{
		StringBuffer stringBuffer = new StringBuffer();

		for(  int i = 0; i < conditions.size(); i++  )
		{
			BaseCondition condition = conditions.get( i );
			// Later children use the string getter, so an unset operator prints as AND.
			if(  i == 0  )
			{
				// First child: only a negation shows; e.g. [a = 1 with AND_NOT, b > 2 with OR]
				// renders "NOT a = 1 OR b > 2".
				if(     LogicalOperator.AND_NOT.equals( condition._getLogicalOperator() )
						||
						LogicalOperator.OR_NOT.equals( condition._getLogicalOperator() ) )
					stringBuffer.append( "NOT" );
			}
			else
				stringBuffer.append( " " ).append( condition.getLogicalOperator() );

			if(  condition instanceof CompoundCondition  )
				stringBuffer.append( "(" );

			stringBuffer.append( conditions.get( i ).toString() );

			if(  condition instanceof CompoundCondition  )
				stringBuffer.append( ")" );
		}

		return stringBuffer.toString();
	}
}
