package de.dorrevia.mtext.docstore.storage;

import de.dorrevia.mtext.resource.DocumentName;

/**
 * Both locks are expected to block until open transactions end. Unlike lockResource, lockFolder
 * takes the full folder name as a string, not a DocumentName.
 */
public interface LockableDocumentDB {

  /**
   * Locks a single resource. This lock operation should have the following effects:
   * 
   * - a call blocks until all open transactions have been terminated.
   * - no transaction can be started while locked
   * - locking within a transaction cause a DocumentDBException, unlocking should throw
   *   a NotLockedException
   */
  public void lockResource(Long parentDocumentId, DocumentName resource)
      throws SeriousStorageException, NotAllowedException;
  /**
   * Locks a document folder, identified by its full name. This lock operation 
   * should have the following effects:
   * 
   * - a call blocks until all open transactions have been terminated.
   * - no transaction can be started while locked
   * - locking within a transaction cause a DocumentDBException, unlocking should 
   *   throw a NotLockedException
   * 
   * @param aFolderName name of folder to lock
   * @throws SeriousStorageException if error occurs
   * @throws NotAllowedException if operation is not allowed
   */
  public void lockFolder(String aFolderName) throws SeriousStorageException,
          NotAllowedException;
}
