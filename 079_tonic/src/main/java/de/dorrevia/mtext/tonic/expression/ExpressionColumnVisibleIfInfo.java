/*
 * Strips a prefix from a table column's visible-if expression and returns the column's setter
 * operation if the text changes, else null.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.operation.Operation;

public class ExpressionColumnVisibleIfInfo extends ExpressionElementInfo<Column>
{
	public ExpressionColumnVisibleIfInfo(Column infoObject, ExpressionType expressionType)
	{
		super(infoObject, expressionType);
	}

	@Override
	public Operation createUpdateExpressionOperation(String prefixToDelete)
	{
		final Column column = getInfoObject();
		String expression = column.getVisibleIf();

		// The visible-if must be non-null here, because contains is called on it directly.
		if (expression.contains(prefixToDelete))
		{
			final String newExpression = prepareNewExpression(prefixToDelete, expression);
			if (!expression.equals(newExpression))
			{
				final Operation operation = column.setVisibleIf(newExpression);
				return operation;
			}
		}
		return null;
	}
}
