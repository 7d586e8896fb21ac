package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.clientserver.SplitBufferInputStream;
import de.dorrevia.mtext.clientserver.TaskGetPackSetSplitData;
import de.dorrevia.mtext.clientserver.TaskResultPack;
import de.dorrevia.mtext.clientserver.TaskResultPackSetSplitData;
import de.dorrevia.mtext.clientserver.TaskResultPackSplitData;
import de.dorrevia.mtext.clientserver.naming.FolderPathNameValidator;
import de.dorrevia.mtext.clientserver.updates.UpdatePackageHandler;
import de.dorrevia.mtext.docstore.provider.FolderVisitor;
import de.dorrevia.mtext.docstore.provider.IResourceActivator;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceStorage;
import de.dorrevia.mtext.docstore.provider.ProjectWalker;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceProviderProjectReferencesProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.gui.IProgressBar;
import de.dorrevia.mtext.util.gui.IProgressBarExecutor;
import de.dorrevia.mtext.util.gui.NullProgressBarExecutor;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Responsible for activating project resources from the server.
 */
public class ResourceActivator implements IResourceActivator {
	/**
	 * Objects exclusively used for waiting for finished activation.
	 */
	private static class ActivatedProjectInfo {
		/**
		 * Thread doing the activation; waiters compare it with their own thread to avoid waiting
		 * on themselves.
		 */
		private Thread mThread;
		private final Lock mLock = new ReentrantLock();
		private Condition mCondition;
		private boolean mIsActivationFinished;
		
		public ActivatedProjectInfo() {
			mCondition = mLock.newCondition();
			// The creating thread is replaced by the worker thread once the operation runs.
			mThread = Thread.currentThread();
		}

		public Thread getThread() {
			return mThread;
		}

		public void setThread(Thread thread) {
			this.mThread = thread;
		}

		public Lock getLock() {
			return mLock;
		}

		public Condition getCondition() {
			return mCondition;
		}

		public boolean isActivationFinished() {
			return mIsActivationFinished;
		}

		public void setIsActivationFinished(boolean isActivationFinished) {
			this.mIsActivationFinished = isActivationFinished;
		}

		/**
		 * After clean a waiter sees the finished flag and never touches the nulled condition.
		 * setUptodateProjects uses this to mark projects as already done.
		 */
		public void clean() {
			mCondition = null;
			mThread = null;
			mIsActivationFinished = true;
		}
	}
	
	private MTextImpl mClient;
	/**
	 * Static, so shared by all activators. A key means activation of that project has started or
	 * finished. Entries leave only on a failed run or a reset, so each project is fetched at most
	 * once until then.
	 */
	private static final ConcurrentMap<FolderName, ActivatedProjectInfo> mActivatedProjects = new ConcurrentHashMap<FolderName, ActivatedProjectInfo>();
	private IProgressBarExecutorFactory mProgressBarExecutorFactory;
	private IActivationListener mActivationListener;
	/**
	 * Static, so activations of all projects and all activators run one at a time.
	 */
	private static final Object RESOURCE_ACTIVATOR_LOCK = new Object();

	/*
	 * === Constructors ===
	 */

	public ResourceActivator(MTextImpl client) {
		mClient = client;
	}

	/**
	 * Clear the list of activated projects.
	 */
	public void resetActivatedProjects() {
		// Later requests activate again. Running activations still signal their waiters through
		// their own info objects.
		mActivatedProjects.clear();
	}

	/*
	 * === IResourceActivator ===
	 */

	public void activateResource(IResourceProvider provider, IResourceStorage storage, DocumentName name, ResourceType resourceType, Date validAt)
			throws ProviderException {
		//
		// only resources in project subfolders are activated
		//
		FolderName folderName = name.getFolderName();
		// Only project subfolders are activated.
		if (!folderName.isProjectSubfolder()) {
			return;
		}

		FolderName projectFolder = folderName.getProjectFolder();
		
		ActivatedProjectInfo newInfo = new ActivatedProjectInfo();
		ActivatedProjectInfo oldInfo = mActivatedProjects.get(projectFolder);
		
		//
		// The double locking pattern is used.
		// Finally, the value is retrieved from the map (which is not 
		// necessarily put by this thread.
		//
		if (oldInfo == null) {
			// before performing the update by put again check for the 
			// presence of the element
			IProgressBarExecutor executor = createProgressBarExecutor();
			// putIfAbsent picks one caller to activate; a caller that loses the race waits on the
			// winner's info instead.
			oldInfo = mActivatedProjects.putIfAbsent(projectFolder, newInfo);

			if (oldInfo == null) {
				activateProject(provider, storage, projectFolder, validAt,
						executor, newInfo);
			}
		}
			
		// Also reached when the first lookup already found an entry.
		if (oldInfo != null) {
			waitForProjectActivation(oldInfo);
		}
	}

