/*
 * Rewrites the to expression of a Replace, shortening references that begin with the parent's
 * prefix, and can carry a Target on the side.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.oms.Replace;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.operation.Operation;

public class ExpressionReplacementInfo
    extends ExpressionNonElementInfo<Replace, Element>
{
    /**
     * Set only through setTarget and never read by createUpdateExpressionOperation; it stays null
     * until assigned.
     */
    private Target mTarget;

    public ExpressionReplacementInfo(Replace replacement, ExpressionType expressionType,
        Element parentElement)
    {
        super(replacement, expressionType, parentElement);
    }

    public void setTarget(Target target)
    {
        mTarget = target;
    }

    public Target getTarget()
    {
        return mTarget;
    }

    @Override
    public Operation createUpdateExpressionOperation(String parentExpression)
    {
        Replace replacement = getInfoObject();
        // getTo is used without a null check, unlike the from and for-each variants, so a Replace
        // given to this class needs a non-null to value.
        String expression = replacement.getTo();
        if (expression.contains(parentExpression))
        {
            String changedExpression = prepareNewExpression(parentExpression, expression);
            if (!expression.equals(changedExpression))
            {
                // Returns the Replace's own change operation for the new text at the parent
                // element's position, or null when the text is unchanged.
                return replacement.changeReplaceTo(new TreePosition(getElement()),
                    changedExpression);
            }
        }
        return null;
    }
}
