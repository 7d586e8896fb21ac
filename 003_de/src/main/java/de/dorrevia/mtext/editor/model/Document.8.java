package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.api.databinding.WritableDataProvider;
import de.dorrevia.mtext.docstore.model.KernelConstants;
import de.dorrevia.mtext.format.DocumentMetadata;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValueParser;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.format.util.UnitConvert;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.MultiProperties;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Document extends AbstractDocumentElement implements Element, IParagraphStyleProvider, BitmapImageData.InlineBarcodeResolver
{
	private ArrayList mSections = new ArrayList();
	private static final Integer ZERO = Integer.valueOf(0);
	private final UndoManager mUndoManager;
	private CommandList mCommands;
	private DocumentName mDocumentName;
	private HashMap mProperties;

	private HashMap mPropertiesSetFromModel;
	private boolean mModified;
	private transient BitmapImageResolver mBitmapResolver;
	private transient BarcodeImageResolver mBarcodeResolver;
	/**
	 * Null until the first signature is inserted.
	 */
	private ArrayList mSignatures;
	private final FontData mDefaultFont;
	private transient IncrementalVisitorHandler mVisitorHandler;
	private transient AbstractDocumentSection mLoadedHeaderInstance;
	private final DocumentUserInformationProvider mUserProvider;
	private EmbeddedObjects mEmbeddedObjects = new EmbeddedObjects();
	private DocumentMetadata mDocumentMetadata;
	private BitmapImageResolverProviderImpl mBitmapImageResolverProvider;
	/**
	 * Undo list size at the last setModified(false). -1 forces isUndoChanged to report a change.
	 */
	private int mUndoListSize = 0;
	private Locale mMetadataLocale;

	public void setBitmapResolver(BitmapImageResolver aBitmapResolver)
	{
		mBitmapResolver = aBitmapResolver;
		// The provider receives mBitmapResolver as it stands after wrapBitmapResolver has run.
		wrapBitmapResolver();
		if (mBitmapImageResolverProvider != null)
		{
			mBitmapImageResolverProvider.setBitmapResolver(mBitmapResolver);
		}
	}

	public BarcodeImageResolver getBarcodeResolver()
	{
		return mBarcodeResolver;
	}

	public void setBarcodeResolver(BarcodeImageResolver aBarcodeResolver)
	{
		mBarcodeResolver = aBarcodeResolver;
	}

	public boolean isSigned()
	{
		if (getSignatureCount() > 0)
		{
			return true;
		}
		return false;
	}

	public int getSignatureCount()
	{
		readLock();
		try
		{
			return mSignatures == null ? 0 : mSignatures.size();
		}
		finally
		{
			readUnlock();
		}
	}

	public Signature getSignature(int aIndex)
	{
		readLock();
		try
		{
			// A document with no signature list reports the same exception type as an index out of
			// range.
			if (mSignatures == null)
			{
				throw new IndexOutOfBoundsException("Document has no signatures");
			}
			return (Signature) mSignatures.get(aIndex);
		}
		finally
		{
			readUnlock();
		}
	}

	public boolean insertSignature(Signature aSignature, boolean aAddUndo)
	{
		if (aAddUndo)
		{
			ArrayList list = new ArrayList();
			list.add(aSignature);
			getUndoManager().addUndo(new UndoInsertSignatures(false, list));
		}
		// New signatures are always inserted at the front of the list.
		return insertSignature(0, aSignature);
	}

	boolean insertSignature(int aBeforeThis, Signature aSignature)
	{
		writeLock();
		try
		{
			if (mSignatures == null)
			{
				mSignatures = new ArrayList();
			}
			mSignatures.add(aBeforeThis, aSignature);
			modified();
			firePartChanged(null);
		}
		finally
		{
			writeUnlock();
		}
		return true;
	}

	public void removeSignatures(boolean aAddUndo)
	{
		writeLock();
		try
		{
			if (mSignatures != null)
			{
				if (aAddUndo)
				{
					// The undo entry gets a copy of the list because the list is cleared next.
					getUndoManager().addUndo(new UndoInsertSignatures(true, (List) mSignatures.clone()));
				}
				mSignatures.clear();
				modified();
				firePartChanged(null);
			}
		}
		finally
		{
			writeUnlock();
		}
	}

	/**
	 * Removes each given signature by equality, without locking, firing events or marking the
	 * document modified.
	 */
	void removeSignatures(List aSignatures)
	{
		if (mSignatures != null)
		{
			int count = aSignatures.size();
			for (int i = 0; i < count; i++)
			{
				mSignatures.remove(aSignatures.get(i));
			}
		}
	}

	public DocumentUserInformation getDocumentUser()
	{
		return mUserProvider != null ? mUserProvider.getCurrent() : null;
	}

	public Object getPropertyValue(DocumentProperty aPropertyName, Object aDefaultValue)
	{
		if (mProperties == null)
		{
			return aDefaultValue;
		}
		Object result = mProperties.get(aPropertyName);
		return result == null ? aDefaultValue : result;
	}

	public boolean isVersioning()
	{
		// A stored VERSIONING value must be a Boolean, or the cast fails.
		Boolean result = (Boolean) getPropertyValue(DocumentProperty.VERSIONING, Boolean.FALSE);
		return result.booleanValue();
	}

	public String getPassword()
	{
		return (String) getPropertyValue(DocumentProperty.PASSWORD, "");
	}

	/**
	 * Sets the passed value as the new value of the passed document
	 * property.
	 * 
	 * This method does not set isModified to true!
	 * 
	 * @param aPropertyName
	 * @param aValue
	 */
	private void setPropertyValue(DocumentProperty aPropertyName, Object aValue)
	{
		// A null value removes the property, and the map is created only when a value must be
		// stored.
		if (aValue == null && mProperties == null)
		{
			return;
		}
		if (mProperties == null)
		{
			mProperties = new HashMap();
		}
		if (aValue == null)
		{
			mProperties.remove(aPropertyName);
		}
		else
		{
			mProperties.put(aPropertyName, aValue);
		}
	}

	public void setPassword(String aPassword, boolean aAddUndo)
	{
		setProperty(DocumentProperty.PASSWORD, aPassword, aAddUndo, false);
	}

	public String getDescription()
	{
		return (String) getPropertyValue(DocumentProperty.DESCRIPTION, "");
	}

	public void setDescription(String aDescription, boolean aAddUndo)
	{
		setProperty(DocumentProperty.DESCRIPTION, aDescription, aAddUndo, false);
	}

	boolean isPropertySetFromModel(DocumentProperty aProperty)
	{
		if (mPropertiesSetFromModel == null)
		{
			return false;
		}
		return mPropertiesSetFromModel.containsKey(aProperty);
	}

	void setPropertySetFromModel(DocumentProperty aProperty, boolean aSetFromModel)
	{
		if (mPropertiesSetFromModel == null)
		{
			if (!aSetFromModel)
			{
				return;
			}
			mPropertiesSetFromModel = new HashMap();
		}
		if (aSetFromModel)
		{
			mPropertiesSetFromModel.put(aProperty, Boolean.TRUE);
		}
		else
		{
			mPropertiesSetFromModel.remove(aProperty);
		}
	}

	public Integer getDefaultLeftInset()
	{
		return (Integer) getPropertyValue(DocumentProperty.DEFAULT_LEFT_INSET, ZERO);
	}

	public Integer getDefaultTopInset()
	{
		return (Integer) getPropertyValue(DocumentProperty.DEFAULT_TOP_INSET, ZERO);
	}

	public Integer getDefaultEscapeOptions()
	{
		return (Integer) getPropertyValue(DocumentProperty.DEFAULT_ESCAPE_OPTIONS, Integer.valueOf(0));
	}

	public boolean isModified()
	{
		return isModified(true);
	}

	public boolean isModified(boolean aUndoListMustHaveChanges)
	{
		if (mDocumentName == null)
		{
			return false;
		}
		// A document without a name is never modified, and a new document name always is.
		// Otherwise mModified counts only when the undo list size differs from the snapshot taken
		// by setModified(false), unless the caller waives that check.
		if (mModified && (!aUndoListMustHaveChanges || isUndoChanged()) || mDocumentName.isNewDocumentName())
		{
			// Document was modified or is a newly created document
			return true;
		}
		return false;
	}

	public boolean isUndoChanged()
	{
		if (mUndoListSize != mUndoManager.getUndoListSize())
		{
			return true;
		}
		return false;
	}

	public void setModified(boolean aModified)
	{
		setModified(aModified, true);
	}

	/**
	 * Marks that an irreversible change was done which does not increase the undo list size.
	 */
	public void irreversibleChangePerformed()
	{
		// -1 differs from any list size, so isUndoChanged stays true until the next
		// setModified(false) takes a new snapshot.
		mUndoListSize = -1;
	}

	public void setModified(boolean aModified, boolean aUndoListMustHaveChanges)
	{
		mModified = aModified;
		checkModified(aUndoListMustHaveChanges);
		if (!aModified)
		{
			// Records the undo list size as the unmodified state and starts a new undo level, so
			// later changes are compared against this point.
			mUndoListSize = mUndoManager.getUndoListSize();
			mUndoManager.newUndoLevel();
		}
	}

	private void modified()
	{
		mModified = true;
		checkModified();
	}

	public void setProperty(DocumentProperty aProperty, Object aValue, boolean aAddUndo)
	{
		writeLock();
		try
		{
			setProperty(aProperty, aValue, aAddUndo, false);
		}
		finally
		{
			writeUnlock();
		}
	}

	/**
	 * The undo entry stores the previous value, or null if it was unset, and is added before the
	 * change. This overload takes no lock of its own.
	 */
	void setProperty(DocumentProperty aProperty, Object aValue, boolean aAdUndo, boolean aSetFromModel)
	{
		if (aAdUndo)
		{
			getUndoManager().addUndo(new UndoSetDocumentProperty(false, aProperty, aValue, getPropertyValue(aProperty, null)));
		}
		modified();
		setPropertyValue(aProperty, aValue);
		setPropertySetFromModel(aProperty, aSetFromModel);
	}

	public FontData getDefaultFont()
	{
		return mDefaultFont;
	}

	/**
	 * Sets the default insets and escape options from the passed global settings,
	 * or fallback defaults if no settings are given.
	 * 
	 * @param aGlobalSettings
	 */
	private void setGlobalSettingsDefaults(GlobalSettings aGlobalSettings)
	{
		// Insets are converted from area lengths to view units. Without settings the insets are 0
		// and the escape options are -1. These calls mark the document modified but add no undo.
		if (aGlobalSettings != null)
		{
			int left = UnitConvert.areaLengthToView(aGlobalSettings.getDefaultTextOffsetLeft());
			setProperty(DocumentProperty.DEFAULT_LEFT_INSET, Integer.valueOf(left), false, false);
			int top = UnitConvert.areaLengthToView(aGlobalSettings.getDefaultTextOffsetTop());
			setProperty(DocumentProperty.DEFAULT_TOP_INSET, Integer.valueOf(top), false, false);
			int escapeOptions = aGlobalSettings.getEscapeSettings();
			setProperty(DocumentProperty.DEFAULT_ESCAPE_OPTIONS, Integer.valueOf(escapeOptions), false, false);
		}
		else
		{
			setProperty(DocumentProperty.DEFAULT_LEFT_INSET, ZERO, false, false);
			setProperty(DocumentProperty.DEFAULT_TOP_INSET, ZERO, false, false);
			setProperty(DocumentProperty.DEFAULT_ESCAPE_OPTIONS, Integer.valueOf(-1), false, false);
		}
	}

	/**
	 * Returns the decimal separator used at the specified position.
	 */
	public char getDecimalSeparator(int aPosition)
	{
		return mCommands.getDecimalSeparator(aPosition);
	}

	public char getThousandSeparator(int aPosition)
	{
		return mCommands.getThousandSeparator(aPosition);
	}

	@Override
	public char getCharacter()
	{
		return 0;
	}

	@Override
	public FontData getFont()
	{
		return getDefaultFont();
	}

	/**
	 * Returns all user defined meta data properties.
	 * 
	 * It is not allowed to modify this set of properties - use
	 * setUserDefinedProperties instead!
	 */
	public MultiProperties getUserDefinedProperties()
	{
		return mDocumentMetadata.getUserDefinedProperties();
	}

	/**
	 * Allows you to set user defined properties to be stored in the document.
	 * 
	 * After you modified the result of getUserDefinedProperties use this method
	 * to set them on the document.
	 * 
	 * You can pass null to remove all properties from the document.
	 * 
	 * @param aUserDefinedProperties
	 */
	public void setUserDefinedProperties(MultiProperties aUserDefinedProperties)
	{
		this.writeLock();
		try
		{
			// The old properties are removed from the command list before the new ones are loaded.
			// Passing null clears everything without marking the document modified.
			this.mCommands.removeUserDefinedProperties(getUserDefinedProperties());
			getUserDefinedProperties().clear();
			if (aUserDefinedProperties != null)
			{
				getUserDefinedProperties().putAll(aUserDefinedProperties);
				this.mCommands.loadUserDefinedProperties(aUserDefinedProperties);
				modified();
			}
		}
		finally
		{
			this.writeUnlock();
		}
	}

	boolean isFreeTextModified()
	{
		MultiProperties props = this.getUserDefinedProperties();
		// Only the exact string "true" counts; a missing property yields false.
		return Boolean.TRUE.toString().equals(props.getProperty("Metadata.Editor.Freetext.Modified"));
	}

	/**
	 * Updating user defined property for the passed data model node instance.
	 * 
	 * However, only update the property if the according data model node is a searchable one!
	 * 
	 * @param aNodeInstance
	 *            the instance of the data model which shall be updated
	 * @param aDataModelNode
	 *            the underlying data model node instance which shall be updated
	 * @param aNewValue
	 *            the new value to set or null to delete
	 */
	void updateUserDefinedProperty(DataModelNodeInstance aNodeInstance, DataModelNode aDataModelNode, String aNewValue)
	{
		updateUserDefinedProperty(mCommands, this.getUserDefinedProperties(), aNodeInstance, aDataModelNode, aNewValue);
	}

	void updateUserDefinedProperty(CommandList aCommands, MultiProperties aUserDefinedProperties, DataModelNodeInstance aNodeInstance, DataModelNode aDataModelNode, String aNewValue)
	{
		// Non-searchable nodes leave both the system fields and the properties untouched.
		if (aDataModelNode.isSearchable())
		{
			String propertyName = aNodeInstance.getMetadataKey();
			String propertyVariableName = CommandList.getUserDefinedPropertyVariable(propertyName);
			if (aDataModelNode.isMultiple())
			{
				int index = aDataModelNode.getInstanceIndex();
				VariableName variableName = VariableName.newVariableName(propertyVariableName, index);
				if (aNewValue == null)
				{
					aCommands.removeFieldByName(variableName.toMTextString());
					// A deleted entry of a multiple node keeps its slot as "", so later indices
					// keep their positions.
					aUserDefinedProperties.setProperty(propertyName, index, "");
				}
				else
				{
					aCommands.setSystemFieldValue(variableName, aNewValue);
					aUserDefinedProperties.setProperty(propertyName, index, aNewValue);
				}
			}
			else
			{
				if (aNewValue == null)
				{
					aCommands.removeFieldByName(propertyVariableName);
					aUserDefinedProperties.resetProperty(propertyName);
				}
				else
				{
					aCommands.setSystemFieldValue(propertyVariableName, aNewValue);
					aUserDefinedProperties.setProperty(propertyName, aNewValue, true);
				}
			}
		}
	}

	/**
	 * Allows a single property to be updated on the user defined document properties.
	 * The change is also written to the according system field.
	 * 
	 * @param aPropertyName
	 *            name of property to update
	 * @param aNewValue
	 *            new value of property or null to delete
	 * @param aAddToUndo
	 *            add this change to the undo log
	 * @param aGroupForward
	 *            add the undo step to the previous undo object
	 * @param aUpdateReformat
	 *            fire the update finished notification after a change
	 * @return false if the value did not change
	 */
	public boolean setUserDefinedProperty(String aPropertyName, String aNewValue, boolean aAddToUndo, boolean aGroupForward, boolean aUpdateReformat)
	{
		boolean fireUpdateFinished = false;
		this.writeLock();
		try
		{
			MultiProperties props = getUserDefinedProperties();

			// Returns false without recording undo when the value is equal, or when it stays
			// absent (null to null).
			String original = props.getProperty(aPropertyName);
			if (original == null)
			{
				if (aNewValue == null)
				{
					return false; // no change
				}
			}
			else if (original.equals(aNewValue))
			{
				return false; // no change
			}

			if (aAddToUndo)
			{
				getUndoManager().addUndo(new UndoSetUserDefinedProperty(false, aPropertyName, original, aNewValue, aGroupForward));
			}

			// The system field cannot hold null, so deleting writes "" there.
			this.mCommands.setSystemFieldValue(CommandList.getUserDefinedPropertyVariable(aPropertyName), aNewValue == null ? "" : aNewValue);

			SetMetadataResult meta = setMetadataValue(aPropertyName, -1, aNewValue);

			// The cached metadata locale is dropped when the document language property changes,
			// so it is not read from the old value.
			if (CommandList.METADATA_DOCUMENT_LANGUAGE_NAME.equalsIgnoreCase(aPropertyName))
			{
				this.mMetadataLocale = null;
			}

			// Only searchable metadata is mirrored into the user defined properties. The document
			// is still marked modified if the model value changed.
			if (meta.isSearchable())
			{
				if (aNewValue == null)
				{
					props.resetProperty(aPropertyName);
				}
				else
				{
					props.setProperty(aPropertyName, aNewValue, true);
				}
			}
			if (meta.isSearchable() || meta.isModified())
			{
				modified();
				if (!isUpdating() && !isLoading())
				{
					fireUpdateFinished = true;
				}
			}
		}
		finally
		{
			this.writeUnlock();
		}
		// The notification is fired after the write lock is released, and never while updating or
		// loading.
		if (aUpdateReformat && fireUpdateFinished)
		{
			fireUpdateFinished();
		}
		// Returns true whenever the value differed, even if no model node changed.
		return true;
	}

	/**
	 * Updates the user defined property at the passed index, adding it to the model
	 * if it does not yet exist.
	 * 
	 * @param aVariableName
	 * @param aIndex
	 * @param aValue
	 * @param aAddToUndo
	 * @param aGroupForward
	 * @param aUpdateReformat
	 */
	boolean setUserDefinedProperty(String aVariableName, int aIndex, String aValue, boolean aAddToUndo, boolean aGroupForward, boolean aUpdateReformat)
	{
		boolean fireUpdateFinished = false;
		this.writeLock();
		try
		{
			Object prev = null;
			if (aAddToUndo)
			{
				MultiProperties props = getUserDefinedProperties();
				String original;
				// An index beyond the existing values is recorded for undo as a previous value of
				// null.
				try
				{
					original = props.getPropertyValue(aVariableName, aIndex);
				}
				catch (IndexOutOfBoundsException e)
				{
					original = null;
				}
				getUndoManager().addUndo(new UndoSetUserDefinedProperty(false, aVariableName, aIndex, original, aValue, aGroupForward));
			}

			this.mCommands.setSystemFieldValue(VariableName.newVariableName(CommandList.getUserDefinedPropertyVariable(aVariableName), aIndex),
					aValue == null ? "" : aValue);

			SetMetadataResult meta = setMetadataValue(aVariableName, aIndex, aValue);

			if (meta.isSearchable())
			{
				MultiProperties props = getUserDefinedProperties();
				prev = props.setProperty(aVariableName, aIndex, aValue);
			}
			if (meta.isSearchable() || meta.isModified())
			{
				modified();
				if (!isUpdating() && !isLoading())
				{
					fireUpdateFinished = true;
				}
			}

			// prev is set only for searchable metadata. Otherwise the result just reports whether
			// a value was given.
			return prev == null ? aValue != null : !prev.equals(aValue);
		}
		finally
		{
			this.writeUnlock();
			// Runs after the unlock; fireUpdateFinished is set only after all model changes have
			// succeeded.
			if (aUpdateReformat && fireUpdateFinished)
			{
				fireUpdateFinished();
			}
		}
	}

	/**
	 * Keys listed here may be set on documents that lack the matching node without raising an
	 * error.
	 */
	private static HashMap<String, DataModelNode.DataModelNodeDataType> AUTO_CREATE_METADATA_NODES = new HashMap<String, DataModelNode.DataModelNodeDataType>();
	static
	{
		AUTO_CREATE_METADATA_NODES.put("Metadata.Editor.Models.Deleted", DataModelNode.DataModelNodeDataType.BOOLEAN);
		AUTO_CREATE_METADATA_NODES.put("Metadata.Editor.Models.Inserted", DataModelNode.DataModelNodeDataType.BOOLEAN);
		AUTO_CREATE_METADATA_NODES.put("Metadata.Editor.Models.Resolved", DataModelNode.DataModelNodeDataType.BOOLEAN);
		AUTO_CREATE_METADATA_NODES.put("Metadata.Editor.Freetext.Modified", DataModelNode.DataModelNodeDataType.BOOLEAN);
	}

	private static final class SetMetadataResult
	{
		private final boolean mSearchable;
		private final boolean mModified;

		public SetMetadataResult(boolean searchable, boolean modified)
		{
			super();
			mSearchable = searchable;
			mModified = modified;
		}

		public boolean isSearchable()
		{
			return mSearchable;
		}

		public boolean isModified()
		{
			return mModified;
		}
	}

	private static final SetMetadataResult NONMODIFIED_NONSEARCHABLE = new SetMetadataResult(false, false);
	private static final SetMetadataResult NONMODIFIED_SEARCHABLE = new SetMetadataResult(true, false);

	/**
	 * Writes a metadata value into the embedded data model nodes for aMetadataKey. A negative
	 * aIndex collapses the key to a single instance. An index past the end appends entries only
	 * when the last node is multiple and has no children. A key with no node is an error if it
	 * carries the metadata property prefix. Otherwise a missing key is reported as searchable but
	 * unchanged.
	 */
	private SetMetadataResult setMetadataValue(String aMetadataKey, int aIndex, String aNewValue)
	{
		DataModelNode.DataModelNodeDataType createDataType = AUTO_CREATE_METADATA_NODES.get(aMetadataKey);
		List<DataModelNodeInstance> dataModels = this.mEmbeddedObjects.findMetadataNodes(aMetadataKey, aIndex);
		// Auto-created keys with no node in the document are ignored quietly, and the caller then
		// treats them as neither searchable nor modified.
		if (dataModels.isEmpty() && createDataType != null)
		{
			return NONMODIFIED_NONSEARCHABLE;
		}
		else if (dataModels.isEmpty())
		{
			if (aMetadataKey.toLowerCase().startsWith(KernelConstants.METADATA_PROPERTY_PREFIX_LOWERCASE))
			{
				throw new MTextFormatException(MTextFormattingErrorType.METADATA_NOT_FOUND, MessageFormat.format("Metadata {0} does not exist in this document.", aMetadataKey),
						MessageFormat.format(Localizator.getMessage("METADATA_NOT_FOUND"), aMetadataKey));
			}
			return NONMODIFIED_SEARCHABLE;
		}

		int cnt = dataModels.size();
		// Every instance after the first is removed from its parent, so a single-valued write
		// leaves exactly one node.
		if (aIndex < 0)
		{
			// keep only the first instance
			for (int i = cnt - 1; i > 0; i--)
			{
				DataModelNodeInstance target = dataModels.get(i);
				target.getParent().remove(target);
				dataModels.remove(i);
			}
			aIndex = 0;
			cnt = 1;
		}
		if (aIndex < cnt)
		{
			// change existing entry
			DataModelNodeInstance target = dataModels.get(aIndex);
			boolean modified = assignProviderValue(target, aNewValue);
			return new SetMetadataResult(target.getNode().isSearchable(), modified);
		}
		else if (cnt > 0)
		{
			// create new entries
			DataModelNodeInstance target = dataModels.get(cnt - 1);
			if (target.getNode().isMultiple() && target.getNode().getChildLength() == 0)
			{
				// Gaps are filled with empty values. For example, with cnt = 2 and aIndex = 4,
				// entries 2 and 3 get "" and entry 4 gets aNewValue.
				for (int i = cnt; i < aIndex + 1; i++)
				{
					WritableDataProvider newNode = target.getParent().createChildFromNode(target.getNode());
					assignProviderValue(newNode, i == aIndex ? aNewValue : "");
				}
				return new SetMetadataResult(target.getNode().isSearchable(), true);
			}
			if (aMetadataKey.toLowerCase().startsWith(KernelConstants.METADATA_PROPERTY_PREFIX_LOWERCASE))
			{
				throw new MTextFormatException(MTextFormattingErrorType.METADATA_NOT_FOUND, MessageFormat.format("Metadata {0} does not exist in this document.", aMetadataKey),
						MessageFormat.format(Localizator.getMessage("METADATA_NOT_FOUND"), aMetadataKey));
			}
			return NONMODIFIED_SEARCHABLE;
		}
		else
		{
			return NONMODIFIED_SEARCHABLE;
		}
	}

	private boolean assignProviderValue(WritableDataProvider target, String aNewValue)
	{
		if (target instanceof DataModelNodeInstance)
		{
			DataModelNode targetNode = ((DataModelNodeInstance) target).getNode();
			// The value is parsed for the node's type before the comparison, so an input that
			// parses to the current value counts as unchanged.
			aNewValue = DataModelNodeValueParser.parse(targetNode, aNewValue);
		}
		if (!aNewValue.equals(target.getValue()))
		{
			target.setValue(aNewValue);
			if (target instanceof DataModelNodeInstance)
			{
				((DataModelNodeInstance) target).setValueModified(true);
			}
			return true;
		}
		return false;
	}

	public void panick()
	{
		writeLock();
		try
		{
			panickNoLocks();
		}
		finally
		{
			writeUnlock();
		}
	}

	/**
	 * Caller must hold the write lock. Resets the cached length and then every section in order.
	 */
	private void panickNoLocks()
	{
		resetCachedLength();
		int cnt = getChildCount();
		for (int i = 0; i < cnt; i++)
		{
			getSection(i).panick();
		}
	}

	/**
	 * Runs through the document to finally call {@link ModelVisitor#handleDocumentEnd(Document, ModelVisitorResult)}
	 * 
	 * @param aHandler
	 * @throws ModelVisitorException
	 */
	public ModelVisitorResult visit(ModelVisitor aHandler) throws ModelVisitorException
	{
		// handleDocumentEnd is always called, even when visiting the children throws. After ABORT
		// its result is ignored and ABORT is returned.
		VisitorHelper visitorHelper = new VisitorHelper();
		ModelVisitorResult result = aHandler.handleDocumentStart(this);
		try
		{
			result = visitorHelper.visitChildren(result, this, aHandler);
		}
		finally
		{
			try
			{
				if (ModelVisitorResult.ABORT.equals(result))
				{
					aHandler.handleDocumentEnd(this, result);
				}
				else
				{
					result = aHandler.handleDocumentEnd(this, result);
				}
			}
			catch (ModelVisitorException ex)
			{
				// rethrowException is called before ex is thrown, so anything it throws takes
				// precedence over ex.
				visitorHelper.rethrowException();
				throw ex;

			}
			catch (RuntimeException ex)
			{
				visitorHelper.rethrowException();
				throw ex;
			}
			visitorHelper.rethrowException();
		}

		return result;
	}

	public int indexOf(Element aElement)
	{
		return mSections.indexOf(aElement);
	}

	IncrementalVisitorHandler getVisitorHandler()
	{
		return mVisitorHandler;
	}

	void setVisitorHandler(IncrementalVisitorHandler aHandler)
	{
		mVisitorHandler = aHandler;
	}

	ModelVisitorResult endVisit(ModelVisitor aVisitor, ModelVisitorResult aCurrentResult) throws ModelVisitorException
	{
		return aVisitor.handleDocumentEnd(this, aCurrentResult);
	}

	ModelVisitorResult startVisit(ModelVisitor aVisitor) throws ModelVisitorException
	{
		return aVisitor.handleDocumentStart(this);
	}

	boolean isLoadingHeaderInstance()
	{
		if (mLoadedHeaderInstance != null)
		{
			return true;
		}
		return false;
	}

	public void setLoadingHeaderInstance(AbstractDocumentSection aHeaderInstance)
	{
		mLoadedHeaderInstance = aHeaderInstance;
	}

	private static final String EMBEDED_IMAGES = "images";
	/**
	 * Yields "/images/"; the models folder below likewise yields "/models/".
	 */
	public static final String EMBEDDED_IMAGES_FOLDER = "/" + EMBEDED_IMAGES + "/";
	private static final String EMBEDDED_MODELS = "models";
	public static final String EMBEDDED_MODELS_FOLDER = "/" + EMBEDDED_MODELS + "/";
}
