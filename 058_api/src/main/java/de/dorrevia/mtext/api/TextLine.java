package de.dorrevia.mtext.api;

/**
 * A document line represents any text lines or barcode lines, it is read environment for scripting purposes. In contrast
 * to text- or barcode parts, the contents of a document line can be part of a data mapping. The name of a document line is
 * used to address a concrete text line within a mapping stream.
 * 
 *
 */
public interface TextLine extends DocumentLine {
	
	/**
	 * Gets the text content of this frame 
	 * @return the text belonging to this line
	 * @throws DocumentClosedException if the document was already used or closed.
	 * @throws JobTerminatedException  if the underlying job could not be accessed anymore
	 * @throws DocumentTransportedException if this document object was already transported and can not be re-used.
	 * @throws MTextInstanceClosedException if the mtext instance was already closed
	 */
	String getText() throws DocumentClosedException, JobTerminatedException, MTextInstanceClosedException, DocumentTransportedException;
	
	/**
	 * Sets the content text of this text line. 
	 * @param text the text to be set.
	 * @throws IllegalArgumentException if <em>text</em> is <code>null</code>
	 * @throws DocumentReadOnlyException if the document is in read-only state
	 * @throws DocumentSignedException see {@link DocumentSignedException}
	 * @throws JobTerminatedException  if the underlying job could not be accessed anymore
	 * @throws MTextInstanceClosedException if the mtext instance was already closed
	 */
	void setText(String text) throws IllegalArgumentException, DocumentReadOnlyException, JobTerminatedException, MTextInstanceClosedException, DocumentSignedException;
}
