/*
 * Rewrites the switch or case script of a Part, picked by the expression type, shortening
 * references that start with the parent's prefix.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.Part;

public class ExpressionPartInfo
    extends ExpressionElementInfo<Part>
{

    public ExpressionPartInfo(Part part, ExpressionType expressionType)
    {
        super(part, expressionType);
    }

    @Override
    public Operation createUpdateExpressionOperation(String parentExpression)
    {
        Part part = getInfoObject();
        String expression;
        // PART_SWITCH and PART_CASE are the only types handled; every other type returns null.
        switch (getExpressionType())
        {
        case PART_SWITCH:
            expression = part.getSwitch().getScript();
            if (expression.contains(parentExpression))
            {
                String changedExpression = prepareNewExpression(parentExpression, expression);
                if (!expression.equals(changedExpression))
                {
                    // The operation comes from the Part itself, with no tree position passed in,
                    // unlike the non-element infos.
                    return part.setSwitch(changedExpression);
                }
            }
            break;
        case PART_CASE:
            // getCase and getScript are called without a null check, so a Part with this type must
            // have a case set.
            expression = part.getCase().getScript();
            if (expression.contains(parentExpression))
            {
                String changedExpression = prepareNewExpression(parentExpression, expression);
                if (!expression.equals(changedExpression))
                {
                    // Returns at once, so each call edits at most one script.
                    return part.setCase(changedExpression);
                }
            }
            break;
        }
        return null;
    }
}
