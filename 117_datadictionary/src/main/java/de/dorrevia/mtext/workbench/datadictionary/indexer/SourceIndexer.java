/*
 * Maintains a Lucene index of model dependencies in the plugin's state location, answers queries
 * over it, and passes variable lookups to a variable index supplied by an extension factory. The
 * constructor collects handler factories from the extension registry and checks whether the
 * on-disk index is usable and current. It then wires parse handlers into a SourceParser and hooks
 * a ChangesWatcher into the workspace, so that a ParseRequestor can feed parse results back. Parse
 * results arrive as pending writes, deletions and compare items under one lock. flush reconciles
 * them against an open reader, commits the deletions by closing that reader, then appends
 * documents with a fresh writer. Queries take a SourceIndexHandle wrapping an IndexReader, or open
 * a searcher on the directory when the handle is null.
 */
package de.dorrevia.mtext.workbench.datadictionary.indexer;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.model.UsesInstance;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.IModelSourceIndexer;
import de.dorrevia.mtext.workbench.common.SourceIndexHandle;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.syntax.UsesData;
import de.dorrevia.mtext.workbench.datadictionary.DataDictionary;
import de.dorrevia.mtext.workbench.datadictionary.IVariableIndex;
import de.dorrevia.mtext.workbench.datadictionary.api.DictionaryVariableBase;
import de.dorrevia.mtext.workbench.datadictionary.changeswatcher.ChangesWatcher;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Hit;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockObtainFailedException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

@SuppressWarnings("deprecation")
public class SourceIndexer implements IModelSourceIndexer {
	
	/**
	 * Preference keys recording the index version and the sorted indexed resource types the index
	 * was built with; checkDependencyIndex compares both against the current values.
	 */
	private static final String DATA_DICTIONARY_INDEX_VERSION = "DataDictionaryIndexVersion"; //$NON-NLS-1$
	private static final String DATA_DICTIONARY_INDEXED_TYPES = "IndexedTypes"; //$NON-NLS-1$
	
	/**
	 * Variable index from the first factory that returns one; it stays null if no factory does,
	 * and the variable query methods delegate to it.
	 */
	private IVariableIndex mVariableindex = null;
	
	/**
	 * increase CURRENT_INDEX_VERSION every time any change impacting the index is done
	 */
	private static final int CURRENT_INDEX_VERSION = 28;

	private SourceParser parser;
	
	private ChangesWatcher changesWatcher;
	
	/**
	 * Receives change notifications from the watcher and drives the parser; it begins work only
	 * when start() is called.
	 */
	private ParseRequestor requestor;
	
	private List<IndexChangeListener> mIndexChangeListeners;

	/**
	 * Lucene Index for model dependencies
	 */
	private static final String DEPENDENCIES_INDEX_DIRECTORY = "model.dependencies.index"; //$NON-NLS-1$

	/**
	 * Path to model which is referenced 
	 */
	public static final String RESOURCE_PATH_FIELD_NAME = "path"; //$NON-NLS-1$
	
	/**
	 * Referenced models
	 */
	public static final String REFERENCE_FIELD_NAME = "reference"; //$NON-NLS-1$

	/**
	 * Relative Referenced models
	 */
	public static final String RELATIVE_REFERENCE_FIELD_NAME = "relativeReference"; //$NON-NLS-1$

	/**
	 * Key used to store the "uses" information
	 */
	static final String USES_COMMAND = "usesCommand"; //$NON-NLS-1$
	
	/**
	 * Set when the dependency index is missing, corrupt, stale or recreated. The constructor reads
	 * it to decide on indexAll and passes it to each factory when its handlers are registered;
	 * openWriter and indexAll also write it.
	 */
	boolean mIndexAll;

	/**
	 * Documents queued for appending by the next flush.
	 */
	private List<Document> mWriteDocuments = new ArrayList<Document>();

	/**
	 * Path terms whose documents the next flush deletes through the search reader.
	 */
	private List<Term> mDeleteTerms = new ArrayList<Term>();
	
	/**
	 * Freshly parsed documents to check against their indexed version in the next flush; a later
	 * put for the same file replaces the earlier document.
	 */
	private Map<IFile, Document> mCompareItems = new HashMap<IFile, Document>();

