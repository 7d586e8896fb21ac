/*
 * Keeps a working copy of a document's properties for a properties dialog and records the dialog's
 * edits so that they can be applied to a document later. Values are read once, either from an
 * editor Document or from document information plus an optional metadata Document, into one keyed
 * map that the package-level getters read. Setters update that map and append to an ordered change
 * log. writeToDocument replays the log in order inside a single undo update. Signature edits are
 * mirrored at once in a separate signature list and are also logged.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.api.DocumentType;
import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.docstore.model.PrintoutInfo;
import de.dorrevia.mtext.editor.common.IDocumentInformation;
import de.dorrevia.mtext.editor.common.MTextCommonException;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentProperty;
import de.dorrevia.mtext.editor.model.DocumentUserInformation;
import de.dorrevia.mtext.editor.model.Signature;
import de.dorrevia.mtext.editor.model.UndoManager;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.Messages;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.util.debug.Debug;

import java.security.Principal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Helper class for storing document properties while using document properties
 * dialog.
 * 
 */
public class DocumentProperties {

	/**
	 * Keys for values that have no DocumentProperty constant. The property map mixes these String
	 * keys with DocumentProperty keys, and the change log uses both kinds the same way.
	 */
	private final static String NAME = "NAME";

	private final static String FULLNAME = "FULLNAME";

	private final static String PROJECT = "PROJECT";

	private final static String FRAGMENTS = "FRAGMENTS";

	private final static String DOCUMENT_USER = "DOCUMENT_USER";

	private final static String DOCUMENT_TYPE = "DOCUMENT_TYPE";

	private final static String REMOVE_SIGNATURES = "REMOVE_SIGNATURES";

	private final static String ADD_SIGNATURE = "ADD_SIGNATURE";
	
	/**
	 * Current value for each key as the dialog shows it. A value may be null when the source had
	 * none or reading failed, so getters that cast can return null.
	 */
	private final HashMap mProperties = new HashMap();

	/**
	 * Ordered ChangeEntry log that writeToDocument replays. Order matters: a signature removal
	 * followed by an addition leaves only the new signature, while the reverse order leaves none.
	 */
	private final ArrayList mChanges = new ArrayList();

	/**
	 * Signatures as the dialog currently shows them. Reading copies them in document order; later
	 * adds and removals change this list directly.
	 */
	private final ArrayList mSignatures = new ArrayList();

	/**
	 * One recorded edit. The name is either one of the String key constants or a DocumentProperty,
	 * and the value is what will be written, or a marker for signature removal.
	 */
	private static class ChangeEntry {

		private final Object mEntryName;

		private final Object mValue;

		ChangeEntry(Object entryName, Object value) {
			mEntryName = entryName;
			mValue = value;
		}

		public Object getEntryName() {
			return mEntryName;
		}

		public Object getValue() {
			return mValue;
		}

	}

	/**
	 * Constructs instance and reads properties from a document.
	 * 
	 * @param document document to be read
	 */
	public DocumentProperties(Document document) {
		readFromDocument(document);
	}

	/**
	 * Constructs instance and reads properties from document information.
	 * 
	 * @param documentInformation document information instance
	 * @param metadata document metadata
	 */
	public DocumentProperties(IDocumentInformation documentInformation, Document metadata) {
		// The user-defined entry read from the information is replaced only when the metadata
		// yields at least one property. Otherwise the entry keeps the Properties read there, or
		// null if reading them failed. A null metadata Document yields an empty result.
		readFromDocumentInformation(documentInformation);
		MultiProperties newProperties = readDocumentMetadata(metadata);
		if (! newProperties.isEmpty()) {
			mProperties.put(DocumentProperty.USER_DEFINED_PROPERTIES, newProperties);
		}
	}
	
