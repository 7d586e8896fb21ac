package de.dorrevia.mtext.clientserver;

/**
 * Encapsulated various mutual parameters to send to the server while showing document preview.<br>
 * <br>
 */
public interface IShowDocumentPreviewConfiguration {

}
