/*
 * Rewrites the data content expression of a part reference, shortening references that begin with
 * the parent's prefix.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.ref.IsDataContentPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;

public class ExpressionPartRefDataContentInfo
    extends ExpressionElementInfo<PartRef>
{

    public ExpressionPartRefDataContentInfo(PartRef partRef, ExpressionType expressionType)
    {
        super(partRef, expressionType);
    }

    @Override
    public Operation createUpdateExpressionOperation(String parentExpression)
    {
        // The stored PartRef must also implement IsDataContentPartRef; otherwise the cast throws
        // ClassCastException.
        IsDataContentPartRef contentPartRef = (IsDataContentPartRef)getInfoObject();
        String expression = contentPartRef.getDataContent();
        // Content that does not contain the parent text produces no operation.
        if (expression.contains(parentExpression))
        {
            String changedExpression = prepareNewExpression(parentExpression, expression);
            if (!expression.equals(changedExpression))
            {
                // The reference builds the change operation itself from the shortened text.
                return contentPartRef.changeDataContent(changedExpression);
            }
        }
        return null;
    }
}
