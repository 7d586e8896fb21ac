/*
 * Holds a folder's identity in the store. Parent, id and version are fixed at construction, while
 * the name and a system-attribute int can be set later and start as null and 0.
 */
package de.dorrevia.mtext.docstore.model;

public class FolderInfo {
    /**
     * Sentinel folder id, -1.
     */
    public static final long FOLDER_ID_UNKNOWN = -1;

    protected static final int DEFAULT_SYS_ATTRIBUTE = 0;

    private final long mParentId;
    private final long mFolderId;
    private final long mFolderVersion;
    protected int sysAttribute = DEFAULT_SYS_ATTRIBUTE;
    protected String name = null;

    public FolderInfo(long parentId, long folderId, long folderVersion) {
        mParentId = parentId;
        mFolderId = folderId;
        mFolderVersion = folderVersion;
    }

    public long getParentId() {
        return mParentId;
    }
    public long getFolderId() {
        return mFolderId;
    }

    public String getName() {
        return this.name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public int getSysAttr() {
        return this.sysAttribute;
    }
    public void setSysAttr(int value) {
        this.sysAttribute = value;
    }

    public long getFolderVersion() {
        return this.mFolderVersion;
    }
}
