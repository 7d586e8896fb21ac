package de.dorrevia.mtext.editor.common;

import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.resource.FolderName;

/**
 * A folder rights resolver.
 *
 * @dependencies none
 */
public interface IFolderRightsResolver
{

    // ------------------------------------ public interface

    /**
     * Returns the access to a folder (project or subfolder).
     * @param name folder name
     * @return access rights
     */
    AccessRights getFolderAccessRights(FolderName name);
}
