/*
 * Signals an edit that is refused because the metadata node forbids it.
 */
package de.dorrevia.mtext.workbench.metadata.api;

public class NotAllowedException extends MetadataException {

    public NotAllowedException(String message) {
        super(message);
    }
}
