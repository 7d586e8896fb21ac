/*
 * Binds access rights to a single user in a folder, in the same way the role variant does for
 * roles. New instances start unmodified, and toString prints the user followed by " rights: " and
 * the rights text.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.client.impl.server.FolderAccessRightsImpl;
import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.internalapi.activation.FolderUserRights;
import de.dorrevia.mtext.internalapi.activation.MTextUser;

public class FolderUserRightsImpl extends FolderRightsImpl implements FolderUserRights {
    private final MTextUser mUser;

    /**
     * Converts the given AccessRights into FolderUserRights.
     */
    public FolderUserRightsImpl(AccessRights rights, MTextUser user) {
        // Wraps raw docstore rights in a FolderAccessRightsImpl, then delegates to the other
        // constructor.
        this(new FolderAccessRightsImpl(rights), user);
    }

    public FolderUserRightsImpl(FolderAccessRights rights, MTextUser user) {
        super(rights);
        mUser = user;
    }

    @Override
    public MTextUser getUser() {
        return mUser;
    }

    @Override
    public String toString() {
        // An empty rights text is printed when no rights are set; a null user throws here.
        return mUser.toString() + " rights: " + super.toString();
    }
}
