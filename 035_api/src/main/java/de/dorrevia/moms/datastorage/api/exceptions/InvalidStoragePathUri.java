/*
 * Thrown by StoragePath.buildOrThrow when a URI is blank, malformed or has an unknown scheme.
 * StoragePath.build turns it into an empty Optional.
 */
package de.dorrevia.moms.datastorage.api.exceptions;

public class InvalidStoragePathUri extends DataStorageAccessException {

    public InvalidStoragePathUri() {
        super();
    }

    public InvalidStoragePathUri(String message) {
        super(message);
    }

    public InvalidStoragePathUri(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidStoragePathUri(Throwable cause) {
        super(cause);
    }
}
