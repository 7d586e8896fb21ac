/*
 * Root folder that exposes user and role rights through an ExtendedFolderData. Rights are
 * requested with folder id -1, which the root uses in place of a real folder id. refresh refreshes
 * the folder first and then drops the cached rights, so later calls reload them.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.api.FolderDeletedException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.client.impl.server.RootFolderImpl;
import de.dorrevia.mtext.internalapi.activation.ExtendedFolder;
import de.dorrevia.mtext.internalapi.activation.FolderRoleRights;
import de.dorrevia.mtext.internalapi.activation.FolderUserRights;

import java.util.Iterator;

/**
 * Root folder that offers access to the rights of the root
 */
public class ExtendedRootFolderImpl extends RootFolderImpl implements ExtendedFolder {

    private final ExtendedFolderData mData;

    public ExtendedRootFolderImpl(MTextImpl mtext) {
        super(mtext);
        // The id -1 is passed to the server for both user and role rights of the root.
        mData = new ExtendedFolderData(mtext, -1);
    }

    @Override
    public Iterator<FolderRoleRights> getFolderRoles() {
        return mData.getFolderRoles();
    }

    @Override
    public Iterator<FolderUserRights> getFolderUsers() {
        return mData.getFolderUsers();
    }

    @Override
    public void refresh() throws FolderDeletedException, MTextInstanceClosedException {
        super.refresh();
        mData.refresh();
    }

    public void sort(int sortBy, boolean isAscending) {

    }
}