	public void activateProject(IResourceProvider provider, IResourceStorage storage, FolderName projectFolder, Date validAt,
			IProgressBarExecutor executor) {
		ActivatedProjectInfo newInfo = new ActivatedProjectInfo();
		ActivatedProjectInfo info = mActivatedProjects.putIfAbsent(projectFolder,
						newInfo);
		if (info == null) {
			activateProject(provider, storage, projectFolder, validAt, executor,
					newInfo);
		} else {
			waitForProjectActivation(info);
		}
	}

	private void waitForProjectActivation(final ActivatedProjectInfo info) {
		//
		// Do not execute the synchronization if done by the same thread
		//
		if (info.getThread() != Thread.currentThread()) {
			Lock lock = info.getLock();
			// finally see if the resource has been activated
			lock.lock();
			try {
				// The flag is checked under the same lock the finisher holds when it sets the flag
				// and signals, so the signal cannot fall between check and await.
				try {
					while (!info.isActivationFinished()) {
						info.getCondition().await();
					}
				} catch (InterruptedException e) {
					//
					// keep the interrupt status for the caller
					//
					Thread.currentThread().interrupt();
				}
			} finally {
				lock.unlock();
			}
		}
	}

	private void activateProject(final IResourceProvider provider, final IResourceStorage storage, final FolderName projectFolder,
			final Date validAt, final IProgressBarExecutor executor, final ActivatedProjectInfo info) {
		final Runnable operation = new Runnable() {
			@Override
			public void run() {
				synchronized(RESOURCE_ACTIVATOR_LOCK) {
					//
					// Activate all resources in the specified project folder.
					//
					boolean wasReallyActivated = false;
					try {
						// remember the thread so that the non-owning thread
						// may wait for the operation to be finished.
						info.setThread(Thread.currentThread());
	
						executor.setProgressRange(0, 100);
						
						ProjectWalker walker = new ProjectWalker(
								new ResourceProviderProjectReferencesProvider(
										provider));
		
						//
						// Build up the task for transferring all packages from the server. 
						//
						TaskGetPackSetSplitData task = new TaskGetPackSetSplitData();
						task.setFolderName(FolderPathNameValidator
								.makeProperPathName(projectFolder.getName()));
						task.setMaxBinarySize(mClient.getActivationPackageSplitSize());
		
						// 
						// References are checked on the first request only.
						// 
						task.setCheckReferences(true);
		
						InitialRequestBuilder visitor = new InitialRequestBuilder(
								storage, task, info);
						try {
							// Walks the project and its referenced projects. Each one's local
							// version goes into the request and it is registered under this info,
							// so it is not activated separately.
							walker.walk(projectFolder, validAt, visitor);
		
							PackageFetcher fetcher = new PackageFetcher(executor,
									provider, storage, task, info);
							boolean hadPackages = fetcher.fetchPackages();
		
							// notify the listener if packages were received
							if (mActivationListener != null && hadPackages) {
								mActivationListener.afterActivation();
							}

							// Reached only if walking and fetching complete without an exception.
							wasReallyActivated = true;
						} catch (ProviderException e) {
							Debug.reportException("Error receiving packages.", e);
						} catch (IOException e) {
							Debug.reportException("Error receiving packages.", e);
						}
					} finally {
						// 
						// This is done in all cases, since other threads might wait in 
						// resource activation for the operation to be finished.
						// 
						Lock lock = info.getLock();
						lock.lock();
						try {
							// The flag is set and waiters are signalled before clean nulls the
							// condition. Waiters already waiting hold the condition, and later
							// ones see the flag.
							info.setIsActivationFinished(true);
							info.getCondition().signalAll();
							info.clean();
							
							if (!wasReallyActivated) {
								//
								// next activation tries may succeed
								//
								mActivatedProjects.values().removeAll(Collections.singleton(info));
							}
						} finally {
							lock.unlock();
						}
					}
				}
			}
		};

		// Whether this runs in this thread or another depends on the executor. Callers that lost
		// putIfAbsent block in waitForProjectActivation.
		executor.execute(operation);
	}

	public IProgressBarExecutor createProgressBarExecutor() {
		// With no factory, or on an editor background worker thread (detected by name prefix), no
		// progress UI is shown.
		if (mProgressBarExecutorFactory == null
				|| Thread.currentThread().getName().startsWith("Editor Background Worker - ")) {
			return new NullProgressBarExecutor();
		}
		
		return mProgressBarExecutorFactory.createProgressBarExecutor();
	}

