/*
 * Counts concurrent holders and lets lock() shut out new holders until the count has dropped to
 * zero. mActivationReady is taken by the first acquire and given back by the last release, so
 * lock() can pass it only when nobody holds. mActivationLock, kept from lock() to unlock(), blocks
 * new acquire calls meanwhile.
 */
package de.dorrevia.mtext.util.synchronization;

public class LockingCounter
{
    private int mSize;
    private Semaphore mActivationLock = new Semaphore(1);
    private Semaphore mActivationReady = new Semaphore(1);
    private long mLastLockedTimestamp = 0;
    private boolean mLocked = false;
    private Object mLockSync = new Object();
    private Object mAcquireSync = new Object();

    public LockingCounter()
    {
        mSize = 0;
    }

    public void release()
    {
        synchronized (mAcquireSync)
        {
            mSize--;
            if (mSize == 0)
                mActivationReady.release();
        }
    }

    public void acquire() throws InterruptedException
    {
        mActivationLock.acquire();
        synchronized (mAcquireSync)
        {
            if (mSize == 0)
                mActivationReady.acquire();
            mSize++;
        }
        mActivationLock.release();
    }

    public synchronized long acquireWithTimestamp() throws InterruptedException
    {
        // The returned time is the one recorded by the latest completed lock(); calls to this
        // method are serialized on the instance monitor, which acquire() itself does not use.
        acquire();
        return mLastLockedTimestamp;
    }

    public void lock() throws InterruptedException
    {
        synchronized (mLockSync)
        {
            // A repeated lock() while locked does not take mActivationLock again, and unlock()
            // releases it only once.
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
