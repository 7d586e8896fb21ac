/*
 * A service and Context type that creates ExpressionExecutors. ExpressionUtil looks it up in the
 * ServiceRegistry and asks it for a new executor on every execution that reaches the executor.
 */
package de.dorrevia.mtext.tonic.data.expression;

import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

public interface ExpressionExecutorFactory extends ServiceRegistry.ContextOverridable, Context {

    public ExpressionExecutor newExpressionExecutor();

}
