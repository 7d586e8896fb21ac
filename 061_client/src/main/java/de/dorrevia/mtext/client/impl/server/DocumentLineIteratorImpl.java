package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.DocumentClosedException;
import de.dorrevia.mtext.api.DocumentEditedException;
import de.dorrevia.mtext.api.DocumentLine;
import de.dorrevia.mtext.api.DocumentLineIterator;
import de.dorrevia.mtext.api.DocumentReadOnlyException;
import de.dorrevia.mtext.api.DocumentSignedException;
import de.dorrevia.mtext.api.DocumentTransportedException;
import de.dorrevia.mtext.api.JobTerminatedException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.ModifyingDocumentLineIterator;
import de.dorrevia.mtext.util.debug.Debug;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Cursor over the document's content lines. Every modifying method marks the content as internally
 * modified and the document as dirty. Only the navigation methods check instance, document and job
 * state.
 */
public class DocumentLineIteratorImpl implements DocumentLineIterator, ModifyingDocumentLineIterator {

	protected DocumentContentImpl mContent;
	protected ListIterator mIterator;
	
	protected DocumentLine mCurrent = null;
	
	protected EnvironmentImpl env;
	protected String mModelToken;
	protected static final String DEFAULT_MODEL_TOKEN = "#";
	
	public DocumentLineIteratorImpl(DocumentContentImpl content) {
		mContent = content;
		
		
		try {
			// Set before the lookup so the token stays "#" if the environment chain throws; env
			// then stays null.
			mModelToken = DEFAULT_MODEL_TOKEN;			
			env = (EnvironmentImpl) mContent.getDocument().getJob().getMText().getEnvironment();
			mModelToken = String.valueOf(env.getModelNameToken());
		}
		catch (Exception ex) {
			Debug.reportException("Evironment not available.", ex, 2); //$NON-NLS-1$
		}
	}
	
	/**
	 * The list iterator is fetched lazily on first use, so every method calls this before touching
	 * mIterator.
	 */
	void checkIterator() {
		if (mIterator == null) 
			mIterator = mContent.getContentLinesIterator();		
	}
	
	void checkInstanceClosed() throws MTextInstanceClosedException {
		((DocumentImpl) mContent.getDocument()).checkInstanceClosed();
	}

	void checkJobTerminated() throws JobTerminatedException {
		((DocumentImpl) mContent.getDocument()).checkJobTerminated();
	}
	
	void checkDocumentClosed() throws DocumentClosedException, DocumentTransportedException {
		((DocumentImpl) mContent.getDocument()).checkDocumentClosedOrTransported();
	}
	
	void checkDocumentReadOnly() throws DocumentReadOnlyException {
		((DocumentImpl) mContent.getDocument()).checkDocumentReadOnly();
	}	
	
	void checkDocumentEditable() throws DocumentEditedException {
		DocumentImpl doc = (DocumentImpl) mContent.getDocument();
		doc.checkDocumentWasEdited();
		doc.checkResolveRequested();		
	}	
		
	void checkDocumentSigned() throws DocumentSignedException {
		mContent.checkSigned();		
	}	

	/**
	 * False whenever mCurrent is null, which is the case after top, bottom and remove. Compares
	 * against mModelToken, which keeps the default token when the environment is unavailable.
	 */
	boolean isCurrentLineModelLine(){
		if(mCurrent != null){
			if(mCurrent.toString().charAt(0) == mModelToken.charAt(0))
				return true;
			else return false;
		}
		else return false;		
	}

	
	/**
	 * Returns true if this iterator has more elements when traversing the
	 * iterator in the forward direction.
	 * 
	 * @return true if this iterator has more elements when traversing the
	 *         iterator in the forward direction.
	 * @see Iterator#hasNext
	 */
	public boolean hasNext() {
		// The checks run in this order, so a closed instance is reported before a closed document
		// or terminated job.
		checkInstanceClosed();
		checkDocumentClosed();
		checkJobTerminated();
		checkIterator();
		
		return mIterator.hasNext();
	}

	/**
	 * Returns true if this iterator has more elements when traversing the
	 * iterator in the reverse direction.
	 * 
	 * @return true if this iterator has more elements when traversing the
	 *         iterator in the reverse direction.
	 * @see Iterator#hasNext
	 */
	public boolean hasPrevious() throws MTextInstanceClosedException,
			DocumentClosedException, JobTerminatedException,
			DocumentTransportedException {
		checkInstanceClosed();
		checkDocumentClosed();
		checkJobTerminated();
		checkIterator();
		
		return mIterator.hasPrevious();
	}

