/*
 * Rewrites the for-each script of a Replace, shortening references that start with the parent's
 * prefix, and addresses the change through the stored parent element's tree position.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.oms.Replace;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.ForEach;

public class ExpressionReplacementForEachInfo
    extends ExpressionNonElementInfo<Replace, Element>
{

    public ExpressionReplacementForEachInfo(Replace replacement,
        ExpressionType expressionType, Element parentElement)
    {
        super(replacement, expressionType, parentElement);
    }

    @Override
    public Operation createUpdateExpressionOperation(String parentExpression)
    {
        Replace replacement = getInfoObject();
        ForEach forEach = replacement.getForEach();
        // A replacement without a for-each yields no operation.
        if (forEach != null)
        {
            String expression = forEach.getScript();
            // A null script is skipped instead of throwing, the same as a script that lacks the
            // parent text.
            if (expression != null && expression.contains(parentExpression))
            {
                String changedExpression = prepareNewExpression(parentExpression, expression);
                if (!expression.equals(changedExpression))
                {
                    // The Replace builds the operation itself, and null is returned whenever the
                    // script would stay the same.
                    return replacement.changeForEach(new TreePosition(getElement()),
                        changedExpression);
                }
            }
        }
        return null;
    }
}
