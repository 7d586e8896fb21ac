/*
 * A ProviderException subtype; each constructor passes its short description, detail message and
 * cause unchanged to the matching ProviderException constructor.
 */
package de.dorrevia.mtext.docstore.provider;

public class InvalidResoucePasswordException extends ProviderException {

	public InvalidResoucePasswordException(String shortDescription, String detailMessage) {
		super(shortDescription, detailMessage);
	}

	public InvalidResoucePasswordException(Throwable cause) {
		super(cause);
	}

	public InvalidResoucePasswordException(String shortDescription, String detailMessage, Throwable cause) {
		super(shortDescription, detailMessage, cause);
	}

	
}
