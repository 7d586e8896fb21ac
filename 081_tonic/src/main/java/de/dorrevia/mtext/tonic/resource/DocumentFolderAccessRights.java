/*
 * Packs folder permissions into one long bitmask, one bit per AccessPermission, and answers
 * per-permission checks against it.
 */
package de.dorrevia.mtext.tonic.resource;

public class DocumentFolderAccessRights {

	// Each permission is stored as the bit at its ordinal position
	public static enum AccessPermission {
		/**
		 * Stored values depend on declaration order, so reordering or inserting constants changes
		 * what existing values mean.
		 */
		READ_DOCUMENTS, WRITE_DOCUMENTS, CREATE_DOCUMENTS, REMOVE_DOCUMENTS, CREATE_FOLDERS, REMOVE_FOLDERS, LIST_DOCUMENTS, PRINT_DOCUMENTS, UNLOCK_DOCUMENTS, LIST_FOLDERS, CONTENTHUB_MODIFICATION, CONTENTHUB_SHOW_FOLDER
	}

	private final long mValue;

	public DocumentFolderAccessRights(long value) {
		mValue = value;
	}

	public DocumentFolderAccessRights(Iterable<AccessPermission> permissions) {
		// READ_DOCUMENTS and CREATE_DOCUMENTS give 1 | 4 = 5. A repeated permission sets the same
		// bit again, and an empty iterable gives 0.
		long value = 0;
		for (AccessPermission permission : permissions) {
			value = value | getBitPossition(permission);
		}
		mValue = value;
	}

	public long getValue() {
		return mValue;
	}

	private boolean isBitSet(long possition) {
		// The mask tested has exactly one bit below bit 63, so the AND is either 0 or positive.
		return (mValue & possition) > 0;
	}

	public boolean isPermissionGranted(AccessPermission permission) {
		return isBitSet(getBitPossition(permission));
	}

	private long getBitPossition(AccessPermission permission) {
		return 1l << permission.ordinal();
	}

}
