package de.dorrevia.mtext.tonic.dom.ui;

import de.dorrevia.mtext.tonic.data.DataException;
import de.dorrevia.mtext.tonic.data.DataExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

/**
 * The exception handler for ignoring the {@link DataException}s. 
 */
public class IgnoreDataExceptionHandler implements DataExceptionHandler {

    private final ContextExceptionHandler mDelegate;

    /**
     * The default constructor with the optional exception handler. 
     * Data exceptions will be ignored while other exceptions will be forwarded to the given exception handler.
     * If no exception handler was given, the non data exceptions will be ignored too.
     */
    public IgnoreDataExceptionHandler(ContextExceptionHandler delegate) {
        mDelegate = delegate;
    }

    @Override
    public void handleDataException(DataException e) {
        // ignore it
    }

    @Override
    public void handleUncategorizedException(Exception e) {
        // Without a delegate, uncategorized exceptions are dropped as well.
        if (mDelegate != null) {
            mDelegate.handleUncategorizedException(e);
        }
    }

    public static void push() {
        // The handler active now becomes the delegate, so the previous behaviour for non-data
        // exceptions is kept.
        ContextRegistry contextRegistry = ContextRegistry.getInstance();
        ContextExceptionHandler current = contextRegistry
            .get(ContextExceptionHandler.class);
        contextRegistry.push(ContextExceptionHandler.class, new IgnoreDataExceptionHandler(current));
    }
    
    /**
     * This must follow every push, typically in a finally block. Otherwise the ignoring handler
     * stays active for later code.
     */
    public static void pop() {
        ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
    }
}
