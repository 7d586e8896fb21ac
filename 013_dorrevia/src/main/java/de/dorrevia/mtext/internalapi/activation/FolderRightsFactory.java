/*
 * Static helpers that build folder user and role rights and modified access rights by delegating
 * to client implementation classes, returning them typed as interfaces.
 */
package de.dorrevia.mtext.internalapi.activation;

import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.client.impl.activation.FolderRoleRightsImpl;
import de.dorrevia.mtext.client.impl.activation.FolderUserRightsImpl;
import de.dorrevia.mtext.client.impl.server.FolderAccessRightsImpl;

public class FolderRightsFactory
{
  /**
   * Aliases of the shared constants in FolderAccessRightsImpl, so both names refer to the same
   * objects.
   */
  public static final FolderAccessRights FULL_RIGHTS = FolderAccessRightsImpl.FULL_RIGHTS;

  public static final FolderAccessRights NO_RIGHTS = FolderAccessRightsImpl.NO_RIGHTS;

  /**
   * Each call creates a new object pairing the inherited rights with the given user; the role
   * variant below does the same for a role.
   */
  public static final FolderUserRights createFolderUserRights(FolderAccessRights pInheritedRights, MTextUser pMTextUser)
  {
    return  new FolderUserRightsImpl(pInheritedRights, pMTextUser);
  }

  public static final FolderRoleRights createFolderRoleRights(FolderAccessRights pInheritedRights, MUserRole pMUserRole)
  {
    return  new FolderRoleRightsImpl(pInheritedRights, pMUserRole);
  }

  public static final FolderAccessRights getModifiedFolderAccessRights(FolderAccessRights pFolderAccessRights,
                                                                AccessPermission pPermission,
                                                                boolean pValue,
                                                                boolean pValue_not_set)
  {
    // Passes all four arguments unchanged to FolderAccessRightsImpl.getModified and returns its
    // result.
    return  FolderAccessRightsImpl.getModified(pFolderAccessRights, pPermission, pValue, pValue_not_set);
  }

}
