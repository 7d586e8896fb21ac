/*
 * Folder access rights bound to a single user role.
 */
package de.dorrevia.mtext.internalapi.activation;

public interface FolderRoleRights extends IFolderRights
{
  MUserRole getRole();
}