	/**
	 * Guards all three pending collections; producers add under it, and flush swaps them out under
	 * it.
	 */
	private final Object mPendingLock = new Object();

	public SourceIndexer() {
		mIndexChangeListeners = new ArrayList<IndexChangeListener>();
		mIndexAll = false;
		
		// Resource types from every factory are added before checkDependencyIndex runs, because
		// that check compares the sorted set with the stored preference. If they were added later,
		// the set written by indexAll would never match the set checked, and every start would
		// reindex.
		List<SourceIndexHandlerFactory> factories = getFactories(); 
		for (SourceIndexHandlerFactory factory : factories) {
			WorkbenchResourceType[] indexedResourceTypes = factory.indexedResourceTypes();
			if (indexedResourceTypes != null) {
				DataDictionary.INDEXED_RESOURCE_TYPES.addAll(Arrays.asList(indexedResourceTypes));
			}
		}
		
		// check if model dependencies index is available an a consistent state
		// if it is corrupted or missing,
		// it must be a new full index creation
		checkDependencyIndex();
		// An IOException during setup is logged, and the rest of the wiring is skipped.
		try {
			parser = new SourceParser();
			// The dependencies handler is registered first and shared with every factory and
			// built-in handler below, which report through it.
			ModelDependenciesHandler modelDependenciesHandler = new ModelDependenciesHandler(this);
			parser.addSourceParserHandler(modelDependenciesHandler);
			for (SourceIndexHandlerFactory factory : factories) {
				// Factories see mIndexAll as set by checkDependencyIndex; only the first non-null
				// variable index is kept, and later ones are logged and ignored.
				IVariableIndex variableIndex = factory.registerHandlers(parser, modelDependenciesHandler, mIndexAll);
				if (variableIndex != null) {
					if (mVariableindex != null) {
						CommonPlugin.logError(SourceIndexer.class, "Variable index already defined."); //$NON-NLS-1$
						continue;
					}
					mVariableindex = variableIndex;
				}
			}
			// A newly created variable index holds no data yet, so it forces a full reindex as
			// well.
			if (mVariableindex != null && mVariableindex.isNew()) {
				mIndexAll = true;
			}
			parser.addSourceParserHandler(new ProjectConfigurationHandler(modelDependenciesHandler));
			parser.addSourceParserHandler(new DataMappingHandler(modelDependenciesHandler));
			parser.addSourceParserHandler(new DataModelHandler(modelDependenciesHandler));
			parser.addSourceParserHandler(new ConfigurationDependenciesHandler(modelDependenciesHandler));
			parser.addSourceParserHandler(new JavaScriptHandler(modelDependenciesHandler));

			// The watcher receives workspace resource changes and forwards them to the requestor;
			// it is also the runnable that indexAll executes for a full rebuild.
			changesWatcher = new ChangesWatcher();
			ResourcesPlugin.getWorkspace().addResourceChangeListener(changesWatcher);
			requestor = new ParseRequestor(parser, this, mVariableindex);
			changesWatcher.addResourceChangeListener(requestor);
			
			// Runs last, so the watcher and requestor exist before the asynchronous rebuild
			// executes the watcher.
			if (mIndexAll) {
				indexAll();
			}
		}
		catch(IOException ex)
		{
			DataDictionary.logError(getClass(), "Error initializing variable index. " +  ex.getLocalizedMessage(), ex); //$NON-NLS-1$
		}
	}
	
	/**
	 * Instantiates the class attribute of each configuration element contributed to the factory
	 * extension point. An element that fails to load is logged with its contributor's name and
	 * skipped, so the result may be empty.
	 */
	private List<SourceIndexHandlerFactory> getFactories() {
		ArrayList<SourceIndexHandlerFactory> result = new ArrayList<SourceIndexHandlerFactory>();
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint point = registry.getExtensionPoint("de.dorrevia.mtext.workbench.datadictionary.sourceIndexHandlerFactory");  //$NON-NLS-1$
		IExtension[] extensions = point.getExtensions();
		for (int i = 0; i < extensions.length; i++)
		{
			IConfigurationElement[] elements = extensions[i].getConfigurationElements();
			for (int j = 0; j < elements.length; j++)
			{
	            String contributorName = elements[j].getContributor().getName();
				try
				{
					result.add((SourceIndexHandlerFactory) elements[j].createExecutableExtension("class")); //$NON-NLS-1$
				}
				catch (CoreException ex)
				{
					CommonPlugin.logError(SourceIndexer.class, "Failed to create Index handler contributor for " + contributorName, ex); //$NON-NLS-1$
				}
			}
		}
		return result;
	}

