/*
 * Rewrites the for-each script of a logic element of any AbstractOmsLogicElement subtype,
 * shortening references that begin with the parent's prefix. The stored parent element provides
 * the TreePosition for the change.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.oms.AbstractOmsLogicElement;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.ForEach;

public class ExpressionOmsLogicElementForEachInfo<T extends AbstractOmsLogicElement>
    extends ExpressionNonElementInfo<T, Element>
{

    public ExpressionOmsLogicElementForEachInfo(T infoObject,
        ExpressionType expressionType, Element parentElement)
    {
        super(infoObject, expressionType, parentElement);
    }

    @Override
    public Operation createUpdateExpressionOperation(String parentExpression)
    {
        T logicElement = getInfoObject();
        ForEach forEach = logicElement.getForEach();
        // Elements without a for-each produce no operation.
        if (forEach != null)
        {
            String expression = forEach.getScript();
            // A null script is treated like one that does not contain the parent, so null is
            // returned instead of throwing.
            if (expression != null && expression.contains(parentExpression))
            {
                String changedExpression = prepareNewExpression(parentExpression, expression);
                if (!expression.equals(changedExpression))
                {
                    // The logic element builds the operation itself from the parent's tree
                    // position and the shortened script.
                    return logicElement.changeForEach(new TreePosition(getElement()), changedExpression);
                }
            }
        }
        return null;
    }
}
