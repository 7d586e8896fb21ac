/*
 * Describes one document or folder by base folder, name, title, description, type, id, version,
 * change date and content hash, all fixed at construction. The constructor rewrites an absolute
 * name that lies under the base so that it is stored relative to that base, and getFullName joins
 * them again. Equality and hashing depend only on the resource type and the base-and-name string,
 * so id, version, title and hash do not affect them.
 */
package de.dorrevia.mtext.resource;

import java.util.Date;

// Administration information about documents and folders
// like contents type, names, titles and descriptions.
public class ResourceInfo {
    /**
     * Used by the constructor in place of a null description, so getDescription never returns
     * null.
     */
    static final String EMPTY_DESCRIPTION = String.valueOf("");
    static public String resourceDescription(String description) {
        return description == null? EMPTY_DESCRIPTION : description;
    }

    private final FolderName mBase;

    private final DocumentName mName;

    private final String mDescription;

    private final String mTitle;

    private final ResourceType mResourceType;

    private final long mDocumentId;

    private final long mVersionNumber;

    private final Date mChangeDate;

    private final String mContentHash;

    public ResourceInfo(long documentId, FolderName base, DocumentName name, String title, String description,
            ResourceType resourceType, long versionNumber, Date changeDate, String contentHash) {
        mBase = base;
        mDocumentId = documentId;
        FolderName folderName = name.getFolderName();
        // The prefix match ignores case and must end exactly at the base length or at a backslash,
        // so base "\\docs" does not match "\\docsold". An empty base never matches. For base
        // "\\Repo" and folder "\\repo\\A\\b", the folder becomes "A\\b", keeping its original
        // case. A folder equal to the base becomes FolderName.EMPTY.
        if (mBase != null && folderName.isAbsolute()) { // strip the base folder from an absolute name starting with it
            String fullFolderName = folderName.getName().toLowerCase();
            String baseFolderName = mBase.getName().toLowerCase();
            if (fullFolderName.startsWith(baseFolderName) && baseFolderName.length() > 0
                    && (fullFolderName.length() == baseFolderName.length() || fullFolderName.charAt(baseFolderName.length()) == '\\')) {
                int baseFolderLength = baseFolderName.length();
                if (fullFolderName.length() > baseFolderLength) {
                    folderName = FolderName.fromPath(folderName.getName().substring(baseFolderLength + 1));
                } else
                    folderName = FolderName.EMPTY;
                name = new DocumentName(folderName, name.getName());
            }
        }
        mName = name;
        mTitle = title;
        mDescription = resourceDescription(description);
        mResourceType = resourceType;
        mVersionNumber = versionNumber;
        mChangeDate = changeDate;
        mContentHash = contentHash;
    }
    
    public String getContentHash() {
        return mContentHash;
    }

    public Date getChangeDate() {
        return mChangeDate;
    }

    public FolderName getBase() {
        return mBase;
    }

    public DocumentName getName() {
        return mName;
    }

    public String getTitle() {
        return mTitle;
    }
    public String getTitleOrName() {
        // Falls back to the bare document name when the title is null or empty.
        return mTitle != null && mTitle.length() != 0? mTitle : mName.getName();        
    }

    public String getDescription() {
        return mDescription;
    }

    public ResourceType getResourceType() {
        return mResourceType;
    }

    @Override
    public String toString() {
        return mBase + ":" + mName + ":" + mDescription + ":" + mResourceType;
    }

    public DocumentName getFullName() {
        if (mBase == null)
            return mName;
        else {
            // The name's folder is appended under the base, undoing the relative form the
            // constructor stored.
            FolderName folder = mBase;
            
            folder = folder.addSubFolder(mName.getFolder());
            return new DocumentName(folder, mName.getName());
        }
    }
    
    /**
     * Return the project relative name of the referenced document.
     * Full name without the repository top folder. 
     */
    public String getProjectRelativeName() {
        // With a base, the stored name is returned as is; it is base-relative only if the
        // constructor stripped it. Without a base, a project subfolder path is shortened to its
        // project-relative part.
        if (mBase != null) 
            return mName.getFullName();
        else {
            FolderName fldr = mName.getFolderName();
            if (fldr.isProjectSubfolder())
                return new DocumentName(fldr.getProjectRelativePath(), mName.getName()).getFullName();
            else
                return mName.getFullName();
        }
    }

    // Base and name joined by a single backslash.
    private String fullName() {
        if (mBase == null)
            return mName.getFullName();
        else {
            StringBuilder result = new StringBuilder(mBase.toString());
            // Adds a backslash only when the base does not already end with one and drops a
            // leading backslash from the name, so there is exactly one separator. Base "\\r" and
            // name "\\a\\x" give "\\r\\a\\x".
            if (result.length() == 0 || result.charAt(result.length() - 1) != '\\')
                result.append('\\');
            String name = mName.toString();
            if (name.startsWith("\\"))
                result.append(name.substring(1));
            else
                result.append(name);
            return result.toString();
        }
    }

    public long getVersionNumber()
    {
        return mVersionNumber;
    }
    
    public long getDocumentId() {
        return mDocumentId;
    }

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same two inputs as equals. Unlike the prefix check in the constructor, the
		// fullName comparison is case-sensitive.
		result = prime * result + ((mResourceType == null) ? 0 : mResourceType.hashCode());
		result = prime * result + fullName().hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ResourceInfo other = (ResourceInfo) obj;
		if (mResourceType != other.mResourceType)
			return false;
		return fullName().equals(other.fullName());
	}

}
