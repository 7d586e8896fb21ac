package de.dorrevia.mtext.api;

/**
 * Access to a document's lines. Check isAvailable() before calling getDocumentLineIterator(),
 * which otherwise throws DocumentContentNotAvailableException.
 */
public interface DocumentContent
{
	/**
	 * Return a document line iterator for this document.
	 * 
	 * <dl><dt><b>Note</b>:</dt><dd>
	 * Multiple calls to this method will always return the same document line
	 * iterator instance.
	 * </dd></dl>
	 * 
	 * @return the document line iterator
	 *
	 * @exception DocumentContentNotAvailableException the document object does not have a 
	 *                                           DocumentLineIterator associated ; 
	 *                                           e.g. no content has been passed to this document 
	 *                                           by the M-Text API user
	 * @exception JobTerminatedException         the job was canceled or terminated by other means
         * @exception DocumentClosedException        the document was already closed
	 * @exception MTextInstanceClosedException   the M-Text instance was already closed
         * @exception DocumentTransportedException   the document could not be used where it was called, 
	 *                                           because it was created in another instance of M-Text, 
	 *                                           which was currently not in the same transaction context.
	 **/
	public DocumentLineIterator getDocumentLineIterator()
		throws DocumentContentNotAvailableException, JobTerminatedException, DocumentClosedException,
			MTextInstanceClosedException, DocumentTransportedException;


	/**
	 * Checks whether document content is available for this document.
	 * 
	 * @return true if this document has a DocumentLineIterator and false otherwise.
	 *         Calling getDocumentLineIterator() should only be called if isAvailable()
	 *         returns true.
	 **/
	public boolean isAvailable();


	/**
	 * Return the parent document instance
	 * 
	 * @return the parent document instance
	 **/
	public Document getDocument();
}
