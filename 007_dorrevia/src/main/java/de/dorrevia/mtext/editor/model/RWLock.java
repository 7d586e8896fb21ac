/*
 * Read-write lock on this object's monitor: many readers may hold it at once, or a single writer
 * thread, which may re-acquire it and must release it as often as it acquired it. Calls that block
 * wait in WAIT_TIME slices and report to Debug once more than WAIT_TIME has passed, but they keep
 * waiting and ignore interrupts.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.util.debug.Debug;

public class RWLock {
  private int mReadLocks;
  private Thread mCurrentWriter;
  private int mWriteLocks;

  private static final long WAIT_TIME = 10000;

  public RWLock() {
  }

  public void readLock() {
    final long startTime = System.currentTimeMillis();
    synchronized (this) {
      while (mCurrentWriter != null) {
        // The writer may read its own data; returning without counting matches readUnlock, which
        // also skips the writer.
        if (Thread.currentThread().equals(mCurrentWriter)) {
          return;
        }
        try {
          wait(WAIT_TIME);
          long now = System.currentTimeMillis();
          if (now - startTime > WAIT_TIME) {
            RuntimeException e = new RuntimeException();
            Debug.reportException("Did not obtain read lock after " + (now - startTime) + " ms.", e);
          }
        } catch (InterruptedException e) {
        }
      }
      ++mReadLocks;
    }
  }

  public void readUnlock() {
    synchronized (this) {
      if (Thread.currentThread().equals(mCurrentWriter)) {
        return;
      }

      --mReadLocks;
      notify();
    }
  }

  public void writeLock() {
    final long startTime = System.currentTimeMillis();
    synchronized (this) {
      // A thread that still holds a read lock stays in this loop, since its own count keeps
      // mReadLocks above zero, so reads must be released before writing.
      while (mReadLocks != 0 || mCurrentWriter != null) {
        try {
          if (Thread.currentThread().equals(mCurrentWriter)) {
            ++mWriteLocks;
            return;
          }
          wait(WAIT_TIME);
          long now = System.currentTimeMillis();
          if (now - startTime > WAIT_TIME) {
            RuntimeException e = new RuntimeException();
            Debug.reportException("Did not obtain write lock after " + (now - startTime) + " ms.", e);
          }
        } catch (InterruptedException e) {
        }
      }

      mCurrentWriter = Thread.currentThread();
      mWriteLocks = 1;
    }
  }

  public boolean attemptWriteLock() {
    synchronized (this) {
      // Never waits: any reader, or a writer on another thread, makes the attempt fail at once.
      if (mReadLocks != 0) {
        return false;
      }
      if (mCurrentWriter != null) {
        if (Thread.currentThread().equals(mCurrentWriter)) {
          ++mWriteLocks;
          return true;
        }
        return false;
      }

      mCurrentWriter = Thread.currentThread();
      mWriteLocks = 1;
      return true;
    }
  }
  
  public boolean isWriteLocked() {
    synchronized (this) {
      return mCurrentWriter != null;
    }
  }

  public Thread getWriteLockThread() {
    synchronized (this) {
      return mCurrentWriter;
    }
  }

  public void writeUnlock() {
    synchronized (this) {
      --mWriteLocks;
      // Only the last matching unlock frees the lock; clamping at zero stops an extra call from
      // driving the count negative.
      if (mWriteLocks <= 0) {
        mWriteLocks = 0;
        mCurrentWriter = null;
        notifyAll();
      }
    }
  }
}
