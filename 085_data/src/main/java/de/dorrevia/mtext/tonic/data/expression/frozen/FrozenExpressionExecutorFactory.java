/*
 * Builds executors that replay stored results; the supplier is asked once per new executor, so
 * each executor keeps the FrozenValues current at its creation, and a null one makes its
 * executions fail.
 */
package de.dorrevia.mtext.tonic.data.expression.frozen;

import de.dorrevia.mtext.tonic.data.expression.ExpressionExecutor;
import de.dorrevia.mtext.tonic.data.expression.ExpressionExecutorFactory;

import java.util.function.Supplier;

public class FrozenExpressionExecutorFactory implements ExpressionExecutorFactory {
    private final Supplier<FrozenValues> mFrozenValuesSupplier;
    
    public FrozenExpressionExecutorFactory(Supplier<FrozenValues> frozenValuesSupplier) {
        mFrozenValuesSupplier = frozenValuesSupplier;
    }

    @Override
    public ExpressionExecutor newExpressionExecutor() {
        return new FrozenExpressionExecutor(mFrozenValuesSupplier.get());
    }

}
