/*
 * Answers expression executions from values stored earlier, looking each result up in FrozenValues
 * by the expression script and context instead of running anything. Any IllegalStateException
 * raised here or by the lookup is rethrown as an ExpressionExecutorException tied to the
 * expression.
 */
package de.dorrevia.mtext.tonic.data.expression.frozen;

import de.dorrevia.mtext.tonic.data.expression.AbstractExpressionExecutorException;
import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionExecutor;
import de.dorrevia.mtext.tonic.data.expression.ExpressionExecutorException;

/**
 * This implementation is used in frozen documents. It returns the values which have been stored when
 * creating the frozen document. 
 */
public class FrozenExpressionExecutor implements ExpressionExecutor {
    private final FrozenValues mValues;
    
    FrozenExpressionExecutor(FrozenValues values) {
        mValues = values;
    }
    
    @Override
    public <R> R execute(ExpressionContext context, Expression<R> expression)
            throws AbstractExpressionExecutorException {
        try {
            // Such expressions are not stored while freezing, so there is nothing to look up for
            // them.
            if (context.isSkipFreezing()) {
                throw new IllegalStateException("Expression marked to skip freezing executed in the frozen document : " + expression.getScript());
            }
            
            if (mValues == null) {
                throw new IllegalStateException("No frozen values found when executing script: " + expression.getScript());
            }
            
            final var result = mValues.get(expression.getScript(), context);
            
            // A stored Long is narrowed when the expression expects Integer; for example Long 7 is
            // returned as Integer 7.
            if (result instanceof Long && expression.getResultClass() == Integer.class) {
                return (R) Integer.valueOf(((Long) result).intValue());
            }
            
            return (R) result;
        } catch (IllegalStateException e) {
            throw new ExpressionExecutorException(e, expression);
        }
    }

}
