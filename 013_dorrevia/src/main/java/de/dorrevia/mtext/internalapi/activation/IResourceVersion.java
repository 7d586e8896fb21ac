/*
 * One stored version of a resource: modification stamp, resource id, version number, description,
 * password, charset, a count and document state, plus resource-level names, type and folder.
 */
package de.dorrevia.mtext.internalapi.activation;

import de.dorrevia.mtext.api.Folder;
import de.dorrevia.mtext.api.FolderDeletedException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.docstore.model.DocumentVersion;
import de.dorrevia.mtext.resource.ResourceType;

import java.security.Principal;
import java.sql.Timestamp;

public interface IResourceVersion
{
  Timestamp getLastModifiedTimestamp();

  Principal getLastModifiedPrincipal();

  long getResourceId();

  long getVersion();

  String getDescription();

  String getPassword();

  String getCharset();

  int getSgnCount();

  /**
   * Unlike the version fields above, these resource-level getters can throw
   * MTextInstanceClosedException, and getFolder can also throw FolderDeletedException.
   */
  String getQualifiedResourceName()
    throws MTextInstanceClosedException;

  String getResourceDescription()
    throws MTextInstanceClosedException;

  String getResourceName()
    throws MTextInstanceClosedException;

  ResourceType getResourceType()
    throws MTextInstanceClosedException;

  Folder getFolder()
    throws MTextInstanceClosedException, FolderDeletedException;

  DocumentVersion.DocumentState getState();
}