	/**
	 * The stored information has no fragments, password or signatures, so it records an empty list
	 * and an empty password, and the signature list stays empty. Principals are stored as their
	 * names.
	 */
	private void readFromDocumentInformation(IDocumentInformation document) {
		mProperties.put(NAME, document.getDocumentName());
		mProperties.put(FULLNAME, document.getName());
		mProperties.put(PROJECT, document.getProject());
		mProperties.put(FRAGMENTS, Collections.emptyList());
		mProperties.put(DocumentProperty.DESCRIPTION, document.getDocumentDescription());
		mProperties.put(DOCUMENT_USER, document.getLockedByUser());
		mProperties.put(DOCUMENT_TYPE, document.getDocumentType());
		mProperties.put(DocumentProperty.PASSWORD, "");
		mProperties.put(DocumentProperty.CREATED_ON, document.getCreationTimestamp());
		mProperties.put(DocumentProperty.CREATED_BY, getPrincipalName(document.getCreationPrincipal()));
		mProperties.put(DocumentProperty.CHANGED_ON, document.getLastModifiedTimestamp());
		mProperties.put(DocumentProperty.CHANGED_BY, getPrincipalName(document.getLastModifiedPrincipal()));
		mProperties.put(DocumentProperty.PRINTED_ON, document.getLastPrintedTimestamp());
		mProperties.put(DocumentProperty.PRINTED_BY, getPrincipalName(document.getLastPrintedPrincipal()));
		mProperties.put(DocumentProperty.LOCKED_ON, document.getLockedDate());
		mProperties.put(DocumentProperty.LOCKED_BY, getPrincipalName(document.getLockedByUser()));
		mProperties.put(DocumentProperty.VERSIONING, document.isVersioning());
		mProperties.put(DocumentProperty.PRINTOUT_INFO, document.getPrintoutInfo());
		// A failure to read user-defined properties is reported and does not stop construction;
		// null is stored in that case.
		Properties userDefinedProperties = null;
		try {
			userDefinedProperties = document.getUserDefinedProperties();
		}
		catch	(MTextCommonException ex) {
			Debug.reportException("Unable to read user defined properties.", ex);
		}
		mProperties.put(DocumentProperty.USER_DEFINED_PROPERTIES, userDefinedProperties);
	}
	
	/**
	 * Maps a missing principal to "" so that the dialog never shows a null user name.
	 */
	private String getPrincipalName(Principal principal) {
		return principal == null ? "" : principal.getName();
	}
	
	/**
	 * The document type is always recorded as CLASSIC here. Timestamps and users come from the
	 * document's property values with a null default, and versioning defaults to FALSE. The
	 * user-defined entry is always the metadata result, even when that result is empty.
	 */
	private void readFromDocument(Document document) {
		mProperties.put(NAME, document.getDocumentName());
		mProperties.put(FULLNAME, document.getName());
		mProperties.put(PROJECT, document.getBase());
		mProperties.put(FRAGMENTS, document.getFragments());
		mProperties.put(DocumentProperty.DESCRIPTION, document.getDescription());
		mProperties.put(DOCUMENT_USER, document.getDocumentUser());
		mProperties.put(DOCUMENT_TYPE, DocumentType.CLASSIC);
		mProperties.put(DocumentProperty.PASSWORD, document.getPassword());
		mProperties.put(DocumentProperty.CREATED_ON, document.getPropertyValue(DocumentProperty.CREATED_ON, null));
		mProperties.put(DocumentProperty.CREATED_BY, document.getPropertyValue(DocumentProperty.CREATED_BY, null));
		mProperties.put(DocumentProperty.CHANGED_ON, document.getPropertyValue(DocumentProperty.CHANGED_ON, null));
		mProperties.put(DocumentProperty.CHANGED_BY, document.getPropertyValue(DocumentProperty.CHANGED_BY, null));
		mProperties.put(DocumentProperty.PRINTED_ON, document.getPropertyValue(DocumentProperty.PRINTED_ON, null));
		mProperties.put(DocumentProperty.PRINTED_BY, document.getPropertyValue(DocumentProperty.PRINTED_BY, null));
		mProperties.put(DocumentProperty.LOCKED_ON, document.getPropertyValue(DocumentProperty.LOCKED_ON, null));
		mProperties.put(DocumentProperty.LOCKED_BY, document.getPropertyValue(DocumentProperty.LOCKED_BY, null));
		mProperties.put(DocumentProperty.VERSIONING, document.getPropertyValue(DocumentProperty.VERSIONING, Boolean.FALSE));
		mProperties.put(DocumentProperty.PRINTOUT_INFO, document.getPropertyValue(DocumentProperty.PRINTOUT_INFO, null));

		MultiProperties newProperties = readDocumentMetadata(document);
		mProperties.put(DocumentProperty.USER_DEFINED_PROPERTIES, newProperties);
		
		int cnt = document.getSignatureCount();
		for (int i=0; i<cnt; i++) {
			mSignatures.add(document.getSignature(i));
		}		
	}

