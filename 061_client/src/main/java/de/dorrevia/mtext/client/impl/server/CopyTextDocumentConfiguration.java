package de.dorrevia.mtext.client.impl.server;

/**
 * Implements a configuration for copying documents inside a server. It is
 * equivalent to the <code>CreateTextDocumentConfiguration</code>, but allows to
 * distinguish the copy functionality.
 * 
 */
public class CopyTextDocumentConfiguration extends CreateTextDocumentConfiguration {

}
