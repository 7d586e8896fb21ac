/*
 * Checked failure of metadata loading, saving or editing, optionally wrapping the underlying
 * cause.
 */
package de.dorrevia.mtext.workbench.metadata.api;

public class MetadataException extends Exception {

    public MetadataException(String message, Throwable cause) {
        super(message, cause);
    }

    public MetadataException(String message) {
        super(message);
    }
}
