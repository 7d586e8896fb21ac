/*
 * Readable and writable folder access rights, shared by the user and role rights types.
 */
package de.dorrevia.mtext.internalapi.activation;

import de.dorrevia.mtext.api.FolderAccessRights;

public interface IFolderRights
{
  FolderAccessRights getAccessRights();

  void setAccessRights(FolderAccessRights pAccessRights);
}