	/**
	 * Returns the next element in the iteration. Calling this method repeatedly
	 * until the hasNext method returns false will return each element in the
	 * underlying collection exactly once.
	 * 
	 * @return the next element in the iteration.
	 * @exception NoSuchElementException
	 *                iteration has no more elements.
	 * @see Iterator#next
	 */
	public Object next() {
		checkInstanceClosed();
		checkDocumentClosed();
		checkJobTerminated();
		checkIterator();
		
		// Kept as the current line for removeLine and isCurrentLineModelLine.
		mCurrent = (DocumentLine) mIterator.next();
		return mCurrent;
	}

	/**
	 * Returns the previous element in the iteration. Calling this method
	 * repeatedly until the hasPrevious method returns false will return each
	 * element in the underlying collection exactly once.
	 * 
	 * @return the previous element in the iteration.
	 * @exception NoSuchElementException
	 *                iteration has no more elements.
	 * @see Iterator#next
	 */
	public Object previous() throws NoSuchElementException,
			MTextInstanceClosedException, DocumentClosedException,
			JobTerminatedException, DocumentTransportedException {
		checkInstanceClosed();
		checkDocumentClosed();
		checkJobTerminated();
		checkIterator();
		
		mCurrent = (DocumentLine) mIterator.previous();
		return mCurrent;
	}
	
	/**
	 * Move the iterator to the top of the list.
	 */
	public void top() throws MTextInstanceClosedException,
			DocumentClosedException, JobTerminatedException,
			DocumentTransportedException {
		checkInstanceClosed();
		checkDocumentClosed();
		checkJobTerminated();
		checkIterator();
		
		// Walks back one element at a time, so cost grows with the position. Afterwards set and
		// remove on the list iterator act on the first line, while mCurrent is cleared.
		while (mIterator.hasPrevious()) {
			mIterator.previous();
		}
		mCurrent = null;
	}
	
	/**
	 * Move the iterator to the bottom of the list.
	 */
	public void bottom() throws MTextInstanceClosedException,
			DocumentClosedException, JobTerminatedException,
			DocumentTransportedException {
		checkInstanceClosed();
		checkDocumentClosed();
		checkJobTerminated();
		checkIterator();
		
		// Afterwards set and remove act on the last line, while mCurrent is cleared.
		while (mIterator.hasNext()) {
			mIterator.next();
		}
		mCurrent = null;
	}
	
	
	/*********************************************************************************************************
	 * Modifying methods
	 *********************************************************************************************************/

	/**
	 * Adds a new model line to the document.
	 * 
	 * @param modelName
	 * @param arguments
	 *            This parameter can be null if no arguments are used for the
	 *            model.
	 * @exception DocumentReadOnlyException
	 */
	public void addModelLine(String modelName, Object[] arguments)
			throws IllegalArgumentException, DocumentReadOnlyException,
			JobTerminatedException, DocumentClosedException,
			MTextInstanceClosedException, DocumentEditedException, 
            DocumentSignedException {
		checkIterator();

		// Steps past the next line so the new line lands after it. For "A | B C" this gives "A B N
		// | C". At the end it appends.
		if (mIterator.hasNext()) {
			mIterator.next();
		}

		// Runs before prepareCheckModelLine, so it has already happened if that call rejects the
		// arguments. The flags below are then not set.
		mContent.beforeContentChange();
		mIterator.add(mContent.prepareCheckModelLine(modelName, arguments));

		mContent.setInternallyModified(true);
		((DocumentImpl) mContent.getDocument()).setDirty(true);
	}

	/**
	 * Adds a textline with the given value.
	 * 
	 * @param text
	 * @exception DocumentReadOnlyException
	 */
	public void addTextLine(String text) throws IllegalArgumentException,
			DocumentReadOnlyException, JobTerminatedException,
			DocumentClosedException, MTextInstanceClosedException,
			DocumentEditedException, DocumentSignedException, DocumentTransportedException {
		checkIterator();

		mContent.beforeContentChange();
		// Unlike the model-line methods, the new text line becomes mCurrent. It is inserted at the
		// cursor without stepping.
		mCurrent = mContent.prepareCheckTextLine(text, true);
		
		mContent.setInternallyModified(true);
		((DocumentImpl) mContent.getDocument()).setDirty(true);
		
		// The document is already flagged dirty before the line is added.
		mIterator.add(mCurrent);
	}

