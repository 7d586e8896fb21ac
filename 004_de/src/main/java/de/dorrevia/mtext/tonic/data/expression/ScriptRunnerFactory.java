package de.dorrevia.mtext.tonic.data.expression;

import de.dorrevia.mtext.tonic.serialize.context.Context;

/**
 * Factory for a script runner that allows evaluating expressions in our JavaScript
 * implementation.
 */
public interface ScriptRunnerFactory extends Context {
    /**
     * Runs one expression in the given context using the Rhino executor.
     */
    interface ScriptRunner {
        <R> R exec(ExpressionContext context, Expression<R> expression,
                ExpressionExecutorRhino expressionExecutor) throws AbstractExpressionExecutorException;
    }

    ScriptRunner createNewScriptRunner();
}
