/*
 * Enumerates folder access permissions, each flagged as content-hub or not; getPermissions splits
 * the constants by that flag.
 */
package de.dorrevia.mtext.api;

import java.util.Arrays;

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
	CONTENTHUB_SHOW_FOLDER(true);

	private final boolean mIsContentHub;

    AccessPermission(boolean isContentHub) {
        mIsContentHub = isContentHub;
    }

	/**
	 * Returns a new array of the constants whose flag matches, in declaration order: false gives
	 * the ten general permissions, true the two content-hub ones.
	 */
	public static AccessPermission[] getPermissions(final boolean contentHub) {
		return Arrays.stream(AccessPermission.values())
				.filter(ap -> ap.mIsContentHub == contentHub)
				.toArray(AccessPermission[]::new);
	}
}
