package de.dorrevia.mtext.client.impl.server;

/**
 * Configuration for renaming a text document.
 */
public class RenameTextDocumentConfiguration extends CreateTextDocumentConfiguration {
}
