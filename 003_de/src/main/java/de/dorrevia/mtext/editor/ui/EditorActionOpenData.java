package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.DocumentType;
import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.api.editor.OpenDocumentEvent;
import de.dorrevia.mtext.editor.common.IDocumentInformation;
import de.dorrevia.mtext.editor.model.DocumentProperty;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.MultiProperties;

import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Data passed to controller for opening documents.
 */
public class EditorActionOpenData implements OpenDocumentEvent {
	private final DocumentName mDocName;
	private final SourceContent mContent;
	private boolean mReadOnly;
	/**
	 * Values may be null because extractDocumentProperties stores null names and timestamps as
	 * they come. A null from get therefore cannot tell an unset key from an empty value.
	 */
	private final HashMap<DocumentProperty, Object> mDocumentProperties = new HashMap<>();
	private final FolderAccessRights mAccessRights;
	private MultiProperties mUserDefinedProperties;
	/**
	 * Raw list that may be null when no opening errors were given.
	 */
	private final List mOpenErrors;
	private final MultiProperties mPrintParams;
	private final boolean mBeginUpdate;
	
	/**
	 * Null means not yet determined; getDocumentType fills it lazily unless setDocumentType set it
	 * first.
	 */
	private DocumentType mDocumentType;
	
	/**
	 * Constructor
	 * @param documentName name of opened document
	 * @param content opened document content
	 * @param readOnly true if the document should be opened in read-only mode
	 * @param accessRights document access rights in the current folder
	 * @param printParams optional print parameters
	 * @see #EditorActionOpenData(DocumentName, SourceContent, boolean, FolderAccessRights, MultiProperties, List)
	 */
	public EditorActionOpenData(DocumentName documentName, SourceContent content, boolean readOnly, 
			   FolderAccessRights accessRights, MultiProperties printParams) {
		// Defaults: no opening errors (null) and no immediate update session.
		this(documentName, content, readOnly, accessRights, printParams, null);
    }
	
	/**
	 * Constructor
	 * @param documentName name of opened document
	 * @param content opened document content
	 * @param readOnly true if the document should be opened in read-only mode
	 * @param accessRights document access rights in the current folder
	 * @param printParams optional print parameters
	 * @param openErrors optional initial document opening error messages
	 * @see #EditorActionOpenData(DocumentName, SourceContent, boolean, FolderAccessRights, MultiProperties, List, boolean)
	 */
	public EditorActionOpenData(DocumentName documentName, SourceContent content, boolean readOnly, 
			   FolderAccessRights accessRights, MultiProperties printParams, List openErrors) {
	    this(documentName, content, readOnly, accessRights, printParams, openErrors, false);
	}

	/**
	 * Constructor
	 * @param documentName name of opened document
	 * @param content opened document content
	 * @param readOnly true if the document should be opened in read-only mode
	 * @param accessRights document access rights in the current folder
	 * @param printParams optional print parameters
	 * @param openErrors optional initial document opening error messages
	 * @param beginUpdate true if the document session should immediately be opened
	 *                    for updating (write access)
	 * @see #setDocumentProperty(DocumentProperty, Object)
	 */
	public EditorActionOpenData(DocumentName documentName, SourceContent content, boolean readOnly, 
	                FolderAccessRights accessRights, MultiProperties printParams, List openErrors, 
	                boolean beginUpdate) {
        // Arguments are kept as given, with no null checks; only setUserDefinedProperties makes a
        // copy. A null documentName makes the name accessors below throw.
        mContent = content;
        mReadOnly = readOnly;
        mDocName = documentName;
        mAccessRights = accessRights;
        mOpenErrors = openErrors;
        mPrintParams = printParams;
        mBeginUpdate = beginUpdate;
	}

	/**
	 * Assign document properties like creation date/user from document information.
	 * @param documentInfo document information
	 */
	public void assignDocumentProperties(IDocumentInformation documentInfo) {
	    // Writes into the existing map: the ten extracted keys are overwritten, and other keys set
	    // earlier are kept.
	    extractDocumentProperties(mDocumentProperties, documentInfo);
	}
	
	private static String getPrincipalName(Principal principal) {
	    // A null principal becomes a null name, so an absent user is stored as a null value rather
	    // than skipped.
	    return (principal == null) ? null : principal.getName();
	}
	
	/**
	 * Extract document properties like creation date/user from document information.
	 * @param di document information
	 * @return new copy of properties
	 */
	public static HashMap<DocumentProperty, Object> extractDocumentProperties(IDocumentInformation di) {
	    HashMap<DocumentProperty, Object> result = new HashMap<>();
        extractDocumentProperties(result, di);
        return result;
	}