	/**
	 * Builds the user-defined list in two passes. First, String keys of the document's
	 * user-defined properties that have no metadata node are copied with every one of their
	 * values; non-String keys are skipped. Second, every DataModelNodeInstance provider is walked.
	 * Returns an empty result for a null document.
	 */
	private MultiProperties readDocumentMetadata(Document document) {
		MultiProperties newProperties = new MultiProperties();
		if (document != null) {
			MultiProperties userDefinedProperties = document.getUserDefinedProperties();
			for (Object o : userDefinedProperties.keySet()) {
				if (o instanceof String) {
					String key = (String) o;
					// A key that has metadata nodes is skipped here because the provider walk
					// below adds its value under its own path name.
					List<DataModelNodeInstance> nodes = document.getEmbeddedObjects().findMetadataNodes(key, -1);
					if (nodes.isEmpty()) {
						Iterator<String> values = userDefinedProperties.getPropertyValues(key);
						while (values.hasNext()) {
							newProperties.setProperty(key, values.next(), false, false);
						}
					}
				}
			}
			
			Iterable<DataProvider> providers = document.getEmbeddedObjects().getDataProvidersIterable();
			if (providers != null) {
				for (DataProvider dataProvider : providers) {
					if (dataProvider instanceof DataModelNodeInstance) {
						computeDocumentProperties(newProperties, dataProvider, "", 0);
					}
				}
			}
		}
		return newProperties;
	}
	
	/**
	 * Walks the provider tree depth first, visiting children before the node itself. Each level
	 * appends name, tab, index and a period to the path. Example: root "Meta" at index 0 gives
	 * "Meta\t0.", and its child "Author" at index 1 gives "Meta\t0.Author\t1.". Metadata nodes are
	 * always added; other data model nodes are added only when searchable.
	 */
	private static void computeDocumentProperties(MultiProperties properties, DataProvider provider, String path, int index) {
		String nodeName = provider.getName() + '\t' + index + '.';
		if (provider.count() > 0) {
			for (int i=0; i<provider.count(); i++) {
				computeDocumentProperties(properties, provider.get(i), path+nodeName, i);
			}
		}
		if (provider instanceof DataModelNodeInstance) {
			DataModelNode dataModelNode = ((DataModelNodeInstance) provider).getNode();
			boolean add;
			String name = path+nodeName;
			if (dataModelNode instanceof MetadataNode) {
				add = true;
				MetadataNode metadata = (MetadataNode) dataModelNode;
				// The name always contains a period because the current segment ends with one, so
				// indexOf never returns -1. The substring keeps that period, so the example
				// becomes ".Author\t1." before the localized prefix is added.
				int period = name.indexOf('.');
				name = name.substring(period);
				if (metadata.isSystemNode()) {
					name = Messages.getString("MetadataBuilder.STANDARD_METADATA") + name; //$NON-NLS-1$
				}
				else {
					name = Messages.getString("MetadataBuilder.CUSTOM_METADATA") + name; //$NON-NLS-1$
				}
			}
			else {
				add = dataModelNode.isSearchable();
			}
			if (add) {
				properties.setProperty(name, provider.getValue(), false, false);
			}
		}
	}

	/**
	 * Writes changed properties to a document.
	 * 
	 * @param document document to be written
	 */
	public void writeToDocument(Document document) {
		// Every setter call passes true, and all calls run between beginUpdate and endUpdate. The
		// finally block ends the update even if a setter throws. DESCRIPTION and PASSWORD are
		// tested before the general DocumentProperty case so that they go to their own setters.
		// String keys that match no branch are ignored. The log is not cleared here.
		UndoManager um = document.getUndoManager();

		um.beginUpdate();
		try {
			int cnt = mChanges.size();
			for (int i=0; i<cnt; i++) {
				ChangeEntry entry = (ChangeEntry) mChanges.get(i);
				Object key = entry.getEntryName();
				if (DocumentProperty.DESCRIPTION.equals(key)) {
					document.setDescription((String) entry.getValue(), true);
				}
				else if (REMOVE_SIGNATURES.equals(key)) {
					document.removeSignatures(true);
				}
				else if (ADD_SIGNATURE.equals(key)) {
					document.insertSignature((Signature) entry.getValue(), true);
				}
				else if (DocumentProperty.PASSWORD.equals(key)) {
					document.setPassword((String) entry.getValue(), true);
				}
				else if (key instanceof DocumentProperty) {
					document.setProperty((DocumentProperty) key, entry.getValue(), true);
				}
			}
		}
		finally {
			um.endUpdate();
		}
	}

	/**
	 * Indicates if properties have been changed.
	 * 
	 * @return true if changed, otherwise false
	 */
	public boolean hasChanges() {
		return ! mChanges.isEmpty();
	}

	/**
	 * The logged value is only a marker; writeToDocument looks at the key alone.
	 */
	void removeSignatures() {
		mChanges.add(new ChangeEntry(REMOVE_SIGNATURES, Boolean.TRUE));
		mSignatures.clear();
	}

