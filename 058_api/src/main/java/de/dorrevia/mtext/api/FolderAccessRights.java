package de.dorrevia.mtext.api;

/**
 * The access-rights of a {@link Folder} to a user or role. Inherited rights
 * that are not explicitly set at the level of a folder must be obtained from
 * the next path-level.
 * 
 *  
 */
public interface FolderAccessRights {

	/**
	 * @return true if the given permission is granted for this folder, false
	 *         otherwise.
	 */
	boolean isPermissionGranted(AccessPermission permission);

	/**
	 * @return true if these rights are inherited from the path-level
	 *         immediately above this folders parent-folder.
	 */
	boolean isInherited();

	/**
	 * @return true if these rights are obtained from a role that is assigned to
	 *         the user.
	 */
	boolean isFromRole();

	/**
	 * @return A list of boolean flags separated by commas representing in order
	 *         the permissions {@link AccessPermission#DOCUMENT_DOCUMENT_ADD},
	 *         {@link AccessPermission#DOCUMENT_DOCUMENT_RENAME},
	 *         {@link AccessPermission#DOCUMENT_DOCUMENT_DELETE},
	 *         {@link AccessPermission#DOCUMENT_DOCUMENT_PRINT},
	 *         {@link AccessPermission#DOCUMENT_DOCUMENT_COPY},
	 *         {@link AccessPermission#DOCUMENT_DOCUMENT_MAIL},
	 *         {@link AccessPermission#DOCUMENT_DOCUMENT_PROPERTIES},
	 *         {@link AccessPermission#DOCUMENT_FOLDER_ADD},
	 *         {@link AccessPermission#DOCUMENT_FOLDER_RENAME},
	 *         {@link AccessPermission#DOCUMENT_FOLDER_DELETE},
	 *         {@link AccessPermission#DOCUMENT_FOLDER_PROPERTIES},
	 *         {@link AccessPermission#DOCUMENT_FOLDER_RIGHTS},
	 *         {@link AccessPermission#DOCUMENT_FOLDER_LOG} and
	 *         {@link AccessPermission#DOCUMENT_FOLDER_COPY} encoded in this
	 *         order. The flags are encoded in the form "A,v,A,v,A,v,A,v,...,v".
	 * 
	 */
	String toAttrValue();
}
