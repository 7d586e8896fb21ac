package de.dorrevia.mtext.docstore.storage;

import de.dorrevia.mtext.api.AccessPermission;

/** This exception is thrown when trying to edit a document that was created
 *  through activation. 
 */
public class CannotEditSystemDocumentException extends InsufficientPermissionException {


	/** Constructor with String message.
	 * @param permType the permission that is not granted.
	 * @param message the exception message.
	 */
	public CannotEditSystemDocumentException(AccessPermission permType, String message) {
		// The refused permission is kept by the superclass and reported by toString.
		super(permType, message);
	}
	
	/** Constructor with String message and a chained Exception.
	 * @param permType the permission that is not granted.
	 * @param message the exception message.
	 * @param reason the chained Exception.
	 */
	public CannotEditSystemDocumentException(AccessPermission permType, String message, Exception reason) {
		super(permType, message, reason);		
	}
	
	/** Constructor without message.
	 * @param permType the permission that is not granted.
	 */
	public CannotEditSystemDocumentException(AccessPermission permType) {
		super(permType);
	}
	
	/** Constructor without message with chained Exception.
	 * @param permType the permission that is not granted.
	 * @param reason the chained Exception.
	 */
	public CannotEditSystemDocumentException(AccessPermission permType, Exception reason) {
		super(permType, reason);
	}

	/** Converts the object to a String.
	 * @return the String
	 */
	public String toString() {
		// The text ignores any message given to the constructor. It names only the refused
		// permission, taken from mPermType.
		return "Permission " + mPermType + " not granted for a document created through activation";
	}
	
} // class CannotEditSystemDocumentException
