/*
 * Runs a tree of promises one step at a time, letting a promise whose code hit a not-yet-loaded
 * resource wait and then run again once the loader finishes. `init` arms the executor,
 * `addPromise` creates the root, and `execute` drives `executeInt`. `executeInt` is a state
 * machine over the current promise: run, wait (PENDING), rerun, then child promises, `then`,
 * `finally`, and finally climbing back to the parent. `mCurrentPromise`, `mException` and
 * `mErrorHandled` carry progress and any pending failure between steps, including into loader
 * callbacks. Exceptions met in a step go to a collector pushed on `ContextRegistry` for that step
 * only.
 */
package de.dorrevia.mtext.tonic.editor.controller.asynch;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.dom.DOMException;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoadPendingException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AsyncResourceLoadingExecutor
{
    private ResourceLoader mResourceLoader;

    /**
     * The promise `executeInt` is working on; it walks down to children and back up through
     * parents, and null means no chain is running.
     */
    private PromiseImpl mCurrentPromise;

    public AsyncResourceLoadingExecutor(ResourceLoader resourceLoader)
    {
        this.mResourceLoader = resourceLoader;
    }

    /**
     * Last failure and the state it happened in; while set and not handled, every promise met on
     * the way up skips its `then` and goes straight to FINALLY.
     */
    private Exception mException = null;
    private Promise.State mExceptionState = null;

    /**
     * True before any `init`; `init` sets it false and each handler call overwrites it, so a
     * handler's return value decides whether the failure keeps propagating.
     */
    private boolean mErrorHandled = true;
    private boolean mInitialized;
    /**
     * Overwritten by every collector constructor with whatever handler was registered just before
     * that collector was pushed.
     */
    public ContextExceptionHandler mPreviousExceptionHandler;
    /**
     * Failures reported by the loader while the current promise waits; only the first one becomes
     * the promise's exception.
     */
    private final List<ResourceLoaderException> mFailedLoads = new ArrayList<>();
    private ContextExceptionHandler mCustomExceptionHandler;

    public boolean isBusy()
    {
        // True from `init` until `execute`, and afterwards for as long as a promise is current,
        // including while one is waiting for loads.
        return mInitialized || mCurrentPromise != null;
    }

    public void init() throws AsyncResourceLoadingExecutorException
    {
        // A chain still holds `mCurrentPromise` until it climbs past its root, so a second `init`
        // during a running or waiting chain is rejected.
        if(mCurrentPromise != null)
        {
            throw new AsyncResourceLoadingExecutorException("AsynchExecutor is already in use.");
        }

        mException = null;
        mExceptionState = null;

        mErrorHandled = false;

        mInitialized = true;

        mCustomExceptionHandler = null;

        mFailedLoads.clear();
    }

    public Promise addPromise(Promise.FunctionParam runnable)
    {
        // When a promise is current, the new one is appended as its child. So calls made from
        // inside a running runnable nest under it, and a second call after `init` nests under the
        // first root.
        PromiseImpl result = new PromiseImpl(runnable, mCurrentPromise);
        if(mCurrentPromise == null)
        {
            // ok, not within initialization, otherwise mCurrentPromise will be != null
            if(!mInitialized)
            {
                throw new AsyncResourceLoadingExecutorException("Cannot add promise, executor is not initialized.");
            }

            mCurrentPromise = result;
        }
        return result;
    }

    public Promise addPromise(Promise.StateAwareFunctionParam runnable)
    {
        // The cast only picks the other overload; `PromiseImpl.run` later detects the state-aware
        // type and passes it the state.
        return addPromise((Promise.FunctionParam) runnable);
    }

    public Promise newChildPromise(Promise.FunctionParam runnable, Promise parent)
    {
        if(parent == null)
            throw new NullPointerException("Parent promise must not be null");

        if(!(parent instanceof PromiseImpl)) throw new IllegalArgumentException("Unsupported implementation of Promise: " + parent.getClass());

        // Unlike `addPromise`, this never changes `mCurrentPromise`; the child is picked up when
        // `executeNextPromise` scans the parent's children.
        return new PromiseImpl(runnable, (PromiseImpl)parent);
    }
    
    public void execute() throws Exception
    {
        // Cleared first so later `addPromise` calls with no current promise are rejected, and
        // `isBusy` then depends only on the chain.
        mInitialized = false;

        executeInt();
    }

    private void executeInt() throws Exception
    {
        if(mCurrentPromise.getState() == Promise.State.PENDING)
            return;

        // A failure that is still unhandled reaches each unfinished promise on the way up. For
        // example, child B throws and its handler returns false; B runs `finally`, finishes, and
        // control moves to parent A, which is still in THEN. A's handler is then called here with
        // the stored exception, and A jumps to FINALLY without running its `then`.
        if(mException != null && mCurrentPromise.getState() != Promise.State.FINISHED)
        {
            if(!mErrorHandled && mCurrentPromise.getError() != null)
            {
                try
                {
                    mErrorHandled = mCurrentPromise.getError().onException(mException, mExceptionState);
                }
                catch(Exception e)
                {
                    mCurrentPromise = null;
                    throw e;
                }
            }

            mCurrentPromise.setState(Promise.State.FINALLY);
        }

        switch(mCurrentPromise.getState())
        {
        case STARTED:
        case RESTARTED:
            // The collector is built before the push, so its constructor records the handler that
            // was active outside this step.
            ResourcePendingExceptionCollector resourceLoaderContext = new ResourcePendingExceptionCollector();
            ContextRegistry.getInstance().push(ContextExceptionHandler.class,
                resourceLoaderContext);
            try
            {
                try
                {
                    mCurrentPromise.run();
                }
                catch(ResourceLoadPendingException e)
                {
                    // A pending load is not a failure: it is recorded so the promise waits instead
                    // of going to THEN.
                    resourceLoaderContext.handleResourceLoadPending(e);
                }
            }
            catch(Exception e)
            {
                handleException(e, Promise.State.STARTED);

                // `handleException` has already called this promise's handler, so it is removed
                // here to keep the check above from calling it a second time with the same
                // exception.
                mCurrentPromise.mError = null; // Prevent recursive exception handling

                executeInt();

                return;
            }
            finally
            {
                ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
            }

            boolean pendingResources = !resourceLoaderContext.getMissingResources().isEmpty();

            mCurrentPromise.setState(pendingResources ? Promise.State.PENDING : Promise.State.THEN);

            if(pendingResources)
            {
                // Anything collected during a run that lacked resources is dropped, because the
                // runnable will run again once the loads finish.
                resourceLoaderContext.clearExceptions();

                // The listener resumes the chain from the loader's callback, so `executeInt`
                // continues on whatever thread the loader calls it from.
                mResourceLoader.addPendingLoadListener(new ResourceLoader.PendingLoadListener()
                {
                    @Override
                    public void afterLoadSucceeded(FolderName base,
                            DocumentName resourceName, Date validAt,
                            Resource loadedResource)
                    {
                    }

                    @Override
                    public void afterLoadFailed(FolderName base,
                            DocumentName resourceName, Date validAt,
                            ResourceLoaderException error)
                    {
                        // mFailedLoads is cleared by init() and once its failures are handled
                        // below, so each restart counts only its own failures.
                        mFailedLoads.add(error);

                        resourceLoaderContext.handleResourceLoaderException(error);
                    }

                    @Override
                    public void afterAllLoadsFinished()
                    {
                        // One-shot: removing itself keeps later, unrelated loads from restarting
                        // this promise.
                        mResourceLoader.removePendingLoadListener(this);

                        // The chain was aborted in the meantime, for example by a handler that
                        // threw, so there is nothing to resume.
                        if(mCurrentPromise == null)
                            return;

                        // RESTARTED makes the state switch run the runnable again, and state-aware
                        // runnables receive RESTARTED. With failed loads, the stored exception
                        // instead sends the promise to FINALLY.
                        mCurrentPromise.setState(Promise.State.RESTARTED);

                        if(!mFailedLoads.isEmpty())
                        {
                            // Only the first failed load becomes the promise's exception; the
                            // others are still passed on through `reportExceptions`.
                            handleException(mFailedLoads.get(0), Promise.State.STARTED);

                            mCurrentPromise.mError = null; // Prevent recursive exception handling

                            resourceLoaderContext.reportExceptions();

                            mFailedLoads.clear();
                        }

                        try
                        {
                            // This runs inside the loader's callback, so nothing can propagate to
                            // the caller of `execute`; an exception is recorded as a failure
                            // instead.
                            executeInt();
                        }
                        catch(Exception e)
                        {
                            handleException(e, Promise.State.STARTED);
                        }
                    }
                });
            }
            else
            {
                resourceLoaderContext.reportExceptions();

                // With no pending resources, the state is already THEN, so children added by the
                // runnable run before this promise's `then`.
                executeNextPromise();
            }

            break;
        case PENDING:
            return;
        case THEN:
            if(mCurrentPromise.getThen() != null)
            {
                AsyncExecutorExceptionCollector customExceptionHandler = new AsyncExecutorExceptionCollector();
                ContextRegistry.getInstance().push(ContextExceptionHandler.class,
                    customExceptionHandler);
                try
                {
                    mCurrentPromise.getThen().run();
                }
                catch(Exception e)
                {
                    handleException(e, Promise.State.THEN);

                    mCurrentPromise.mError = null; // Prevent recursive exception handling

                    executeInt();

                    return;
                }
                finally
                {
                    ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
                }

                customExceptionHandler.reportExceptions();
            }

            // Reached only after every STARTED child has run, because `executeNextPromise` moved
            // into children and back before this state was handled.
            mCurrentPromise.setState(Promise.State.FINALLY);

            executeNextPromise();

            break;
        case FINALLY:
            if(mCurrentPromise.getFinally() != null)
            {
                AsyncExecutorExceptionCollector customExceptionHandler = new AsyncExecutorExceptionCollector();
                ContextRegistry.getInstance().push(ContextExceptionHandler.class,
                    customExceptionHandler);
                try
                {
                    mCurrentPromise.getFinally().run();
                }
                catch(Exception e)
                {
                    handleException(e, Promise.State.FINALLY);
                    // FINISHED is set before recursing so the failure handling above does not send
                    // the promise back to FINALLY and run `finally` a second time.
                    mCurrentPromise.setState(Promise.State.FINISHED);

                    mCurrentPromise.mError = null; // Prevent recursive exception handling

                    executeInt();

                    return;
                }
                finally
                {
                    ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
                }

                customExceptionHandler.reportExceptions();
            }

            mCurrentPromise.setState(Promise.State.FINISHED);

            executeNextPromise();

            break;
        case FINISHED:
            // Climbing to the parent; `executeNextPromise` then runs the parent's next unstarted
            // sibling or, if none is left, the parent's own next state.
            mCurrentPromise = mCurrentPromise.getParent();

            if(mCurrentPromise == null) // Promise chain finished
            {
                // End of the chain: an unhandled failure is thrown to the caller unless a custom
                // handler is set; `mCurrentPromise` is already null, so the executor is free
                // again.
                if(mException != null && !mErrorHandled)
                {
                    if(mCustomExceptionHandler == null)
                        throw mException;
                    else
                        mCustomExceptionHandler.handleUncategorizedException(mException);
                }

                return;
            }

            if(mErrorHandled)
            {
                // Exception has been handled by exception handler of promise => recreate normal execution flow
                mException = null;
            }

            executeNextPromise();
            break;
        }
    }

    private void handleException(Exception e, Promise.State state)
    {
        // Reset first so that a promise without a handler leaves the failure unhandled, and it
        // keeps propagating upward.
        mErrorHandled = false;

        if(mCurrentPromise != null)
        {
            // Children not yet run are dropped so the failed promise goes straight to its
            // `finally` instead of starting them.
            mCurrentPromise.clearChildPromises();

            if(mCurrentPromise.getError() != null)
            {
                try
                {
                    mErrorHandled = mCurrentPromise.getError().onException(e, state);
                }
                catch(Exception exception)
                {
                    // A handler that throws aborts the whole chain; nulling the current promise
                    // frees the executor and stops a waiting listener from resuming.
                    mCurrentPromise = null;

                    throw exception;
                }
            }
        }

        mException = e;
        mExceptionState = state;
    }

    private void executeNextPromise() throws Exception
    {
        // Picks the first child, in insertion order, that has not yet started; with none left,
        // `executeInt` continues with the current promise itself.
        for(PromiseImpl promiseImpl : mCurrentPromise.getChildPromisses())
        {
            if(promiseImpl.getState() == Promise.State.STARTED || promiseImpl.getState() == Promise.State.RESTARTED)
            {
                mCurrentPromise = promiseImpl;

                break;
            }
        }

        executeInt();
    }

    private class AsyncExecutorExceptionCollector extends ContextExceptionCollector
    {
        public AsyncExecutorExceptionCollector()
        {
            mPreviousExceptionHandler = ContextRegistry.getInstance()
                    .get(ContextExceptionHandler.class);
        }

        public void reportExceptions()
        {
            // Collected exceptions go to the custom handler if one is set, otherwise to the
            // handler found at construction; with neither, they are dropped.
            for(Exception e : getAllExceptions())
            {
                if(mCustomExceptionHandler != null)
                    mCustomExceptionHandler.handleUncategorizedException(e);
                else if(mPreviousExceptionHandler != null)
                    mPreviousExceptionHandler.handleUncategorizedException(e);
            }
        }
    }

    private class ResourcePendingExceptionCollector extends AsyncExecutorExceptionCollector
    implements ResourceLoaderExceptionHandler
    {
        private final Set<ResourceLoadPendingException> mMissingResources = new HashSet<>();

        public void handleResourceLoadPending(ResourceLoadPendingException e)
        {
            mMissingResources.add(e);
        }

        Set<ResourceLoadPendingException> getMissingResources()
        {
            return mMissingResources;
        }

        @Override
        public void handleUncategorizedException(Exception e)
        {
            // DOM exceptions raised while any resource is still missing are not collected, since
            // the run is repeated after loading.
            if(e instanceof DOMException && !mMissingResources.isEmpty())
                return;

            super.handleUncategorizedException(e);
        }

        @Override
        public void handleResourceLoaderException(ResourceLoaderException e)
        {
            handleUncategorizedException(e);
        }
    }

    public static class AsyncResourceLoadingExecutorException extends RuntimeException
    {
        public AsyncResourceLoadingExecutorException(String message)
        {
            super(message);
        }
    }

    public ContextExceptionHandler getCustomExceptionHandler()
    {
        return mCustomExceptionHandler;
    }

    public void setCustomExceptionHandler(ContextExceptionHandler customExceptionHandler)
    {
        this.mCustomExceptionHandler = customExceptionHandler;
    }

    public ContextExceptionHandler getPreviousExceptionHandler()
    {
        return mPreviousExceptionHandler;
    }

    /**
     * Carries a group of exceptions; `getMessage` returns the same text as `toString`, which lists
     * them.
     */
    public static class AsyncExecutorErrCollectionException extends Exception
    {
        private final Iterable<Exception> mExceptions;

        public Iterable<Exception> getExceptions()
        {
            return mExceptions;
        }

        @Override
        public String toString()
        {
            return "AsyncExecutorErrCollectionException [mExceptions=" + mExceptions + "]";
        }

        @Override
        public String getMessage()
        {
            return toString();
        }

        public AsyncExecutorErrCollectionException(Iterable<Exception> allExceptions)
        {
            this.mExceptions = allExceptions;
        }
    }
}
