package de.dorrevia.mtext.docstore.model;

/**
 * A documentFolderInfo contains document and model specific information in addition to FolderInfo information.
 */
public class DocumentFolderInfo extends FolderInfo {
    protected static final int MODEL_VERSION_UNKNOWN = -1;

    /**
     * Null until set, since the constructor does not set it.
     */
    protected String description = null;

    public DocumentFolderInfo(long parentId, long folderId, long folderVersion) {
        super(parentId, folderId, folderVersion);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
