package de.dorrevia.mtext.api;

/**
 * This enumeration specifies an enumeration type of the different validation 
 * states for a document.
 *  
 */
public enum ValidationResultState {
	/**
	 * Initial state; OK and ERROR describe only the most recent validation.
	 */
	NOT_VALIDATED_YET, // document was never validated
	OK, // last validation was successful
	ERROR	// last validation ended with an error
}
