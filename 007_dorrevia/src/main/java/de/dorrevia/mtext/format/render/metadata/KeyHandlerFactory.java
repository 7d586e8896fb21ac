/*
 * Creates a KeyHandler from a given DocumentKeys store.
 */
package de.dorrevia.mtext.format.render.metadata;

public interface KeyHandlerFactory {

	KeyHandler createKeyHandler(DocumentKeys documentKeys);
}
