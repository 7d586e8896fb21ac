package de.dorrevia.mtext.api;

import java.text.MessageFormat;

/**
 * This Exception is thrown when a User is to be retrieved, but no user could be found
 * searching for the given Id.
 * Language Support: Supports internationalized user message by calling the {@link MTextException#getMessage()} method.
 */
public class UserNotFoundException extends MTextException {
	private final String mLoginId;

	public UserNotFoundException(String aLoginId) {
		// The login id appears in quotes in the message; a null id is formatted as the text null.
		super(MessageFormat.format("User \"{0}\" could not be found.", aLoginId));
		mLoginId = aLoginId;
	}
	
	public String getLoginId() {
		return mLoginId;
	}	
}
