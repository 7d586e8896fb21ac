package de.dorrevia.mtext.api;

import java.io.InputStream;

/**
 * Write access to document content. The insert and add methods for text and model lines all append
 * at the end of the document. importContent closes the passed stream, so callers must not use that
 * stream again afterwards and need a new stream for each call. The import format comes from the
 * IMPORT_MIME key of the configuration. Its values are the IMPORT_MIME_* constants of
 * ConfigurationFactory. The keys fieldValues, fieldMapping and documentName there tune the import
 * further.
 */
public interface ChangeableDocumentContent extends DocumentContent {
	
	/** Returns a special mechanism that provides an iteratario over modifying objects
	 * that the client can use to change they document content on the fly.
	 * @return an iterator over the documents content and an api for changing this content
	 * @throws DocumentContentNotAvailableException
     * @throws DocumentClosedException if the document has been closed
     * @throws MTextInstanceClosedException if the specified MText instance has been closed
	 * @see de.dorrevia.mtext.api.ModifyingDocumentLineIterator
     * @throws JobTerminatedException if the underlying job has been terminated 
     * @throws DocumentSignedException if the document has been signed
     * @throws DocumentEditedException if the document is currently edited
     * @throws DocumentTransportedException if the document is currently transported
	 */
	public ModifyingDocumentLineIterator getModifyingDocumentLineIterator() 
        throws DocumentContentNotAvailableException, DocumentClosedException, 
        MTextInstanceClosedException, JobTerminatedException, DocumentSignedException, 
        DocumentEditedException, DocumentTransportedException;
	
	
	/** Adds a text line at the end of this document and returns {@link TextLine}
	 * to modify its text. 
	 * @throws IllegalArgumentException a different MText instance has
	 * been used to create a textline or a modellinenline
	 * @throws DocumentReadOnlyException if this document is read only.
     * @throws JobTerminatedException if the underlying job has been terminated 
     * @throws DocumentClosedException if the document has been closed
     * @throws MTextInstanceClosedException if the specified MText instance has been closed
     * @throws DocumentEditedException if the document is currently edited
	 */
    public TextLine insertTextLine(String c) 
        throws IllegalArgumentException, DocumentReadOnlyException, JobTerminatedException, 
        DocumentClosedException, MTextInstanceClosedException, DocumentSignedException, 
        DocumentEditedException, DocumentTransportedException;
    
    /** Inserts a model line at the end of this document and returns {@link ModelLine}
	 * to modify its text, parameters and resource explenations.
     * @throws IllegalArgumentException if the specified model line is not found
     * in the model library.
     * @throws DocumentReadOnlyException if this document is read only.
     * @throws JobTerminatedException if the underlying job has been terminated 
     * @throws DocumentClosedException if the document has been closed
     * @throws MTextInstanceClosedException if the specified MText instance has been closed
     * @throws DocumentEditedException if the document is currently edited
     * @throws DocumentSignedException  if the document has been signed
     */
    public ModelLine insertModelLine(String modelLibraryEntry, Object[] parameters) 
        throws IllegalArgumentException, DocumentReadOnlyException, JobTerminatedException,
        DocumentClosedException, MTextInstanceClosedException, DocumentSignedException, DocumentEditedException;

    /**
     * Adds a text line at the end of this document.
     * @see #insertTextLine(String)
     */
    public TextLine addTextLine(String text) 
        throws IllegalArgumentException, DocumentReadOnlyException, JobTerminatedException, 
        DocumentClosedException, MTextInstanceClosedException, DocumentSignedException, DocumentEditedException,
        DocumentTransportedException;

    /**
     * Adds a model line at the end of this document.
     * @see #insertModelLine(String, Object[])
     */
    public ModelLine addModelLine(String modelLibraryEntry, Object[] parameters) 
        throws IllegalArgumentException, DocumentReadOnlyException, JobTerminatedException, 
        DocumentClosedException, MTextInstanceClosedException, DocumentSignedException, DocumentEditedException;

    /**
     * Imports InputStream. The content is appended to an existing document.
     * The stream contains MTXZ, MTXML or text encoded lines.
     * The ietf mimetype is used to define the content of the stream.
     * The passed InputStream object is closed by MText.
     * Therefor clients have to use only the same InputStrean object for this method.
     * Currently supported mimetypes:
     * - "application/xml" (MTXML)
     * - "application/mtxz" (compressed MTXML)
     * - "application/html" (html content is translated into character lines and formatting instructions)
     * Further imports can be configurated by fieldMapping or fieldValues.
     * The configuration parameter "documentName" sets an document name for underlying document. 
     * 
     * @param content
     * @param configuration
     * @throws IllegalArgumentException
     * @throws MTextInstanceClosedException
     * @throws JobTerminatedException
     * @throws DocumentSignedException
     * @throws DocumentReadOnlyException
     * @throws DocumentClosedException if the document has been closed
     * @throws DocumentEditedException if the document is currently edited
     * @throws DocumentImportException if the document import failed
     */
    public void importContent(InputStream content, Configuration configuration) 
        throws IllegalArgumentException, MTextInstanceClosedException, 
        JobTerminatedException, DocumentSignedException, DocumentReadOnlyException, 
        DocumentClosedException, DocumentEditedException, DocumentImportException;
}
