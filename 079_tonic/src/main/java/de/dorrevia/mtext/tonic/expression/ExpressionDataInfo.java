/*
 * Strips a prefix from the expression of a data item inside a span, but leaves it alone when the
 * nearest enclosing part reference is a data-content reference.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.ref.IsDataContentPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;

public class ExpressionDataInfo extends ExpressionNonElementInfo<Data, Span>
{
	public ExpressionDataInfo(Data infoObject, ExpressionType expressionType, Span parentElement)
	{
		super(infoObject, expressionType, parentElement);
	}

	@Override
	public Operation createUpdateExpressionOperation(String prefixToDelete)
	{
		Element parent = getElement().getParent();
		// Only the nearest PartRef ancestor counts: if it is a data-content reference, null is
		// returned; any other PartRef ends the walk, and the update goes ahead.
		while (parent != null)
		{
			if (!(parent instanceof PartRef))
			{
				parent = parent.getParent();
			}
			else
			{
				if ((parent instanceof IsDataContentPartRef) && ((IsDataContentPartRef) parent).isDataContentPartRef())
				{
					return null;
				}
				break;
			}
		}

		final Data spanDataItem = getInfoObject();
		String expression = spanDataItem.getExpression();

		if (expression.contains(prefixToDelete))
		{
			final String newExpression = prepareNewExpression(prefixToDelete, expression);
			if (!expression.equals(newExpression))
			{
				// The span is passed along with the new text so that the data item's change
				// applies within it.
				final Operation operation = spanDataItem.setExpression(getElement(), newExpression);
				return operation;
			}
		}
		return null;
	}
}
