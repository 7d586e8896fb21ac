package de.dorrevia.mtext.resource;

/**
 * A subfolder entry of a folder hash resource: the folder's name and the hash of its content.
 */
public class FolderInfo {

    private final FolderName mFolderName;

    private final String mContentHash;

    public FolderInfo(FolderName folderName, String contentHash) {
        mFolderName = folderName;
        mContentHash = contentHash;
    }

    public FolderName getFolderName() {
        return mFolderName;
    }

    public String getContentHash() {
        return mContentHash;
    }
}
