/*
 * Read-only metadata of one resource: creation and last-change timestamps and principals, plain
 * and qualified names, description, folder, type and its version list. Every getter can throw
 * MTextInstanceClosedException, so the owning instance must still be open.
 */
package de.dorrevia.mtext.internalapi.activation;

import de.dorrevia.mtext.api.Folder;
import de.dorrevia.mtext.api.FolderDeletedException;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.ReadOnlyListIterator;
import de.dorrevia.mtext.resource.ResourceType;

import java.security.Principal;
import java.sql.Timestamp;

public interface IResourceInformation
{
  Timestamp getCreationTimestamp()
    throws MTextInstanceClosedException;

  Principal getCreationPrincipal()
    throws MTextInstanceClosedException;

  Timestamp getLastModifiedTimestamp()
    throws MTextInstanceClosedException;

  Principal getLastModifiedPrincipal()
    throws MTextInstanceClosedException;

  String getResourceName()
    throws MTextInstanceClosedException;

  String getQualifiedResourceName()
    throws MTextInstanceClosedException;

  String getResourceDescription()
    throws MTextInstanceClosedException;

  /**
   * Also throws FolderDeletedException when the folder has been deleted.
   */
  Folder getFolder()
    throws MTextInstanceClosedException, FolderDeletedException;

  ResourceType getResourceType()
    throws MTextInstanceClosedException;

  /**
   * Versions come back through a raw iterator; this is the only getter here that declares
   * MTextCommunicationException.
   */
  ReadOnlyListIterator getResourceVersions()
    throws MTextInstanceClosedException, MTextCommunicationException;
}
