/*
 * Collects the exceptions of one instantiate run while installed as the ContextExceptionHandler in
 * ContextRegistry; install pushes it and uninstall pops it. Nested levels save the collected list
 * on a stack so a level's exceptions can later be merged into the parent or discarded, with the
 * exception listener told about discarded ones. Pending resource loads set a flag and go to the
 * pending-load listener, either at once or in a batch when postponing ends.
 * reportCollectedExceptions routes each collected exception to a global handler or to the handler
 * that was active before install.
 */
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
 * Handles and stores various types of exceptions for one instantiate run. The exceptions then can be used for reporting.
 */
public class InstantiateVisitorExceptionHandler extends ContextExceptionCollector implements DataExceptionHandler,
        PriorityExceptionHandler, ResourceLoaderPendingResourcesHandler, DelegatingExceptionHandler {
    private ContextExceptionHandler mOriginal;
    private boolean mSettingTemplateParams;
    private boolean mHasPendingResourceLoads;
    private final Stack<List<Exception>> mNestedLevels = new Stack<>();
    private PendingLoadListener mPendingLoadListener;
    private Set<ResourceLoadPendingException> mPostponedPendingLoads;
    private ExceptionListener mExceptionListener;


    private InstantiateVisitorExceptionHandler() {
        // Captured in the constructor, before install pushes this handler, so it holds the handler
        // that was active previously.
        mOriginal = ContextRegistry.getInstance().get(ContextExceptionHandler.class);
    }

    public void startNestedLevel() {
        // The current list (possibly null) is saved and the nested level starts empty; each call
        // must be paired with endNestedLevel.
        mNestedLevels.push(mExceptions);
        mExceptions = null;
    }

    /**
     * Example: parent holds [A] and the nested level collected [B]; keeping gives [A, B], throwing
     * away restores [A] and reports B to the listener for removal. An empty nested level just
     * restores the parent list.
     */
    public void endNestedLevel(boolean throwAway) {
        List<Exception> parentLevel = mNestedLevels.pop();
        if (mExceptions != null) {
            if (!throwAway) {
                if(parentLevel == null) {
                    parentLevel = new ArrayList<>();
                }
                parentLevel.addAll(mExceptions);
            } else {
                if (mExceptionListener != null) {
                    mExceptionListener.removeNestedLevelExceptions(mExceptions);
                }
            }
        }
        mExceptions = parentLevel;
    }


    @Override
    public void handleDataException(DataException e) {
        // While template parameters are being set, data exceptions are wrapped in
        // SetTemplateParamException before being collected.
        if (mSettingTemplateParams) {
            e = new SetTemplateParamException(e);
        }
        handleUncategorizedException(e);
    }

    public void reportCollectedExceptions() {
        // The handler takes itself off the registry while reporting and pushes itself back in
        // finally, so it stays installed afterwards even if a global handler throws.
        ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
        try {
            for(Exception e : getAllExceptions()) {
                if (e instanceof HandlerPriorityException) {
                    HandlerPriorityException.globalHandler((HandlerPriorityException)e);
                } else if (e instanceof ResourceLoaderException) {
                    ResourceLoaderException.globalHandler((ResourceLoaderException)e, false);
                } else {
                    // Exceptions of any other type go to the previously active handler.
                    mOriginal.handleUncategorizedException(e);
                }
            }
        } finally {
            ContextRegistry.getInstance().push(ContextExceptionHandler.class, this);
        }
    }

    public void restoreHandledExceptions(List<Exception> handledExceptions) {
        // Appends to the current level's list, creating it if the level is still empty.
        if (mExceptions == null) {
            mExceptions = new ArrayList<>();
        }
        mExceptions.addAll(handledExceptions);
    }

    public static  InstantiateVisitorExceptionHandler install() {
        InstantiateVisitorExceptionHandler handler = new InstantiateVisitorExceptionHandler();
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
        // The flag is never reset in this class, so it stays true for the rest of the run.
        mHasPendingResourceLoads = true;
        // While postponing, exceptions go into a set instead of the listener; either way they are
        // still collected below.
        if (mPostponedPendingLoads != null) {
            mPostponedPendingLoads.add(e);
        } else
            if (mPendingLoadListener != null) {
            mPendingLoadListener.pendingLoad(e);
        }
        handleUncategorizedException(e);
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

    public void startPostponingPengingLoads() {
        // Starts a new set, so pending loads postponed earlier and not yet delivered are
        // discarded.
        mPostponedPendingLoads = new HashSet<>();
    }

    public void endPostponingPendingLoads() {
        // Postponed loads are delivered in set iteration order; with no listener they are dropped
        // and postponing ends anyway.
        if (mPostponedPendingLoads != null) {
            if (mPendingLoadListener != null) {
                for(ResourceLoadPendingException e : mPostponedPendingLoads) {
                    mPendingLoadListener.pendingLoad(e);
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
        super.handleUncategorizedException(e);
        // Pending-load exceptions are collected but not passed to the exception listener, so they
        // are not recorded as handled exceptions of a part.
        if (!(e instanceof ResourceLoadPendingException)) {
            if (mExceptionListener != null) {
                mExceptionListener.exceptionOccured(e);
            }
        }
    }



    @FunctionalInterface
    public interface PendingLoadListener {
        void pendingLoad(ResourceLoadPendingException e);
    }

    /**
     * Receives each collected non-pending exception, and the exceptions of a nested level that was
     * thrown away.
     */
    public interface ExceptionListener {
        void exceptionOccured(Exception e);
        void removeNestedLevelExceptions(List<Exception> nestedLevelExceptions);
    }

}
