package de.dorrevia.mtext.internalapi.activation;

import de.dorrevia.mtext.api.AbstractFolder;

import java.util.Iterator;

/**
 *
 * rights for users and roles admin
 *
 */
public interface ExtendedFolder extends AbstractFolder
{
  /**
   * Each entry pairs a user or role with its FolderAccessRights.
   */
  Iterator<FolderUserRights> getFolderUsers();
  Iterator<FolderRoleRights> getFolderRoles();
}
