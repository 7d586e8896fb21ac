/*
 * Creates executors that store their results: the real factory is fetched from the ServiceRegistry
 * once, in the constructor, and each new executor wraps a fresh delegate executor from it. The
 * FrozenValues supplier is passed on unevaluated, so which FrozenValues receives a result is
 * decided at each execution.
 */
package de.dorrevia.mtext.tonic.data.expression.frozen;

import de.dorrevia.mtext.tonic.data.expression.ExpressionExecutor;
import de.dorrevia.mtext.tonic.data.expression.ExpressionExecutorFactory;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

import java.util.function.Supplier;

public class FreezingExpressionExecutorFactory implements ExpressionExecutorFactory {
    private final ExpressionExecutorFactory mDelegateFactory;
    private final Supplier<FrozenValues> mFrozenValuesSupplier;
    
    @SuppressWarnings("unchecked")
    public FreezingExpressionExecutorFactory(Supplier<FrozenValues> frozenValuesSupplier) {
        mDelegateFactory = ServiceRegistry.getInstance().getService(ExpressionExecutorFactory.class);
        mFrozenValuesSupplier = frozenValuesSupplier;
    }
    
    @Override
    public ExpressionExecutor newExpressionExecutor() {
        return new FreezingExpressionExecutor(mDelegateFactory.newExpressionExecutor(), mFrozenValuesSupplier);
    }

}
