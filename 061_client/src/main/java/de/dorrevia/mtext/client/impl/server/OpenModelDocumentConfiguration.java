/*
 * Inherits every opening option unchanged and declares no members of its own.
 */
package de.dorrevia.mtext.client.impl.server;

public class OpenModelDocumentConfiguration extends OpenDocumentConfiguration {
}
