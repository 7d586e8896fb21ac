package de.dorrevia.mtext.api;

import java.util.Properties;

/**
 * An open document handle. The content, the job and the information hang off it, and most calls
 * fail once the document or the M-Text instance is closed. Calls can also fail when the document
 * is used in another instance outside the transaction context that created it. A new document
 * reports ID 0 until it is stored. Properties, metadata and description can only be set before the
 * document is closed.
 */
public interface Document
{
	/**
	 * Close the document.
	 * <p>
	 * All buffers and locks associated with this document will be released. If this document contains
	 * editable content, it will be checked in but the document reference will still be open (i.e. further
	 * editing is possible).
	 * 
	 * @exception MTextInstanceClosedException   the M-Text instance was already closed
	 * @exception JobTerminatedException         the job was canceled or terminated by other means
         * @exception DocumentClosedException        the document was already closed
         * @exception DocumentTransportedException   the document could not be used where it was called, 
	 *                                           because it was created in another instance of M-Text, 
	 *                                           which was currently not in the same transaction context.
	 **/
	public void close()
		throws MTextInstanceClosedException, JobTerminatedException, DocumentClosedException,	DocumentTransportedException;


	/**
	 * Check whether this document is closed.
	 * 
	 * @return true if this document was closed and false otherwise
	 **/
	public boolean isClosed();


	/**
	 * Return the access mode this document was opened with.
	 * 
	 * @return the access mode
	 **/
	public DocumentAccessMode getAccessMode();


	/**
	 * Return the job to which this document belongs
	 * 
	 * @return the job
	 *
	 * @exception MTextInstanceClosedException   the M-Text instance was already closed
         * @exception DocumentClosedException        the document was already closed
         * @exception DocumentTransportedException   the document could not be used where it was called, 
	 *                                           because it was created in another instance of M-Text, 
	 *                                           which was currently not in the same transaction context.
	 **/
	public Job getJob()
		throws MTextInstanceClosedException, DocumentClosedException, DocumentTransportedException;
	
	
	/**
	 * Return whether this document is dirty (i.e. whether it has unsaved changes)
	 * 
	 * @return a boolean indicating if the document is dirty
	 *
	 * @exception MTextInstanceClosedException   the M-Text instance was already closed
         * @exception DocumentClosedException        the document was already closed
         * @exception DocumentTransportedException   the document could not be used where it was called, 
	 *                                           because it was created in another instance of M-Text, 
	 *                                           which was currently not in the same transaction context.
	 **/
	public boolean isDirty()
		throws MTextInstanceClosedException, DocumentClosedException, DocumentTransportedException;
	
	/**
	 * Return the document information of this document
	 * 
	 * @return the document information
	 *
	 * @exception MTextInstanceClosedException   the M-Text instance was already closed
         * @exception DocumentClosedException        the document was already closed
         * @exception DocumentTransportedException   the document could not be used where it was called, 
	 *                                           because it was created in another instance of M-Text, 
	 *                                           which was currently not in the same transaction context.
	 *                                           If this exception is thrown, then it might still be possible
	 *                                           to reopen the document in the client where it is currently 
	 *                                           used and use it again in the server that created it after reopening.
	 **/
	public DocumentInformation getDocumentInformation()
		throws MTextInstanceClosedException, DocumentClosedException, DocumentTransportedException;

	
	/**
	 * Set the user-defined properties of this document. The properties will be indexed so that
	 * the document can be retrieved by filtering its user-defined properties. The properties 
         * can later be retrieved again by calling DocumentInformation.getUserDefinedProperties(). 
         * Use a Folder to define the properties it uses. The property names should be unique and 
         * prefixed with a namespace (e.g. using a company prefix). 
         * <p>
         * This method can only be called for newly created documents. After a document is closed
	 * the properties of the archived document cannot be changed.
	 * 
	 * @param userDefinedProperties   the properties to be associated with the created document
	 *
	 * @exception MTextInstanceClosedException   the M-Text instance was already closed
         * @exception DocumentClosedException        the document was already closed
         * @exception DocumentReadOnlyException      the document was opened in read-only mode and can't be modified
         * @exception JobTerminatedException         the job was canceled or terminated by other means
	 * @exception DocumentTransportedException   the document could not be used where it was called, 
	 *                                           because it was created in another instance of M-Text, 
	 *                                           which was currently not in the same transaction context.
	 */	
	public void setUserDefinedProperties( final Properties userDefinedProperties )
		throws MTextInstanceClosedException, DocumentClosedException, DocumentReadOnlyException, 
		       JobTerminatedException, DocumentTransportedException;


        /**
         * Set the resource metadata of this document. The metadata will be indexed so that
         * the document can be retrieved by filtering the related metadata properties. The metadata
         * can later be retrieved again by calling DocumentInformation.getMetadata().
         * The corresponding MetadataRepository of the metadata resource must be defined in the
         * associated folder. Metadata properties are predefined within a MetadataDefinition.
         * <p>
         * This method can only be called for newly created documents. After a document is closed
         * the metadata of the archived document cannot be changed.
         *
         * @param metadata   the MetadataResource with properties and values for the created document
         *
         * @exception MTextInstanceClosedException   the M-Text instance was already closed
         * @exception DocumentClosedException        the document was already closed
         * @exception DocumentReadOnlyException      the document was opened in read-only mode and can't be modified
         * @exception JobTerminatedException         the job was canceled or terminated by other means
         * @exception DocumentTransportedException   the document could not be used where it was called,
         *                                           because it was created in another instance of M-Text,
         *                                           which was currently not in the same transaction context.
         * @exception MetadataNotDefinedException    a metadata is not defined for the resource
         */
	public void setMetadata( final ResourceMetadata metadata )
		throws MTextInstanceClosedException, DocumentClosedException, DocumentReadOnlyException,
			   JobTerminatedException, DocumentTransportedException, MetadataNotDefinedException;


