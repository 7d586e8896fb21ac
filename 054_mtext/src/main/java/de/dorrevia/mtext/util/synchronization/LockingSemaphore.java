/*
 * Applies a holder gate to semaphore permits, with mSize as the full permit count. The first
 * acquire from a full semaphore takes mActivationReady, and the release that refills it gives it
 * back. lock() waits until all permits are home, while the mActivationLock it keeps until unlock()
 * stops new acquirers.
 */
package de.dorrevia.mtext.util.synchronization;

public class LockingSemaphore extends Semaphore
{
    private int mSize;
    private Semaphore mActivationLock = new Semaphore(1);
    private Semaphore mActivationReady = new Semaphore(1);
    private long mLastLockedTimestamp = 0;
    private boolean mLocked = false;
    private Object mLockSync = new Object();

    public LockingSemaphore()
    {
        super();
        mSize = 0;
    }

    public LockingSemaphore(int initialValue)
    {
        super(initialValue);
        mSize = initialValue;
    }

    public synchronized void setMaxValue(int maxValue)
    {
        super.setValue(maxValue);
        mSize = maxValue;
    }

    @Override
    public synchronized void release()
    {
        super.release();
        // Example with 2 permits: two acquires take the value from 2 to 1 to 0, and the first of
        // them took mActivationReady; the releases go 0 to 1 to 2, and the second reaches mSize
        // and frees it.
        if (getValue() == mSize)
            mActivationReady.release();
    }

    @Override
    public void acquire() throws InterruptedException
    {
        mActivationLock.acquire();
        synchronized (this)
        {
            if (getValue() == mSize)
                mActivationReady.acquire();
            super.acquire();
        }
        mActivationLock.release();
    }

    public long acquireWithTimestamp() throws InterruptedException
    {
        acquire();
        return mLastLockedTimestamp;
    }

    public void lock() throws InterruptedException
    {
        synchronized (mLockSync)
        {
            if (!mLocked)
                mActivationLock.acquire();
            mLocked = true;
            mActivationReady.acquire();
            mActivationReady.release();
            mLastLockedTimestamp = System.currentTimeMillis();
        }
    }

    public void unlock() throws InterruptedException
    {
        synchronized (mLockSync)
        {
            if (mLocked)
                mActivationLock.release();
            mLocked = false;
        }
    }
}
