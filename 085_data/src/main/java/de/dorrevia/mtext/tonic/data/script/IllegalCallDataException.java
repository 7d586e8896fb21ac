package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.tonic.data.DataException;

/**
 * Data exception that wraps an {@link IllegalCallException}.
 * 
 * 
 */
public class IllegalCallDataException extends DataException {

	public IllegalCallDataException(IllegalCallException e) {
		// The user-facing localized text becomes this exception's message.
		super(e.getLocalizedMessage(), e);
	}

}
