/*
 * Runs a tree of promises step by step, pausing a promise whenever the code it runs asks for a
 * resource that is still loading and resuming it from a loader callback once all loads have
 * finished. Callers call init, add a root promise and its children with addPromise or
 * newChildPromise, then call execute. executeInt is a state machine over the current promise: it
 * moves that promise through STARTED, THEN, FINALLY and FINISHED, descends into child promises
 * still waiting to start, and climbs back to the parent when one finishes. An exception recorded
 * by handleException travels upward through the parents, and each unfinished promise on the way
 * skips to its finally step. This continues until an error handler returns true or the root is
 * reached, where the exception is thrown or passed to the custom handler. While a step runs, a
 * collector is pushed as the ContextExceptionHandler, so errors reported through the registry are
 * gathered and forwarded afterwards.
 */
package de.dorrevia.mtext.tonic.editor.controller.asynch;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.dom.DOMException;
import de.dorrevia.mtext.tonic.editor.controller.asynch.Promise.State;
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
    /**
     * Loader whose pending-load listener resumes a promise that stopped on resources still
     * loading.
     */
    private ResourceLoader mResourceLoader;
    /**
     * Promise the state machine is working on, null when no tree is running; it moves to a child
     * in executeNextPromise and to the parent on FINISHED.
     */
    private PromiseImpl mCurrentPromise;
    /**
     * Last exception recorded by handleException, kept while it propagates to parents; mState
     * holds the promise state it occurred in and is passed to later error handlers.
     */
    private Exception mException = null;
    private State mState = null;
    /**
     * Whether an error handler returned true for mException; if it stays false, the exception is
     * reported at the root.
     */
    private boolean mErrorHandled = true;
    /**
     * True between init and execute; a root promise may only be added while it is set.
     */
    private boolean mInitialized;
    /**
     * When set, receives unhandled exceptions and collected step errors instead of them being
     * thrown or sent to the previous handler.
     */
    private ContextExceptionHandler mCustomExceptionHandler;

    public AsyncResourceLoadingExecutor(ResourceLoader resourceLoader)
    {
        mResourceLoader = resourceLoader;
    }

    public boolean isBusy()
    {
        // Counts as busy from init until the root promise finishes, including while a promise
        // waits in PENDING for the loader callback.
        return (mInitialized || mCurrentPromise != null);
    }

    public void init() throws AsyncResourceLoadingExecutorException
    {
        // is the executor is currently in use
        if (mCurrentPromise != null)
            throw new AsyncResourceLoadingExecutorException("AsynchExecutor is already in use.");
        // Resets all per-run state so an exception or failed load from the previous run cannot
        // leak into this one; the custom handler must be set again after each init.
        mException = null;
        mState = null;
        mErrorHandled = false;
        mInitialized = true;
        mCustomExceptionHandler = null;
        mFailedLoads.clear();
    }

    public Promise addPromise(Promise.FunctionParam runnable)
    {
        // The new promise gets the current promise as parent, so one added from inside a running
        // step is attached to that step's promise; only when nothing is current does it become the
        // root.
        PromiseImpl result = new PromiseImpl(runnable, mCurrentPromise);
        if (mCurrentPromise == null)
        {
            // can promises be added to an empty executor
            if (!mInitialized)
                throw new AsyncResourceLoadingExecutorException("Cannot add promise, executor is not initialized.");
            mCurrentPromise = result;
        }
        return result;
    }

    public Promise addPromise(Promise.StateAwareFunctionParam runnable)
    {
        // The cast selects the FunctionParam overload; without it the call would resolve to this
        // more specific overload and recurse endlessly.
        return addPromise((Promise.FunctionParam) runnable);
    }

    public Promise newChildPromise(Promise.FunctionParam runnable, Promise parent)
    {
        // Unlike addPromise, this needs no init and never changes the current promise.
        if (parent == null)
            throw new NullPointerException("Parent promise must not be null");
        if (!(parent instanceof PromiseImpl))
            throw new IllegalArgumentException("Unsupported implementation of Promise: " + parent.getClass());
        return new PromiseImpl(runnable, (PromiseImpl) parent);
    }

    /**
     * Handler that was on top of ContextRegistry when the latest step collector was created;
     * collectors forward their exceptions here when no custom handler is set.
     */
    public ContextExceptionHandler mPreviousExceptionHandler;

    public void execute() throws Exception
    {
        // Clears the init flag so isBusy depends on mCurrentPromise alone; a root promise must
        // have been added after init, since executeInt starts from it.
        mInitialized = false;
        executeInt();
    }

    private void executeInt() throws Exception
    {
        // A promise waiting for resources is resumed only from the loader callback, which sets
        // RESTARTED first.
        if (mCurrentPromise.getState() == State.PENDING)
            return;

        // An exception left over from a child or a failed step makes this unfinished promise skip
        // its remaining steps: its own handler is asked once, then it jumps to FINALLY. Failing
        // steps clear mError before recursing, so a handler already called in handleException is
        // not called again here.
        if (mException!=null && mCurrentPromise.getState()!= Promise.State.FINISHED)
        {
            // see if the exception need to be handled
            if (!mErrorHandled && mCurrentPromise.getError()!=null)
            {
                try
                {
                    // A true result stops the exception from travelling further up.
                    mErrorHandled = mCurrentPromise.getError().onException(mException, mState);
                } catch (Exception e)
                {
                    // error in error handler
                    mCurrentPromise = null;
                    // Dropping the current promise ends the run so init may be called again; the
                    // handler's own exception goes to the caller.
                    throw e;
                }
            }
            mCurrentPromise.setState(State.FINALLY);
        }

        switch (mCurrentPromise.getState())
        {
            case PENDING:
                return;
            case STARTED:
            case RESTARTED:
                // A fresh collector for each run attempt records which resources were missing and
                // gathers errors reported during the run.
                ResourcePendingExceptionCollector resourceLoaderContext = new ResourcePendingExceptionCollector();
                ContextRegistry.getInstance().push(ContextExceptionHandler.class, resourceLoaderContext);
                try
                {
                    try
                    {
                        // After RESTARTED the whole function runs again, now that all pending
                        // loads have finished.
                        mCurrentPromise.run();
                    } catch (ResourceLoadPendingException e)
                    {
                        // A pending load is not an error: it is recorded, and the promise is
                        // parked below instead of failing.
                        resourceLoaderContext.handleResourceLoadPending(e);
                    }
                }
                catch (Exception e)
                {
                    // Other failures go to the promise's error handler; the recursion then sends
                    // the promise to FINALLY through the check at the top.
                    handleException(e, State.STARTED);
                    // clear error to stop error handling in the next execution
                    mCurrentPromise.mError = null;
                    executeInt();
                    return;
                }
                finally
                {
                    // Pops even on failure so the registry stack stays balanced for the outer
                    // handler.
                    ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
                }
                // check whether resources are still being loaded
                boolean pendingResources = !resourceLoaderContext.getMissingResources().isEmpty();
                // Example: a run that threw one ResourceLoadPendingException leaves a non-empty
                // set, so the promise waits in PENDING; with an empty set it moves to THEN, which
                // runs after its waiting children.
                mCurrentPromise.setState(pendingResources ? State.PENDING : State.THEN);
                if (pendingResources)
                {
                    // Errors gathered in this attempt are dropped because the promise will run
                    // again once the loads finish.
                    resourceLoaderContext.clearExceptions();
                    // The listener removes itself in afterAllLoadsFinished, so each pending
                    // attempt registers one listener that lives only until its loads complete.
                    mResourceLoader.addPendingLoadListener(new ResourceLoader.PendingLoadListener()
                    {

                        @Override
                        public void afterLoadSucceeded(FolderName base, DocumentName resourceName, Date validAt, Resource loadedResource)
                        {
                        }

                        @Override
                        public void afterLoadFailed(FolderName base, DocumentName resourceName, Date validAt, ResourceLoaderException error)
                        {
                            // Failures are kept on the executor so the final callback can fail the
                            // promise with the first one.
                            mFailedLoads.add(error);
                            resourceLoaderContext.handleResourceLoaderException(error);
                        }

                        @Override
                        public void afterAllLoadsFinished()
                        {
                            // "restart" the promise
                            mResourceLoader.removePendingLoadListener(this);
                            if (mCurrentPromise != null)
                            {
                                // RESTARTED makes executeInt run the function again; if a load
                                // failed, handleException records it and the top check of
                                // executeInt turns this into FINALLY instead.
                                mCurrentPromise.setState(State.RESTARTED);
                                // if not all resources could be loaded, fail with an exception
                                if (!mFailedLoads.isEmpty())
                                {
                                    handleException(mFailedLoads.get(0), State.STARTED);
                                    mFailedLoads.clear();
                                    // clear error to stop error handling in the next execution
                                    mCurrentPromise.mError = null;
                                    // display further exceptions if any exist
                                    resourceLoaderContext.reportExceptions();
                                }
                                try
                                {
                                    // This callback cannot throw checked exceptions, so failures
                                    // of the resumed run are recorded through handleException.
                                    executeInt();
                                } catch (Exception e)
                                {
                                    handleException(e, State.STARTED);
                                }
                            }
                        }
                    });
                }
                else
                {
                    // exceptions of pending loads are reported during the afterAllLoadsFinished callback
                    // in the if-branch of this condition, however this is not called in synchronous execution
                    // if executing here, all exceptions occurring during synchronous execution are reported here
                    resourceLoaderContext.reportExceptions();
                    // With no pending resources, children still waiting to start run before this
                    // promise's then step.
                    executeNextPromise();
                }
                break;
            case THEN:
                if (mCurrentPromise.getThen() != null)
                {
                    AsyncExecutorExceptionCollector resourceLoaderContext2 = new AsyncExecutorExceptionCollector();
                    ContextRegistry.getInstance().push(ContextExceptionHandler.class, resourceLoaderContext2);
                    try
                    {
                        mCurrentPromise.getThen().run();
                    } catch (Exception e)
                    {
                        // The recursion sends the promise to FINALLY through the check at the top
                        // of executeInt.
                        handleException(e, State.THEN);
                        // clear error to stop error handling in the next execution
                        mCurrentPromise.mError = null;
                        executeInt();
                        return;
                    }
                    finally
                    {
                        ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
                    }
                    // Reached only when then succeeded; collected errors go to the custom or
                    // previous handler.
                    resourceLoaderContext2.reportExceptions();
                }
                mCurrentPromise.setState(State.FINALLY);
                executeNextPromise();
                break;
            case FINALLY:
                if (mCurrentPromise.getFinally() != null)
                {
                    AsyncExecutorExceptionCollector resourceLoaderContext2 = new AsyncExecutorExceptionCollector();
                    ContextRegistry.getInstance().push(ContextExceptionHandler.class, resourceLoaderContext2);
                    try
                    {
                        mCurrentPromise.getFinally().run();
                    } catch (Exception e)
                    {
                        handleException(e, State.FINALLY);
                        // Setting FINISHED before recursing keeps the top check from redirecting
                        // to FINALLY and rerunning the failing finally function.
                        mCurrentPromise.setState(State.FINISHED);
                        // clear error to stop error handling in the next execution
                        mCurrentPromise.mError = null;
                        executeInt();
                        return;
                    }
                    finally
                    {
                        ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
                    }
                    resourceLoaderContext2.reportExceptions();
                }
                mCurrentPromise.setState(State.FINISHED);
                executeNextPromise();
                break;
            case FINISHED:
                // Climbs to the parent; the root has none, which ends the run.
                mCurrentPromise = mCurrentPromise.getParent();
                // At the root, an exception that no handler accepted is thrown out of executeInt
                // unless a custom handler takes it.
                if (mCurrentPromise == null)
                {
                    // if an error has occurred and error was not handled, it's now reported
                    if (mException != null && !mErrorHandled)
                    {
                        // if there is a custom exception handler, give it the exception
                        if (mCustomExceptionHandler == null)
                            throw mException;
                        else
                            mCustomExceptionHandler.handleUncategorizedException(mException);
                    }

                    return;
                }
                // A handled exception stops here; an unhandled one stays set, so the parent's
                // error handler and FINALLY path run next.
                if (mErrorHandled)
                    mException = null;
                executeNextPromise();
                break;
        }
    }

    private void handleException(Exception e, Promise.State state)
    {
        // Every new exception starts as unhandled; the current promise's children are cleared and
        // its handler decides whether the exception stops at this promise.
        mErrorHandled = false;

        // find the next error handler
        if (mCurrentPromise != null)
        {
            mCurrentPromise.clearChildPromises();
            if (mCurrentPromise.getError() != null)
            {
                // notify specific error handler
                try
                {
                    mErrorHandled = mCurrentPromise.getError().onException(e, state);
                } catch (Exception e2)
                {
                    // As in executeInt, the run ends and the handler's exception reaches the
                    // caller.
                    mCurrentPromise = null;
                    throw e2;
                }
            }
        }
        mException = e;
        mState = state;
    }

    private void executeNextPromise() throws Exception
    {
        // traverse child promises in order to find candidate to execute
        for (PromiseImpl promiseImpl : mCurrentPromise.getChildPromisses())
        {
            // Picks the first child still in STARTED or RESTARTED; if none is left, executeInt
            // continues with the current promise, so a parent returned to from its last child goes
            // on to its THEN or FINALLY step.
            if (promiseImpl.getState() == State.STARTED || promiseImpl.getState() == State.RESTARTED)
            {
                mCurrentPromise = promiseImpl;
                break;
            }
        }
        executeInt();
    }

    // ---------------------------------------------------------------------------------------------------

    public static class AsyncResourceLoadingExecutorException extends RuntimeException
    {
        /**
         * Thrown unchecked when init is called during a run or when a root promise is added
         * without init.
         */
        public AsyncResourceLoadingExecutorException(String message)
        {
            super(message);
        }
    }

    /**
     * Carries a group of exceptions; its message lists them through the iterable's toString.
     */
    public static class AsyncExecutorErrCollectionException extends Exception
    {
        public Iterable<Exception> getExceptions()
        {
            return mExceptions;
        }

        private final Iterable<Exception> mExceptions;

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
            mExceptions = allExceptions;
        }
    }

    public ContextExceptionHandler getCustomExceptionHandler()
    {
        return mCustomExceptionHandler;
    }

    /**
     * Affects only the current run, since init clears it.
     */
    public void setCustomExceptionHandler(ContextExceptionHandler customExceptionHandler)
    {
        mCustomExceptionHandler = customExceptionHandler;
    }

    public ContextExceptionHandler getPreviousExceptionHandler()
    {
        return mPreviousExceptionHandler;
    }

    // ---------------------------------------------------------------------------------------------------

    private class ResourcePendingExceptionCollector extends AsyncExecutorExceptionCollector implements ResourceLoaderExceptionHandler
    {
        /**
         * Collector for the run step: it remembers pending loads and, while any are missing, drops
         * DOMExceptions that may stem from the unloaded resources; pending exceptions sit in a
         * set, so equal ones count once.
         */
        private final Set<ResourceLoadPendingException> mMissingResources = new HashSet<>();

        @Override
        public void handleResourceLoadPending(ResourceLoadPendingException e)
        {
            mMissingResources.add(e);
        }

        Set<ResourceLoadPendingException> getMissingResources()
        {
            return mMissingResources;
        }

        // ---------------------------------------------------------------------------------------------------

        @Override
        public void handleUncategorizedException(Exception e)
        {
            // do not handle non-categorized exceptions, because they can occur because of unloaded resources
            // these DOM exceptions are ignored while any unloaded resource exists
            if (e instanceof DOMException && !mMissingResources.isEmpty())
                return;
            super.handleUncategorizedException(e);
        }

        @Override
        public void handleResourceLoaderException(ResourceLoaderException e)
        {
            // Failed loads reported by the listener are treated like any other uncategorized
            // error, under the DOMException rule above.
            handleUncategorizedException(e);
        }
    }

    // this list contains all exceptions, which have occurred during loading
    private final List<ResourceLoaderException> mFailedLoads = new ArrayList<>();

    // ---------------------------------------------------------------------------------------------------

    private class AsyncExecutorExceptionCollector extends ContextExceptionCollector
    {

        /**
         * Collector used around then and finally steps and as the base of the run-step collector.
         * Its constructor runs before the push, so it stores the handler then on top of the
         * registry in the executor's shared field. reportExceptions later sends each gathered
         * exception to the custom handler or, failing that, to that previous handler, and drops it
         * if neither is set.
         */
        public AsyncExecutorExceptionCollector()
        {
            mPreviousExceptionHandler = ContextRegistry.getInstance().get(ContextExceptionHandler.class);
        }

        public void reportExceptions()
        {
            // report exceptions
            for (Exception e : getAllExceptions())
            {
                // if there is a custom exception handler, give it the exception
                if (mCustomExceptionHandler != null)
                    mCustomExceptionHandler.handleUncategorizedException(e);
                else if (mPreviousExceptionHandler!=null)
                    mPreviousExceptionHandler.handleUncategorizedException(e);
            }
        }
    }

}
