/*
 * A single node in the executor's promise tree: it holds the runnable, optional `then`, `finally`
 * and exception callbacks, its state and a link to its parent. A new node starts in STARTED and
 * adds itself to its parent's child list, which the executor scans in insertion order. The fluent
 * setters each replace any earlier callback and return the same node. `run` gives state-aware
 * runnables the current state, so a rerun after a resource wait can be told from the first run.
 */
package de.dorrevia.mtext.tonic.editor.controller.asynch;

import java.util.ArrayList;
import java.util.List;

class PromiseImpl implements Promise
{
    /**
     * Package-visible so the executor can null it after calling it once for a failure.
     */
    ErrorParam mError;
    private State mState;
    private PromiseImpl mParent;
    private List<PromiseImpl> mChildPromisses = new ArrayList<PromiseImpl>();
    private FunctionParam mFinally;
    private FunctionParam mThen;
    private FunctionParam mRunnable;

    public List<PromiseImpl> getChildPromisses()
    {
        return mChildPromisses;
    }

    public void clearChildPromises()
    {
        mChildPromisses.clear();
    }


    private void addChildPromiss(PromiseImpl promise)
    {
        mChildPromisses.add(promise);
    }

    PromiseImpl getParent()
    {
        return mParent;
    }

    State getState()
    {
        return mState;
    }

    void setState(State state)
    {
        this.mState = state;
    }

    ErrorParam getError()
    {
        return mError;
    }

    FunctionParam getFinally()
    {
        return mFinally;
    }

    FunctionParam getThen()
    {
        return mThen;
    }

    FunctionParam getRunnable()
    {
        return mRunnable;
    }

    PromiseImpl(FunctionParam runnable, PromiseImpl parent)
    {
        this.mRunnable = runnable;
        mState = State.STARTED;
        this.mParent = parent;
        // Registering with the parent here is what lets the executor run this child before the
        // parent's `then`.
        if(mParent != null)
            mParent.addChildPromiss(this);
    }

    @Override
    public Promise then(FunctionParam action)
    {
        mThen = action;

        return this;
    }

    @Override
    public Promise doFinally(FunctionParam action)
    {
        mFinally = action;

        return this;
    }

    @Override
    public Promise onException(ErrorParam handler)
    {
        mError = handler;

        return this;
    }

    void run() throws Exception
    {
        // A state-aware runnable gets STARTED on its first run and RESTARTED when it runs again
        // after pending loads.
        if(mRunnable instanceof StateAwareFunctionParam)
            ((StateAwareFunctionParam) mRunnable).run(mState);
        else
            mRunnable.run();
    }
}
