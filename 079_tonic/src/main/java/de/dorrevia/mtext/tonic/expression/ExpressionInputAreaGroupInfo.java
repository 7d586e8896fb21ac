/*
 * Rewrites the visible-if expression of an input area group that belongs to a Part, shortening
 * references that start with the parent's prefix.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.ui.Group;

public class ExpressionInputAreaGroupInfo
    extends ExpressionNonElementInfo<Group, Part>
{
    public ExpressionInputAreaGroupInfo(Group group, ExpressionType expressionType, Part part)
    {
        super(group, expressionType, part);
    }

    @Override
    public Operation createUpdateExpressionOperation(String parentExpression)
    {
        Group group = getInfoObject();
        String expression = "";
        Operation operation = null;
        // GROUP_VISIBLE_IF is the only case handled, so an info built with any other type always
        // returns null.
        switch (getExpressionType())
        {
        case GROUP_VISIBLE_IF:
            expression = group.getVisibleIf();
            if (expression.contains(parentExpression))
            {
                String changedExpression = prepareNewExpression(parentExpression, expression);
                // An unchanged result leaves operation null, which tells the caller there is
                // nothing to apply.
                if (!expression.equals(changedExpression))
                    operation = group.setVisibleIf(getElement(), changedExpression);
            }
            break;
        }
        return operation;
    }
}
