package de.dorrevia.mtext.api;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Two-way cursor over a document's lines, spanning all data streams in order. next() and
 * previous() return DocumentLine objects typed as Object, because this extends the raw Iterator.
 * After top(), previous() throws NoSuchElementException, and after bottom(), next() does. Every
 * move can fail once the document, the job or the instance is closed.
 */
public interface DocumentLineIterator
	extends Iterator
{
	/**
	 * Check whether another line is available.
	 *
	 * @return true indicates another DocumentLine instance is available via next()
	 *
	 * @exception MTextInstanceClosedException   the M-Text instance was already closed
         * @exception DocumentClosedException        the document was already closed
         * @exception JobTerminatedException         the job was canceled or terminated by other means
	 */
	public boolean hasNext()
		throws MTextInstanceClosedException, DocumentClosedException, JobTerminatedException;


	/**
	 * Retrieves the next line in the document.
	 * 
	 * <dl><dt><b>Note</b>:</dt><dd>
	 * If the document contains more than one data stream, the next call to next()
	 * will return a line of the next data stream.
	 * </dd></dl>
	 * 
	 * @return the next line
	 *
	 * @exception NoSuchElementException         there are no more lines in the document
	 * @exception MTextInstanceClosedException   the M-Text instance was already closed
	 * @exception DocumentClosedException        the document was already closed
	 * @exception JobTerminatedException         the job was canceled or terminated by other means
	 */
	public Object next()
		throws NoSuchElementException, MTextInstanceClosedException, DocumentClosedException,
			JobTerminatedException;


	/**
	 * Check whether there are previous lines available.
	 *
	 * @return true indicates another DocumentLine instance is available via previous()
	 *
	 * @exception MTextInstanceClosedException   the M-Text instance was already closed
	 * @exception DocumentClosedException        the document was already closed
	 * @exception JobTerminatedException         the job was canceled or terminated by other means
         * @exception DocumentTransportedException   the document could not be used where it was called, 
	 *                                           because it was created in another instance of M-Text, 
	 *                                           which was currently not in the same transaction context.
	 **/
	public boolean hasPrevious()
		throws MTextInstanceClosedException, DocumentClosedException, JobTerminatedException, DocumentTransportedException;


	/**
	 * Retrieves the previous line in the document.
	 * 
	 * <dl><dt><b>Note</b>:</dt><dd>
	 * If the document contains more than one data stream, the next call to previous()
	 * will return a line of the previous data stream.
	 * </dd></dl>
	 * 
	 * @return the previous line
	 *
	 * @exception NoSuchElementException         there are no more previous lines in the document
	 * @exception MTextInstanceClosedException   the M-Text instance was already closed
	 * @exception DocumentClosedException        the document was already closed
	 * @exception JobTerminatedException         the job was canceled or terminated by other means
         * @exception DocumentTransportedException   the document could not be used where it was called,
         *                                           because it was created in another instance of M-Text,
         *                                           which was currently not in the same transaction context.
	 **/
	public Object previous()
		throws NoSuchElementException, MTextInstanceClosedException, DocumentClosedException,
			JobTerminatedException, DocumentTransportedException;


	/**
	 * Go to the top of the document, so that next() returns the first line and previous()
	 * throws NoSuchElementException.
	 * 
	 * @exception MTextInstanceClosedException   the M-Text instance was already closed
	 * @exception DocumentClosedException        the document was already closed
	 * @exception JobTerminatedException         the job was canceled or terminated by other means
         * @exception DocumentTransportedException   the document could not be used where it was called, 
	 *                                           because it was created in another instance of M-Text, 
	 *                                           which was currently not in the same transaction context.
	 **/
	public void top()
		throws MTextInstanceClosedException, DocumentClosedException, JobTerminatedException, DocumentTransportedException;


	/**
	 * Go to the bottom of the document, so that previous() returns the last line and next()
	 * throws NoSuchElementException.
	 * 
	 * @exception MTextInstanceClosedException   the M-Text instance was already closed
	 * @exception DocumentClosedException        the document was already closed
	 * @exception JobTerminatedException         the job was canceled or terminated by other means
         * @exception DocumentTransportedException   the document could not be used where it was called, 
	 *                                           because it was created in another instance of M-Text, 
	 *                                           which was currently not in the same transaction context.
	 **/
	public void bottom()
		throws MTextInstanceClosedException, DocumentClosedException, JobTerminatedException, DocumentTransportedException;
}
