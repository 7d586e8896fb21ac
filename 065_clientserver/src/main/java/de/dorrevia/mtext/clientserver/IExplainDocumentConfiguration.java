package de.dorrevia.mtext.clientserver;

/**
 * Encapsulates various mutual parameters to send to the server while explaining/debugging documents.<br>
 *
 */
public interface IExplainDocumentConfiguration {
}
