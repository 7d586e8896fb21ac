package de.dorrevia.mtext.api;

import java.security.Principal;
import java.sql.Timestamp;

/**
 * A document information providing methods to obtain the creation- and printing-information of
 * a document. The document needs to be a text document.
 *
 */
public interface TextDocumentInformation extends DocumentInformation {
	
	/**
	 * Returns the date and time when the document was locked.
	 * 
	 * @return date and time when the document was locked or <code>null</code>, if the document was unlocked
	 */
	Timestamp getLockedDate();
	
	/**
	 * Returns the lock state for the document.
	 * 
	 * <p>Possible lock states are defined by the int constants <code>LOCK_xxx</code> as follows:</p>
	 * <ul>
	 * <li>{@link de.dorrevia.mtext.common.SystemTypes#LOCK_NONE} document is unlocked,</li>
	 * <li>{@link de.dorrevia.mtext.common.SystemTypes#LOCK_SELF} document is locked by the current session associated with the current MTextInstance,</li>
	 * <li>{@link de.dorrevia.mtext.common.SystemTypes#LOCK_FOREIGN} - document is locked either by another session or another MTextInstance of this process,</li>
	 * <li>{@link de.dorrevia.mtext.common.SystemTypes#LOCK_FOREIGN_SESSION} document is locked by another session, which belongs to the same MTextInstance of this process,</li>
	 * <li>{@link de.dorrevia.mtext.common.SystemTypes#LOCK_FOREIGN_INSTANCE} document is locked by a session of another MTextInstance in this process,</li>
	 * <li>{@link de.dorrevia.mtext.common.SystemTypes#LOCK_UNKNOWN} document lock state is unknown.</li>
	 * </ul>
	 * 
	 * 
	 * @return the current lock state, or <code>LOCK_UNKNOWN</code> if the lock state cannot be determined.
	 */
	int getLockState();

	/**
	 * Returns the lock id of the mTEXT session currently having a document lock on the document.
	 * @return the id of the session which has locked the document.
	 */
	String getLockedBySession();

	/**
     * Returns a <code>Principal</code> object containing the name of the current 
     * locked by user. This will only be set for documents, that
     * are currently locked by a user.
     *
     * @return a <code>Principal</code> object containing the name of the user making this
     * 		request, or <code>null</code> if the corresponding value is not
     * 		available. 
	 */
	Principal getLockedByUser();

	/**
	 * Returns a {@link ReadOnlyListIterator} of {@link PrintoutInformation} for this document.
	 * 
	 * @return An iterator to the collection of document printouts. Always a valid result, not {@code null}, but can be "empty", if no printouts available for this document.
	 */
	ReadOnlyListIterator <PrintoutInformation> getPrintoutInformation ();
	
	
	/**
	 * @return empty, if no document type could be obtained or the persistent storage is down
	 */
	DocumentType getDocumentType ();
	
	/**
	 * @return the (indexable) state of an optional metadata document (for assignments)
	 */
	String getMetadataState ();
	
	/**
	 * @return the user name, to whom the metadata document changes are currently assigned.
	 */
	String getMetadataAssignee ();
	
}
