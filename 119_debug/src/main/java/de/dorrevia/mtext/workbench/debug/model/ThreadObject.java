package de.dorrevia.mtext.workbench.debug.model;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IThread;

/**
 * A debug element that delegates to a wrapped thread.
 *
 */
public class ThreadObject extends DebugElement {

    /**
     * The wrapped thread. Every step, suspend/resume and terminate call on this element goes
     * straight to it, so this element keeps no state of its own.
     */
    protected final IThread mThread;

    /**
     * Creates a new thread object wrapping the given thread.
     *
     * @param thread The thread to delegate to.
     */
    public ThreadObject(IThread thread) {
        // The thread must not be null, because its debug target is read before anything is stored.
        // This element then belongs to the same debug target as the thread.
        super(thread.getDebugTarget());
        mThread = thread;
    }

    public IThread getThread() {
        return mThread;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.debug.core.model.IDebugElement#getModelIdentifier()
     */
    public String getModelIdentifier() {
        // This is the fixed identifier of this debug model. The debug UI looks up model
        // presentations by it.
        return "de.dorrevia.mtext.workbench.debug";
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.debug.core.model.IStep#canStepInto()
     */
    public boolean canStepInto() {
        // None of these queries caches a value. Each answer is the wrapped thread's state at the
        // time of the call.
        return mThread.canStepInto();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.debug.core.model.IStep#canStepOver()
     */
    public boolean canStepOver() {
        return mThread.canStepOver();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.debug.core.model.IStep#canStepReturn()
     */
    public boolean canStepReturn() {
        return mThread.canStepReturn();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.debug.core.model.IStep#isStepping()
     */
    public boolean isStepping() {
        return mThread.isStepping();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.debug.core.model.IStep#stepInto()
     */
    public void stepInto() throws DebugException {
        // Any DebugException thrown by the wrapped thread reaches the caller unchanged.
        mThread.stepInto();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.debug.core.model.IStep#stepOver()
     */
    public void stepOver() throws DebugException {
        mThread.stepOver();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.debug.core.model.IStep#stepReturn()
     */
    public void stepReturn() throws DebugException {
        mThread.stepReturn();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.debug.core.model.ISuspendResume#canResume()
     */
    public boolean canResume() {
        return mThread.canResume();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.debug.core.model.ISuspendResume#canSuspend()
     */
    public boolean canSuspend() {
        return mThread.canSuspend();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.debug.core.model.ISuspendResume#isSuspended()
     */
    public boolean isSuspended() {
        return mThread.isSuspended();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.debug.core.model.ISuspendResume#resume()
     */
    public void resume() throws DebugException {
        mThread.resume();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.debug.core.model.ISuspendResume#suspend()
     */
    public void suspend() throws DebugException {
        mThread.suspend();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.debug.core.model.ITerminate#canTerminate()
     */
    public boolean canTerminate() {
        return mThread.canTerminate();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.debug.core.model.ITerminate#isTerminated()
     */
    public boolean isTerminated() {
        return mThread.isTerminated();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.debug.core.model.ITerminate#terminate()
     */
    public void terminate() throws DebugException {
        mThread.terminate();
    }
}