	/**
	 * Extract document properties like creation date/user from document information.
	 * @param result existing map
	 * @param di document information
	 */
	public static void extractDocumentProperties(HashMap<DocumentProperty, Object> result, IDocumentInformation di) {
        // All ten keys are always written, even when the information holds null; di must not be
        // null.
        result.put(DocumentProperty.CREATED_BY, getPrincipalName(di.getCreationPrincipal()));
        result.put(DocumentProperty.CREATED_ON, di.getCreationTimestamp());
        result.put(DocumentProperty.CHANGED_BY, getPrincipalName(di.getLastModifiedPrincipal()));
        result.put(DocumentProperty.CHANGED_ON, di.getLastModifiedTimestamp());
        result.put(DocumentProperty.PRINTED_BY, getPrincipalName(di.getLastPrintedPrincipal()));
        result.put(DocumentProperty.PRINTED_ON, di.getLastPrintedTimestamp());
        result.put(DocumentProperty.LOCKED_BY, getPrincipalName(di.getLockedByUser()));
        result.put(DocumentProperty.LOCKED_ON, di.getLockedDate());
        result.put(DocumentProperty.VERSIONING, di.isVersioning());
        result.put(DocumentProperty.PRINTOUT_INFO, di.getPrintoutInfo());
	}

	/**
	 * Set document property.
	 * @param property property type
	 * @param value property value
	 */
	public void setDocumentProperty(DocumentProperty property, Object value) {
		mDocumentProperties.put(property, value);
	}

	/**
	 * Get document property value or null if not set (or really no value exists)
	 * @param property property type
	 * @return property value
	 */
	public Object getDocumentPropertyValue(DocumentProperty property) {
		return mDocumentProperties.get(property);
	}

	/**
	 * Get Iterator over valid document properties.
	 * @return iterator over objects of type DocumentProperty
	 */
	public Iterator getDocumentProperties() {
		// Iterates the live key set; setting a property during iteration makes the iterator fail
		// fast.
		return mDocumentProperties.keySet().iterator();
	}

	/**
	 * Get map containing document properties
	 * @return unmodifiable Map with DocumentProperty keys and the corresponding
	 *         values, type and syntax of value depends on property
	 */
	public Map<DocumentProperty, Object> getDocumentPropertiesMap() {
		// This is a read-only view, not a snapshot, so later setDocumentProperty calls show
		// through it.
		return Collections.unmodifiableMap(mDocumentProperties);
	}

	public SourceContent getContent() {
		return mContent;
	}

	public DocumentName getDocName() {
		return mDocName;
	}

	@Override
	public boolean isReadOnly() {
		return mReadOnly;
	}

	public FolderAccessRights getAccessRights() {
		return mAccessRights;
	}
    
	/**
	 * Get list of errors that have occurred on opening the document.
	 * @return list of errors (may be null)
	 */
	public List getOpenErrors() {
        return mOpenErrors;
    }

	/**
	 * Get associated print parameters.
	 * @return MultiProperties object or null
	 */
    public MultiProperties getPrintParams() {
        return mPrintParams;
    }

    /**
     * Get user defined properties (may be null)
     * @return MultiProperties object or null
     */
	public MultiProperties getUserDefinedProperties() {
		return mUserDefinedProperties;
	}
	
	/**
     * Set user defined properties
	 * @param userDefinedProperties user defined properties (null if not set)
	 */
	public void setUserDefinedProperties(MultiProperties userDefinedProperties) {
		//store a copy of the given properties
		mUserDefinedProperties = (userDefinedProperties == null) ? null : (MultiProperties)userDefinedProperties.clone();
	}

	@Override
	public String getQualifiedDocumentName() {
		// These three accessors need a non-null document name and throw NullPointerException
		// otherwise.
		return mDocName.getFullName();
	}

	@Override
	public String getFolderName() {
		return mDocName.getFolder();
	}

	@Override
	public void setReadOnly(boolean value) {
		// Allows the read-only mode to change after construction; mReadOnly is therefore not
		// final.
		mReadOnly = value;
	}

	@Override
	public String getDocumentName() {
		return mDocName.getName();
	}
	
	/**
	 * Indicates if the document session should immediately be opened for
	 * updating (write access).
	 * @return true if the document session should immediately be opened 
	 *         for updating (write access)
	 */
	public boolean isBeginUpdate() {
        return mBeginUpdate;
    }

	/**
	 * Returns document type to be loaded.
	 * @return document type
	 */
    public DocumentType getDocumentType() {
        // Computed once and cached. Content that embeds "/content.xml" gives TONIC; anything else,
        // including null content, gives CLASSIC. Setting null through setDocumentType makes it be
        // computed again.
        if (mDocumentType == null) {
            mDocumentType = DocumentType.CLASSIC;
            if ((mContent != null) && mContent.getEmbeddedObjects().hasEntry("/content.xml")) {
                mDocumentType = DocumentType.TONIC;
            }
        }
        return mDocumentType;
    }
    
    /**
     * @param documentType document type
     */
    public void setDocumentType(DocumentType documentType) {
        mDocumentType = documentType;
    }
}
