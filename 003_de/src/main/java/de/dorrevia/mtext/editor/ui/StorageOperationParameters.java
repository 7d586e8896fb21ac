package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.resource.DocumentName;

/**
 * This object is used to describe parameters of operations executed by a storage listener. It
 * can be used to request information of the user e.g. for a file name dialog or it can be used to
 * transmit parameters to a storage operation that was prepared by another operation.
 */
public class StorageOperationParameters
{
	private DocumentName mDocumentName;
	/**
	 * Final, so the target stays fixed while setDocumentName can change the source name.
	 */
	private final DocumentName mTargetDocumentName;
	private boolean mReadOnly;
	private String mPassword;
	private boolean mOverwrite;
	private boolean mOverwriteForAll;
	private final boolean mProcedureExecution;
	/**
	 * Overwrite-for-all and multiple-documents start false, because no constructor sets them.
	 */
	private boolean mMultipleDocuments;

	StorageOperationParameters(DocumentName documentName, boolean procedureExecution)
	{
		// Source and target use the same name, with no read-only flag, no password and no
		// overwrite.
		this(documentName, documentName, false, null, false, procedureExecution);
	}

	StorageOperationParameters(DocumentName documentName, boolean readOnly, String password, boolean overwrite, boolean procedureExecution)
	{
		// The target equals the document name.
		this(documentName, documentName, readOnly, password, overwrite, procedureExecution);
	}

	StorageOperationParameters(DocumentName documentName, DocumentName targetDocument, boolean readOnly, String password, boolean overwrite, boolean procedureExecution)
	{
		mDocumentName = documentName;
		mTargetDocumentName = targetDocument;
		mReadOnly = readOnly;
		// Stored as given, so a null password stays null here, unlike with setPassword.
		mPassword = password;
		mOverwrite = overwrite;
		mProcedureExecution = procedureExecution;
	}

	/**
	 * Get the document name of the storage operation.
	 *
	 * @return the name of the document that is part of the storage operation
	 */
    public DocumentName getDocumentName()
	{
		return mDocumentName;
	}

	/**
	 * Set the document name of the storage operation.
	 * 
	 * @param documentName
	 *            the name of the document to be set as new operation parameter
	 */
	public void setDocumentName(DocumentName documentName)
	{
		this.mDocumentName = documentName;
	}

	/**
	 * Get the password of the storage operation.
	 * 
	 * @return the password that is part of the storage operation
	 */
    public String getPassword()
	{
		return mPassword;
	}

	/**
	 * Set a new document password value. If the known password that is part of this object should
	 * be cleared then the null value can be given.
	 * 
	 * @param password
	 *            the password to be set in the parameter object or null to reset the password
	 */
	public void setPassword(String password)
	{
		// null is stored as "", so after this call getPassword never returns null.
		this.mPassword = password == null ? "" : password;
	}

	/**
	 * Get the read-only setting of this parameter object. The read-only flag is taken into account
	 * when documents are opened or created and defines if the documents should be readable or
	 * read/writable.
	 * 
	 * @return the read-only attribute of the operation
	 */
    public boolean isReadOnly()
	{
		return mReadOnly;
	}

	/**
	 * Set the read-only flag of this parameter object.
	 * 
	 * @param readOnly
	 *            <code>true</code> to set the operation to be read-only or <code>false</code> to
	 *            request read-write access
	 */
	public void setReadOnly(boolean readOnly)
	{
		this.mReadOnly = readOnly;
	}

	/**
	 * Get the overwrite setting of this parameter object. The overwrite flag is used to mark the
	 * overwriting of a document that is not currently open.
	 * 
	 * @return the overwrite flag of the operation
	 */
    public boolean isOverwrite()
	{
		return mOverwrite;
	}

	public boolean isOverwriteForAll()
	{
		return mOverwriteForAll;
	}

	/**
	 * Set the overwrite flag of this parameter object.
	 * 
	 * @param overwrite
	 *            <code>true</code> to set the overwrite flag or <code>false</code> to reset it
	 */
	public void setOverwrite(boolean overwrite)
	{
		this.mOverwrite = overwrite;
	}

	/**
	 * Get the target document name of the storage operation.
	 * 
	 * @return the target name of the current storage operation
	 */
    public DocumentName getTargetDocumentName()
	{
		// Equals the document name unless the six-argument constructor was given a different
		// target.
		return mTargetDocumentName;
	}

	/**
	 * Get the state if the user selected to perform an operation on multiple documents.
	 *
	 * @return <code>false</code> if the current operation was selected to be performed on a single document
	 *         or <code>true</code> if the current operation should be performed in multiple documents
	 */
	public boolean isMultipleDocuments()
	{
		return mMultipleDocuments;
	}

	/**
	 * Set the state if the user selected to perform an operation on multiple documents.
	 *
	 * @param multipleDocuments
	 *            use <code>false</code> if the current operation should be performed on a single document
	 *            and <code>true</code> if the current operation should be performed in multiple documents
	 */
	public void setMultipleDocuments(boolean multipleDocuments)
	{
		this.mMultipleDocuments = multipleDocuments;
	}

	/**
	 * Independent of the overwrite flag; setting one does not change the other.
	 */
	public void setOverwriteForAll(boolean forAll)
	{
		mOverwriteForAll = forAll;
	}

	public boolean isProcedureExecution()
	{
		return (mProcedureExecution);
	}
}
