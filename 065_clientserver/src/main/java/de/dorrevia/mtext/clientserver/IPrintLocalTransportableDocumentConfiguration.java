package de.dorrevia.mtext.clientserver;

/**
 * Encapsulates various mutual parameters to send to the server while collecting printable documents to perform
 * print job. Every parameter must mirror one in IPrintConfiguration, but with LocalPdf suffix.
 */
public interface IPrintLocalTransportableDocumentConfiguration {
}
