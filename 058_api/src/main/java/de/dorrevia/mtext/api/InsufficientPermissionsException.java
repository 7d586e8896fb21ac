package de.dorrevia.mtext.api;

/**
 * With the current user, the requested operation cannot be executed because of
 * insufficient access rights.
 */
public class InsufficientPermissionsException extends MTextException {

	/**
	 * This is not related to InsufficientRightsException, which is a DocumentException tied to a
	 * document.
	 */
	public InsufficientPermissionsException() {
	}

	public InsufficientPermissionsException(String message) {
		super(message);
	}
}
