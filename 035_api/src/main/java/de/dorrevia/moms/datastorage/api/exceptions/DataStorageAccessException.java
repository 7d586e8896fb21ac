/*
 * Checked base exception for storage access failures. InvalidStoragePathUri and
 * DataStorageAccessInitializationException extend it, so catching it covers both.
 */
package de.dorrevia.moms.datastorage.api.exceptions;

public class DataStorageAccessException extends Exception {

    public DataStorageAccessException() {
        super();
    }

    public DataStorageAccessException(String message) {
        super(message);
    }

    public DataStorageAccessException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataStorageAccessException(Throwable cause) {
        super(cause);
    }
}