        /**
         * Get the resource metadata of this document. The metadata is defined by the predefined
         * metadata properties of the MetadataRepository, that is related to the resource of the folder.
         * When the metadata of the folder is changed, also the value of the returned metadata is changed.
         * If a automatically generated metadata property (e.g. file size) is related to this document,
         * then also this value is returned. The metadata has a status, which is related to the document.
         * This status can be defined manually.
         *
         * @return the metadata of the document
         *
         * @exception MTextInstanceClosedException   the M-Text instance was already closed
         * @exception DocumentClosedException        the document was already closed
         * @exception JobTerminatedException         the job was canceled or terminated by other means
         * @exception DocumentTransportedException   the document could not be used where it was called,
         *                                           because it was created in another instance of M-Text,
         *                                           which was currently not in the same transaction context.
         */
        public ResourceMetadata getMetadata()
                throws MTextInstanceClosedException, DocumentClosedException, JobTerminatedException,
                       DocumentTransportedException;


        /**
         * Set the description of this document. The description should be a descriptive name for this
         * document. The description can later be retrieved again by calling 
         * DocumentInformation.getDocumentDescription(). 
         * 
         * @param description   the description String. Should not be null. 
         *
         * @exception MTextInstanceClosedException   the M-Text instance was already closed
         * @exception DocumentClosedException        the document was already closed
         * @exception DocumentReadOnlyException      the document was opened in read-only mode and can't be modified
         * @exception JobTerminatedException         the job was canceled or terminated by other means
         * @exception DocumentTransportedException   the document could not be used where it was called,
         *                                           because it was created in another instance of M-Text,
         *                                           which was currently not in the same transaction context.
         */
        public void setDocumentDescription( final String description )
                 throws IllegalArgumentException, MTextInstanceClosedException, DocumentClosedException, 
			    DocumentReadOnlyException, JobTerminatedException, DocumentTransportedException;
	
	
	/**
	 * Return the DocumentContent instance associated with this document.
	 * 
	 * <dl><dt><b>Note</b>:</dt><dd>
	 * Multiple calls to this method will always return the same DocumentContent instance.
	 * </dd></dl>
	 * 
	 * @return the document content instance associated with this document
	 *
	 * @exception MTextInstanceClosedException   the M-Text instance was already closed 
         * @exception DocumentClosedException        the document was already closed
         * @exception JobTerminatedException         the job was canceled or terminated by other means
         * @exception DocumentTransportedException   the document could not be used where it was called, 
	 *                                           because it was created in another instance of M-Text, 
	 *                                           which was currently not in the same transaction context.
	 */
	public DocumentContent getDocumentContent()
		throws MTextInstanceClosedException, DocumentClosedException, JobTerminatedException, DocumentTransportedException;

	/**
	 * Return the ID for the document.
	 * For an existing document, which was already stored on the server, then the ID is an unique
	 * number on a server with a specific instance name, whereas the instance name and server name
	 * define the unique combination with the address port.
	 * <br>
	 * For a new document, which wasn't stored on a server before, always 0 is returned.
	 *
	 * @return ID of the document
	 */
	public long getDocumentId();

	/**
	 * Get the project name of this document. For a newly created document the project name
	 * is null, when it was not already set by the method setProjectName(). The project name of 
	 * an existing document can only be retrieved, when the full document is transferred to the 
	 * server and the document is not editable. 
	 * To transfer the document content, call the DocumentContent.getDocumentLineIterator() method.
	 * <p>
	 * The project name can be used for the management of documents by an external management system.
	 * <br>
         * For a document that was already stored on the server, then the project name can be changed.
	 * 
	 * @return 	the project name
	 *
	 * @exception MTextInstanceClosedException   the M-Text instance was already closed
         * @exception DocumentClosedException        the document was already closed
         * @exception JobTerminatedException         the job was canceled or terminated by other means
         * @exception DocumentTransportedException   the document could not be used where it was called,
	 *                                           because it was created in another instance of M-Text,
	 *                                           which was currently not in the same transaction context.
	 * @exception DocumentContentNotAvailableException the document content was not transferred to the client.
	 */
	public String getProjectName()
		throws MTextInstanceClosedException, DocumentClosedException, JobTerminatedException,
				DocumentTransportedException, DocumentContentNotAvailableException;

	/**
	 * Set the project name for this document. This setter method can only be called for a
	 * newly created document with the parameter projectName not equal null or an existing document
	 * with the content available in the document object.
	 *
	 * @param projectName	the project name to be set
	 *
	 * @exception MTextInstanceClosedException   the M-Text instance was already closed
         * @exception DocumentClosedException        the document was already closed
         * @exception JobTerminatedException         the job was canceled or terminated by other means
         * @exception DocumentTransportedException   the document could not be used where it was called,
	 *                                           because it was created in another instance of M-Text,
	 *                                           which was currently not in the same transaction context.
	 * @exception DocumentContentNotAvailableException the document content was not transferred to the client.
	 * @exception DocumentReadOnlyException the document content was opened in read-only mode.
	 * @exception DocumentEditedException the document content was already changed on the client side.
	 */
	public void setProjectName(final String projectName)
		throws MTextInstanceClosedException, DocumentClosedException, JobTerminatedException,
				DocumentTransportedException, DocumentContentNotAvailableException, DocumentReadOnlyException,
				DocumentEditedException;
}