	/**
	 * Opens without forced creation; openWriter may still recreate the index and set mIndexAll if
	 * opening fails for a reason other than a held lock.
	 */
	private IndexWriter getModelDependenciesIndex() throws IOException {
		return openWriter(false);
	}
	
	/**
	 * Delegates to the variable index, so a factory must have supplied one.
	 */
	public int searchOccurrences(IProject project, VariableName var,
			List<VariableOccurrence> results) {
		return mVariableindex.getVariableOccurrences(project, var.getName(), results);
	}
	
	public void start()
	{
		requestor.start();
	}

	/**
	 * Throws IOException instead of returning null when the plugin is gone, so callers handle it
	 * on the same path as other index I/O failures.
	 */
	private IPath getStateLocation() throws IOException
	{
		DataDictionary plugin = DataDictionary.getDefault();
		if(plugin == null) throw new IOException("Data dictionary plugin already closed."); //$NON-NLS-1$
		return plugin.getStateLocation();
	}
	
	private void addWriteDocument(Document document) {
		synchronized(mPendingLock) {
			mWriteDocuments.add(document);
		}
	}
	
	public void addDeleteFilePath(IFile file) {
		synchronized(mPendingLock) {
			mDeleteTerms.add(createDeleteTerm(file));
		}
	}

	/**
	 * Builds the exact-match term on the wrapped full workspace path; it is used both to delete a
	 * file's document and to look it up.
	 */
	private Term createDeleteTerm(IFile file) {
		return new Term(RESOURCE_PATH_FIELD_NAME, wrapFieldValue(file.getFullPath().toString()));
	}

	public void addToCompare(IFile source, Document document) {
		synchronized(mPendingLock) {
			mCompareItems.put(source, document);
		}
	}

	/**
	 * Swaps in a new map under the lock, so the caller iterates a snapshot while producers keep
	 * adding to the fresh one; the two methods below use the same pattern.
	 */
	private Map<IFile, Document> flushCompareItems() {
		Map<IFile, Document> result;
		synchronized(mPendingLock) {
			result = mCompareItems;
			mCompareItems = new HashMap<IFile, Document>();
		}
		return result;
	}

	private List<Term> flushDeleteTerms() {
		List<Term> result;
		synchronized(mPendingLock) {
			result = mDeleteTerms;
			mDeleteTerms = new ArrayList<Term>();
		}
		return result;
	}
	
	private List<Document> flushWriteDocuments() {
		List<Document> result;
		synchronized(mPendingLock) {
			result = mWriteDocuments;
			mWriteDocuments = new ArrayList<Document>();
		}
		return result;
	}
	
	/**
	 * With a handle, each compare item is looked up by path. A missing document is queued for
	 * writing, a changed one gets a delete term plus a queued write, and an unchanged one is
	 * dropped. Without a handle, compare items and delete terms stay queued for a later flush, and
	 * only queued writes are applied.
	 */
	public void flush(SourceIndexHandle searchHandle) {
		if(searchHandle != null) {
			Map<IFile, Document> compareItems = flushCompareItems();
			List<Term> deleteTerms = flushDeleteTerms();
			// Reading is skipped when nothing needs a reader, but the handle is still closed
			// below.
			if(compareItems.size() > 0 || deleteTerms.size() > 0) {
				IndexReader reader = getIndexReader(searchHandle);
				try {
					for(Map.Entry<IFile, Document> entry : compareItems.entrySet()) {
						IFile file = entry.getKey();
						Document newDoc = entry.getValue();
						Document oldDoc = getIndexDocument(file, reader);
						if(oldDoc == null) {
							// These writes go into the fresh list created by the swap, which is
							// drained after this block; the compare phase must therefore finish
							// before flushWriteDocuments is called.
							addWriteDocument(newDoc);
						}
						else {
							if(!compare(oldDoc, newDoc)) {
								// A changed document is deleted and re-added rather than updated
								// in place.
								deleteTerms.add(createDeleteTerm(file));
								addWriteDocument(newDoc);
							}
						}
					}
					if(deleteTerms.size() > 0) {
						for(Term term : deleteTerms) {
							reader.deleteDocuments(term);
						}
					}
				} catch (IOException e) {
					DataDictionary.logError(this.getClass().getName(), e.getMessage(), e);
				}
			}
			// Closing the handle's reader commits its deletions and releases the index write lock,
			// which the writer opened below must obtain. flush therefore consumes the handle.
			closeSearch(searchHandle);
		}
		List<Document> writeDocuments = flushWriteDocuments();
		if(writeDocuments.size() > 0) {		
			try {
				// A fresh writer is opened per flush; opening it may set mIndexAll if the index
				// has to be recreated.
				IndexWriter writer = openWriter(false);
					try {
						for(Document doc : writeDocuments) {
							writer.addDocument(doc);
						}
					} catch (IOException e) {
						// An addDocument failure ends the batch; the remaining documents are not
						// requeued, but the writer is still closed.
						DataDictionary.logError(this.getClass().getName(), e
							.getLocalizedMessage(), e);
					}
					writer.close();
			} catch(IOException e) {
				DataDictionary.logError(this.getClass().getName(), e.getLocalizedMessage(), e);
			}
		}
	}
	
