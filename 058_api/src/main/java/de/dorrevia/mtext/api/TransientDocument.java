package de.dorrevia.mtext.api;

/**
 * A document, that was created in memory and can be printed, but can not be persisted
 * into the repository.
 *
 */
public interface TransientDocument extends Document {

}
