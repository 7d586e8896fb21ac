/*
 * Caches a folder's user and role rights, loaded lazily from the activation server by folder id.
 * The MTextImpl it is given must be an MTextActivationServerImpl, or the first load fails with a
 * ClassCastException. Each list is fetched once, wrapped as unmodifiable and reused until refresh
 * nulls both, so the next getter call asks the server again.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.internalapi.activation.FolderRoleRights;
import de.dorrevia.mtext.internalapi.activation.FolderUserRights;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Helper class which is used by various interface implementations to
 * implement extended function
 */
public class ExtendedFolderData {

    private final long mFolderId;

    private List<FolderUserRights> mFolderUserRights;
    private List<FolderRoleRights> mFolderRoleRights;
    private final MTextImpl mMText;

    public ExtendedFolderData(MTextImpl text, long folderId) {
        mFolderId = folderId;
        mMText = text;
    }

    public Iterator<FolderUserRights> getFolderUsers() {
        loadUserRights();
        // Iterators come from the unmodifiable list, so remove on them throws
        // UnsupportedOperationException.
        return mFolderUserRights.iterator();
    }

    private void loadUserRights() {
        if (mFolderUserRights == null) {
            List rights = ((MTextActivationServerImpl) mMText).retrieveFolderUserRights(getFolderId());
            mFolderUserRights = Collections.unmodifiableList(rights);
        }
    }

    /**
     * Only drops the caches; nothing is fetched until a getter is called again.
     */
    public void refresh() {
        mFolderUserRights = null;
        mFolderRoleRights = null;
    }

    public Iterator<FolderRoleRights> getFolderRoles() {
        loadRoleRights();
        return mFolderRoleRights.iterator();
    }

    private void loadRoleRights() {
        if (mFolderRoleRights == null) {
            List rights = ((MTextActivationServerImpl) mMText).retrieveFolderRoleRights(getFolderId());
            mFolderRoleRights = Collections.unmodifiableList(rights);
        }
    }

    public long getFolderId() {
        return mFolderId;
    }
}