	/**
	 * Deletes the given file or directory recursively.
	 */
	private static boolean deleteDir(File dir)
	{
		// Children are deleted depth-first, and the first failure stops the walk and returns
		// false, leaving the remaining entries in place. A plain file skips the loop and is
		// deleted directly.
		if (dir.isDirectory())
		{
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++)
			{
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success)
				{
					return false;
				}
			}
		}
		return dir.delete();
	}
	
	/**
	 * Two documents count as equal when they have the same number of fields and each original
	 * name-value pair occurs among the reindexed fields of that name; field order does not matter.
	 * Example: original {path=p, reference=a} and reindexed {reference=a, path=p} both count 2,
	 * and each field finds a match, so the result is true; reindexed {path=p, reference=b} fails
	 * on reference=a.
	 */
	private boolean compare(Document original, Document reindexed) {
		Enumeration originalFields = original.fields();
		int originalCount = 0;
		while(originalFields.hasMoreElements()) {
			originalFields.nextElement();
			originalCount++;
		}
		
		Enumeration reindexedFields = reindexed.fields();
		int reindexedCount = 0;
		while(reindexedFields.hasMoreElements()) {
			reindexedFields.nextElement();
			reindexedCount++;
		}
		// A differing count is a quick mismatch before the per-field search.
		if(originalCount != reindexedCount) {
			return false;
		}
		
		// Compare each field
		originalFields = original.fields();
		while(originalFields.hasMoreElements()) {
			Field originalField = (Field) originalFields.nextElement();
			Field[] matchingFields = reindexed.getFields(originalField.name());
			boolean found = false;
			if(matchingFields != null) {
				for(int i = 0; i < matchingFields.length; i++) {
					if(matchingFields[i].stringValue().equals(originalField.stringValue())) {
						found = true;
						break;
					}
				}
			}
			if(!found) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Index all resources from the workspace asynchron. 
	 */
	private void indexAll()
	{
		// Runs on the display thread; the rebuild itself is forked by the progress service.
		Display.getDefault().asyncExec(new Runnable()
		{
			
			public void run()
			{
				// Version and type set are recorded before rebuilding, so checkDependencyIndex
				// accepts the rebuilt index on the next start.
				mIndexAll = false;
				IPreferenceStore prefs = DataDictionary.getDefault().getPreferenceStore();
				prefs.setValue(DATA_DICTIONARY_INDEX_VERSION, CURRENT_INDEX_VERSION);
				prefs.setValue(DATA_DICTIONARY_INDEXED_TYPES, getSortedStringFromSet(DataDictionary.INDEXED_RESOURCE_TYPES));
				IWorkbench workbench = PlatformUI.getWorkbench();
				IProgressService progressService = workbench.getProgressService();
				File indexDir = null;
				try {
					// If the state location cannot be resolved, the rebuild is abandoned after the
					// preferences above have been written.
					indexDir = getIndexDirectoryFile();
				} catch (IOException e) {
					return;
				}
				// Removes the whole dependency index directory so the watcher run starts from
				// nothing.
				SourceIndexer.deleteDir(indexDir);
				try {
					// fork=true runs the watcher off the display thread, and cancelable=true lets
					// the user cancel; failures and interruption are only logged.
					progressService.run(true, true, changesWatcher);
				} catch (InvocationTargetException e) {
					CommonPlugin.logError(getClass(), "Error in recreating index.", e); //$NON-NLS-1$
				} catch (InterruptedException e) {
					CommonPlugin.logError(getClass(), "Error in recreating index.", e); //$NON-NLS-1$
				}
			}
		});		
	}

	/**
	 * Checks if the Lucene index is existing. If this is not the case, the workspace should be reindexed.
	 * It checks if the dependencies index exists and is in a consistent state. If any problem is taken, it makes sense to delete the newly created dependencies index and index the whole workspace
	 */
	private boolean checkDependencyIndex()
	{
		// The constructor ignores the boolean result; the outcome that matters is mIndexAll. It
		// returns true without flagging a reindex when the state location cannot be resolved.
		File indexDir;
		try
		{
			indexDir = getIndexDirectoryFile();
		}
		catch (IOException e)
		{
			return true;
		}
		if (!indexDir.exists())
		{
			// No directory at all means there is no index to reuse.
			mIndexAll = true;
			return false;
		}
		try
		{
			Directory dir = FSDirectory.open(indexDir);
			// A leftover lock is removed so the probe writer below can obtain it.
			if (IndexWriter.isLocked(dir))
			{
				IndexWriter.unlock(dir);	
			}
		}
		catch(IOException ex)
		{
			DataDictionary.logError(getClass(), ex.getLocalizedMessage(), ex);
		}
		IndexWriter luceneIndex = null;
		try
		{
			// Opening a writer without forced creation serves as the consistency probe; openWriter
			// itself may recreate the index and set mIndexAll.
			luceneIndex = getModelDependenciesIndex();
		}
		catch (IOException e)
		{
			// the index must be corrupted
			DataDictionary.logError(SourceIndexer.class,
					"INFO: Dependencies index is missing or corrupted, workspace will be reindexed", e); //$NON-NLS-1$
			return false;
		}
		finally
		{
			// This finally also runs after the catch, and its return takes precedence, so a failed
			// open always ends with the directory deleted and mIndexAll set.
			if (luceneIndex == null)
			{
				deleteDir(indexDir);
				mIndexAll = true;
				return false;
			}
			else
			{
				try {
					// A successful probe closes the writer at once so that it releases the lock.
					luceneIndex.close();
				} catch (IOException e) {
					DataDictionary.logError(this.getClass(), e
							.getLocalizedMessage(), e);
					return false;
				}
			}
		}
		
		// index is there but we have to check version
		IPreferenceStore prefs = DataDictionary.getDefault().getPreferenceStore();
		// Example: a stored version of 27 against CURRENT_INDEX_VERSION 28, or a stored type
		// string that differs from the current sorted set, sets mIndexAll; the index is kept only
		// when both match.
		int version = prefs.getInt(DATA_DICTIONARY_INDEX_VERSION);
		String resourceTypes = prefs.getString(DATA_DICTIONARY_INDEXED_TYPES);
		if ((version == CURRENT_INDEX_VERSION) &&
			(getSortedStringFromSet(DataDictionary.INDEXED_RESOURCE_TYPES).equals(resourceTypes)))
		{
			return true;
		}
		mIndexAll = true;
		return false;
	}
	
	/**
	 * TreeSet sorts the elements by natural order, and toString renders them as "[a, b]", so the
	 * string does not depend on HashSet iteration order; the elements must be mutually comparable.
	 */
	public String getSortedStringFromSet(HashSet set)
	{
		TreeSet<String> result = new TreeSet<String>(set);
		return result.toString();
	}
	
	public SortedSet<DictionaryVariableBase> getProjectVariables(IProject project)
	{
		return mVariableindex.getProjectVariables(project);
	}
	
	public int getVariablesOccurrencesInFile(IFile source, List<DictionaryVariableBase> results)
	{
		return mVariableindex.getVariablesInFile(source, results);
	}
	
	/**
	 * Finds all model files referencing the given model. The given model file must exists. 
	 * @param modelFile the model file. Must exists.
	 * @return a list of model files referencing the give model.  
	 */
	public List<IFile> getModelDependents(SourceIndexHandle handle, IFile modelFile)
	{
		// Looks up the model's full workspace path in the absolute reference field.
		return getModelDependents(handle, modelFile.getFullPath().toString(), false);
	}
	
	/**
	 * Finds all model files referencing the model with the given name. Note that the given model does not have to exists.  
	 * @param modelName name of the model. This can be a absolute or relative path.  
	 * @return a list of model files referencing the give model.
	 */
	public List<IFile> getModelDependents(SourceIndexHandle handle, String modelName, boolean relativePath)
	{
		// relativePath selects which reference field is searched; a null handle makes the search
		// open its own searcher on the directory.
		return getModelsByIndex(getIndexReader(handle), relativePath?RELATIVE_REFERENCE_FIELD_NAME:REFERENCE_FIELD_NAME, modelName);
	}
	
	public static String wrapFieldValue(String modelSource)
	{
		
		// Spaces become the literal "%32" in both indexed values and query terms, and
		// unwrapFieldValue reverses this; stored and queried values must be wrapped the same way
		// for exact term matches to hit.
		modelSource = modelSource.replace(" ", "%32"); //$NON-NLS-1$ //$NON-NLS-2$
		return modelSource;
	}
	
	static String unwrapFieldValue(String modelSource)
	{
		
		modelSource = modelSource.replace("%32", " "); //$NON-NLS-1$ //$NON-NLS-2$
		return modelSource;
	}

	private IndexSearcher createSearcher(IndexReader reader) throws IOException {
		// With a handle, the searcher shares that reader; otherwise it opens the index directory
		// itself, with readOnly false.
		return reader == null ? new IndexSearcher(getIndexDirectory(), false) : new IndexSearcher(reader);
	}
	
	/**
	 * Returns the workspace files whose documents carry the exact value in the field. Each hit's
	 * stored path is unwrapped and resolved against the workspace root, whether or not the file
	 * exists. On an I/O failure it returns the immutable empty list, so callers must not add to
	 * the result.
	 */
	private List<IFile> getModelsByIndex(IndexReader reader, String fieldName, String value)
	{
		IndexSearcher searcher = null;
		List<IFile> result = new ArrayList<IFile>();
		try
		{
			searcher = createSearcher(reader);			
			value = wrapFieldValue(value);
			TermQuery query = new TermQuery(new Term(fieldName, value));
			Hits hits = searcher.search(query);
			Iterator<Hit> it = hits.iterator();
			while (it.hasNext())
			{
				Hit hit = (Hit) it.next();
            	IWorkspace workspace = ResourcesPlugin.getWorkspace();
            	Field field = hit.getDocument().getField(RESOURCE_PATH_FIELD_NAME);
            	// the stored path value is wrapped, unwrap it before building the file
            	IFile modelFile = workspace.getRoot().getFile(new Path(unwrapFieldValue(field.stringValue())));
				result.add(modelFile);
			}
			return result;
		}
		catch (IOException ex)
		{
			// ignore, an empty list is returned
		}
		finally
		{
			// Closing a searcher built on a handle's reader leaves that reader open for the
			// handle's owner, while a searcher that opened the directory closes its own reader.
			if (searcher != null)
			{
				try
				{
					searcher.close();
				}
				catch (IOException ex)
				{
					// ignore
				}
			}
		}
		return Collections.EMPTY_LIST;		
	}
	
	/**
	 * Uses the same wrapped path term as deletion; if several documents match, only the first hit
	 * is returned. An I/O failure and no match both yield null.
	 */
	private Document getIndexDocument(IFile file, IndexReader reader)
	{
		IndexSearcher searcher = null;
		try
		{
			searcher = createSearcher(reader);			
			TermQuery query = new TermQuery(createDeleteTerm(file));
			Hits hits = searcher.search(query);
            if (hits.length() > 0)
			{
				return hits.doc(0);
			}
			return null;
		}
		catch (IOException ex)
		{
			// ignore, null is returned
		}
		finally
		{
			if (searcher != null)
			{
				try
				{
					searcher.close();
				}
				catch (IOException ex)
				{
					// ignore
				}
			}
		}
		return null;		
	}
	
	private IndexReader openReader() throws IOException
	{
		// The returned reader is owned by the caller; the searcher used to open it stays unclosed,
		// because closing it would close the reader too.
		IndexReader reader = null;
		try {
			// test if index exists
			reader = new IndexSearcher(getIndexDirectory(), false).getIndexReader();
		} catch (IOException e) {
			// creating index
			openWriter(true).close();
			// If opening fails, the index is created empty by forced creation and the open is
			// retried; a second failure propagates.
			reader = new IndexSearcher(getIndexDirectory(), false).getIndexReader();
		}
		return reader;
	}
	private IndexWriter openWriter(boolean forceCreate) throws IOException
	{
		try {
			// KeywordAnalyzer keeps each field value as one token, so TermQuery lookups match
			// whole wrapped paths exactly.
			return new IndexWriter(getIndexDirectory(), new KeywordAnalyzer(), forceCreate, IndexWriter.MaxFieldLength.LIMITED);
		} catch (LockObtainFailedException e) {
			// lock is held by other service
			throw e;
		} catch (IOException e) {
			// index is deleted -> rebuild all
			mIndexAll = true;
			// Any other open failure recreates an empty index and flags a full reindex so that it
			// gets repopulated.
			return new IndexWriter(getIndexDirectory(), new KeywordAnalyzer(), true, IndexWriter.MaxFieldLength.LIMITED);
		}
	}

	private org.apache.lucene.store.Directory getIndexDirectory() throws IOException
	{
		return FSDirectory.open(getIndexDirectoryFile());
	}
	
	private File getIndexDirectoryFile() throws IOException {
		return getStateLocation().append(DEPENDENCIES_INDEX_DIRECTORY).toFile();
	}

	/**
	 * receives all referenced models from the given model.
	 */
	public List<IFile> getModelReferences(SourceIndexHandle handle, IFile model)
	{
		// Each absolute reference field of the model's document becomes a file. "%32" is turned
		// back into spaces, and a "$NE$" prefix marks a reference resolved inside the model's
		// project. Other values are workspace paths when such a resource exists and
		// project-relative paths otherwise; with no document or no reference fields the list is
		// empty.
		List<IFile> result = new ArrayList<IFile>();
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		Document doc = getIndexDocument(model, getIndexReader(handle));
		if (doc != null)
		{
			Field[] fields = doc.getFields(REFERENCE_FIELD_NAME);
			if (fields != null)
			{
				for (Field fld: fields)
				{
					IFile modelFile = null;
					String fldStringValue = fld.stringValue().replace("%32", " "); 
					if (fldStringValue.startsWith("$NE$")) //$NON-NLS-1$
					{
						// calculate model file for model which not exists;
						modelFile = model.getProject().getFile(fldStringValue.substring("$NE$".length())); //$NON-NLS-1$
						// skip the special "#DOCUMENT_DEFAULTS" and "#SGNEND" references
						String modelname = modelFile.getName();
						// Example: "$NE$a/#SGNEND.xml" gives the name "#SGNEND.xml", which is cut
						// at the last dot to "#SGNEND" and skipped; a name without a dot is
						// compared whole.
						int pos = modelname.lastIndexOf('.');
						if(pos > -1) modelname = modelname.substring(0, pos);
						if("#DOCUMENT_DEFAULTS".equals(modelname) || "#SGNEND".equals(modelname)) continue; //$NON-NLS-1$ //$NON-NLS-2$
					}
					else
					{
						// somehow we have to handle absolute pathes
						if (workspace.getRoot().exists(new Path(fldStringValue)))
						{
							modelFile = workspace.getRoot().getFile(new Path(fldStringValue));
						} else {
							modelFile = model.getProject().getFile(fldStringValue);
						}
					}					
					result.add(modelFile);	
				}
				return result;
			} 
		}
		return result;
	}

	/**
	 * Rewrites each reference against base: the provider resolves the project-relative path for
	 * the file's resource type. A null result drops the entry, and a ProviderException leaves it
	 * unchanged. A null base returns the unresolved list.
	 */
	public List<IFile> getModelReferences(SourceIndexHandle handle, FolderName base, IFile model)
	{
		List<IFile> result = getModelReferences(handle, model);
		if(base != null) {
			IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
			IFile ref;
			DocumentName relPath, fullPath;
			IPath path;
			ResourceType resourceType;
			for(int i = 0; i < result.size(); i++) {
				ref = (IFile) result.get(i);
				// Consider model base directory for resource references
				relPath = PathUtil.toDocumentName(ref.getProjectRelativePath());
				try {
					resourceType = ResourceType.fromFilename(ref.getName());
					fullPath = CommonPlugin.getWorkbenchResourceProvider().resolveResourceName(base, relPath, resourceType);
					if(fullPath == null) {
						// drop references that cannot be resolved
						result.remove(i);
						// Step back so the element shifted into slot i is not skipped.
						i--;
					}
					else {
						path = PathUtil.fromDocumentName(fullPath, resourceType);
						IFile refFile = workspaceRoot.getFile(path);
						// The resolved file is taken from the workspace root, not from the model's
						// project.
						result.set(i, refFile);
					}
				} catch (ProviderException e) {
					// ignored
				}
			}
		}
		return result;
	}
	
	/**
	 * receives all used models used from the given model
	 */
	public List<UsesData> getUses(SourceIndexHandle handle, IFile model)
	{
		// Each uses field holds '?'-separated parts: first, second, data provider name and an
		// optional UsesInstance name; values with fewer than two separators are skipped.
		List<UsesData> result = new ArrayList<UsesData>();
		Document doc = getIndexDocument(model, getIndexReader(handle));
		if (doc != null)
		{
			Field[] fields = doc.getFields(USES_COMMAND);
			if (fields != null)
			{
				for (int i = 0; i < fields.length; i++)
				{
					String value = fields[i].stringValue();
					int firstSep = value.indexOf('?');
					int secondSep = value.indexOf('?', firstSep+1);
					// Example: "x?y?z" gives firstSep 1 and secondSep 3 with no third separator,
					// so thirdSep becomes the length 5, and the entry is UsesData("x", "y",
					// provider z, REQUIRED).
					if (firstSep>-1 && secondSep>-1 && firstSep != secondSep)
					{
						UsesInstance kind;
						int thirdSep = value.indexOf('?', secondSep+1);
						if (thirdSep > -1) {
							// Everything after the third separator must name a UsesInstance
							// constant exactly; otherwise valueOf throws IllegalArgumentException
							// and ends the whole call.
							kind = UsesInstance.valueOf(value.substring(thirdSep + 1));
						}
						else {
							thirdSep = value.length();
							kind = UsesInstance.REQUIRED;
						}
						result.add(new UsesData(value.substring(0, firstSep), 
								value.substring(firstSep + 1, secondSep),
								VariableName.newDataProviderName(value.substring(secondSep + 1, thirdSep)),
								kind));
					}
				}
				return result;
			} 
		}
		return result;
	}

	
	public void addIndexChangeListener(IndexChangeListener listener) {
		mIndexChangeListeners.add(listener);
	}
	
	public void removeIndexChangeListener(IndexChangeListener listener) {
		mIndexChangeListeners.remove(listener);
	}
	
	void fireIndexChanged() {
		// Notifies a snapshot, so a listener that adds or removes listeners inside indexChanged
		// does not disturb the loop.
		IndexChangeListener[] list = mIndexChangeListeners.toArray(new IndexChangeListener[mIndexChangeListeners.size()]);
		for (IndexChangeListener listener: list) {
			listener.indexChanged();
		}
	}

	/**
	 * The handle's object is the IndexReader opened by openSearch; a null handle yields null,
	 * which createSearcher treats as a request to open the directory.
	 */
	private IndexReader getIndexReader(SourceIndexHandle handle) {
		return handle == null ? null : (IndexReader) handle.getHandle();
	}
	
	/**
	 * Closing the reader commits any pending deletions. A null handle is ignored, and close errors
	 * are only logged.
	 */
	public void closeSearch(SourceIndexHandle searchHandle) {
		IndexReader reader = getIndexReader(searchHandle);
		if(reader != null) {
			try
			{
				reader.close();
			}
			catch (IOException ex)
			{
				CommonPlugin.logError(this.getClass(), ex.toString());
			}
		}
	}
	
	/**
	 * The caller owns the returned handle and must release it through closeSearch or flush, both
	 * of which close it.
	 */
	public SourceIndexHandle openSearch() throws IOException {
		return new SourceIndexHandle(this, openReader());
	}
	

	public DictionaryVariableBase findVariableDefinition(IFile definitionFile)
			throws IOException {
		return mVariableindex.findVariableDefinition(definitionFile);
	}
}
