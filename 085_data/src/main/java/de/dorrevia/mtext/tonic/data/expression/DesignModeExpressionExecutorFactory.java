/*
 * Hands out a fresh DesignModeExpressionExecutor on each newExpressionExecutor call, so executors
 * share no state through this factory.
 */
package de.dorrevia.mtext.tonic.data.expression;

public class DesignModeExpressionExecutorFactory implements ExpressionExecutorFactory {

    @Override
    public ExpressionExecutor newExpressionExecutor() {
        return new DesignModeExpressionExecutor();
    }

}