	void addSignature(Signature signature) {
		mChanges.add(new ChangeEntry(ADD_SIGNATURE, signature));
		// New signatures go to the front of the displayed list, and each one also becomes a
		// separate insert at write time.
		mSignatures.add(0, signature);
	}

	String getName() {
		return (String) mProperties.get(NAME);
	}

	DocumentName getFullName() {
		return (DocumentName) mProperties.get(FULLNAME);
	}

	/**
	 * The document-information path also stores its project under this key, and it is cast to
	 * FolderName here. A missing folder yields "".
	 */
	String getProject() {
		FolderName base = (FolderName) mProperties.get(PROJECT);
		if (base == null) {
			return "";
		}
		else {
			return base.getLastPathElement();
		}
	}

	List<String> getFragments() {
		return (List<String>) mProperties.get(FRAGMENTS);
	}

	String getDescription() {
		return (String) mProperties.get(DocumentProperty.DESCRIPTION);
	}

	public MultiProperties getUserDefinedProperties() {
		return (MultiProperties) mProperties.get(DocumentProperty.USER_DEFINED_PROPERTIES);
	}

	/**
	 * Removes every entry with the given name. Walking backwards keeps the indices of entries not
	 * yet visited valid while entries are removed.
	 */
	void removeChange(Object name) {
		int cnt = mChanges.size();
		for (int i=cnt-1; i>=0; i--) {
			ChangeEntry entry = (ChangeEntry) mChanges.get(i);
			if (entry.getEntryName().equals(name)) {
				mChanges.remove(i);
			}
		}
	}

	int getSignatureCount() {
		return mSignatures.size();
	}

	Signature getSignature(int index) {
		return (Signature) mSignatures.get(index);
	}

	void setDescription(String value) {
		// Dropping the earlier entry leaves one entry per key, holding the latest value. The new
		// entry goes to the end of the log, so it is replayed after any signature entries logged
		// before it.
		removeChange(DocumentProperty.DESCRIPTION);
		mProperties.put(DocumentProperty.DESCRIPTION, value);
		mChanges.add(new ChangeEntry(DocumentProperty.DESCRIPTION, value));
	}

	DocumentUserInformation getDocumentUser() {
		return (DocumentUserInformation) mProperties.get(DOCUMENT_USER);
	}

	DocumentType getDocumentType() {
		return (DocumentType) mProperties.get(DOCUMENT_TYPE);
	}

	void setPassword(String value) {
		removeChange(DocumentProperty.PASSWORD);
		mProperties.put(DocumentProperty.PASSWORD, value);
		mChanges.add(new ChangeEntry(DocumentProperty.PASSWORD, value));
	}

	String getCreatedBy() {
		return (String) mProperties.get(DocumentProperty.CREATED_BY);
	}

	Timestamp getCreatedOn() {
		return (Timestamp) mProperties.get(DocumentProperty.CREATED_ON);
	}

	String getChangedBy() {
		return (String) mProperties.get(DocumentProperty.CHANGED_BY);
	}

	Timestamp getChangedOn() {
		return (Timestamp) mProperties.get(DocumentProperty.CHANGED_ON);
	}

	String getPrintedBy() {
		return (String) mProperties.get(DocumentProperty.PRINTED_BY);
	}

	Timestamp getPrintedOn() {
		return (Timestamp) mProperties.get(DocumentProperty.PRINTED_ON);
	}

	String getPassword() {
		return (String) mProperties.get(DocumentProperty.PASSWORD);
	}

	String getLockedBy() {
		return (String) mProperties.get(DocumentProperty.LOCKED_BY);
	}

	Timestamp getLockedOn() {
		return (Timestamp) mProperties.get(DocumentProperty.LOCKED_ON);
	}

	boolean isVersioning() {
		Boolean value = (Boolean) mProperties.get(DocumentProperty.VERSIONING);
		// A missing value counts as false.
		return value == null ? Boolean.FALSE.booleanValue() : value.booleanValue();
	}

	void setVersioning(boolean value) {
		removeChange(DocumentProperty.VERSIONING);
		mProperties.put(DocumentProperty.VERSIONING, value);
		// The boolean is boxed to Boolean, which is the type that isVersioning casts back to.
		mChanges.add(new ChangeEntry(DocumentProperty.VERSIONING, value));
	}
	
	/**
	 * May return null when the source had no printout information.
	 */
	PrintoutInfo[] getPrintoutInfo() {
		return (PrintoutInfo[]) mProperties.get(DocumentProperty.PRINTOUT_INFO);
	}

}
