/*
 * Subtype of DataStorageAccessException, so a catch of the parent type also handles it. Each
 * constructor passes its message and cause unchanged to the superclass.
 */
package de.dorrevia.moms.datastorage.api.exceptions;

public class DataStorageAccessInitializationException extends DataStorageAccessException {

    public DataStorageAccessInitializationException() {
        super();
    }

    public DataStorageAccessInitializationException(String message) {
        super(message);
    }

    public DataStorageAccessInitializationException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataStorageAccessInitializationException(Throwable cause) {
        super(cause);
    }
}
