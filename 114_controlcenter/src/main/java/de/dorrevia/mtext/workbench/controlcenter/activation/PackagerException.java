/*
 * Carries a separately supplied localized message that getLocalizedMessage returns, while
 * getMessage returns the plain text.
 */
package de.dorrevia.mtext.workbench.controlcenter.activation;

import java.io.IOException;

public class PackagerException extends IOException {
	private final String mLocalizedMessage;

	public PackagerException(String message, String localizedMessage) {
		super(message);
		mLocalizedMessage = localizedMessage;
	}

	@Override
	public String getLocalizedMessage() {
		return mLocalizedMessage;
	}
}
