/*
 * Thrown by WebToken.checkValidity once the given time reaches the expiry time.
 */
package de.dorrevia.mtext.util.token;

public class WebTokenExpiredException extends WebTokenException {
	private static final long serialVersionUID = 5154878565925079478L;

	public WebTokenExpiredException(String reason) {
		super(reason);
	}

}
