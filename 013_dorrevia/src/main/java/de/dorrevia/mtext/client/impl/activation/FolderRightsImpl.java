package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.internalapi.activation.IFolderRights;

/**
 * Provides the common behaviour for settting and getting the rights
 */
public class FolderRightsImpl implements IFolderRights {
    private FolderAccessRights mRights;
    /**
     * True once setAccessRights was called since construction or the last clearModified, even when
     * the same rights were set again.
     */
    private boolean mDirty;

    /**
     * Attention you have to only use this constructor for a newly create right implementation. Otherwise the so called
     * modified state will be wrong!
     */
    FolderRightsImpl(FolderAccessRights rights) {
        mRights = rights;
        mDirty = false; // Please leave this as hint for constructor define state
    }

    @Override
    public FolderAccessRights getAccessRights() {
        return mRights;
    }

    @Override
    public void setAccessRights(FolderAccessRights rights) {
        mRights = rights;
        mDirty = true;
    }

    @Override
    public String toString() {
        // Returns an empty string when no rights are set.
        return mRights == null ? "" : mRights.toString();
    }

    public boolean isModified() {
        return mDirty;
    }

    public void clearModified() {
        mDirty = false;
    }
}
