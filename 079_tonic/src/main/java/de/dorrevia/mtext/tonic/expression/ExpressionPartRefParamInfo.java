/*
 * Rewrites the value expression of a parameter on a part reference by building a
 * ParamExpressionChangeOperation aimed at that reference.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.expression.ParamExpressionChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;

public class ExpressionPartRefParamInfo
    extends ExpressionNonElementInfo<Param, PartRef>
{

    public ExpressionPartRefParamInfo(Param param,
        ExpressionType expressionType, PartRef partRef)
    {
        super(param, expressionType, partRef);
    }

    @Override
    public Operation createUpdateExpressionOperation(String parentExpression)
    {
        Param param = getInfoObject();
        String expression = param.getValueExpression();
        // Values that do not mention the parent text are skipped.
        if (expression.contains(parentExpression))
        {
            String changedExpression = prepareNewExpression(parentExpression, expression);
            if (!expression.equals(changedExpression))
            {
                // The operation gets the parameter name, the new text and the current value, which
                // stays available as the previous expression.
                ParamExpressionChangeOperation operation = new ParamExpressionChangeOperation(getElement(),
                    param.getName(), changedExpression, param.getValueExpression());
                // Instantiate is set to false on every operation built here; the effect of that
                // flag is defined in ParamExpressionChangeOperation.
                operation.setInstantiate(false);
                return operation;
            }
        }
        return null;
    }
}
