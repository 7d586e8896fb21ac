package de.dorrevia.mtext.api;

import java.security.Principal;
import java.sql.Timestamp;
import java.util.Properties;

/**
 * Read-only view of a document's stored data. Timestamps and principals may be null when not set,
 * and getDocumentID() returns 0 for a document that was never stored. getDocumentVersions()
 * returns null for an unversioned document. isVersioning() throws IllegalStateException when this
 * object is a filter or has not been saved. The qualified name stays the same after a rename until
 * the document is reopened.
 */
public interface DocumentInformation
{
	/**
	 * Return the creation time of this document.
	 * 
	 * @return the creation time of this document or null if it has not been set
	 *
	 * @exception MTextInstanceClosedException  the M-Text instance was already closed
	 */
	public Timestamp getCreationTimestamp()
		throws MTextInstanceClosedException;


	/**
	 * Return the principal who created this document.
	 * 
	 * @return the creator of this document or null if it has not been set
	 *
	 * @exception MTextInstanceClosedException  the M-Text instance was already closed
	 */
	public Principal getCreationPrincipal()
		throws MTextInstanceClosedException;


	/**
	 * Return the time when this document was printed the last time.
	 * 
	 * @return the time when printed the last time or null if it has not been set
	 *
	 * @exception MTextInstanceClosedException  the M-Text instance was already closed
	 */
	public Timestamp getLastPrintedTimestamp()
		throws MTextInstanceClosedException;


	/**
	 * Return the principal who last printed this document.
	 *
	 * @return the principal who last printed this document or null if it has not been set
	 *
	 * @exception MTextInstanceClosedException  the M-Text instance was already closed
	 */
	public Principal getLastPrintedPrincipal()
		throws MTextInstanceClosedException;


	/**
	 * Return the time when this document was changed the last time.
	 *
	 * @return the time when changed the last time or null if it has not been set
	 * 
	 * @exception MTextInstanceClosedException  the M-Text instance was already closed
	 */
	public Timestamp getLastModifiedTimestamp()
		throws MTextInstanceClosedException;


	/**
	 * Return the principal who last changed this document.
	 * 
	 * @return the modifier of this document or null if it has not been set
	 *
	 * @exception MTextInstanceClosedException  the M-Text instance was already closed
	 */
	public Principal getLastModifiedPrincipal()
		throws MTextInstanceClosedException;


	/**
	 * Return the time when this document was locked the last time.
	 * 
	 * @return the time when locked the last time or null if not even locked yet
	 * 
	 * @exception MTextInstanceClosedException  the M-Text instance was already closed
	 */
	public Timestamp getLockTimestamp()
		throws MTextInstanceClosedException;


	/**
	 * Return the principal who locked this document.
	 * 
	 * @return the principal who locked this document or null if it has not been locked yet
	 *
	 * @exception MTextInstanceClosedException  the M-Text instance was already closed
	 */
	public Principal getLockedByPrincipal()
		throws MTextInstanceClosedException;
	

	/**
	 * Return the user-defined properties set for this document. The user-defined
	 * properties are application-specific and depend on the folder this document
	 * belongs to.
	 * 
	 * @return the user-defined properties of this document
	 *
	 * @exception MTextInstanceClosedException  the M-Text instance was already closed
	 * @exception MTextCommunicationException   there was a communication error between client and server
	 */
	public Properties getUserDefinedProperties()
		throws MTextInstanceClosedException, MTextCommunicationException;


	/**
	 * Return the metadata set for this document. The metadata depend on the
	 * metadata repository that is associated with the folder of this document.
	 * 
	 * @return the metadata for this document
	 *
	 * @exception MTextInstanceClosedException  the M-Text instance was already closed
	 * @exception MTextCommunicationException   there was a communication error between client and server
	 * @exception DocumentMetadataNotFoundException  if no metadata were found for this document
	 */
	public ResourceMetadata getMetadata()
		throws MTextInstanceClosedException,
			   MTextCommunicationException,
			   DocumentMetadataNotFoundException;
	
	
	/**
	 * Return the document name. This is the bare name of the document without any 
	 * prefix etc.
	 * 
	 * @return the document name
	 *
	 * @exception MTextInstanceClosedException  the M-Text instance was already closed
	 */
	public String getDocumentName()
		throws MTextInstanceClosedException;


	/**
	 * Return the document name including the names of its predecessor objects. If
	 * a document name is changed while a document is open, this method does not
	 * return the new name until the document is reopened/refreshed.
	 *
	 * @return the qualified document name
	 *
	 * @exception MTextInstanceClosedException  the M-Text instance was already closed
	 */
	public String getQualifiedDocumentName()
		throws MTextInstanceClosedException;


	/**
	 * Return the document description. This is an arbitrary user-defined string.
	 * The desription can be used for document selection in the same way as the
	 * user-defined properties, but in the base folder only. In other folders the
	 * information can be used, but documents cannot be selected by it.
	 * 
	 * @return the document description
	 *
	 * @exception MTextInstanceClosedException  the M-Text instance was already closed
	 */
	public String getDocumentDescription()
		throws MTextInstanceClosedException;


	/**
	 * Return the folder associated with this document.
	 * 
	 * @return the folder of this document
	 *
	 * @exception MTextInstanceClosedException  the M-Text instance was already closed
	 * @exception FolderDeletedException        the folder was deleted
	 */
	public Folder getFolder()
		throws MTextInstanceClosedException, FolderDeletedException;


	/**
	 * Return the document ID. For an existing document, which is stored on the server,
	 * the ID is an unique number on a server with a specific instance name, whereas the
	 * instance name and server name define the unique combination with the address port.
	 * <br>
	 * For a new document, which wasn't stored on a server before, always 0 is returned.
	 *
	 * @return the ID of the document
	 *
	 * @exception MTextInstanceClosedException  the M-Text instance was already closed
	 **/
	public long getDocumentID()
		throws MTextInstanceClosedException;


	/**
	 * The method allows to get the ID and the versioning date immutable object of all the
	 * versions of a (versioned) document.
         * Each document has at least one internal initial version, which is the oldest one.
         * At each versioning step the current version is extended and a new sub version is created.
	 * This method iterates backwards over all defined version like the call history.
	 * For an unversioned document null is returned.
	 *
	 * @return ID and version date of the version like a history
	 **/
	public ReadOnlyListIterator<DocumentVersion> getDocumentVersions()
		throws MTextInstanceClosedException;


	/**
	 * If this object specifies a document instance (no document ident simple/multi filter),
	 * the method is valid and is telling, if a versioning step has already done containing
	 * versioning date, before the document has been closed first time.
	 *
	 * @return true, a versioning step has been done this document
	 * @exception MTextInstanceClosedException  the M-Text instance was already closed
	 * @exception IllegalStateException 		if this object is a filter or not even saved yet
	 **/
	public boolean isVersioning()
		throws MTextInstanceClosedException;
}
