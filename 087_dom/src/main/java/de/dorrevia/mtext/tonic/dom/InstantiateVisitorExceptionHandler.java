package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.DataException;
import de.dorrevia.mtext.tonic.data.DataExceptionHandler;
import de.dorrevia.mtext.tonic.data.SetTemplateParamException;
import de.dorrevia.mtext.tonic.exception.DelegatingExceptionHandler;
import de.dorrevia.mtext.tonic.exception.HandlerPriorityException;
import de.dorrevia.mtext.tonic.exception.PriorityExceptionHandler;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoadPendingException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderPendingResourcesHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * Exception handler used while instantiating the template.
 * <p>
 * Is derived from {@link ContextExceptionCollector} and thus collects all exceptions thrown too.
 * </p>
 * <p>
 * Additionally exceptions which might occur while setting template parameter are marked as
 * {@link SetTemplateParamException}'s.
 * </p>
 */
public class InstantiateVisitorExceptionHandler extends ContextExceptionCollector implements DataExceptionHandler,
        PriorityExceptionHandler, ResourceLoaderPendingResourcesHandler, DelegatingExceptionHandler {
    // The base ContextExceptionCollector class provides the generic mechanism to collect
    // exceptions. Beyond this this class provides specific handling.

    /** Listener for pending load exceptions */
    @FunctionalInterface
    public static interface PendingLoadListener {
        /**
         * Is called for all pending load exceptions handled.
         * 
         * @param exc
         *            ResourceLoadPendingException to handle
         */
        public void pendingLoad(ResourceLoadPendingException exc);
    }

    /** Listener for all kind of (but not load pending) exceptions */
    public static interface ExceptionListener {
        /**
         * Is called for all exceptions which are not pending load exceptions.
         * 
         * @param exc
         *            Exception to handle
         */
        public void exceptionOccured(Exception exc);

        /**
         * Is called if a exception is removed within ending a nested level if
         * throwAway parameter is passed as true.
         * 
         * @param exceptionsRemovedFromNestedLevel
         *            List of exceptions which are removed - will only refer to exceptions collected
         *            but not already reported
         */
        public void removeNestedLevelExceptions(List<Exception> exceptionsRemovedFromNestedLevel);
    }

    private ContextExceptionHandler mOriginal;
    private boolean mSettingTemplateParams;
    private boolean mHasPendingResourceLoads;
    /**
     * Each entry is the collected list of an enclosing level and may be null, because a level's
     * list is only created once something is added to it.
     */
    private final Stack<List<Exception>> mNestedLevels = new Stack<List<Exception>>();
    private PendingLoadListener mPendingLoadListener;
    private Set<ResourceLoadPendingException> mPostponedPendingLoads;
    private ExceptionListener mExceptionListener;

    /**
     * Private so that install() is the only way to create a handler. The lookup runs before
     * install() pushes this handler, so mOriginal is the handler that was active before it.
     */
    private InstantiateVisitorExceptionHandler() {
        mOriginal = ContextRegistry.getInstance().get(ContextExceptionHandler.class);
    }

    /**
     * Must be paired with endNestedLevel(). An unmatched end pops an empty Stack and throws
     * EmptyStackException.
     */
    public void startNestedLevel() {
        mNestedLevels.push(mExceptions);
        mExceptions = null;
    }

    /**
     * With throwAway false, the nested exceptions are appended to the enclosing level, and a list
     * is created if that level had none. With throwAway true, they are dropped. The listener has
     * already received them through exceptionOccured, so it is told of the removal here.
     */
    public void endNestedLevel(boolean throwAway) {
        List<Exception> parentLevel = mNestedLevels.pop();
        if (mExceptions != null) {
            if (!throwAway) {
                if (parentLevel == null) {
                    parentLevel = new ArrayList<Exception>();
                }
                parentLevel.addAll(mExceptions);
            } else if (mExceptionListener != null) {
                mExceptionListener.removeNestedLevelExceptions(mExceptions);
            }
        }
        mExceptions = parentLevel;
    }

    @Override
    public void handleDataException(DataException e) {
        // Wrapping applies only between startSettingTemplateParams() and
        // stopSettingTemplateParams().
        Exception exc = e;
        if (mSettingTemplateParams) {
            exc = new SetTemplateParamException(e);
        }
        handleUncategorizedException(exc);
    }

    public void reportCollectedExceptions() {
        // Takes this collector off the registry while reporting, so the global handlers below do
        // not feed exceptions back into it. The finally block restores it even when a handler
        // throws. This assumes this handler is on top of the registry.
        ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
        try {
            for (Exception exc : getAllExceptions()) {
                if (exc instanceof HandlerPriorityException) {
                    HandlerPriorityException.globalHandler((HandlerPriorityException) exc);
                } else if (exc instanceof ResourceLoaderException) {
                    ResourceLoaderException.globalHandler((ResourceLoaderException) exc, false);
                } else {
                    // do not route this back to 'handleUncategorizedException' so that the
                    // exception to handle is not added again to the list of collected exceptions
                    mOriginal.handleUncategorizedException(exc);
                }
            }
        }
        finally {
            ContextRegistry.getInstance().push(ContextExceptionHandler.class, this);
        }
    }

    /**
     * Appends to the current nested level and creates its list when that level has none yet.
     */
    public void restoreHandledExceptions(List<Exception> handledExceptions) {
        if (mExceptions == null) {
            mExceptions = new ArrayList<Exception>();
        }
        mExceptions.addAll(handledExceptions);
    }

    public static InstantiateVisitorExceptionHandler install() {
        InstantiateVisitorExceptionHandler handler = new InstantiateVisitorExceptionHandler();
        // Pair with uninstall(), which pops whatever handler is on top of the registry.
        ContextRegistry.getInstance().push(ContextExceptionHandler.class, handler);
        return handler;
    }

    public void uninstall() {
        ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
    }

    public void startSettingTemplateParams() {
        mSettingTemplateParams = true;
    }

    public void stopSettingTemplateParams() {
        mSettingTemplateParams = false;
    }

    @Override
    public void handleResourceLoadPending(ResourceLoadPendingException e) {
        // This flag is never reset, so it stays true once any pending load has been seen.
        mHasPendingResourceLoads = true;
        // While postponing, the listener is not called. The set also collapses equal pending-load
        // exceptions into one.
        if (mPostponedPendingLoads != null) {
            mPostponedPendingLoads.add(e);
        } else if (mPendingLoadListener != null) {
            // There is a listener interested in pending load exceptions.
            mPendingLoadListener.pendingLoad(e);
        }

        // The exception is collected in every case, whether it was postponed, passed to the
        // listener or neither.
        handleUncategorizedException(e); // not passed to the exception listener as it is
                                         // a {@link ResourceLoadPendingException}
    }

    @Override
    public void handleResourceLoaderException(ResourceLoaderException e) {
        handleUncategorizedException(e);
    }

    @Override
    public boolean hasPendingResourceLoads() {
        return mHasPendingResourceLoads;
    }

    public PendingLoadListener getPendingLoadListener() {
        return mPendingLoadListener;
    }

    public void setPendingLoadListener(PendingLoadListener pendingLoadListener) {
        mPendingLoadListener = pendingLoadListener;
    }

    /**
     * By default every load pending exception routed to
     * {@link #handleResourceLoadPending(ResourceLoadPendingException)} is immediately handled by the
     * {@link PendingLoadListener} defined. Instead you might exclude this by starting postponing
     * the load pendings. All pending load exceptions routed are collected then in temporary set and
     * are later handled (through the pending load listener) if posponed mode is explicitely ended
     * with {@link #endPostponingPendingLoads()}.
     */
    public void startPostponingPengingLoads() {
        // Calling this again while already postponing discards earlier postponed loads without
        // reporting them.
        mPostponedPendingLoads = new HashSet<ResourceLoadPendingException>();
    }

    /**
     * Ends postone mode of pending load handling and proceeds with pending load handling as this
     * would happen normally outside posponed mode. Listed is cleared automatically.
     */
    public void endPostponingPendingLoads() {
        // Does nothing when not postponing. With no listener set, the postponed loads are dropped.
        // HashSet gives no fixed notification order.
        if (mPostponedPendingLoads != null) {
            if (mPendingLoadListener != null) {
                for (ResourceLoadPendingException exc : mPostponedPendingLoads) {
                    mPendingLoadListener.pendingLoad(exc);
                }
            }
            mPostponedPendingLoads = null;
        }
    }

    public void setExceptionListener(ExceptionListener exceptionListener) {
        mExceptionListener = exceptionListener;
    }

    @Override
    public void handleUncategorizedException(Exception e) {
        // The exception is collected first and then passed to the listener, so the listener sees
        // it after it is stored.
        super.handleUncategorizedException(e);
        if (!(e instanceof ResourceLoadPendingException) && mExceptionListener != null) {
            // Notify the exception to listener - except pending load exceptions which are
            // reported with mPendingLoadListener.
            mExceptionListener.exceptionOccured(e);
        }
    }
}
