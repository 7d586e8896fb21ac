/*
 * Checked base exception for all token failures; the cause-only constructor uses the fixed message
 * "WebTokenException".
 */
package de.dorrevia.mtext.util.token;

import de.dorrevia.mtext.api.MTextException;

public class WebTokenException extends MTextException {
	private static final long serialVersionUID = -3556493460001524249L;

	public WebTokenException(Exception exception) {
		super("WebTokenException", exception);
	}
	
	public WebTokenException(String reason) {
		super(reason);
	}

	public WebTokenException(String reason, Exception exception) {
		super(reason, exception);
	}

}
