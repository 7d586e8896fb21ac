/*
 * Rewrites the expression of a data item held in a span, unless the span lies inside a part
 * reference that reports itself as a data content part ref. The walk up the parents stops at the
 * first PartRef it finds, so only that nearest reference decides and outer references are not
 * looked at.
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
        // Inside the nearest enclosing PartRef that is a data content part ref, the data expression is left untouched
        Element parent = getElement().getParent();
        // If the root is reached without any PartRef, the loop ends and the rewrite goes ahead.
        while (parent != null)
        {
            if (parent instanceof PartRef)
            {
                if (parent instanceof IsDataContentPartRef
                    && ((IsDataContentPartRef)parent).isDataContentPartRef())
                {
                    return null;
                }
                else
                {
                    // The nearest PartRef is not a data content reference, so the search stops and
                    // the expression is rewritten.
                    break;
                }
            }
            parent = parent.getParent();
        }

        Data spanDataItem = getInfoObject();
        String expression = spanDataItem.getExpression();
        if (expression.contains(prefixToDelete))
        {
            String newExpression = prepareNewExpression(prefixToDelete, expression);
            if (!expression.equals(newExpression))
            {
                // The owning span is passed in so that the operation is made against the element
                // holding this data item.
                return spanDataItem.setExpression((Span)getElement(), newExpression);
            }
        }
        return null;
    }
}
