/*
 * Gives callers mutual exclusion per key: enter blocks while another caller holds the same key,
 * and leave hands the key on. Each key maps to an Entry in a concurrent map only while it is held
 * or waited on. leave removes the mapping before unlocking, and enter retries until it holds the
 * entry that is still mapped. A holder can poll isCanceled while another thread calls
 * waitForCancel to flag the current entry and block until it is released.
 */
package de.dorrevia.mtext.util.synchronization;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class KeySynchronizer<K>
{
    private static class Entry
    {
        private final Lock mLock = new ReentrantLock();
        private final Condition mCondition = mLock.newCondition();
        /**
         * True while some caller holds the key; not tied to a thread, so an unlock from any thread
         * clears it.
         */
        private boolean mLocked;
        /**
         * Set by waitForCancel; an Entry made after leave starts uncanceled.
         */
        private boolean mCanceled;

        public void lock()
        {
            mLock.lock();
            try
            {
                // An interrupt does not end the wait; the interrupt status stays set for the
                // caller.
                while (mLocked)
                    mCondition.awaitUninterruptibly();
                mLocked = true;
            }
            finally
            {
                mLock.unlock();
            }
        }

        public void unlock()
        {
            mLock.lock();
            try
            {
                if (mLocked)
                {
                    mLocked = false;
                    mCondition.signalAll();
                }
            }
            finally
            {
                mLock.unlock();
            }
        }

        public boolean isCanceled()
        {
            mLock.lock();
            try
            {
                return mCanceled;
            }
            finally
            {
                mLock.unlock();
            }
        }

        public void setCanceled(boolean canceled)
        {
            mLock.lock();
            try
            {
                mCanceled = canceled;
            }
            finally
            {
                mLock.unlock();
            }
        }

        /**
         * Returns at once if not held; otherwise waits for the next signal from unlock, or until
         * the thread is interrupted.
         */
        public void waitFor()
        {
            mLock.lock();
            try
            {
                if (mLocked)
                    mCondition.await();
            }
            catch (InterruptedException ignored)
            {
            }
            finally
            {
                mLock.unlock();
            }
        }
    }

    private ConcurrentMap<K, Entry> mLocks = new ConcurrentHashMap<>();

    private Entry getEntry(K key)
    {
        Entry newEntry = new Entry();
        Entry oldEntry = mLocks.putIfAbsent(key, newEntry);
        // putIfAbsent makes racing callers agree on one Entry; the new one is dropped when another
        // was already mapped.
        return (oldEntry == null) ? newEntry : oldEntry;
    }

    public void enter(K key)
    {
        Entry entry = getEntry(key);
        entry.lock();
        // leave() unmaps the entry before unlocking it, so a waiter that gets an entry no longer
        // mapped lets it go and waits on the current one.
        while (mLocks.get(key) != entry)
        {
            entry.unlock();
            entry = getEntry(key);
            entry.lock();
        }
    }

    /**
     * remove(key, entry) unmaps only this entry. Called without a prior enter, it maps and then
     * removes a fresh entry, and unlock does nothing because that entry is not held.
     */
    public void leave(K key)
    {
        Entry entry = getEntry(key);
        mLocks.remove(key, entry);
        entry.unlock();
    }

    public boolean waitForCancel(K key)
    {
        Entry entry = mLocks.get(key);
        if (entry != null)
        {
            entry.setCanceled(true);
            entry.waitFor();
            return true;
        }
        return false;
    }

    public boolean isCanceled(K key)
    {
        Entry entry = mLocks.get(key);
        if (entry != null)
            return entry.isCanceled();
        return false;
    }
}
