/*
 * Maintains a Lucene index in the plugin state location that records variable definitions and
 * where variables occur in workspace files. Callers queue changes through the prepare methods,
 * which only fill in-memory sets and maps. They then call flush, which runs applyChanges in a job
 * holding the reindex scheduling rule and waits for it. applyChanges turns queued removals into
 * document numbers, deletes them through a reader, then writes new definition and occurrence
 * documents, staging them in a RAM index when the workload is large. Each query method opens a
 * read-only searcher on the shared directory and turns hits back into variable or occurrence
 * objects.
 */
package de.dorrevia.mtext.workbench.datadictionary.variableindex;

import de.dorrevia.mtext.workbench.common.provider.WorkspaceMetadataIndex;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.datadictionary.DataDictionary;
import de.dorrevia.mtext.workbench.datadictionary.IVariableIndex;
import de.dorrevia.mtext.workbench.datadictionary.api.DictionaryVariableBase;
import de.dorrevia.mtext.workbench.datadictionary.classic.Messages;
import de.dorrevia.mtext.workbench.datadictionary.indexer.VariableOccurrence;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class VariableIndex implements IVariableIndex
{
	/**
	 * Name of the lucene index directory, relative to {@link DataDictionary#getStateLocation()}
	 */
	public static final String LUCENE_INDEX_DIRECTORY = "variable.index";

	/**
	 * Shared instance, created on first use by init and never reset anywhere in this class.
	 */
	private static VariableIndex mInstance = null;

	private static void init(boolean setupDocFiles) throws IOException
	{
		if (mInstance == null)
			mInstance = new VariableIndex(setupDocFiles);
	}

	/**
	 * Returns the shared index, building it on the first call; once the instance exists, the
	 * argument has no effect.
	 */
	public static VariableIndex getInstance(boolean setupDocFiles) throws IOException
	{
		init(setupDocFiles);
		return mInstance;
	}

	public static VariableIndex getInstance() throws IOException
	{
		init(false);
		return mInstance;
	}

	/**
	 * On-disk index directory, resolved once from the plugin state location.
	 */
	private File currentFile = null;
	/**
	 * True when the constructor created an empty index, either on request or because no usable
	 * index existed; isNew reports it.
	 */
	private boolean create;

	private LuceneSearch search = null;

	/**
	 * Definitions to write on the next applyChanges run.
	 */
	private Set<DictionaryVariableBase> mVariablesToAdd;
	/**
	 * Definitions whose existing documents applyChanges looks up and deletes.
	 */
	private Set<DictionaryVariableBase> mVariablesToRemove;
	/**
	 * Files whose occurrence documents applyChanges looks up and deletes.
	 */
	private Set<IFile> mFilesToRemove;
	@SuppressWarnings("boxing")
	private Set<Integer> mDocumentsToRemove;

	/**
	 * Finished occurrence batches, keyed by file and then by variable name; each variable of a
	 * file becomes one document.
	 */
	private Map<IFile, Map<String, List<OccurrenceData>>> mOccurrencesToAdd;
	/**
	 * File whose occurrences are being collected now. Its cache stays outside mOccurrencesToAdd
	 * until another file starts or applyChanges copies it in.
	 */
	private IFile mLastFile;
	private Map<String, List<OccurrenceData>> mLastFileCache;
	/**
	 * Directory opened once in the constructor and shared by every searcher the query and prepare
	 * methods create.
	 */
	private Directory mDir;

	/**
	 * One line and position pair of an occurrence; writePendingOccurrences splits lists of these
	 * into parallel arrays.
	 */
	private class OccurrenceData
	{
		int line;
		int pos;

		public OccurrenceData(int line, int position)
		{
			this.line = line;
			this.pos = position;
		}

	}

	@SuppressWarnings("boxing")
	private VariableIndex(boolean createNew) throws IOException
	{
		create = createNew;
		currentFile = getLuceneIndexDirectory();
		mVariablesToAdd = new HashSet<DictionaryVariableBase>();
		mVariablesToRemove = new HashSet<DictionaryVariableBase>();
		mFilesToRemove = new HashSet<IFile>();
		mDocumentsToRemove = new HashSet<Integer>();
		mOccurrencesToAdd = new HashMap<IFile, Map<String, List<OccurrenceData>>>();

		// A lock left on an existing index directory would keep a writer from opening, so it is
		// released before the index is inspected.
		if (currentFile.exists())
		{
			Directory dir = FSDirectory.getDirectory(currentFile, false);

			if (IndexReader.isLocked(dir))
				IndexReader.unlock(dir);
			dir.close();
		}
		// Creation is forced when no index exists, when the existing one holds no documents, or
		// when it cannot be opened; otherwise the createNew argument decides.
		if (!IndexReader.indexExists(currentFile))
		{
			create = true;

			// Index may only exist partially, so create the whole files structure right now
			if (!currentFile.exists())
				currentFile.mkdir();
		}
		else
		{
			IndexReader reader = null;
			try
			{
				reader = IndexReader.open(currentFile);
				if (reader.numDocs() == 0)
					create = true;
			}
			catch (Exception e)
			{
				// A corrupted index is recreated
				DataDictionary.logError(getClass(), "Restored corrupted variable index", null); //$NON-NLS-1$
				create = true;
			}
			finally
			{
				if (reader != null)
					reader.close();
			}
		}

		if (create)
		{
			// Opening a writer with create set and closing it at once leaves a valid empty index
			// on disk, which later readers and searchers can open.
			IndexWriter writer = getWriter(currentFile, create);
			try
			{
				writer.close();
			} 
			catch (AlreadyClosedException e)
			{
				String message = e.toString();
			}
		}

		search = new LuceneSearch();
		// The directory is opened only after the index is known to exist on disk, so later
		// searchers on mDir find one.
		mDir = FSDirectory.open(currentFile);
	}

	@Override
	public boolean isNew()
	{
		return create;
	}

	/**
	 * Appends LUCENE_INDEX_DIRECTORY to the plugin state location. It logs and returns null when
	 * getStateLocation throws IllegalStateException.
	 */
	private File getLuceneIndexDirectory()
	{
		File dir = null;
		try
		{
			dir = DataDictionary.getDefault().getStateLocation().append(LUCENE_INDEX_DIRECTORY).toFile();
		} catch (IllegalStateException e)
		{
			DataDictionary.logError(getClass(), e.getLocalizedMessage(), e);
		}
		return dir;
	}


	/**
	 * Both writer variants use KeywordAnalyzer, so analyzed field values are kept as one whole
	 * term and searches must match them exactly; crt true replaces any existing index.
	 */
	private IndexWriter getWriter(Directory dir, boolean crt) throws IOException
	{
		return new IndexWriter(dir, new KeywordAnalyzer(), crt);
	}

	private IndexWriter getWriter(File file, boolean crt) throws IOException
	{
		return new IndexWriter(file, new KeywordAnalyzer(), crt);
	}

	/**
	 * Opens a fresh reader on the disk index on each call; the caller must close it.
	 */
	private IndexReader getReader() throws IOException
	{
		return IndexReader.open(currentFile);
	}

	@Override
	public void prepareAddVariable(DictionaryVariableBase variable)
	{
		mVariablesToAdd.add(variable);
		// Also queued for removal so that old records of the definition file are removed
		mVariablesToRemove.add(variable);
	}

	@Override
	public void prepareRemoveVariable(DictionaryVariableBase variable)
	{
		mVariablesToRemove.add(variable);
	}

	@Override
	public void prepareRemoveFile(IFile file)
	{
		mFilesToRemove.add(file);
	}

	/**
	 * Occurrences are collected per file. Calls naming the same file append to mLastFileCache, and
	 * a call for another file first copies that cache into mOccurrencesToAdd. For example, calls
	 * for A, A, B store A's batch with its entries and start a new cache for B. A later run of
	 * calls for A replaces A's stored batch, because put overwrites the key.
	 */
	@Override
	public void prepareAddVariableOccurrence(IFile occFile, String varName, int line, int position)
	{
		if (!occFile.equals(mLastFile))
		{
			if (mLastFile != null)
				mOccurrencesToAdd.put(mLastFile, new HashMap<String, List<OccurrenceData>>(mLastFileCache));
			mLastFileCache = new HashMap<String, List<OccurrenceData>>();
			mLastFile = occFile;
		}

		// Occurrences of one variable in one file share a list, so they end up in a single
		// document.
		List<OccurrenceData> occurrencesList = mLastFileCache.get(varName);
		if (occurrencesList == null)
		{
			occurrencesList = new ArrayList<OccurrenceData>();
			mLastFileCache.put(varName, occurrencesList);
		}
		occurrencesList.add(new OccurrenceData(line, position));
	}

	/**
	 * Job wrapper that lets applyChanges run under a scheduling rule; its status becomes the job
	 * result.
	 */
	private class WriteChangesJob extends Job
	{
		public WriteChangesJob(String name)
		{
			super(name);
		}

		@Override
		protected IStatus run(IProgressMonitor monitor)
		{
			return applyChanges(monitor);
		}
	}

	/**
	 * Schedules the write job under WorkspaceMetadataIndex.ReindexSchedulingRule, so it cannot run
	 * alongside jobs holding a conflicting rule, then blocks until it ends. The job's status is
	 * not passed back. If the wait is interrupted, the interrupt is logged and flush returns while
	 * the job may still be running.
	 */
	@Override
	public void flush()
	{
		Job job = new VariableIndex.WriteChangesJob(Messages.getString("VariableIndex.JOB_TITLE"));
		job.setRule(new WorkspaceMetadataIndex.ReindexSchedulingRule());
		job.schedule();

		try
		{
			job.join();
		} catch (InterruptedException e)
		{
			DataDictionary.logError(getClass(), e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Order: queue document numbers to remove, delete the queued numbers, then write new
	 * documents. Each queue is cleared once processed. A writer that cannot be opened or closed
	 * yields an error status; reader errors during deletion are only logged.
	 */
	@SuppressWarnings("boxing")
	public IStatus applyChanges(IProgressMonitor monitor)
	{
		IndexWriter writer = null;
		Directory dir = null;
		// Add outstanding occurrences from cache
		if (mLastFileCache != null)
		{
			// mLastFile is reset so that the next prepareAddVariableOccurrence call starts a fresh
			// cache, even for the same file.
			mOccurrencesToAdd.put(mLastFile, new HashMap<String, List<OccurrenceData>>(mLastFileCache));
			mLastFile = null;
			mLastFileCache.clear();
		}

		// Each variable per file becomes one document, so the add count is the number of variable
		// names per file plus the definitions to add. For example, files with 3 and 2 variables
		// plus 4 definitions give 9.
		int addDocumentsCount = 0;
		for (IFile file : mOccurrencesToAdd.keySet())
			addDocumentsCount += mOccurrencesToAdd.get(file).keySet().size(); // document count in file

		// Counts queued files and definitions, not documents. For example, 2 files and 1 variable
		// to remove with 9 additions give totalWork 2 * 3 + 9 = 15.
		int removedocumentsCount = mFilesToRemove.size() + mVariablesToRemove.size();

		addDocumentsCount += mVariablesToAdd.size();

		// Account for removing and adding occurrences and for saving to the real index
		int totalWork = 2 * removedocumentsCount + addDocumentsCount;

		monitor.beginTask("", totalWork);
		// These searches only collect document numbers into mDocumentsToRemove; nothing is deleted
		// until removeQueuedDocuments runs.
		if (mFilesToRemove.size() > 0 || mVariablesToRemove.size() > 0)
		{
			monitor.subTask(Messages.getString("VariableIndex.searching_for_documents_to_remove"));
			for (IFile file : mFilesToRemove)
			{
				prepareRemoveFileDocuments(file);
				monitor.worked(1);
			}
			mFilesToRemove.clear();
			for (DictionaryVariableBase variable : mVariablesToRemove)
			{
				prepareRemoveVariableDefinitionDocuments(variable);
				monitor.worked(1);
			}
			mVariablesToRemove.clear();
		}

		// Queued numbers refer to the disk index as it is now; merging segments while writing
		// may renumber its documents, so they are deleted before any writer opens.
		removeQueuedDocuments(monitor, removedocumentsCount);

		try
		{
			// For big workloads write to a RAM index first
			if (totalWork > 1000)
			{
				// The RAM writer always starts a new empty index, which is merged into the disk
				// index after writing. At 1000 or less, the writer opens the disk index without
				// create and appends to it directly.
				dir = new RAMDirectory();
				writer = getWriter(dir, true);
			}
			else
				writer = getWriter(currentFile, false);
		} catch (IOException e)
		{
			DataDictionary.logError(getClass(), e.getLocalizedMessage(), e);
			return new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datadictionary", "Could not open index writer"); //$NON-NLS-1$
		}
		if (mVariablesToAdd.size() > 0 || mOccurrencesToAdd.size() > 0)
		{
			monitor.subTask(Messages.format("VariableIndex.writing_new_documents", //$NON-NLS-1$
					String.valueOf(addDocumentsCount)));

			// Definitions are written before occurrences. Numbers that addVariableDefinition
			// queues here stay in mDocumentsToRemove until the next applyChanges run deletes them.
			for (DictionaryVariableBase variable : mVariablesToAdd)
			{
				addVariableDefinition(variable, writer);
				monitor.worked(1);
			}
			mVariablesToAdd.clear();

			writePendingOccurrences(writer, monitor);
			mOccurrencesToAdd.clear();
		}

		// If working on RAM index copy it to real directory now
		if (dir != null)
		{
			try
			{
				// The RAM writer is closed before the merge so that all its documents are
				// committed to the RAM directory.
				writer.close();

				monitor.subTask(Messages.getString("VariableIndex.saving_new_documents")); //$NON-NLS-1$

				// This second writer appends to the disk index. addIndexesNoOptimize copies the
				// RAM segments in, and optimize then merges the index into one segment.
				writer = getWriter(currentFile, false);
				writer.addIndexesNoOptimize(new Directory[]
				{ dir });
				writer.optimize();
			} catch (CorruptIndexException e)
			{
				DataDictionary.logError(getClass(), e.getLocalizedMessage(), e);
				return new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datadictionary", "Could not close index writer, index corrupted"); //$NON-NLS-1$
			} catch (Exception e)
			{
				DataDictionary.logError(getClass(), e.getLocalizedMessage(), e);
				return new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datadictionary", "Could not save index to disk"); //$NON-NLS-1$
			} finally
			{
				// Closes whichever writer is current, then the RAM directory. A status returned in
				// this finally block replaces any status returned by the catch blocks above.
				if (writer != null)
				{
					try
					{
						writer.close();
					} catch (CorruptIndexException e)
					{
						DataDictionary.logError(getClass(), e.getLocalizedMessage(), e);
						return new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datadictionary", "Could not close index writer, index corrupted"); //$NON-NLS-1$
					} catch (IOException e)
					{
						DataDictionary.logError(getClass(), e.getLocalizedMessage(), e);
						return new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datadictionary", "Could not close index writer"); //$NON-NLS-1$
					}
				}
				try
				{
					dir.close();
				} catch (IOException e)
				{
					DataDictionary.logError(getClass(), e.getLocalizedMessage(), e);
					return new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datadictionary", "Could not close RAM directory"); //$NON-NLS-1$
				}
			}
		}
		else
		{
			try
			{
				// Small workloads were written straight to the disk index, so closing this writer
				// commits them.
				writer.close();
			} catch (CorruptIndexException e)
			{
				DataDictionary.logError(getClass(), e.getLocalizedMessage(), e);
				return new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datadictionary", "Could not close index writer, index corrupted"); //$NON-NLS-1$
			} catch (IOException e)
			{
				DataDictionary.logError(getClass(), e.getLocalizedMessage(), e);
				return new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datadictionary", "Could not close index writer"); //$NON-NLS-1$
			}
		}

		return Status.OK_STATUS;
	}

	/**
	 * Deletes every queued number through a single reader, and closing that reader writes the
	 * deletions. The queue is cleared only after the loop finishes, so after an IOException the
	 * numbers stay queued for the next run.
	 */
	private void removeQueuedDocuments(IProgressMonitor monitor, int removedocumentsCount)
	{
		// Deletion by document number runs through an IndexReader while no writer is open, since a
		// reader cannot delete while a writer holds the index write lock. The numbers come from
		// searchers opened before this run's documents are written.
		if (mDocumentsToRemove.size() > 0)
		{
			IndexReader reader = null;
			try
			{
				reader = getReader();

				monitor.subTask(Messages.format("VariableIndex.removing_old_documents", //$NON-NLS-1$
						String.valueOf(removedocumentsCount)));
				for (Integer docNum : mDocumentsToRemove)
				{
					try
					{
						reader.deleteDocument(docNum.intValue());
					} catch (ArrayIndexOutOfBoundsException e)
					{
						// Documents that no longer exist are ignored
					}
					monitor.worked(1);
				}
				mDocumentsToRemove.clear();
			} catch (IOException e)
			{
				DataDictionary.logError(getClass(), e.getLocalizedMessage(), e);
			} finally
			{
				if (reader != null)
				{
					try
					{
						reader.close();
					} catch (IOException e)
					{
						DataDictionary.logError(getClass(), e.getLocalizedMessage(), e);
					}
				}
			}
		}
	}

	/**
	 * Rebuilds a variable from a stored document's def, name and dsc fields, resolving def as a
	 * path under the workspace root. It returns null when def is absent or no longer names a
	 * resource, and callers skip such hits.
	 */
	private DictionaryVariableBase extractVariableBase(Document doc) throws IOException
	{
		String defFile = doc.get("def");
		String varName = doc.get("name");
		String varDesc = doc.get("dsc");
		if (defFile != null)
		{
			IResource varFile = ResourcesPlugin.getWorkspace().getRoot().findMember(defFile);
			if (varFile != null)
				return new DictionaryVariableBase(varName, (IFile)varFile, varDesc);
		}
		return null;
	}

	/**
	 * Gathers every definition that findByProject returns into a TreeSet, so results follow
	 * DictionaryVariableBase's natural ordering and equal entries collapse. An IOException is
	 * logged and whatever was gathered so far is returned.
	 */
	@Override
	public SortedSet<DictionaryVariableBase> getProjectVariables(IProject project)
	{
		SortedSet<DictionaryVariableBase> result = new TreeSet<DictionaryVariableBase>();
		try
		{
			IndexSearcher searcher = new IndexSearcher(mDir, true);
			try
			{
				Hits hits = search.findByProject(project, searcher);
				for (int i = 0; i < hits.length(); i++)
				{
					try
					{
						DictionaryVariableBase var = extractVariableBase(hits.doc(i));
						if (var != null)
							result.add(var);
					} catch (IOException e)
					{
						DataDictionary.logError(getClass(), e.getLocalizedMessage(), e);
					}
				}
			} finally
			{
				searcher.close();
			}
		} catch (IOException e)
		{
			DataDictionary.logError(getClass(), e.getLocalizedMessage(), e);
		}
		return result;
	}

	/**
	 * For each occurrence document of the file, the variable's definition is looked up in the
	 * related projects in list order. Only the first hit of the first project that resolves is
	 * appended. The returned count is result.size(), which includes entries the caller put in
	 * beforehand.
	 */
	@Override
	public int getVariablesInFile(IFile file, List<DictionaryVariableBase> result)
	{
		List<IProject> refProjecs = WorkspaceResourceUtils.getRelatedProjects(file.getProject());

		try
		{
			IndexSearcher searcher = new IndexSearcher(mDir, true);
			try
			{
				Hits hits = search.findByOccurrenceFile(file, searcher);
				for (int i = 0; i < hits.length(); i++)
				{
					try
					{
						Document occDocument = hits.doc(i);
						String varName = occDocument.get("var");

						for (IProject project : refProjecs)
						{
							Hits defHits = search.findVariableDefinitionInProject(varName, project.getName(), searcher);
							if (defHits.length() > 0)
							{
								DictionaryVariableBase var = extractVariableBase(defHits.doc(0));
								if (var != null)
								{
									result.add(var);
									break;
								}
							}
						}
					} catch (IOException e)
					{
						DataDictionary.logError(getClass(), e.getLocalizedMessage(), e);
					}
				}
			} finally
			{
				searcher.close();
			}
		} catch (IOException e)
		{
			DataDictionary.logError(getClass(), e.getLocalizedMessage(), e);
		}
		return result.size();
	}

	/**
	 * Uses only the first hit, returning null when nothing matches or the resource is gone. Unlike
	 * the other queries, it passes IOExceptions on to the caller.
	 */
	@Override
	public DictionaryVariableBase findVariableDefinition(IFile variableFile) throws IOException
	{
		IndexSearcher searcher = new IndexSearcher(mDir, true);
		try
		{
			Hits result = search.findByDefinitionFile(variableFile, searcher);

			if (result.length() > 0)
			{
				Document doc = result.doc(0);
				return extractVariableBase(doc);
			}
		} finally
		{
			searcher.close();
		}

		return null;
	}

	/**
	 * Searches each project from getReferencingProjects for occurrence documents of varName and
	 * expands each one into a VariableOccurrence per line and position pair. A null result is
	 * replaced by a local list, so only the count reaches the caller.
	 */
	@SuppressWarnings("boxing")
	@Override
	public int getVariableOccurrences(IProject project, String varName, List<VariableOccurrence> result)
	{
		if (result == null)
			result = new ArrayList<VariableOccurrence>();
		try
		{
			IndexSearcher searcher = new IndexSearcher(mDir, true);
			try
			{
				List<IProject> refProjects = WorkspaceResourceUtils.getReferencingProjects(project);
				for (IProject prj : refProjects)
				{
					Hits hits = search.findVariableOccurrencesInProject(varName, prj.getName(), searcher);
					for (int i = 0; i < hits.length(); i++)
					{
						Document doc = hits.doc(i);
						String fileName = doc.get("occ");
						IFile file = WorkspaceResourceUtils.getFile(fileName);
						String lineStr = doc.get("lin");
						// lin and pos are read as parallel semicolon-separated lists; for example,
						// "3;7" and "12;4" give occurrences at (3,12) and (7,4). A document with
						// unequal lengths cannot be paired, so it is logged and skipped.
						int[] lines = parseInts(lineStr);
						String positionStr = doc.get("pos");
						int[] positions = parseInts(positionStr);
						if (lines.length == positions.length)
							for (int j = 0; j < lines.length; j++)
								result.add(new VariableOccurrence(file, lines[j], positions[j], varName, prj.getName()));
						else
							DataDictionary.logError(getClass(), "Inconsistent position record of variable " + varName + " in file " + fileName + ".", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
					}
				}
			} finally
			{
				searcher.close();
			}
		} catch (IOException e)
		{
			DataDictionary.logError(getClass(), e.getLocalizedMessage(), e);
		}
		return result.size();
	}

	/**
	 * Writes one document per file and variable, copying the list in order so that index i of both
	 * arrays describes the same occurrence. A failed addDocument is logged without a progress
	 * tick, and the remaining documents are still written.
	 */
	@SuppressWarnings("boxing")
	private void writePendingOccurrences(IndexWriter writer, IProgressMonitor monitor)
	{
		Set<IFile> filesSet = mOccurrencesToAdd.keySet();
		for (IFile file : filesSet)
		{
			Map<String, List<OccurrenceData>> varOccurrencesInFile = mOccurrencesToAdd.get(file);

			for (Map.Entry<String, List<OccurrenceData>> varEntry : varOccurrencesInFile.entrySet())
			{
				String varName = varEntry.getKey();
				List<OccurrenceData> occDataList = varEntry.getValue();

				int occSize = occDataList.size();
				int[] varLines = new int[occSize];
				int[] varPositions = new int[occSize];
				for (int i = 0; i < occSize; i++)
				{
					OccurrenceData occData = occDataList.get(i);
					varLines[i] = occData.line;
					varPositions[i] = occData.pos;
				}

				Document doc = OccurrenceRecordDocument.getDocument(varName, file, varLines, varPositions);

				try
				{
					writer.addDocument(doc);
					if (monitor != null)
						monitor.worked(1);
				} catch (IOException e)
				{
					DataDictionary.logError(getClass(), e.getLocalizedMessage(), e);
				}

			}
		}
	}

	/**
	 * Queues the numbers of documents that the index in mDir already holds for this definition
	 * file, then adds the new record through the given writer.
	 */
	@SuppressWarnings({ "boxing", "resource" })
	private void addVariableDefinition(DictionaryVariableBase varBase, IndexWriter writer)
	{
		try
		{
			IndexSearcher searcher = new IndexSearcher(mDir, true);
			try
			{
				Hits hits = search.findByDefinitionFile(varBase.getDefinitionFile(), searcher);

				if (hits.length() > 0)
					for (int i = 0; i < hits.length(); i++)
						mDocumentsToRemove.add(hits.id(i));

				Document doc = VariableRecordDocument.getDocument(varBase);
				writer.addDocument(doc);
			} finally
			{
				searcher.close();
			}
		} catch (IOException e)
		{
			DataDictionary.logError(getClass(), e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Queues the numbers of all documents matching the variable's definition file. It returns true
	 * when at least one matched, and false when none did or the search failed; applyChanges
	 * ignores the result.
	 */
	private boolean prepareRemoveVariableDefinitionDocuments(DictionaryVariableBase variableBase)
	{
		try
		{
			IndexSearcher searcher = new IndexSearcher(mDir, true);
			try
			{
				Hits hits = search.findByDefinitionFile(variableBase.getDefinitionFile(), searcher);

				if (hits.length() > 0)
					try
					{
						for (int i = 0; i < hits.length(); i++)
							mDocumentsToRemove.add(hits.id(i));
						return true;
					} catch (IOException e)
					{
						DataDictionary.logError(getClass(), e.getLocalizedMessage(), e);
					}
			} finally
			{
				searcher.close();
			}

		} catch (IOException e)
		{
			DataDictionary.logError(getClass(), e.getLocalizedMessage(), e);
		}
		return false;
	}

	/**
	 * Queues the numbers of all occurrence documents recorded for the file; an error on one hit is
	 * logged and the other hits are still queued.
	 */
	@SuppressWarnings("boxing")
	private void prepareRemoveFileDocuments(IFile sourceFile)
	{
		try
		{
			IndexSearcher searcher = new IndexSearcher(mDir, true);
			try
			{

				Hits hits = search.findByOccurrenceFile(sourceFile, searcher);

				if (hits.length() > 0)
				{
					for (int i = 0; i < hits.length(); i++)
					{
						try
						{
							mDocumentsToRemove.add(hits.id(i));
						} catch (IOException e)
						{
							DataDictionary.logError(getClass(), e.getLocalizedMessage(), e);
						}
					}
				}
			} finally
			{
				searcher.close();
			}
		} catch (IOException e)
		{
			DataDictionary.logError(getClass(), e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Splits on semicolons and parses each part as a decimal int; for example, "3;10;42" gives {3,
	 * 10, 42}. A trailing semicolon adds nothing, because split drops trailing empty parts. A
	 * non-numeric part throws NumberFormatException, which callers do not catch.
	 */
	private int[] parseInts(String intStrings)
	{
		String[] lines = intStrings.split(";"); //$NON-NLS-1$
		int[] result = new int[lines.length];
		for (int i = 0; i < lines.length; i++)
			result[i] = Integer.valueOf(lines[i]);

		return result;
	}
}
