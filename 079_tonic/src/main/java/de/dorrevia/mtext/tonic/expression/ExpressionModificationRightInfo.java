/*
 * Rewrites the apply-if condition of a modification right held by a Part, shortening references
 * that start with a parent expression's prefix.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.ModificationRight;
import de.dorrevia.mtext.tonic.dom.part.Part;

public class ExpressionModificationRightInfo
    extends ExpressionNonElementInfo<ModificationRight, Part>
{
    public ExpressionModificationRightInfo(ModificationRight modificationRight,
        ExpressionType expressionType, Part part)
    {
        super(modificationRight, expressionType, part);
    }

    @Override
    public Operation createUpdateExpressionOperation(String parentExpression)
    {
        ModificationRight modificationRight = getInfoObject();
        String expression = modificationRight.getApplyIf();
        // Conditions that do not mention the parent text are left alone.
        if (expression.contains(parentExpression))
        {
            String changedExpression = prepareNewExpression(parentExpression, expression);
            if (!expression.equals(changedExpression))
            {
                // The Part is wrapped in a TreePosition so that the change is addressed by its
                // place in the tree; null is returned when the condition would stay the same.
                return modificationRight.changeApplyIf(new TreePosition(getElement()),
                    changedExpression);
            }
        }
        return null;
    }
}