	/**
	 * Set a new factory. 
	 * 
	 * @param progressBarExecutorFactory
	 *            the progressBarExecutorFactory to set
	 */
	public void setProgressBarExecutorFactory(
			IProgressBarExecutorFactory progressBarExecutorFactory) {
		mProgressBarExecutorFactory = progressBarExecutorFactory;
	}

	/**
	 * Fill up the task with the projects and versions from the resource storage.
	 */
	private static class InitialRequestBuilder implements FolderVisitor {
		/**
		 * The storage holding the local versions.
		 */
		private final IResourceStorage mStorage;
		/**
		 * The task which collects the initial versions.
		 */
		private final TaskGetPackSetSplitData mTask;

		private final ActivatedProjectInfo mInfo;

		/**
		 * Creates a new request builder reading local versions from the specified
		 * storage.
		 * 
		 * @param storage
		 *            the storage
		 * @param task
		 *            the task collecting the versions
		 * @param info
		 *            the activation info of the project
		 */
		InitialRequestBuilder(IResourceStorage storage, TaskGetPackSetSplitData task, ActivatedProjectInfo info) {
			super();
			mStorage = storage;
			mTask = task;
			mInfo = info;
		}

		public boolean visit(FolderName folder) throws ProviderException {
			IResourceStorage.IVersionInfo versions = mStorage.getVersionInfo();
			String folderName = FolderPathNameValidator.makeProperPathName(folder.getName());
			long folderVersion = versions.get(folderName);

			mTask.getLocalVersions().put(folderName, folderVersion);
			
			// the visited project is activated together with this one
			mActivatedProjects.putIfAbsent(folder.getProjectFolder(), mInfo);
			
			return true;
		}
	}

	/**
	 * Fetches packages from the server and passes them to the update handler.
	 */
	private class PackageFetcher {
		private final IProgressBar mProgressBar;
		private final IResourceProvider mResourceProvider;
		private final IResourceStorage mStorage;
		private final IResourceStorage.IVersionInfo mVersionInfo;
		private final ActivatedProjectInfo mInfo; 
		private TaskGetPackSetSplitData mCurrentTask;

		/**
		 * The results of the last request.
		 */
		private TaskResultPackSetSplitData mLastResults;

		private PackageFetcher(IProgressBar progressBar,
				IResourceProvider resourceProvider, IResourceStorage storage, TaskGetPackSetSplitData initialTask, ActivatedProjectInfo info)
				throws ProviderException {
			super();
			mProgressBar = progressBar;
			mResourceProvider = resourceProvider;
			mStorage = storage;
			mVersionInfo = mStorage.getVersionInfo();
			mCurrentTask = initialTask;
			mInfo = info;
		}

		/**
		 * Make the next delivery request.
		 * 
		 * @return true if a fetch was done, false if the fetch is complete
		 */
		private boolean nextDelivery() {
			// The first call always asks the server; fetching ends only after a response with no
			// packs.
			if (mLastResults != null && mLastResults.getCount() == 0) {
				return false;
			}
			
			// get the next resource set from the server
			mLastResults = (TaskResultPackSetSplitData) mClient.executeSingleTask(mCurrentTask);
			mLastResults.sort();
			return true;
		}

		/**
		 * Build up the next request, dropping packages which are already up to
		 * date locally or whose transfer has finished.
		 */
		private void prepareNextRequest() {
			// Iterates backwards so remove(i) does not shift packs not yet checked.
			for (int i = mLastResults.getCount() - 1; i >= 0; i--) {
				TaskResultPackSplitData pack = (TaskResultPackSplitData) mLastResults.getPack(i);

				//
				// Files have already been updated before (no need to refetch the data)
				//
				String folderName = pack.getFolderName();
				
				if (folderName != null) {
					folderName = FolderPathNameValidator.makeProperPathName(folderName);
					FolderName folder = FolderName.fromPath(folderName);
					if (folder.isProjectSubfolder()) {
						// the delivered project is activated together with this one
						mActivatedProjects.putIfAbsent(folder.getProjectFolder(), mInfo);
					}

					// Dropped when the local version is already at least the delivered one; the
					// progress bar still counts it.
					if (mVersionInfo.get(folderName) >= pack.getVersion()) {
						mLastResults.remove(i);
						mProgressBar.progress(1);
					}
				} else if (pack.isTransferFinished()) {
					Debug.message("Removing unprocessed package: " + pack, 3);
					mLastResults.remove(i);
					mProgressBar.progress(1);
				}
			}

			mCurrentTask.setCheckReferences(false);
			// The remaining results go with the next request.
			mCurrentTask.setPreviousTaskResultPackSetSplitData(mLastResults);
		}

