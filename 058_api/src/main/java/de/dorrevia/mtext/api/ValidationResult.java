package de.dorrevia.mtext.api;

import java.util.Iterator;

/**
 * The result of the document validation process
 *  
 */
public interface ValidationResult {
	/**
	 * Method provides access to the current document validation state
	 * @see ValidationResultState
	 * @return a ValidationResultState object
	 */
	ValidationResultState getState();
	/**
	 * Get the result of the validation process as an iterator: Each element of the resulting Iterator will be a
	 * <code>FormattingFailedException</code> object.
	 * The returned {@code Iterator} is not a {@link ReadOnlyListIterator}, because the top element stack is fetched eagerly
	 * as part of the formatting process and the returned iterator will not reveal that allocated resources need to be closed. 
	 * @see FormattingFailedException
	 * @return an Iterator of the errors
	 */	
	Iterator<FormattingFailedException> getErrors();

}
