package de.dorrevia.mtext.tonic.data.expression.frozen;

import de.dorrevia.mtext.tonic.data.expression.AbstractExpressionExecutorException;
import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionExecutor;

import java.util.function.Supplier;

/**
 * This class wraps the {@link ExpressionExecutor} delegate and
 * stores the result value in the provided {@link FrozenValues}.
 *
 */
public class FreezingExpressionExecutor implements ExpressionExecutor {
    private final ExpressionExecutor mDelegate;
    private final Supplier<FrozenValues> mValues;
    
    /**
     * Creates a new instance.
     * 
     * @param delegate         the real executor to which all methods are delegated. After that the {@link #mValues} are frozen.
     * @param values           a supplier of the values to freeze. 
     */
    FreezingExpressionExecutor(ExpressionExecutor delegate, Supplier<FrozenValues> values) {
        mDelegate = delegate;
        mValues = values;
    }
    
    @Override
    public <R> R execute(ExpressionContext context, Expression<R> expression)
            throws AbstractExpressionExecutorException {
        // The delegate runs first, so if it throws, nothing is frozen.
        final var result = mDelegate.execute(context, expression);
        
        if (!context.isSkipFreezing()) {
            // The supplier is asked on every call; a null result means this execution is not
            // frozen.
            final var frozenValues = mValues.get();

            if (frozenValues != null) {
                // Character sequences are stored as String, so the collision check in
                // FrozenValues.put compares text, not identity. The caller still gets the original
                // result.
                frozenValues.put(expression.getScript(), context, result instanceof CharSequence ? result.toString() : result);
            }
        }
        
        return result;
    }
}
