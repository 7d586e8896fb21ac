/*
 * Folder that adds user and role rights to a regular FolderImpl by delegating to an
 * ExtendedFolderData for the same folder id. The rights are loaded on first request and reused
 * until refresh. refresh first refreshes the folder itself and then drops the cached rights, so
 * the next request reads current rights from the server.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.api.FolderDeletedException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.client.impl.server.AbstractFolderImpl;
import de.dorrevia.mtext.client.impl.server.FolderImpl;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.internalapi.activation.ExtendedFolder;
import de.dorrevia.mtext.internalapi.activation.FolderRoleRights;
import de.dorrevia.mtext.internalapi.activation.FolderUserRights;
import de.dorrevia.mtext.internalapi.activation.ISortedFolder;

import java.util.Iterator;

/**
 * Implements interface ExtendedFolder and offers an additional method to load the rights of the folder
 */
class ExtendedFolderImpl extends FolderImpl implements ExtendedFolder, ISortedFolder {

    private final ExtendedFolderData mData;

    ExtendedFolderImpl(MTextImpl mtext, AbstractFolderImpl parent, String name, long folderId) {
        super(mtext, parent, name, folderId);
        // Must be built with an MTextImpl that is an activation server, since ExtendedFolderData
        // casts it when loading rights.
        mData = new ExtendedFolderData(mtext, folderId);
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

    @Override
    public Iterator<FolderRoleRights> getFolderRoles() {
        return mData.getFolderRoles();
    }
}
