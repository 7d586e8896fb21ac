/*
 * Folder in the project tree that lists its resources and can delete itself; both calls may fail
 * with instance-closed or communication errors.
 */
package de.dorrevia.mtext.internalapi.activation;

import de.dorrevia.mtext.api.AbstractFolder;
import de.dorrevia.mtext.api.FolderDeletedException;
import de.dorrevia.mtext.api.FolderDeletionException;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.ReadOnlyListIterator;

public interface IProjectFolder extends AbstractFolder
{
  /**
   * Returns a raw ReadOnlyListIterator with no declared element type, so callers cast; a deleted
   * folder raises FolderDeletedException.
   */
  ReadOnlyListIterator getResourceInformation()
    throws FolderDeletedException, MTextInstanceClosedException, MTextCommunicationException;

  void delete()
    throws FolderDeletionException, MTextInstanceClosedException, MTextCommunicationException;

}
