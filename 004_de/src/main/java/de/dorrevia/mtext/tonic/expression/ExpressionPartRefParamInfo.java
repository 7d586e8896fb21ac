package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.expression.ParamExpressionChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;

/**
 * ExpressionInfo for Expressions from partRef Param
 */
public class ExpressionPartRefParamInfo extends ExpressionNonElementInfo<Param, PartRef> {


    public ExpressionPartRefParamInfo(Param param, ExpressionType expressionType, PartRef partRef) {
        super(param, expressionType, partRef);
    }


    /**
     * Creates a change expression operation for the expression type. If the
     * type did not change the given prefixToDelete, null will be returned
     * instead of an operation.
     * 
     * @param prefixToDelete
     *            the prefix expression which should be deleted.
     * @return an expression change operation or null if the expression did not changed.
     */
    @Override
    public Operation createUpdateExpressionOperation(String prefixToDelete) {

        Param param = getInfoObject();
        String expression = param.getValueExpression();

        // Only rewrite when the prefix occurs in the value expression.
        if (expression.contains(prefixToDelete)) {
            String newExpression = prepareNewExpression(prefixToDelete, expression);

            if (!expression.equals(newExpression)) {
                // Identifies the param by name on the part ref and passes both new and current
                // value expressions, the current one read before any change.
                ParamExpressionChangeOperation operation = new ParamExpressionChangeOperation(getElement(), param.getName(),
                        newExpression, param.getValueExpression());
                operation.setInstantiate(false);
                return operation;
            }

        }

        // Null when the prefix is absent or rewriting did not change the expression.
        return null;
    }


}
