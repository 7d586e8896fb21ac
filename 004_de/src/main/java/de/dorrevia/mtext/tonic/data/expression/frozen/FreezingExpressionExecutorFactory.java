/*
 * Produces expression executors that wrap one from the ExpressionExecutorFactory registered in the
 * ServiceRegistry, giving each wrapper the frozen-values supplier.
 */
package de.dorrevia.mtext.tonic.data.expression.frozen;

import de.dorrevia.mtext.tonic.data.expression.ExpressionExecutor;
import de.dorrevia.mtext.tonic.data.expression.ExpressionExecutorFactory;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

import java.util.function.Supplier;

/**
 * Creates {@link FreezingExpressionExecutor}s wrapping the executors of the registered
 * {@link ExpressionExecutorFactory}.
 */
public class FreezingExpressionExecutorFactory implements ExpressionExecutorFactory {
    /**
     * Looked up once, when this factory is constructed, not on every newExpressionExecutor call.
     */
    private final ExpressionExecutorFactory mDelegateFactory =
            ServiceRegistry.getInstance().getService(ExpressionExecutorFactory.class);
    private final Supplier<FrozenValues> mFrozenValuesSupplier;

    public FreezingExpressionExecutorFactory(Supplier<FrozenValues> frozenValuesSupplier) {
        mFrozenValuesSupplier = frozenValuesSupplier;
    }

    @Override
    public ExpressionExecutor newExpressionExecutor() {
        // Each call creates a fresh delegate executor and wrapper; the supplier is passed on
        // without being called here.
        return new FreezingExpressionExecutor(mDelegateFactory.newExpressionExecutor(), mFrozenValuesSupplier);
    }
}
