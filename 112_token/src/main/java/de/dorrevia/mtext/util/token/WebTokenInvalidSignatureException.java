/*
 * Thrown by WebTokenFactory.verifySignature when the recomputed signature differs from the
 * token's.
 */
package de.dorrevia.mtext.util.token;

public class WebTokenInvalidSignatureException extends WebTokenException {
	private static final long serialVersionUID = 2960962238036224406L;

	public WebTokenInvalidSignatureException(String reason) {
		super(reason);
	}

}
