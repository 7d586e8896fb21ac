package de.dorrevia.mtext.clientserver;

/**
 * Encapsulated various mutual parameters to send to the server while deleting a document from a
 * docstore.
 */
public interface IDeleteTextDocumentConfiguration {

    /**
     * Should the deletion ignore locked documents?
     */
    boolean isIgnoreLock();

    /**
     * Should the deletion remove offline copies as well?
     */
    boolean isPurgeOffline();
}
