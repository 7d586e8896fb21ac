package de.dorrevia.mtext.workbench.datadictionary.indexer;

import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.SourceIndexHandle;
import de.dorrevia.mtext.workbench.common.nature.AbstractProjectBuilder;
import de.dorrevia.mtext.workbench.common.nature.MTextCompiler;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.datadictionary.DataDictionary;
import de.dorrevia.mtext.workbench.datadictionary.IVariableIndex;
import de.dorrevia.mtext.workbench.datadictionary.Messages;
import de.dorrevia.mtext.workbench.datadictionary.api.DictionaryVariableBase;
import de.dorrevia.mtext.workbench.datadictionary.changeswatcher.ChangedResourceInformation;
import de.dorrevia.mtext.workbench.datadictionary.changeswatcher.ResourceChangeListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Requestor that runs the parsing of resources in a different thread.
 *
 */
public class ParseRequestor extends Thread implements ResourceChangeListener {

	/**
	 * Removed resources to be updated.
	 */
	private final HashSet<ChangedResourceInformation> mDeletes = new HashSet<ChangedResourceInformation>();

	/**
	 * Changed resources to be updated.
	 */
	private final HashSet<ChangedResourceInformation> mChanges = new HashSet<ChangedResourceInformation>();

	/**
	 * Family token for belongsTo, so callers can join or wait on pending variable update jobs.
	 */
	public static final Object UPDATE_VARIABLE_FAMILY = new Object();

	private SourceParser mParser;

	private IVariableIndex mVariableIndex;

	private SourceIndexer mIndexer;

	/**
	 * Job that updates the data dictionary.
	 *
	 */
	private static class UpdateVariablesJob extends Job {

		/**
		 * Collected removed resources.
		 */
		private final Set<ChangedResourceInformation> mDeletes;

		/**
		 * Collected changed resources.
		 */
		private final Set<ChangedResourceInformation> mChanges;

		/**
		 * Files already handled in this job. checkModelsForReindex skips them, so a dependent is
		 * not queued again after it was processed, and mutual references cannot loop forever.
		 */
		private final HashMap<IFile, IFile> mDone = new HashMap<IFile, IFile>();

		private final SourceParser mParser;

		/**
		 * Optional registration class for variables.
		 */
		private final IVariableIndex mVarIndex;

		/**
		 * The optional database index.
		 */
		private final SourceIndexer mIndexer;

		/**
		 * Cached referencing projects per project, remembered for the duration of this job.
		 */
		private final HashMap<IProject, Set<IProject>> mProjectReferences = new HashMap<IProject, Set<IProject>>();

		/**
		 * Constructor.
		 * 
		 * @param deletes removed resources.
		 * @param changes changed resources.
		 * @param parser source parser.
		 * @param varIndex optional variable index.
		 * @param indexer index database.
		 */
		UpdateVariablesJob(Set<ChangedResourceInformation> deletes, Set<ChangedResourceInformation> changes, SourceParser parser,
			IVariableIndex varIndex, SourceIndexer indexer) {
			super(Messages.getString("ParseRequestor.JOB_TITLE")); //$NON-NLS-1$
			setPriority(Job.BUILD);
			mDeletes = deletes;
			mChanges = changes;
			mParser = parser;
			mVarIndex = varIndex;
			mIndexer = indexer;
		}

		/**
		 * Updates all changed resources.
		 */
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			DataDictionary plugin = DataDictionary.getDefault();

			// Starting amount of work. fullTotal grows as dependent models get queued for
			// reindexing.
			int originalTotal = mChanges.size() + mDeletes.size();
			int fullTotal = originalTotal;

			monitor.beginTask(Messages.format("ParseRequestor.JOB_MESSAGE", originalTotal), originalTotal); //$NON-NLS-1$
			int worked = 0;

