package de.dorrevia.mtext.tonic.data.script;

/**
 * Thrown if a built-in function is called outside of its permitted context.
 * 
 * 
 */
public class IllegalCallException extends IllegalStateException {
	
	/**
	 * User-facing text, while getMessage keeps the technical message.
	 */
	private final String mLocalizedMessage;

	public IllegalCallException(String message, String localizedMessage, Throwable reason) {
		super(message, reason);
		mLocalizedMessage = localizedMessage;
	}

	@Override
	public String getLocalizedMessage() {
		return mLocalizedMessage;
	}

}
