/*
 * Strips a prefix from a table cell's column-span expression and returns the cell's setter
 * operation if the text changes, else null.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.operation.Operation;

public class ExpressionCellColSpanInfo extends ExpressionElementInfo<Cell>
{
	public ExpressionCellColSpanInfo(Cell infoObject, ExpressionType expressionType)
	{
		super(infoObject, expressionType);
	}

	@Override
	public Operation createUpdateExpressionOperation(String prefixToDelete)
	{
		final Cell cell = getInfoObject();

		String expression = cell.getColSpan();
		// The column-span must be non-null here, because contains is called on it directly.
		if (expression.contains(prefixToDelete))
		{
			final String newExpression = prepareNewExpression(prefixToDelete, expression);
			if (!expression.equals(newExpression))
			{
				final Operation operation = cell.setColSpan(newExpression);
				return operation;
			}
		}
		return null;
	}
}
