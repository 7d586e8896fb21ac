/*
 * Runs one Expression against an ExpressionContext and returns a result typed by that expression's
 * result class.
 */
package de.dorrevia.mtext.tonic.data.expression;

public interface ExpressionExecutor {

    public <R> R execute(ExpressionContext expressionContext, Expression<R> expression)
            throws AbstractExpressionExecutorException;

}
