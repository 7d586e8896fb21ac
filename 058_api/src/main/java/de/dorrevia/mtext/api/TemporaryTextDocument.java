package de.dorrevia.mtext.api;

/**
 * An In-Memory text document that can be print, but can not be persisted
 * in the repository.
 *
 */
public interface TemporaryTextDocument extends TransientDocument, TextDocument {

}
