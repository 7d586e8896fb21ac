/*
 * Declares a single source for a document's description text.
 */
package de.dorrevia.mtext.client.impl.server;

public interface DocumentDescriptionProviderAccess {

	String getDocumentDescription();
}
