package de.dorrevia.mtext.api;

/**
 * Beim Verschlüsseln oder Entschlüsseln eines Files wurde ein ungültiges Kennwort angegeben.
 */
public class InvalidDocumentPasswordException extends DocumentException {

	/**
	 * This is a DocumentException tied to the document being encrypted or decrypted.
	 */
	public InvalidDocumentPasswordException(String message, Document document) {
		super(message, document);
	}
}