		/**
		 * Fetches all packages from the server, using a handler for updating the
		 * resources.
		 * 
		 * @throws IOException
		 *             if a communication exception occurred
		 * @throws ProviderException
		 *             if an update error occurred
		 * @return True if some packages where received or false if no data was
		 *         transfered.
		 */
		public boolean fetchPackages() throws ProviderException, IOException {
			mProgressBar.progress(1);

			UpdatePackageHandler handler = new UpdatePackageHandler(mResourceProvider, mStorage, mProgressBar, false, false);
			
			boolean first = true;
			boolean hadPackages = false;
			while (nextDelivery()) {
				//
				// Prepare the progress bar (transfer is only known after the first
				// request)
				//
				if (first) {
					// The range is fixed from the first response at 100 units per pack; packs in
					// later responses do not widen it.
					mProgressBar.setProgressRange(0, mLastResults.getCount() * 100);
					first = false;
				}
				
				//
				// First remove the deleted projects
				//
				for (int i = 0; i < mLastResults.getDeleteProjectCount(); i ++) {
					String deleteProject = mLastResults.getDeleteProject(i);
					handler.processRemoveProject(new FolderName(deleteProject));
				}
				
				while (mLastResults.getCount() > 0) {
					TaskResultPackSplitData pack = getCurrentPack();
					// A pack without data stops this response; prepareNextRequest then asks the
					// server for more.
					if (pack.getPack() != null) {
						Debug.message("Got pack: " + pack.toString(), 5);
						
						// requests further parts of a split package when the buffer runs out
						SplitBufferInputStream inStream = new SplitBufferInputStream(pack.getPack()) {
									// Called when the stream runs out inside a split pack. Fetches
									// the next delivery and continues with its first pack.
									// mLastResults is then the new response, so the remove(0)
									// below drops that continuation pack.
									public boolean feedRequest() {
										if (!getCurrentPack().isTransferFinished()) {
											prepareNextRequest();
											if (nextDelivery()) {
												TaskResultPack newPack = getCurrentPack();
												if (newPack != null) {
													return rebuffer(newPack.getPack());
												}
											}
										}
										// Returning false ends the stream: the transfer is
										// finished, or no further data came.
										return false;
									}
								};

						handler.processUpdatePackage(inStream, pack.getVersion(),
								null, null, pack.isComplete(), false);
						
						hadPackages = true;
						mLastResults.remove(0);
					} else {
						if (Debug.isTraceEnabled()) {
							Debug.message("Breaking on pack: " + pack, 5);
						}
						
						break;
					}
				}

				prepareNextRequest();
			}
			
			return hadPackages;
		}

		/**
		 * @return the current pack, or null if there is no pack (this can be the case at
		 *         the end of the delivery...)
		 */
		private TaskResultPackSplitData getCurrentPack() {
			// Null before the first delivery and once all packs have been removed.
			if (mLastResults == null || mLastResults.getCount() <= 0) {
				return null;
			} else {
				return (TaskResultPackSplitData) mLastResults.getPack(0);
			}
		}
	}
	
	/**
	 * A factory for creating activation progress bar. For example, there could
	 * be an implementation creating a progress monitor dialog in a desktop GUI
	 * application.
	 * 
	 * @see IProgressBarExecutor
	 */
	public static interface IProgressBarExecutorFactory {
		/**
		 * Create a progress bar executor.
		 * 
		 * @return The new instance.
		 */
		IProgressBarExecutor createProgressBarExecutor();
	}

	/**
	 * @return the activationListener
	 */
	public IActivationListener getActivationListener() {
		return mActivationListener;
	}

	/**
	 * @param activationListener the activationListener to set
	 */
	public void setActivationListener(IActivationListener activationListener) {
		mActivationListener = activationListener;
	}

	/**
	 * @return the list of activated projects
	 */
	public FolderName[] getUptodateProjects() {
		Set<FolderName> result = mActivatedProjects.keySet();
		// Includes projects still being activated, not only finished ones.
		return result.toArray(new FolderName[0]);
	}
	
	/**
	 * Set the list of up-to-date projects.
	 * 
	 * @param projects the projects which are up-to-date
	 */
	public void setUptodateProjects(FolderName[] projects) {
		// Marks each project as finished, so activateResource returns at once without contacting
		// the server. A null array throws NullPointerException.
		for (FolderName folderName : projects) {
			ActivatedProjectInfo info = new ActivatedProjectInfo();
			info.clean();
			mActivatedProjects.put(folderName, info);
		}
	}
}
