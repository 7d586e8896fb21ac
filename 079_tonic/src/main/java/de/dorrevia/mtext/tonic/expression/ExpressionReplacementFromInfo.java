/*
 * Rewrites the from expression of a Replace, shortening references that start with the parent
 * expression's prefix.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.oms.Replace;
import de.dorrevia.mtext.tonic.dom.operation.Operation;

public class ExpressionReplacementFromInfo
    extends ExpressionNonElementInfo<Replace, Element>
{

    public ExpressionReplacementFromInfo(Replace replacement, ExpressionType expressionType,
        Element parentElement)
    {
        super(replacement, expressionType, parentElement);
    }

    @Override
    public Operation createUpdateExpressionOperation(String parentExpression)
    {
        Replace replacement = getInfoObject();
        String expression = replacement.getFrom();
        // getFrom may be null, and that case is treated the same as a value that does not contain
        // the parent.
        if (expression != null && expression.contains(parentExpression))
        {
            String changedExpression = prepareNewExpression(parentExpression, expression);
            if (!expression.equals(changedExpression))
            {
                // The change is addressed by a TreePosition of the parent element, and null is
                // returned when stripping changes nothing.
                return replacement.changeFrom(new TreePosition(getElement()), changedExpression);
            }
        }
        return null;
    }
}
