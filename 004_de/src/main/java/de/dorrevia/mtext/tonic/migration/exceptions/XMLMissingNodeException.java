package de.dorrevia.mtext.tonic.migration.exceptions;

/**
 * This exception is thrown when a necessary XML node is missing.
 */
public class XMLMissingNodeException extends TonicMigrationException {
	/**
	 * Subclass of TonicMigrationException, so handlers for that type also catch a missing node.
	 */
	public XMLMissingNodeException() {
	}

	public XMLMissingNodeException(String message, Throwable cause) {
		super(message, cause);
	}

	public XMLMissingNodeException(String message) {
		super(message);
	}

	public XMLMissingNodeException(Throwable cause) {
		super(cause);
	}
}
