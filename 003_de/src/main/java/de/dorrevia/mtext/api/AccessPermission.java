package de.dorrevia.mtext.api;

import java.util.Arrays;

/**
 * Die verfuegbaren Berechtigungen fuer Zugriff auf DMS-Aktionen.
 *
 */
public enum AccessPermission {
	READ_DOCUMENTS(false),
	WRITE_DOCUMENTS(false),
	CREATE_DOCUMENTS(false),
	REMOVE_DOCUMENTS(false),
	CREATE_FOLDERS(false),
	REMOVE_FOLDERS(false),
	LIST_DOCUMENTS(false),
	PRINT_DOCUMENTS(false),
	UNLOCK_DOCUMENTS(false),
	LIST_FOLDERS(false),
	CONTENTHUB_MODIFICATION(true),
	CONTENTHUB_SHOW_FOLDER(true),
	;
	
	/**
	 * getPermissions filters on this flag to separate ContentHub permissions from the DMS ones.
	 */
	AccessPermission(final boolean forContentHub) {
		mIsContentHub = forContentHub;
	}

	/**
	 * Erzeugt ein neues Array, welches nur die Berechtigungen enthaelt, deren
	 * ContentHub-Kennzeichnung mit der uebergebenen Angabe uebereinstimmt. Sind
	 * keine Berechtigungen verfuegbar, die die Bedingung erfuellen, wird
	 * ein Array der Laenge 0 zurueckgegeben.
	 * 
	 * @param forContentHubPermission
	 *            <code>true</code>, wenn nur Berechtigungen vom Typ
	 *            'ContentHub' in das neue Zielarray uebernommen werden sollen, 
	 *            <code>false</code>, wenn nur andere Berechtigungen uebernommen werden sollen.
	 * 
	 * @return Das neue Array der gefilterten Berechtigungen.
	 */
	public static AccessPermission[] getPermissions(final boolean forContentHubPermission) {
		
		// values() already returns a fresh copy, and toArray builds another new array, so callers
		// may change the result freely; the order follows the declaration order.
		final AccessPermission[] allPermissions = AccessPermission.values();
		// With true the result holds only the two CONTENTHUB entries; with false it holds the
		// other ten.
		final AccessPermission[] resultPermissions = Arrays
                .stream(allPermissions)
                .filter(p -> p.mIsContentHub == forContentHubPermission)
                .toArray(AccessPermission[]::new);
		
		return resultPermissions;
	}

	/**
	 * Kennzeichnung, ob die Berechtigung sich auf den ContentHub bezieht.
	 * 
	 */
	private final boolean mIsContentHub;
}
