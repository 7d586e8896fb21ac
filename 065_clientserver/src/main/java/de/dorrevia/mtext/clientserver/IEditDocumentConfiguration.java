package de.dorrevia.mtext.clientserver;

/**
 * Encapsulates various mutual parameters to send to the server while editing documents.<br>
 * <br>
 */
public interface IEditDocumentConfiguration {
}
