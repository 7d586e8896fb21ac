/*
 * Binds access rights to a user role in a folder. Like every FolderRightsImpl built through its
 * constructor, a new instance starts unmodified until setAccessRights is called. toString prints
 * the role followed by " rights: " and the rights text.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.client.impl.server.FolderAccessRightsImpl;
import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.internalapi.activation.FolderRoleRights;
import de.dorrevia.mtext.internalapi.activation.MUserRole;

/**
 * Defines the rights for a special role in a folder
 */
public class FolderRoleRightsImpl extends FolderRightsImpl implements FolderRoleRights {
    private final MUserRole mRole;

    /**
     * Converts the given AccessRights into FolderRoleRights.
     */
    public FolderRoleRightsImpl(AccessRights rights, MUserRole role) {
        // Wraps the raw docstore rights in a FolderAccessRightsImpl before delegating to the other
        // constructor.
        this(new FolderAccessRightsImpl(rights), role);
    }

    public FolderRoleRightsImpl(FolderAccessRights rights, MUserRole role) {
        super(rights);
        mRole = role;
    }

    @Override
    public MUserRole getRole() {
        return mRole;
    }

    @Override
    public String toString() {
        // The rights part is empty when no rights are set, but a null role throws here.
        return mRole.toString() + " rights: " + super.toString();
    }
}