			SourceIndexHandle searchHandle = null;
			// The indexer lock is held for the whole batch, so the index updates of one job do not
			// interleave with other users of the indexer.
			synchronized (mIndexer) {
				try {
					searchHandle = mIndexer.openSearch();
				}
				catch (IOException e) {
					CommonPlugin.logError(getClass(), e.getMessage());
				}
				try {
					// Processing deletes and changes can queue further AFFECTION changes through
					// checkModelsForReindex. The loop repeats until both sets are drained.
					while (mChanges.size() > 0 || mDeletes.size() > 0) {
			
						while (!mDeletes.isEmpty()) {
							// Items are taken and removed one at a time instead of iterated.
							// checkModelsForReindex adds to mChanges during processing, which an
							// open iterator would not tolerate.
							ChangedResourceInformation removedResource = mDeletes.iterator().next();
							mDeletes.remove(removedResource);
			
							IFile resourceFile = removedResource.getFile();
			
							if (mVarIndex != null && plugin.isMTextSource(resourceFile)) {
								mVarIndex.prepareRemoveFile(resourceFile);
								mIndexer.addDeleteFilePath(resourceFile);
							}
							else if (mVarIndex != null && plugin.isVariableDefinition(resourceFile)) {
								// one define variable?
								VariableName varName = plugin.getVariableName(resourceFile);
								mVarIndex.prepareRemoveVariable(new DictionaryVariableBase(varName, resourceFile, "")); //$NON-NLS-1$
							}
							else if (plugin.isIndexedResourceType(resourceFile)) {
								mIndexer.addDeleteFilePath(resourceFile);
							}
							mDone.put(resourceFile, resourceFile);
			
							// Removed files are searched by full path, e.g. "/project/folder/x",
							// not by project-relative path.
							fullTotal += checkModelsForReindex(searchHandle, resourceFile, true);
			
							double step = (double) (originalTotal - worked) / (fullTotal - worked);
							if (step >= 1d) {
								monitor.worked(1);
							}
							worked++;
						}
			
						while (!mChanges.isEmpty()) {
							ChangedResourceInformation changedResource = mChanges.iterator().next();
							mChanges.remove(changedResource);
			
							IFile resourceFile = changedResource.getFile();
			
							// resource could have been deleted! (e.g. by deleting a
							// folder!)
							if (resourceFile.exists()) {
								mParser.parse(resourceFile, changedResource.getChangeType());
								mDone.put(resourceFile, resourceFile);
			
								// Models queued as AFFECTION are reparsed, but their own
								// dependents are not searched. Reindexing therefore spreads only
								// one level from a real change.
								if (!MTextCompiler.ChangeType.AFFECTION.equals(changedResource.getChangeType())) {
									fullTotal += checkModelsForReindex(searchHandle, resourceFile, false);
								}
							}
							worked++;
							monitor.worked(1);
						}
					}
				}
				finally { 
					// Runs even if processing throws. searchHandle is passed as is, including when
					// openSearch failed.
					mIndexer.flush(searchHandle);
					mIndexer.closeSearch(searchHandle);
				}
			}

			// now issue change event of variable index (to update e.g.
			// reference lines, search view etc.)
			if (mVarIndex != null) {
				// Fired after the indexer lock is released, once per job.
				mVarIndex.flush();
			}

			fireIndexChanged();
			return Status.OK_STATUS;
		}

		/**
		 * Queues models that depend on the given resource for reindexing.
		 * 
		 * @param searchHandle search handle of the index.
		 * @param resourceFile changed resource.
		 * @param useFullPath true, if the full path (e.g. "/project/folder/...") shall be used
		 * @return number of resources added for reference check.
		 */
		private int checkModelsForReindex(SourceIndexHandle searchHandle, IFile resourceFile, boolean useFullPath) {
			int result = 0;
			// look for model which reference this changed model
			String searchPath = (useFullPath? resourceFile.getFullPath().toString() : "/" + resourceFile.getProjectRelativePath().toString()); //$NON-NLS-1$
			List<IFile> modelsToReindex = mIndexer.getModelDependents(searchHandle, searchPath, !useFullPath);
			Set<IProject> referencingProjects = getReferencingProjects(resourceFile.getProject());
			for (IFile model : modelsToReindex) {
				// A dependent is queued only if its project is among those referencing the changed
				// file's project and it was not handled yet.
				if (referencingProjects.contains(model.getProject()) && !mDone.containsKey(model)) {
					result++;
					mChanges.add(new ChangedResourceInformation(model.getProject(), model, MTextCompiler.ChangeType.AFFECTION));
				}
			}
			return result;
		}

		/**
		 * Fires the index changed event if change list and delete list are empty.
		 */
		private void fireIndexChanged() {
			if (mChanges.size() == 0 && mDeletes.size() == 0)
				mIndexer.fireIndexChanged();
		}