	/**
	 * Inserts a new model line at the current position.
	 * 
	 * @param modelName
	 * @param arguments
	 *            This parameter can be null if no arguments are used for the
	 *            model.
	 * @exception DocumentReadOnlyException
	 */
	public void insertModelLine(String modelName, Object[] arguments)
			throws IllegalArgumentException, DocumentReadOnlyException,
			JobTerminatedException, DocumentClosedException,
			MTextInstanceClosedException, DocumentEditedException, 
            DocumentSignedException {
        // Only this insert method and removeLine check for a signature.
        checkDocumentSigned();
		checkIterator();

		mContent.beforeContentChange();
		// Inserted at the cursor, before the line next would return.
		mIterator.add(mContent.prepareCheckModelLine(modelName, arguments));

		mContent.setInternallyModified(true);
		((DocumentImpl) mContent.getDocument()).setDirty(true);
	}

	/**
	 * Inserts a new textline at the current poistion.
	 * 
	 * @param text
	 * @exception DocumentReadOnlyException
	 */
	public void insertTextLine(String text) throws IllegalArgumentException,
			DocumentReadOnlyException, JobTerminatedException,
			DocumentClosedException, MTextInstanceClosedException,
			DocumentEditedException, DocumentSignedException, DocumentTransportedException {
		checkIterator();
		// Steps back over the line last passed so the new line goes before it. For "A B | C" this
		// gives "A N | B C". At the top it inserts first.
		if (mIterator.hasPrevious()) 
			mIterator.previous();
		
		mContent.beforeContentChange();
		mIterator.add(mContent.prepareCheckTextLine(text, true));
				
		mContent.setInternallyModified(true);
		((DocumentImpl) mContent.getDocument()).setDirty(true);
	}

	/**
	 * Removes the line under the current cursor.
	 */
	public void remove() {
		checkIterator();

		mContent.beforeContentChange();
		// Removes the element last returned by next or previous. ListIterator throws
		// IllegalStateException if there is none or after an add. beforeContentChange has already
		// run by then.
		mIterator.remove();

		mContent.setInternallyModified(true);
		((DocumentImpl) mContent.getDocument()).setDirty(true);
		
		// Set current to null to prevent usage of the removed DocumentLine
		mCurrent = null;
	}

	public DocumentLine removeLine() throws JobTerminatedException,
			DocumentReadOnlyException, DocumentEditedException {

		checkDocumentReadOnly();
		checkJobTerminated();
		checkDocumentEditable();
        
        // a signed document is reported as read-only
        try {
            checkDocumentSigned();
        } catch (DocumentSignedException e) {
            // A signature is reported as read-only, keeping the original as the cause.
            throw new DocumentReadOnlyException(e.getMessage(), mContent.getDocument(), e);
        }
		
		// Captured before remove clears it. It is null after top, bottom or a previous remove,
		// even when the removal itself succeeds.
		DocumentLine result = mCurrent;
		remove();
		return result;
	}
	
	/**
	 * Replaces the line under the current cursor by a new model line
	 * 
	 * @exception MTextInstanceClosedException
	 * @exception JobTerminatedException
	 * @exception DocumentReadOnlyException
	 * @exception DocumentClosedException
	 * @exception NoSuchElementException
	 *                there were no line before
	 * @exception DocumentEditedException
	 */
	public void setModelLine(String modelName, Object[] arguments)
			throws IllegalArgumentException, DocumentReadOnlyException,
			JobTerminatedException, DocumentClosedException,
			MTextInstanceClosedException, NoSuchElementException,
			DocumentEditedException, DocumentSignedException {
		checkIterator();

		mContent.beforeContentChange();
		// Replaces the element last returned by next or previous. mCurrent is not updated and
		// still holds the replaced line.
		mIterator.set(mContent.prepareCheckModelLine(modelName, arguments));

		mContent.setInternallyModified(true);
		((DocumentImpl) mContent.getDocument()).setDirty(true);
	}

	/**
	 * Replaces the line under the current cursor by a new textline
	 * 
	 * @exception MTextInstanceClosedException
	 * @exception JobTerminatedException
	 * @exception DocumentReadOnlyException
	 * @exception DocumentClosedException
	 * @exception DocumentTransportedException
	 * @exception NoSuchElementException
	 *                there were no line before
	 * @exception DocumentEditedException
	 */
	public void setTextLine(String text) throws JobTerminatedException,
			DocumentReadOnlyException, NoSuchElementException,
			DocumentClosedException, MTextInstanceClosedException,
			DocumentEditedException, DocumentSignedException,
			DocumentTransportedException, IllegalArgumentException {
		checkIterator();

		mContent.beforeContentChange();
		// Same rule as setModelLine: mCurrent keeps the replaced line.
		mIterator.set(mContent.prepareCheckTextLine(text, true));

		mContent.setInternallyModified(true);
		((DocumentImpl) mContent.getDocument()).setDirty(true);
	}	
}
