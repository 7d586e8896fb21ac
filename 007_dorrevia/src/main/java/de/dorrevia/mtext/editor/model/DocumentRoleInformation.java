package de.dorrevia.mtext.editor.model;

import java.util.ListIterator;

/**
 * A role with a short and a full name and its users. Its attributes come from
 * DocumentAttributesProvider.
 */
public interface DocumentRoleInformation extends DocumentAttributesProvider {
	
	/**
	 * @return Returns the full name of the role.
	 */
	public String getFullName();
	
	/**
	 * @return Returns the short name of the role.
	 */
	public String getName();
	
	/**
	 * Returns the users for this role.
	 * 
	 * @return Iterator providing the users for this role.
	 */
	public ListIterator<ExtendedDocumentUserInformation> listUsers();
}
