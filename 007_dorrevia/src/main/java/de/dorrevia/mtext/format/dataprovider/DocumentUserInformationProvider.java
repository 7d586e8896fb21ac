package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.RoleNotFoundException;
import de.dorrevia.mtext.editor.model.DocumentRoleInformation;
import de.dorrevia.mtext.editor.model.ExtendedDocumentUserInformation;

/**
 * Supplies the user and role information handed to DataProviderManager when data providers are
 * computed and descriptions are resolved.
 */
public interface DocumentUserInformationProvider {
    /**
     * The current user, or a user looked up by login ID or GUID.
     */
    ExtendedDocumentUserInformation getCurrent();
    ExtendedDocumentUserInformation getByLoginId(String loginIdOfUser);
    ExtendedDocumentUserInformation getByGUID(String guidOfUser);

    /**
     * Returns the count associated with the user information or <code>null</code> if none is available.
     * @return the count, or <code>null</code> if no count information is available
     */
    Integer getCount();

    /**
     * Returns the user information with the specified index, <code>null</code> if no information is available for this index.
     * @param index the index of the user information
     * @return the user information or <code>null</code>
     * @throws IndexOutOfBoundsException if the index is out of bounds. The bounds are determined by the result of the <code>getCount</code> method.
     */
    ExtendedDocumentUserInformation getByIndex(int index) throws IndexOutOfBoundsException;

    /**
     * Returns the role with the specified name.
     * @param name the name of the role
     * @param exactmatch whether the name has to match exactly
     * @return the role.
     * @throws RoleNotFoundException if the role could not be found.
     */
    DocumentRoleInformation getRoleByName(String name, boolean exactmatch) throws RoleNotFoundException;
    /**
     * Returns the count of the available role information or <code>null</code> if none is available.
     * @return the role count or <code>null</code>
     */
    Integer getRoleCount();
    /**
     * Returns the role information with the specified index, <code>null</code> if no information is available for this index.
     * @param index the index of the role information (not negative)
     * @return the role information or <code>null</code>
     * @throws IndexOutOfBoundsException if the index is out of bounds. The bounds are determined by the result of the <code>getRoleCount</code> method.
     */
    DocumentRoleInformation getRoleByIndex(int index) throws IndexOutOfBoundsException;

}
