package de.dorrevia.mtext.tonic.migration.exceptions;

import java.io.IOException;

/**
 * This exception may be used for all exceptions during migration.
 */
public class TonicMigrationException extends IOException {
	/**
	 * Extends IOException so it passes through methods that only declare IOException.
	 */
	public TonicMigrationException() {
	}

	public TonicMigrationException(String message, Throwable cause) {
		super(message, cause);
	}

	public TonicMigrationException(String message) {
		super(message);
	}

	public TonicMigrationException(Throwable cause) {
		super(cause);
	}
}
