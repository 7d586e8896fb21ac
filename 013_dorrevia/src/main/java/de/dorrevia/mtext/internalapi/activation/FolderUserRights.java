/*
 * Folder access rights bound to a single user.
 */
package de.dorrevia.mtext.internalapi.activation;

public interface FolderUserRights  extends IFolderRights
{
  MTextUser getUser();
}
