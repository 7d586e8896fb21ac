package de.dorrevia.mtext.docstore.storage;

/**
 * Each lockDB is expected to be paired with an unlockDB; while locked, no transaction can start.
 */
public interface LockableDatabase {
  /**
   * Locks the whole database. This lock operation should have the following effects:
   * 
   * - a call blocks until all open transactions have been terminated.
   * - no transaction can be started while locked
   * - locking within a transaction cause a DatabaseAccessException, unlocking
   *   should throw a NotLockedException
   */
  public void lockDB();

  /**
   * Unlocks the whole database.
   *
   */
  public void unlockDB();

}