		/**
		 * Returns the (cached) set of projects referencing the given project.
		 * 
		 * @param project project to look up.
		 * @return the referencing projects.
		 */
		Set<IProject> getReferencingProjects(IProject project) {
			// The cache lives only as long as this job. Project references changed during a job
			// are seen by the next job.
			Set<IProject> result = mProjectReferences.get(project);
			if (result == null) {
				List<IProject> refs = WorkspaceResourceUtils.getReferencingProjects(project);

				// result not a simple ArrayList as contains() would make it to slow
				result = new HashSet<IProject>();
				if (refs != null) {
					result.addAll(refs);
				}
				mProjectReferences.put(project, result);
			}
			return result;
		}

		/**
		 * This job belongs to the variable update family and the build preparation family.
		 * 
		 * @return if the member shall join.
		 */
		@Override
		public boolean belongsTo(Object family) {
			// Compared by identity against the two family tokens.
			if (family == ParseRequestor.UPDATE_VARIABLE_FAMILY || family == AbstractProjectBuilder.PREPARE_MTEXT_BUILD_FAMILY)
				return true;
			else
				return false;
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param parser {@link SourceParser} to use.
	 * @param indexer optional index database.
	 * @param varIndex optional variable index.
	 */
	public ParseRequestor(SourceParser parser, SourceIndexer indexer, IVariableIndex varIndex) {
		super("ParseRequestorThread"); //$NON-NLS-1$
		// Daemon thread, so the endless loop in run does not keep the JVM alive.
		setDaemon(true);
		setPriority(Thread.MIN_PRIORITY);
		mParser = parser;
		mIndexer = indexer;
		mVariableIndex = varIndex;
	}

	/**
	 * Starts collecting changes; nothing to do here.
	 */
	@Override
	public void startCollectingChanges() {
	}

	/**
	 * Calls the data dictionary to parse and update variable information.
	 */
	@Override
	public void run() {
		for (;;) {
			// join all auto refresh jobs (as they change the tree) before updated
			// database (else we might miss variables etc.)
			if (!mChanges.isEmpty() || !mDeletes.isEmpty()) {
				try {
					// Waits for auto refresh jobs before taking the snapshot. Cancellation and
					// interruption are ignored and the loop continues.
					Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_REFRESH, new NullProgressMonitor());
				}
				catch (OperationCanceledException e) {
				}
				catch (InterruptedException e) {
				}
			}

			// now join the job - variables might get modified now!
			UpdateVariablesJob job = null;
			synchronized (this) {
				try {
					if (mChanges.isEmpty() && mDeletes.isEmpty()) {
						// Woken by notifyAll in finishCollectingChanges. After any wakeup the loop
						// re-checks both sets.
						wait();
					} 
					else {
						// The sets are copied and cleared under the lock. Resources reported while
						// the job runs collect in the emptied sets for the next round.
						Set<ChangedResourceInformation> deletes = (Set<ChangedResourceInformation>) mDeletes.clone();
						mDeletes.clear();
						Set<ChangedResourceInformation> changes = (Set<ChangedResourceInformation>) mChanges.clone();
						mChanges.clear();
						job = new UpdateVariablesJob(deletes, changes, mParser, mVariableIndex, mIndexer);
					}
				}
				catch (InterruptedException e) {
				}
			}

			if (job != null) {
				job.schedule();
				try {
					// Waiting for the job here keeps at most one UpdateVariablesJob from this
					// thread running at a time.
					job.join();
				}
				catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Adds a changed resource to the list.
	 * 
	 * @param resource changed resource.
	 */
	@Override
	public void addChangedResource(ChangedResourceInformation resource) {
		synchronized (this) {
			// Does not wake the thread. Only finishCollectingChanges does. Duplicates collapse by
			// the equals of ChangedResourceInformation.
			mChanges.add(resource);
		}
	}

	/**
	 * Adds a removed resource to the list.
	 * 
	 * @param resource removed resource.
	 */
	@Override
	public void addRemovedResource(ChangedResourceInformation resource) {
		synchronized (this) {
			mDeletes.add(resource);
		}
	}

	/**
	 * Finished the collections of changes and wakes up the updater.
	 */
	@Override
	public void finishCollectingChanges() {
		synchronized (this) {
			notifyAll();
		}
	}

}
