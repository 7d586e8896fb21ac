/*
 * A FolderInfo that passes its parent id, folder id and version number mode to the superclass
 * unchanged, and adds -1 as PACKAGE_VERSION_UNKNOWN.
 */
package de.dorrevia.mtext.docstore.storage;

import de.dorrevia.mtext.docstore.model.FolderInfo;

public class PackageFolderInfo extends FolderInfo
{
    protected static final long PACKAGE_VERSION_UNKNOWN = -1;

    public PackageFolderInfo ( long parentFolderId, long folderId, long versionNumberMode )
    {
        super ( parentFolderId, folderId, versionNumberMode );
    }
}
