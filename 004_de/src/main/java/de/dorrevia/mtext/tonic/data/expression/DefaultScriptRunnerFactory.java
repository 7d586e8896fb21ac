/*
 * Factory for a runner that executes an expression directly through the given Rhino executor,
 * adding nothing around the call; each call creates a new runner.
 */
package de.dorrevia.mtext.tonic.data.expression;

public class DefaultScriptRunnerFactory implements ScriptRunnerFactory {

  @Override
  public ScriptRunner createNewScriptRunner() {
    return new DefaultScriptRunner();
  }

  public static class DefaultScriptRunner implements ScriptRunner {

    @Override
    public <R> R exec(ExpressionContext context, Expression<R> expression, ExpressionExecutorRhino executor)
        throws AbstractExpressionExecutorException {

      return executor.runScript(context, expression);
    }

  }

}
