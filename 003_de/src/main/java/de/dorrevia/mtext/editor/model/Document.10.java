package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.editor.KeyValuePair;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.editor.model.prop.PropertyValueContextProvider;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.format.DocumentMetadata;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjectsResourceProvider;
import de.dorrevia.mtext.resource.DocumentName;

import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Document extends AbstractDocumentElement implements Element, IParagraphStyleProvider, BitmapImageData.InlineBarcodeResolver {
	/**
	 * edit and editModel have no AllowedOperation; explain and attachments map to their own
	 * operation.
	 */
	public enum ProtectionCheckType {
		edit {
			@Override
			AllowedOperation getCheck() {
				return null;
			}
		},
		explain {
			@Override
			AllowedOperation getCheck() {
				return AllowedOperation.EXPLAIN;
			}
		},
		editModel {
			@Override
			AllowedOperation getCheck() {
				return null;
			}
		},
		attachments {
			@Override
			AllowedOperation getCheck() {
				return AllowedOperation.ATTACHMENTS;
			}
		},
		;
		abstract AllowedOperation getCheck();
	}
	
	/**
	 * List of all sections
	 */
	private ArrayList mSections = new ArrayList();
	private IInternalDebugger mDebugger;

	/**
	 * List of all commands in the document
	 */
	private CommandList mCommands;
	
	/**
	 * List of all models found in the document
	 */
	private final ModelList mModels;
	
	private final InsertionPointList mInsertionPoints = new InsertionPointList();
	
	private final SortedObjectList<CommandPlainText> mPlainTextCommands = new SortedObjectList<CommandPlainText>();
	
	private transient BitmapImageResolver mBitmapResolver;
	private transient AbstractDocumentSection mLoadedHeaderInstance;
	private transient CommandFactory mCommandFactory;
	private final ParagraphStyleManager mStyles = new ParagraphStyleManager();
	private final DocumentUserInformationProvider mUserProvider;
	private DataProviderManager mDataProviderManager;
	private FormattingErrorContext mErrorContext;
	private EmbeddedObjects mEmbeddedObjects = new EmbeddedObjects();
	private DocumentMetadata mDocumentMetadata;
	private IInternalDebugger.IDebugContext mDebugContext;
	private SerialDef mSerialDef;
	private List<DelayedVariable> mDelayedVariables = new ArrayList<DelayedVariable>();
	private BitmapImageResolverProviderImpl mBitmapImageResolverProvider;
	private HashMap<String, StyleDisplayInfo> mStyleDisplayNames;
	private PropertyValueContextProvider mPropertyValueContextProvider;
	
	/**
	 * Set of names of embedded images used in document.
	 */
	private final Set<DocumentName> mUsedEmbeddedImages = new HashSet<DocumentName>();
	/**
	 * Names of all header variables found in document.
	 */
	private final Set<String> mHeaderVariables = new HashSet<String>();
	
	private final Set<String> mHeaderDataProviders = new HashSet<String>();
	
	private List<UsesDef> mUsesDefs = new ArrayList<UsesDef>();
	private List<ScriptDef> mScriptDefs = new ArrayList<ScriptDef>();

	private SectionLayoutManager mSectionLayoutManager = new SectionLayoutManager();

	ParagraphStyle defineStyle(ParagraphStyle parent, String name, boolean modelGenerated, int postition) throws ParagraphStyleManager.ParagraphStyleAlreadyExists {
		writeLock();
		try {		
			return mStyles.createStyle(parent, name, modelGenerated, postition);
		}
		finally {
			writeUnlock();
		}
	}
	
	@SuppressWarnings("rawtypes")
	public ParagraphStyle defineStyle(ParagraphStyle parent, String name, ParagraphAlign align, List tabStops, HashMap properties) {
		return defineStyle(parent, name, align, tabStops, properties, false, 0);
	}

	@SuppressWarnings("rawtypes")
	ParagraphStyle defineStyle(ParagraphStyle parent, String name, ParagraphAlign align, List tabStops, HashMap properties, boolean modelGenerated, int position) {
		writeLock();
		try {
			modified();
			return mStyles.createStyle(parent, name, align, tabStops, properties, modelGenerated, position);
		}
		finally {
			writeUnlock();
		}
	}

	ParagraphStyle defineStyle(ParagraphStyle.ParagraphStyleValues style) {
		writeLock();
		try {
			modified();
			return style.create(mStyles);
		}
		finally {
			writeUnlock();
		}
	}
	
	void clearStyles() {
		writeLock();
		try {
			modified();
			mStyles.clear();
			mSectionLayoutManager = new SectionLayoutManager();
			// With the map gone, getStyleDisplayInfo falls back to uncached infos until
			// setStyleDisplayInfo creates a new map.
			mStyleDisplayNames = null;
		}
		finally {
			writeUnlock();
		}
	}

	@Override
	public Iterator<ParagraphStyle> getStyles() {
		return mStyles.getStyles();
	}
	
	public CommandFactory getCommandFactory() {
		return this.mCommandFactory;
	}
	
	public DocumentUserInformationProvider getUserProvider() {
		return mUserProvider;
	}
	
	public DataProviderManager getDataProviderManager() {
		return mDataProviderManager;
	}
	
	public void setDataProviderManager(DataProviderManager manager) {
		mDataProviderManager = manager;
	}

	/**
	 * Add a format error to the current formatting context.
	 */
	public void addError(MTextFormatException ex) {
		if (mErrorContext != null) {
			mErrorContext.addError(ex);
		}
	}

	public void addError(MTextFormatException ex, boolean callErrorModel) {
		if (mErrorContext != null) {
			mErrorContext.addError(ex, callErrorModel);
		}
	}

	FormattingErrorContext getErrorContext() {
		return mErrorContext;
	}

	void setErrorContext(FormattingErrorContext errorContext) {
		mErrorContext = errorContext;
	}

	/**
	 * Adds a data provider to the list of embedded objects
	 * and registers provider with provider manager
	 */
	public void addDataProvider(DataProvider provider) {
		writeLock();
		try {
			mEmbeddedObjects.addDataProvider(provider);
			mDataProviderManager.addDataProvider(provider.getName(), provider);
		}
		finally {
			writeUnlock();
		}
	}
	
	/**
	 * Get a data provider 
	 */
	public DataProvider getDataProvider(String name) {
		readLock();
		try {
			return mDataProviderManager.getDataProvider(0, name, mCommands, null);
		}
		finally {
			readUnlock();
		}
	}

	/**
	 * Puts the embedded objects in front of the resolver's resource provider and relays the
	 * resolver that setResourceProvider returns to the image resolver provider. The embedded image
	 * cache is cleared even when there is no resource provider.
	 */
	private void wrapBitmapResolver() {
		if (mBitmapResolver != null) {
			IResourceProvider resourceProvider = mBitmapResolver.getResourceProvider();
			if (resourceProvider != null) {
				resourceProvider = wrapResourceProvider(resourceProvider);
				// The base is an "mtx:" URI with forward slashes, e.g. a base of "a\b" gives
				// "mtx:a/b".
				String base = "mtx:" + getBase().toMTextString(true).replace("\\", "/");
				mBitmapResolver = mBitmapResolver.setResourceProvider(base, resourceProvider);
				if (mBitmapImageResolverProvider != null) {
					mBitmapImageResolverProvider.setBitmapResolver(mBitmapResolver);
				}
			}
			mBitmapResolver.clearEmbededImages();
		}		
	}

	public IResourceProvider getResourceProvider() {
		return mBitmapResolver == null ? null : mBitmapResolver.getResourceProvider();
	}
	
	/**
	 * Returns the provider unchanged when it already serves the current embedded objects, so
	 * repeated calls do not stack wrappers. Otherwise embedded entries are looked up first and the
	 * given provider second.
	 */
	public IResourceProvider wrapResourceProvider(IResourceProvider resourceProvider) {
		if (resourceProvider instanceof EmbeddedObjectsResourceProvider &&
				((EmbeddedObjectsResourceProvider)resourceProvider).getEmbeddedObjects() == mEmbeddedObjects) {
			return resourceProvider;
		}
		EmbeddedObjectsResourceProvider provider = new EmbeddedObjectsResourceProvider(mEmbeddedObjects);
		return ResourceProviderDecorator.decorate(provider, resourceProvider, ResourceProviderDecorator.DecorateMode.FIRST);
	}
	
	public void readEmbeddedObjects(SourceContent content) {
		EmbeddedObjects embeddedObjects = content.getEmbeddedObjects();
		setEmbeddedObjects(embeddedObjects);
	}
	
	/**
	 * Old providers are unregistered before the field is replaced, because afterwards the old set
	 * can no longer be reached. The argument must not be null, since its providers are iterated.
	 */
	public void setEmbeddedObjects(EmbeddedObjects embeddedObjects) {
		writeLock();
		try {
			// First clear old providers
			if (mEmbeddedObjects != null) {
				for (DataProvider provider : mEmbeddedObjects.getDataProvidersIterable()) {
					mDataProviderManager.removeProvider(provider.getName(), provider);
				}
			}
			// Set new embedded objects
			mEmbeddedObjects = embeddedObjects;
			// The resolver must be rewrapped for the new object set, or embedded images would
			// still resolve from the previous one.
			wrapBitmapResolver();

			// now add new providers 
			for (DataProvider provider : mEmbeddedObjects.getDataProvidersIterable()) {
				// clear the validation handler of the loaded provider before registering it
				mDataProviderManager.clearValidationHandler(provider);
				mDataProviderManager.addDataProvider(provider.getName(), provider);
			}
		}
		finally {
			writeUnlock();
		}
	}

	public void writeEmbeddedObjects(SourceContent result) {
		readLock();
		try {
			result.setEmbeddedObjects(mEmbeddedObjects);
		}
		finally {
			readUnlock();
		}
	}
	
	public EmbeddedObjects getEmbeddedObjects() {
		return mEmbeddedObjects;
	}

	public InputStream getEmbeddedImage(String name) {
		readLock();
		try {
			String entry = normalizeImageEntryName(name);
			return getEmbeddedObject(entry);
		}
		finally {
			readUnlock();
		}
	}
	
	public InputStream getEmbeddedObject(String name)  {
		readLock();
		try {
			return mEmbeddedObjects.getEntryStream(name);
		}
		finally {
			readUnlock();
		}
	}
	
	public boolean isImageEmbedded(String name) {
		readLock();
		try {
			String entry = normalizeImageEntryName(name);
			return mEmbeddedObjects.hasEntry(entry);
		}
		finally {
			readUnlock();
		}
	}
	
	/**
	 * Turns an image reference into an entry name under "/images/". The "\embedded" and "\library"
	 * prefixes are matched before backslashes are converted, so only their backslash forms are
	 * stripped. Examples: "~\images\logo.png" gives "/images/logo.png"; "logo.png" and
	 * "//logo.png" both give "/images/logo.png". A null name throws.
	 */
	private String normalizeImageEntryName(String name) {
		if (name.startsWith("\\embedded")) {
			name = name.substring("\\embedded".length());
		}
		if (name.startsWith("\\library")) {
			name = name.substring("\\library".length());
		}
		name = name.replace('\\', '/');
		if (name.startsWith("~")) {
			name = name.substring(1);
		}

		if (name.startsWith("/images/")) {
			return name;
		}
		else {
			while (name.startsWith("/")) {
				name = name.substring(1);
			}
			return "/images/"+name;
		}
	}
	
	public Iterator<String> getEmbeddedImageNames() {
		readLock();
		try {
			ArrayList<String> result = new ArrayList<String>();
			Iterator<String> names = mEmbeddedObjects.getEntryNames();
			while (names.hasNext()) {
				String next = names.next();
				// Only entries under "/images/" are listed, with that prefix removed:
				// "/images/logo.png" gives "logo.png". The result is a copy, so it stays valid
				// after the lock is released.
				if (next.startsWith("/images/")) {
					result.add(next.substring("/images/".length()));
				}
			}
			return result.iterator();
		}
		finally {
			readUnlock();
		}
	}

	public Iterator<String> getEmbeddedObjectNames() {
		readLock();
		try {
			return mEmbeddedObjects.getEntryNames();
		}
		finally {
			readUnlock();
		}
	}

	/**
	 * Unlike addToEmbeddedImages, this overwrites an existing entry of the same name instead of
	 * choosing a new one. It returns the reference form, e.g. "logo.png" gives
	 * "~\images\logo.png". The input stream is closed.
	 */
	public String setEmbeddedImage(String name, InputStream data) throws IOException {
		String entry = normalizeImageEntryName(name);
		ByteArrayInputOutputStream stream = new ByteArrayInputOutputStream();
		stream.readFrom(data);
		data.close();
		mEmbeddedObjects.setEntry(entry, stream.toByteArray());
		BitmapImageResolver bitmapResolver = getBitmapResolver();
		if (bitmapResolver != null) {
			// Cached images must be dropped, or the resolver could keep serving the old bytes for
			// this name.
			bitmapResolver.clearEmbededImages();
		}
		return "~\\"+entry.substring(1).replace('/', '\\');
	}
	
	public boolean removeEmbeddedImage(String name) {
		// The name is normalized first; removeEmbeddedObject takes the raw entry name.
		String entry = normalizeImageEntryName(name);
		return removeEmbeddedObject(entry);
	}
	
	public boolean removeEmbeddedObject(String name) {
		return mEmbeddedObjects.removeEntry(name);
	}
	
	public void insertEmbeddedModel(String modelName, byte[] data) {
		// Overwrites an existing model of the same name; no free name is searched for.
		mEmbeddedObjects.setEntry("/models/"+modelName, data);
	}

	public int insertEmbeddedImage(int position, String imageName, InputStream imageData, ImagePropertyMap props, boolean undoable) throws IOException {
		String embeddedResourceName = addToEmbeddedObjects(imageName, "/images/", imageData);
		return insertImage(position, new BitmapImageData(embeddedResourceName), -1, -1, props, false, undoable, false, false);
	}
	
	public int insertEmbeddedInlineImage(int position, FontData font, String imageName, InputStream imageData, InlineImageProperties props, boolean undoable) throws IOException {
		String embeddedResourceName = addToEmbeddedObjects(imageName, "/images/", imageData);
		if (props == null) {
			props = new InlineImageProperties();
		}
		// Any URL already in the properties is replaced by the new embedded resource. Passing null
		// properties gets a fresh set.
		props.set(InlineImageProperties.URL, InlineImageProperties.URL.createValue(embeddedResourceName));
		return insertInlineImage(position, font, props, null, undoable);
	}
	
	public String addToEmbeddedImages(String imageName, InputStream imageData) throws IOException {
		return addToEmbeddedObjects(imageName, "/images/", imageData);
	}
	
	/**
	 * Stores the data under a fresh name in the given folder and returns the "~\images\..."
	 * reference to it. The name is NFC-normalized first, so composed and decomposed spellings of
	 * the same name map to one entry. The input stream is always closed. The returned reference
	 * always uses the "~\images\" prefix, whatever folder was passed.
	 */
	private String addToEmbeddedObjects(String imageName, String imageNameFolder, InputStream imageData) throws IOException {
		String embeddedResourceName = Normalizer.normalize(imageName, Normalizer.Form.NFC);
		int counter = 1;
		int dotIndex = embeddedResourceName.lastIndexOf('.');
		String suffix = "";
		String original = embeddedResourceName;
		if (dotIndex > -1) {
			suffix = embeddedResourceName.substring(dotIndex);
			original = embeddedResourceName.substring(0, dotIndex);
		}
		// On a clash a counter goes before the extension: with "logo.png" taken, the next tries
		// are "logo1.png", then "logo2.png". A name without a dot gets the counter at the end, as
		// in "logo1".
		while (mEmbeddedObjects.hasEntry(EmbeddedObjects.toEntryName(imageNameFolder+embeddedResourceName))) {
			embeddedResourceName = original+counter++ + suffix;
		}
		ByteArrayInputOutputStream stream = new ByteArrayInputOutputStream();
		stream.readFrom(imageData);
		imageData.close();
		String entryName = EmbeddedObjects.toEntryName(imageNameFolder+embeddedResourceName);
		mEmbeddedObjects.setEntry(entryName, stream.toByteArray());
		embeddedResourceName = "~\\images\\"+embeddedResourceName;
		BitmapImageResolver bitmapResolver = getBitmapResolver();
		if (bitmapResolver != null) {
			bitmapResolver.clearEmbededImages();
		}
		embeddedResourceName = embeddedResourceName.replace('/', '\\');
		return embeddedResourceName;
	}
	
	/**
	 * Checks if the document has editable text. If not, a paragraph is reset to
	 * not loaded and initial.
	 */
	public void ensureEditable() {
		ModelMarkInfo lastModel = mModels.getLastModel();
		// Searches for non-blank text from 0 to getLength() - 1, so an empty document counts as
		// not editable.
		boolean isEditable = containsNonBlankText(0, getLength() - 1, false);
		if (!isEditable) {
			if (lastModel != null) {
				ModelStartMark modelStartMark = lastModel.getModelStart();
				if (modelStartMark != null && modelStartMark.isImplicitlyInserted()
						&& ElementPosition.LAST.equals(modelStartMark.requiredPosition())) {
					// use the paragraph of the implicitly inserted last model start
					Paragraph p = (Paragraph) modelStartMark.getParent();
					if (!isInsideProtectedSection(p.getStartOffset(), ProtectionCheckType.edit)) {
						p.setLoaded(false);
						p.setInitial(true);
					}
					return;
				}
			}
			// otherwise use the last paragraph found, searching sections from the end
			for (int i = mSections.size() - 1; i >= 0; i--) {
				AbstractDocumentSection section = getSection(i);
				for (int j = section.getChildCount() - 1; j >= 0; j--) {
					Element child = section.getChild(j);
					if (child instanceof Paragraph) {
						((Paragraph) child).setLoaded(false);
						((Paragraph) child).setInitial(true);
						return;
					}
				}
			}
		}
	}
	
	public void setDocumentMetadata(DocumentMetadata docMetadata) {
		// Stores a copy, so later changes to the caller's object do not reach the document. Null
		// clears the metadata.
		mDocumentMetadata = docMetadata == null ? null : (DocumentMetadata)docMetadata.clone();
	}
	
	public DocumentMetadata getDocumentMetadata() {
		return mDocumentMetadata;
	}
	
	/**
	 * Get the debugger for a document.
	 * 
	 * @return debugger for document.
	 */
	IInternalDebugger getDebugger() {
		return mDebugger;
	}
	
	void setDebugger(IInternalDebugger debugger) {
		mDebugger = debugger;
	}

	IInternalDebugger.IDebugContext getDebugContext() {
		return mDebugContext;
	}
	
	void setDebugContext(IInternalDebugger.IDebugContext debugContext) {
		mDebugContext = debugContext;
	}
	
	/**
	 * Get full keys definition of document
	 * 
	 * @return Iterator of KeyValuePair instances.
	 */
	public Iterator<KeyValuePair> getKeys() {
		return getKeys(null, 0, getEndOffset(), false).iterator();
	}
	/**
	 * Get the keys defined in the given range, optionally restricted to a scope.
	 * 
	 * @return KeyValuePair instances. 
	 */
	public Iterable<KeyValuePair> getKeys(KeyValuePair.KeyScope scope, int fromPosition, int toPosition, boolean emptyBackPage) {
		readLock();
		try {
			List<KeyValuePair> result = new ArrayList<KeyValuePair>();
			List<CommandKey> commands = mCommands.findKeyCommands(fromPosition, toPosition, emptyBackPage);
			Iterator<CommandKey> iterator = commands.iterator();
			while (iterator.hasNext()) {
				final CommandKey keyCommand = iterator.next();
				// A null scope returns the keys of every scope.
				if (scope != null && !scope.equals(keyCommand.getKeyValuePair().getScope())) {
					continue;
				}
				result.add(keyCommand.getKeyValuePair());
			}
			return result;
		}
		finally {
			readUnlock();
		}
	}
	
	public void setSerialDef(SerialDef serialDef) {
		mSerialDef = serialDef;
	}
	
	public SerialDef getSerialDef() {
		return mSerialDef;
	}
	
	/**
	 * Sets the "break before" property of a table row while holding the write lock.
	 */
	public void setTableRowBreakBefore(TableRow row, BreakType value, boolean undoable) {
		writeLock();
		try {
			row.setBreakBefore(value, undoable);
			modified();
		}
		finally {
			writeUnlock();
		}
	}

	public PropertyValueContextProvider getPropertyValueContextProvider() {
		return mPropertyValueContextProvider;
	}

	public void setPropertyValueContextProvider(PropertyValueContextProvider propertyValueContextProvider) {
		mPropertyValueContextProvider = propertyValueContextProvider;
		// Only sections present at this point get the provider, and only DocumentSection
		// instances.
		for (int i = 0; i < mSections.size(); i++) {
			AbstractDocumentSection section = getSection(i);
			if (section instanceof DocumentSection) {
				((DocumentSection)section).getProperties().setContextProvider(propertyValueContextProvider);
			}
		}
	}
		
	/**
	 * Inserts a key command with the specified key data.
	 * @return the number of inserted commands.
	 */
	public int insertKeyCommand(int position, FontData font, KeyValuePair keyValue) {
		Command cmd = null;
		writeLock();
		try {
			AbstractDocumentPart part = getPartAtPosition(position);
			// Returns 0 when no part covers the position, and in that case the document is not
			// marked modified.
			if (part == null) {
				return 0;
			}
			modified();
			cmd = new CommandKey(part, font, keyValue);
			part.insertCommand(position, cmd, font);
		}
		finally {
			writeUnlock();
		}
		return 1;
	}


	public void delayedVariableAdded(DelayedVariable result) {
		mDelayedVariables.add(result);
		// A page header instance of a document maintains its own list of DelayedVariable nodes
		if (mLoadedHeaderInstance != null && (mLoadedHeaderInstance instanceof AbstractPageHeaderInstance)) {
			((AbstractPageHeaderInstance)mLoadedHeaderInstance).delayedVariableAdded(result);
		}
	}
	
	public void resetDelayedVariables() {
		Iterator iterator = mDelayedVariables.iterator();
		while (iterator.hasNext()) {
			DelayedVariable var = (DelayedVariable)iterator.next();
			var.reset();
		}
	}
	
	public StyleDisplayInfo getStyleDisplayInfo(String styleName) {
		readLock();
		try {
			// Without a map every call builds a new, uncached info, and only for "default" it
			// returns null.
			if (mStyleDisplayNames == null) {
				if ("default".equalsIgnoreCase(styleName)) {
					return null;
				}
				return new StyleDisplayInfo(styleName);
			}
			StyleDisplayInfo result = mStyleDisplayNames.get(styleName);
			// The containsKey check keeps an explicitly stored null mapping, so such a style is
			// not given a generated entry. "default" never gets one, in any letter case.
			if (result == null && !mStyleDisplayNames.containsKey(styleName) && !"default".equalsIgnoreCase(styleName)) {
				result = new StyleDisplayInfo(styleName);
				mStyleDisplayNames.put(styleName, result);
			}
			return result;
		}
		finally {
			readUnlock();
		}
	}
	
	public void setStyleDisplayInfo(String styleName, StyleDisplayInfo info) {
		writeLock();
		try {
			if (mStyleDisplayNames == null) {
				mStyleDisplayNames = new HashMap<String, StyleDisplayInfo>();
			}
			mStyleDisplayNames.put(styleName, info);
		}
		finally {
			writeUnlock();
		}
	}
	
	HashMap<String, StyleDisplayInfo> getStyleDisplayNames() {
		return mStyleDisplayNames;
	}
	
	/**
	 * Get set of used embedded images.
	 */
	public Set<DocumentName> getUsedEmbeddedImages() {
		// Returns the live set, not a copy.
		return mUsedEmbeddedImages;
	}
	
	public void addHeaderVariables(List<String> variableNames) {
		for (String name : variableNames) {
			// Names starting with "*MT-Metadata." in any letter case are never recorded as header
			// variables.
			if (name.regionMatches(true, 0, "*MT-Metadata.", 0, "*MT-Metadata.".length())) {
				continue;
			}
			// The command check runs only once per name and is skipped while there is no command
			// list, but the name is still recorded.
			if (mCommands != null && !mHeaderVariables.contains(name)) {
				mCommands.checkHeaderVariableCommand(name);
			}
			mHeaderVariables.add(name);
		}
	}
	
	public void addHeaderDataProviders(List<String> dataProviderNames) {
		mHeaderDataProviders.addAll(dataProviderNames);
	}
	
	public Set<String> getHeaderVariables() {
		return mHeaderVariables;
	}
	
	public Set<String> getHeaderDataProviders() {
		return mHeaderDataProviders;
	}		
	
	public InsertionPointRange getInsertionPointAt(int documentPosition) {
		readLock();
		try {
			return mInsertionPoints.getInsertionPointAt(documentPosition);
		}
		finally {
			readUnlock();
		}
	}

	void insertionPointRemoved(InsertionPoint ip) {
		mInsertionPoints.remove(ip);
	}
	
	void plainTextCommandRemoved(CommandPlainText cmd) {
		mPlainTextCommands.remove(cmd);
	}
	
	void plainTextCommandInserted(CommandPlainText cmd) {
		mPlainTextCommands.add(cmd);
	}
	
	public void addUsesDef(UsesDef usesDef) {
		mUsesDefs.add(usesDef);
	}
	
	public void clearUsesDefs() {
		mUsesDefs.clear();
	}
	
	public List<UsesDef> getUsesDefs() {
		return mUsesDefs;
	}
	
	public void addScriptDef(ScriptDef scriptDef) {
		mScriptDefs.add(scriptDef);
	}
	
	public void clearScriptDefs() {
		mScriptDefs.clear();
	}
	
	public List<ScriptDef> getScriptDefs() {
		return mScriptDefs;
	}

	
}
