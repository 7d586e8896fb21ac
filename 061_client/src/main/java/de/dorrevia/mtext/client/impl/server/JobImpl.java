package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.ConfigurationFactory;
import de.dorrevia.mtext.api.Document;
import de.dorrevia.mtext.api.DocumentAccessMode;
import de.dorrevia.mtext.api.DocumentAlreadyExistsException;
import de.dorrevia.mtext.api.DocumentClosedException;
import de.dorrevia.mtext.api.DocumentCopyException;
import de.dorrevia.mtext.api.DocumentDeleteException;
import de.dorrevia.mtext.api.DocumentImportException;
import de.dorrevia.mtext.api.DocumentInformation;
import de.dorrevia.mtext.api.DocumentLine;
import de.dorrevia.mtext.api.DocumentLockedException;
import de.dorrevia.mtext.api.DocumentNotFoundException;
import de.dorrevia.mtext.api.DocumentRenameException;
import de.dorrevia.mtext.api.DocumentTransportedException;
import de.dorrevia.mtext.api.DocumentType;
import de.dorrevia.mtext.api.DocumentUnlockException;
import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.api.ExportResult;
import de.dorrevia.mtext.api.Folder;
import de.dorrevia.mtext.api.FolderNotFoundException;
import de.dorrevia.mtext.api.InsufficientRightsException;
import de.dorrevia.mtext.api.InvalidConfigurationTypeException;
import de.dorrevia.mtext.api.InvalidDocumentPasswordException;
import de.dorrevia.mtext.api.InvalidMTextInstanceException;
import de.dorrevia.mtext.api.InvalidResultTypeException;
import de.dorrevia.mtext.api.Job;
import de.dorrevia.mtext.api.JobExecutionException;
import de.dorrevia.mtext.api.JobExecutionStrategy;
import de.dorrevia.mtext.api.JobInProgressException;
import de.dorrevia.mtext.api.JobNotInProgressException;
import de.dorrevia.mtext.api.JobNotTerminatedException;
import de.dorrevia.mtext.api.JobTerminatedException;
import de.dorrevia.mtext.api.MText;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.MTextRuntimeException;
import de.dorrevia.mtext.api.ModelDocument;
import de.dorrevia.mtext.api.MomsMfdDocument;
import de.dorrevia.mtext.api.PersistentTextDocument;
import de.dorrevia.mtext.api.PrintResult;
import de.dorrevia.mtext.api.ResultReusedException;
import de.dorrevia.mtext.api.RootFolder;
import de.dorrevia.mtext.api.SplitMFDDocumentException;
import de.dorrevia.mtext.api.TemporaryTextDocument;
import de.dorrevia.mtext.api.TextDocument;
import de.dorrevia.mtext.api.TransportableDocumentFormat;
import de.dorrevia.mtext.api.TransportablePrintFormat;
import de.dorrevia.mtext.api.ValidationResult;
import de.dorrevia.mtext.client.ConfigurationUtils;
import de.dorrevia.mtext.client.ValidationResultImpl;
import de.dorrevia.mtext.clientserver.DocumentLinesData;
import de.dorrevia.mtext.clientserver.IPrintConfiguration;
import de.dorrevia.mtext.clientserver.MTextRequestData;
import de.dorrevia.mtext.clientserver.MTextTaskData;
import de.dorrevia.mtext.clientserver.MomsMfdDocumentImpl;
import de.dorrevia.mtext.clientserver.PrintResultImpl;
import de.dorrevia.mtext.clientserver.RequestData;
import de.dorrevia.mtext.clientserver.RequestExecutionListener;
import de.dorrevia.mtext.clientserver.TaskCopyDocumentData;
import de.dorrevia.mtext.clientserver.TaskDeleteDocumentData;
import de.dorrevia.mtext.clientserver.TaskDocumentOpData;
import de.dorrevia.mtext.clientserver.TaskExportDocumentData;
import de.dorrevia.mtext.clientserver.TaskExportTempDocumentData;
import de.dorrevia.mtext.clientserver.TaskGetDocumentHeaderData;
import de.dorrevia.mtext.clientserver.TaskGetMfdDocumentData;
import de.dorrevia.mtext.clientserver.TaskGetPrintLstData;
import de.dorrevia.mtext.clientserver.TaskRelockDocumentData;
import de.dorrevia.mtext.clientserver.TaskResult;
import de.dorrevia.mtext.clientserver.TaskResultDocHeader;
import de.dorrevia.mtext.clientserver.TaskResultDocument;
import de.dorrevia.mtext.clientserver.TaskResultSet;
import de.dorrevia.mtext.clientserver.TaskUnlockDocumentData;
import de.dorrevia.mtext.clientserver.TaskWithDirtyContentData;
import de.dorrevia.mtext.clientserver.TaskWriteDocHeaderData;
import de.dorrevia.mtext.clientserver.naming.DocumentNameValidator;
import de.dorrevia.mtext.clientserver.naming.FolderPathNameValidator;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.docstore.provider.TimestampResourceProvider;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Implementation of the {@link de.dorrevia.mtext.api.Job} interface.
 */
public class JobImpl implements Job, RequestExecutionListener {
    
	/**
	 * The name of this job.
	 */
	protected String mName;

	/**
	 * The state of this job. When the job was first created its in CREATED
	 * state. The begin() method is supposed to move the job into ACTIVE state
	 * and the execute() or abort() methods are supposed to move the job into
	 * TERMINATED state. The actual state is available through the getState()
	 * method of the interface Job.
	 */
	protected Job.JobState mState;

	/**
	 * The MText session that created this job.
	 */
	protected MTextImpl mMText;

	/**
	 * The current folder of this job.
	 */
	protected FolderImpl mCurrentFolder = null;

	/**
	 * The current folder name, stored separately so the folder can be
	 * looked up lazily.
	 */
	protected String mCurrentFoldername;

	/**
	 * The job execution strategy used for the execution of this job.
	 */
	protected JobExecutionStrategy mStrategy;

	/**
	 * The job configuration applied to this job.
	 */
	protected JobConfiguration mConfiguration;

	/**
	 * Container for all task data waiting to be send to the server.
	 */
	protected MTextRequestData mRequestData;

	/**
	 * The collection containing listeners for the response of the server.
	 */
	protected ArrayList mRequestListeners;

	/**
	 * The tasks this job requested.
	 */
	protected ArrayList mJobTasks;

	/**
	 * The documents assigned to this job. They are notified when the job is
	 * aborted or rolled back.
	 */
	protected ArrayList mDocuments;

	/**
	 * Lock guarding the state change to EXECUTING in preExecute().
	 */
	protected Object syncObject = new Object();

	private ResourceProviderDecorator mTimedResourceProvider;
	
	/**
	 * Configuration key that renamePersistentTextDocument() reads to set the lock-user check on
	 * the rename task.
	 */
	private static final String LOCK_USER_CHECK_ONLY_GUID = "lockUserCheckOnlyGuid";

	/**
	 * Creates a new instance of this class.
	 * 
	 * @param aMText the parent MText object
	 */
	public JobImpl(MTextImpl aMText) {
		mMText = aMText;
		// Job names come from a counter of the owning session, for example "Job3". setName() can
		// replace the name only before begin().
		mName = "Job" + String.valueOf(aMText.getNewJobIdent());
		mStrategy = JobExecutionStrategy.ROLLBACK_ON_FAILURE;
		mState = Job.JobState.CREATED;
		mRequestData = aMText.newRequestData();
		mRequestListeners = new ArrayList();
		mJobTasks = new ArrayList();
		mDocuments = new ArrayList();
		intSetCurrentFolder(aMText.getDefaultFolder());
		// The job registers itself as the first listener. Its executionFinished() therefore turns
		// task results into errors before documents or transportables registered later are
		// notified.
		addRequestExecutionListener(this);
	}

	/**
	 * Returns the parent MText object of this job.
	 * 
	 * @return the parent MText object of this job
	 */
	protected MTextImpl getMTextImpl() {
		return mMText;
	}

	public void checkInstanceClosed() throws MTextInstanceClosedException {
		mMText.checkInstanceClosed();
	}

	/**
	 * Throws if the state was already set to TERMINATED(may be after an execute
	 * or abort).
	 * 
	 * @throws JobTerminatedException if this job is already shut down
	 */
	public void checkJobTerminated() throws JobTerminatedException {
		if (mState.equals(Job.JobState.TERMINATED)) {
			throw new JobTerminatedException("Job terminated.", this);
		}
	}

	/**
	 * Throws if the state was not set to TERMINATED(may be after an exceucte or
	 * abort).
	 * 
	 * @throws JobNotTerminatedException if this job was not shut down
	 */
	public void checkJobNotTerminated() throws JobNotTerminatedException {
		if (!mState.equals(Job.JobState.TERMINATED)) {
			throw new JobNotTerminatedException("Job not terminated.", this);
		}
	}

	/**
	 * Throws if the state was not set to ACTIVE (after a begin call).
	 * 
	 * @throws JobNotInProgressException if this job is not in progress
	 */
	public void checkJobNotInProgress() throws JobNotInProgressException {
		if (!mState.equals(Job.JobState.ACTIVE)) {
			throw new JobNotInProgressException("Job not in progress.", this);
		}
	}
	
	/**
	 * Checks the resource timestamp of the provided configuration. This
	 * implementation performs no check.
	 * 
	 * @throws JobNotInProgressException if job is not in progress
	 */
	public void checkResourceTimestamp(Configuration conf) throws JobNotInProgressException {
	}

	/**
	 * Throws if the state is ACTIVE or EXECUTING.
	 * 
	 * @throws JobInProgressException if this job is already in progress
	 */
	public void checkJobInProgress() throws JobInProgressException {
		// Both ACTIVE and EXECUTING count as in progress. begin(), setName() and
		// setConfiguration() therefore work only in CREATED state.
		if (mState.equals(Job.JobState.ACTIVE) || mState.equals(Job.JobState.EXECUTING)) {
			throw new JobInProgressException("Job in progress.", this);
		}
	}

	/**
	 * Throws if the provided configuration is not an instance of the provided Class.
	 * Remember that it is allowed to provide a <code>null</code> object.
	 * 
	 * @param conf the configuration to check
	 * @param confClass the configuration instance of which the provided configuration is expected
	 * @throws InvalidConfigurationTypeException if the provided object is not an instance of the
	 *         expected Class
	 */
	public static void checkConfiguration(Configuration conf, Class confClass)
		throws InvalidConfigurationTypeException {

		// A null configuration is always accepted; each caller must handle null itself.
		if (conf == null) {
			return;
		}

		if (!confClass.isInstance(conf)) {
			throw new InvalidConfigurationTypeException("Invalid configuration type: "
				+ conf.getClass().getName());
		}
	}

	/**
	 * Add the taskdata to the container for task data waiting to be send to
	 * the server.
	 * 
	 * @param task the task to add
	 * @see MTextRequestData#addTaskData(MTextTaskData)
	 */
	protected void addTaskData(MTextTaskData task) {
		mRequestData.addTaskData(task);
	}

	/**
	 * Adds the listener to the list of the request listeners.
	 * 
	 * @param listener the listener to add
	 */
	public void addRequestExecutionListener(RequestExecutionListener listener) {
		mRequestListeners.add(listener);
	}

	/**
	 * Removes the listener from the list of the request listeners.
	 * 
	 * @param listener the listener to remove
	 */
	void removeRequestExecutionListener(RequestExecutionListener listener) {
		mRequestListeners.remove(listener);
	}

	public void abort() throws JobTerminatedException, JobNotInProgressException,
		MTextInstanceClosedException {

		checkInstanceClosed();
		// Abort is allowed only from ACTIVE. The state is set before documents are notified, so
		// any check they make already sees TERMINATED.
		checkJobTerminated();
		checkJobNotInProgress();
		mState = Job.JobState.TERMINATED;

		// notify all documents and the datastructure of this job
		Iterator it = mDocuments.iterator();
		while (it.hasNext()) {
			((DocumentImpl) it.next()).jobAborted();
		}

		// delete all the taskdata and requestlisteners to get rid of this job
		mRequestData.clearTasks();
		mRequestListeners.clear();
		// The request data is dropped. All queuing methods above check termination before they
		// touch it.
		mRequestData = null;
	}

	/**
	 * Assign the provided document to this job.
	 * 
	 * @param document the document to assign to this job
	 */
	public void assignDocument(Document document) throws DocumentClosedException,
		IllegalArgumentException, JobNotInProgressException, JobTerminatedException,
		JobNotTerminatedException, MTextInstanceClosedException, InvalidMTextInstanceException,
		DocumentTransportedException {

		if (document == null) {
			throw new IllegalArgumentException(
				"The document parameter in Job.assignDocument() must not be null");
		}

		// check the state of this job
		checkInstanceClosed();
		checkJobTerminated();
		checkJobNotInProgress();

		DocumentImpl docImpl = (DocumentImpl) document;

		// The document must not be closed or transported.
		docImpl.checkDocumentClosedOrTransported();

		// Check the validity of the document.
		if (!docImpl.isAssignable()) {
			throw new IllegalArgumentException(
				"Cannot assign the document. Possibly the job providing create/open was aborted.");
		}

		// Get the job of the provided document and check if it is already shut
		// down. If the document was assigned to another job, this job must be
		// terminated.
		JobImpl originalJob = docImpl.getJobImpl();
		// A document can move only from a job that has already terminated, whether by execute() or
		// abort().
		originalJob.checkJobNotTerminated();

		// check if the MText instance are identical
		if (!mMText.equals(originalJob.getMText())) {
			throw new InvalidMTextInstanceException(
				"Invalid MText instance.(cannot assign document to different MText instance)");
		}

		// Go for it. First set the new job this document will belong to. Then
		// remove this document from the list of assigned documents of the job
		// this document belongs to at the moment and add this document to
		// this job.
		docImpl.setJob(this);
		originalJob.removeDocument(docImpl);
		mDocuments.add(docImpl);
	}

	/**
	 * Remove the provided document from the list of assigned documents of this
	 * job.
	 * 
	 * @param document the document to remove
	 */
	void removeDocument(DocumentImpl document) {
		mDocuments.remove(document);
	}

	public void begin() throws JobInProgressException, JobTerminatedException,
		MTextInstanceClosedException {

		checkInstanceClosed();
		checkJobTerminated();
		checkJobInProgress();
		mState = Job.JobState.ACTIVE;
	}

	public void copyPersistentTextDocument(String oldName, String newName, Configuration configuration)
		throws IllegalArgumentException, JobNotInProgressException, JobTerminatedException,
		MTextInstanceClosedException {

		checkInstanceClosed();
		checkJobTerminated();
		checkJobNotInProgress();
		checkConfiguration(configuration, CopyTextDocumentConfiguration.class);
		checkResourceTimestamp(configuration);

		DocumentNameValidator.checkContainsFirstAsciiChars(oldName, false);
		DocumentNameValidator.checkIllegalFullDocumentName(newName);
		DocumentNameValidator.checkContainsFirstAsciiChars(newName, false);

		StringBuffer oldfname = new StringBuffer();
		StringBuffer olddname = new StringBuffer();
		extractNames(mCurrentFoldername, oldName, oldfname, olddname,
			"The parameter oldName in Job.copyPersistentTextDocument() must not be null");
		String oldFolderName = oldfname.toString();
		String oldDocName = olddname.toString();

		StringBuffer fname = new StringBuffer();
		StringBuffer dname = new StringBuffer();
		extractNames(mCurrentFoldername, newName, fname, dname,
			"The parameter newName in Job.copyPersistentTextDocument() must not be null");
		String newFolderName = fname.toString();
		String newDocName = dname.toString();

		DocumentNameValidator.checkIllegalDocumentName(oldDocName);
		DocumentNameValidator.checkIllegalDocumentName(newDocName);

		TaskCopyDocumentData aData = new TaskCopyDocumentData();
		// The ids are passed as -1; the task is addressed by folder and document name only.
		aData.setFolder(oldFolderName, -1);
		aData.setTargetFolderName(newFolderName);
		aData.setDocument(oldDocName, -1, -1);
		aData.setTargetDocumentName(newDocName);
		// The tag lets handleResult() write the name of the created copy back into this
		// configuration.
		aData.setTag(configuration);
		if (configuration != null) {
			// The cast holds because checkConfiguration() accepted only
			// CopyTextDocumentConfiguration or null.
			aData.setOverwriteEnabled(((CopyTextDocumentConfiguration) configuration)
				.isOverwriteEnabled());
		}
		setPasswordFromConfiguration(aData, configuration);
		
		addTaskData(aData);
		mJobTasks.add(aData);
	}

	public PersistentTextDocument createPersistentTextDocument(String name, Configuration configuration)
		throws JobTerminatedException, JobNotInProgressException, MTextInstanceClosedException,
		InvalidConfigurationTypeException {

		return createPersistentTextDocument(name, null, configuration);
	}

	public PersistentTextDocument createPersistentTextDocument(String name, String projectName, Configuration configuration)
		throws JobTerminatedException, JobNotInProgressException, MTextInstanceClosedException,
		InvalidConfigurationTypeException {

		checkInstanceClosed();
		checkJobTerminated();
		checkJobNotInProgress();
		checkConfiguration(configuration, CreateTextDocumentConfiguration.class);
		checkResourceTimestamp(configuration);
		StringBuffer fname = new StringBuffer();
		StringBuffer dname = new StringBuffer();
		extractNames(mCurrentFoldername, name, fname, dname,
			"The parameter name in Job.createPersistentTextDocument() must not be null");
		String aFolderName = fname.toString();
		String aDocName = dname.toString();
		DocumentNameValidator.checkIllegalDocumentName(aDocName);

		if (projectName != null) {
			DocumentNameValidator.checkIllegalProjectName(projectName);
		}

		// Creation passes true as the final flag where opening passes false.
		PersistentTextDocumentImpl result = new PersistentTextDocumentImpl(
			this, aFolderName, aDocName, configuration, DocumentAccessMode.READ_WRITE,
			true);
		
		// The project name is validated before the document is built. It is set before
		// checkMetadataLoaded() runs.
		if (projectName != null) {
			result.setProjectName(projectName);
			result.checkMetadataLoaded();
		}
		
		return result;
	}

	public TemporaryTextDocument createTemporaryTextDocument(String name, Configuration configuration)
		throws IllegalArgumentException, JobNotInProgressException, JobTerminatedException,
		MTextInstanceClosedException, InvalidConfigurationTypeException {

		return createTemporaryTextDocument(name, null, configuration);
	}

	public TemporaryTextDocument createTemporaryTextDocument(String name, String projectName, Configuration configuration)
		throws IllegalArgumentException, JobNotInProgressException, JobTerminatedException,
		MTextInstanceClosedException, InvalidConfigurationTypeException {

		checkInstanceClosed();
		checkJobTerminated();
		checkJobNotInProgress();
		checkConfiguration(configuration, CreateTextDocumentConfiguration.class);
		checkResourceTimestamp(configuration);

		StringBuffer fname = new StringBuffer();
		StringBuffer dname = new StringBuffer();
		extractNames(mCurrentFoldername, name, fname, dname,
			"The parameter name in Job.createTemporaryTextDocument() must not be null");
		String aFolderName = fname.toString();
		String aDocName = dname.toString();
		DocumentNameValidator.checkIllegalDocumentName(aDocName);

		if (projectName != null) {
			DocumentNameValidator.checkIllegalProjectName(projectName);
		}

		TemporaryTextDocumentImpl result = new TemporaryTextDocumentImpl(
			this, aFolderName, aDocName, configuration, DocumentAccessMode.READ_WRITE);
		
		if (projectName != null) {
			result.setProjectName(projectName);
			result.checkMetadataLoaded();
		}
		
		return result;
	}

	public void deletePersistentTextDocument(String name, Configuration configuration) throws IllegalArgumentException,
		JobNotInProgressException, JobTerminatedException, MTextInstanceClosedException {

		checkInstanceClosed();
		checkJobTerminated();
		checkJobNotInProgress();
		checkConfiguration(configuration, DeleteTextDocumentConfiguration.class);
		checkResourceTimestamp(configuration);
		TaskDeleteDocumentData aData = new TaskDeleteDocumentData();
		StringBuffer fname = new StringBuffer();
		StringBuffer dname = new StringBuffer();
		extractNames(mCurrentFoldername, name, fname, dname,
			"The parameter name in Job.deletePersistentTextDocument() must not be null");
		String aFolderName = fname.toString();
		String aDocName = dname.toString();
		DocumentNameValidator.checkIllegalDocumentName(aDocName);
		aData.setFolder(aFolderName, -1);
		aData.setDocument(aDocName, -1, -1);
		setPasswordFromConfiguration(aData, configuration);
		
		aData.configure((DeleteTextDocumentConfiguration)configuration);
		addTaskData(aData);
		mJobTasks.add(aData);
	}

	/**
	 * Puts all results from the result set into the corresponding tasks.
	 * 
	 * @param aResultSet the result set containing the results
	 * @param aRequestData the request data containing the task data for the
	 *        result set
	 */
	protected void putResultsToTasks(TaskResultSet aResultSet, RequestData aRequestData) {

		// first put all taskresults from the result set into the proper
		// taskdata.
		// After this step all taskdata contain the according results.
		for (int j = 0; j < aResultSet.getCount(); j++) {
			// Results are matched to tasks by position: result j belongs to the j-th task added to
			// the request. The loop is bounded by the result count, so with fewer results than
			// tasks the trailing tasks keep a null result.
			aRequestData.getTaskData(j).setResult(aResultSet.getResult(j));
		}
	}

	/**
	 * Notifies all listeners about the result of the job execution.
	 * 
	 * @param aResultSet the result set containing the results
	 * @throws JobExecutionException if the execution of a task failed
	 */
	protected void notifyAllListeners(TaskResultSet aResultSet) throws JobExecutionException {
		Iterator it = mRequestListeners.iterator();
		ArrayList errors = new ArrayList();

		//notifiy all listeners about the results received from the server
		while (it.hasNext()) {
			RequestExecutionListener listener = (RequestExecutionListener) it.next();
			// finished is passed as false. executionFinished() then removes only the tasks that
			// received a result and does not clear the rest of mJobTasks.
			listener.executionFinished(mRequestData, aResultSet, errors, false);
		}
		// The session check happens only after every listener has processed the results. Return
		// code 999 therefore still lets documents update their state before the exception reports
		// the lost login.
		if (aResultSet.getReturnCode() == 999) {
			throw new MTextCommunicationException(
				"Your login is no longer valid. Please reconnect to the server.",
				Messages.formatMessage("INVALID_SIGNON"));
		}

		//if a least one error exists throw an exception
		if (!errors.isEmpty()) {
			throw new JobExecutionException("Error executing job.", this, errors);
		}
	}

	protected void preExecute() throws JobTerminatedException, JobNotInProgressException,
		MTextInstanceClosedException {
		checkInstanceClosed();
		checkJobTerminated();
		checkJobNotInProgress();
		// The state test and update happen under syncObject. A caller that finds EXECUTING returns
		// without changing the state.
		synchronized (syncObject) {
			if(mState == JobState.EXECUTING) {
				return;
			}
			mState = Job.JobState.EXECUTING;
		}
	}

	public void execute() throws JobExecutionException, JobTerminatedException,
		JobNotInProgressException, MTextInstanceClosedException, MTextCommunicationException {

		checkInstanceClosed();
		checkJobTerminated();
		checkJobNotInProgress();

		if (mStrategy == null) {
			mStrategy = JobExecutionStrategy.ROLLBACK_ON_FAILURE;
		}

		boolean executionFailed = true;
		mRequestData.setStrategy(mStrategy.getValue());
		// The strategy is copied into the request before preExecute() changes the state. After
		// that line the job no longer counts as ACTIVE for a second begin.
		preExecute();
		try {

			// Get the result set for the request and check if it was not null.
			TaskResultSet aResultSet;
			// An empty request is never sent to the server. An empty result set still runs the
			// listeners, so documents and listeners see a finished execution.
			if (mRequestData.getTaskDataCount() == 0) {
				aResultSet = new TaskResultSet();
			} else {
				aResultSet = mMText.execute(mRequestData);
			}

			if (aResultSet == null) {
				return;
			}

			putResultsToTasks(aResultSet, mRequestData);
			notifyAllListeners(aResultSet);			
			executionFailed = false;

		} catch (RuntimeException e) {
		    mState  = Job.JobState.TERMINATED;
		    Debug.reportException("Job.execute() failed.", e);
			throw e;

		} finally {
	           // terminate the job
            mState  = Job.JobState.TERMINATED;
			// Reached on every exit from the try, including the early return on a null result set.
			// executionFailed is still true on that path, so under ROLLBACK_ON_FAILURE the
			// assigned documents are told the job was aborted there as well. Under any other
			// strategy they are left as they are.
			if (executionFailed && (JobExecutionStrategy.ROLLBACK_ON_FAILURE.equals(mStrategy))) {
				Iterator it = mDocuments.iterator();
				while (it.hasNext()) {
					((DocumentImpl) it.next()).jobAborted();
				}
			}

			// delete the request data and listeners
			mRequestData.clearTasks();
			mRequestListeners.clear();
			mRequestData = null;
		}
	}

	/**
	 * Takes the result and the taskData to handle the task, i.e. changes the
	 * state of the document.
	 * 
	 * @param result the result from the server
	 * @param taskData the according task data
	 * @return true if the return code of the task was ok, false otherwise
	 */
	protected boolean handleResult(TaskResult result, MTextTaskData taskData) {
		// A return code of 0 means success, except for export tasks, whose own handleResult()
		// decides. Any other code sends the task to handleResultError().
		if (result.getReturnCode() == 0) {
			if ((taskData instanceof TaskCopyDocumentData)
					|| (taskData instanceof TaskWriteDocHeaderData)) {
				// The tag set when queuing a copy or rename is the caller's configuration. The
				// name the server actually assigned is written back into it, so the caller can
				// read the resulting document name after execute().
				DocumentConfiguration conf = (DocumentConfiguration) taskData.getTag();
				if (conf != null) {
					conf.setNewName(((TaskResultDocument) result).getDocHeader().getName());

				}
				return true;
			} else if (taskData instanceof TaskExportDocumentData) {
	            int localReturnCode = ((TaskExportDocumentData)taskData).handleResult();
	            return (localReturnCode == 0) ?  true : false;
			} else if (taskData instanceof TaskExportTempDocumentData) {
				int localReturnCode = ((TaskExportTempDocumentData)taskData).handleResult();
				return (localReturnCode == 0) ?  true : false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Create a {@link de.dorrevia.mtext.api.DocumentLockedException} since it it sometimes required to
	 * create the exception outside the document class. The provided document might be <code>null</code>.
	 * @param result the TaskResult that indicated that the document is locked 
	 * @param document the document that is locked, may be null in special cases
	 * @return the requested exception 
	 */
	DocumentLockedException createDocumentLockedException(TaskResult result, DocumentImpl document) {
		return createDocumentLockedException(mMText, result, document);
	}
	
	private static DocumentLockedException createDocumentLockedException(MTextImpl mtext, TaskResult result, DocumentImpl document) {
		TaskResultDocHeader header = ((TaskResultDocument) result).getDocHeader();
		DocumentLockedException reason =  new DocumentLockedException(
			result.getError(),
			document,
			mtext.getPrincipal(header.getLockedByUser()),
			header.getLockDate());
		
		return reason;
	}
    
	MTextException getReason(String folder, String document, TaskResult result) {
		return getReason(mMText, folder, document, result);
	}
	
	/**
	 * Get the exception that can be sent to the user for the
	 * task result. Can be <code>null</code>, if the result
	 * code is not covered by the switch statement.
	 * @param mtext the MText session used to resolve the lock owner
	 * @param folder the folder name of the document, may be <code>null</code>
	 * @param document the document name
	 * @param result the result to be translated into an exception
	 * @return the exception, can be <code>null</code>
	 */
	public static MTextException getReason(MTextImpl mtext, String folder, String document, TaskResult result) {
		Object o = null;
		
		switch(result.getReturnCode()) {
			case 1001:
				o = new FolderNotFoundException(result.getError(), null);
				break;

			case 1003:
			case 1005:
			{
				// Folder and document are joined exactly as given, with no separator added. A null
				// folder, as with tasks addressed by id, yields only the document name.
				String fullName = ( (folder == null) ? document : (folder + document) );
				o = new DocumentNotFoundException(result.getError(), null, fullName);
				break;
			}
			
			case 1007:
				o = new FolderNotFoundException(result.getError(), null);
				break;
				
			case 1010:
				o = new InvalidDocumentPasswordException(result.getError(), null);
				break;
				
			case 1011:
				o = new DocumentAlreadyExistsException(result.getError(), null);
				break;
				
			case 1013:
				// A locked document is reported with the lock owner and date from the result
				// header. This requires the result to be a TaskResultDocument, which the cast
				// enforces.
				o = createDocumentLockedException(mtext, result, null);
				break;
				
			case 3072:
				o = new InsufficientRightsException(result.getError(), null);
				break;
				
			case 3073:
				o = new InsufficientRightsException(result.getError(), null, false, AccessPermission.READ_DOCUMENTS);
				break;
				
			case 3074:
				o = new InsufficientRightsException(result.getError(), null, false, AccessPermission.WRITE_DOCUMENTS);
				break;
				
			case 3075:
				o = new InsufficientRightsException(result.getError(), null, false, AccessPermission.CREATE_DOCUMENTS);
				break;
				
			case 3076:
				o = new InsufficientRightsException(result.getError(), null, false, AccessPermission.REMOVE_DOCUMENTS);
				break;
				
			case 3077:
				o = new InsufficientRightsException(result.getError(), null, false, AccessPermission.PRINT_DOCUMENTS);
				break;
				
			case 3078:
				o = new InsufficientRightsException(result.getError(), null, false, AccessPermission.CREATE_FOLDERS);
				break;
				
			case 3079:
				o = new InsufficientRightsException(result.getError(), null, false, AccessPermission.REMOVE_FOLDERS);
				break;
				
			case 3080:
				o = new InsufficientRightsException(result.getError(), null, false, AccessPermission.LIST_DOCUMENTS);
				break;
				
			case 3081:
				o = new InsufficientRightsException(result.getError(), null, true);
				break;
		}
		
		// Return codes without a case leave o null, so callers may receive a null cause.
		return (MTextException)o;
	}
	
	/**
	 * Takes the result and the taskData to handle the failed task, i.e.
	 * fills an error buffer.
	 * 
	 * @param result the result for the task
	 * @param taskData the task that contained the error
	 * @param aErrorBuffer the buffer to complete
     * @return true if the exception is handled here
	 */
	@SuppressWarnings("unchecked")
	protected boolean handleResultError(TaskResult result, MTextTaskData taskData,
		Collection aErrorBuffer) {
		
		boolean handled = false;
        
		// Return code 5011 is reported as handled without adding any error. A task failing with it
		// does not make execute() throw JobExecutionException.
		if (result.getReturnCode() == 5011) {
			return true;
		}
		
		if (taskData instanceof TaskDocumentOpData) {
			TaskDocumentOpData data = (TaskDocumentOpData)taskData;

			String docname = data.getDocument();
			if (docname == null) {
				// Tasks addressed only by id carry a null name, so the message uses the id
				// instead, for example "id = 4711".
				docname = "id = " + data.getDocumentId();
			}
			String folder = data.getFolder();
			
			// The exec id chooses the exception: 22 produces a rename error, 21 a delete error, 25
			// a copy error, and 12 or 17 an unlock error. Any other id on a TaskDocumentOpData
			// leaves handled false and adds no error.
			switch(taskData.getExecId()) {
				case 22:
					aErrorBuffer.add(new DocumentRenameException(result.getError(), docname, folder, getReason(folder, docname, result)));
					handled = true;
					break;
				case 21:
					aErrorBuffer.add(new DocumentDeleteException(result.getError(), docname, data.getFolder(), getReason(folder, docname, result)));
					handled = true;
					break;
				case 25:
					aErrorBuffer.add(new DocumentCopyException(result.getError(), docname, folder, getReason(folder, docname, result)));
					handled = true;
					break;
				case 12:
				case 17: 
					aErrorBuffer.add(new DocumentUnlockException(result.getError(), docname, data.getFolder(), getReason(folder, docname, result)));
					handled = true;
					break;
			}
		}
		else if (taskData instanceof TaskGetMfdDocumentData) {
			// Any failed MFD split request becomes a SplitMFDDocumentException carrying the server
			// return code and the split id.
			aErrorBuffer.add(new SplitMFDDocumentException(result.getError(), result.getReturnCode(), ((TaskGetMfdDocumentData)taskData).getOmsSplitId() ));
			handled = true;
		}
		return handled;
	}

	@SuppressWarnings("unchecked")
	public void executionFinished(RequestData data, TaskResultSet results,
		Collection errors, boolean finished) {

		// Only tasks this job queued through mJobTasks are inspected. A task is removed once it
		// has a result. For a failed result, handleResultError() may add an exception to errors;
		// an unhandled failure adds nothing.
		Iterator it = mJobTasks.iterator();

		while (it.hasNext()) {
			MTextTaskData taskData = (MTextTaskData) it.next();
			TaskResult result = taskData.getResult();

			if (result != null) {
				if (!handleResult(result, taskData)) {
					handleResultError(result, taskData, errors);
				}
				// Removing through the iterator avoids a ConcurrentModificationException while
				// walking mJobTasks.
				it.remove();
			}
		}

		//clear the temporary buffers
		if (finished) {
			mJobTasks.clear();
		}
	}

	public Folder getCurrentFolder() throws MTextInstanceClosedException {
		checkInstanceClosed();
		// The folder is looked up lazily by its qualified name, with -1 as id. The result is
		// cached until the current folder changes.
		if (mCurrentFolder == null) {
			mCurrentFolder = getMTextImpl().getFolderByName(-1, mCurrentFoldername);
		}
		return mCurrentFolder;
	}

	public MText getMText() throws MTextInstanceClosedException {
		checkInstanceClosed();
		return mMText;
	}

	public String getName() {
		return mName;
	}

	public Job.JobState getState() {
		return mState;
	}

	public ModelDocument openModelDocument(String name, Configuration configuration)
		throws IllegalArgumentException, JobNotInProgressException, JobTerminatedException,
		MTextInstanceClosedException {

		checkInstanceClosed();
		checkJobTerminated();
		checkJobNotInProgress();
		checkConfiguration(configuration, OpenModelDocumentConfiguration.class);
		checkResourceTimestamp(configuration);
		StringBuffer fname = new StringBuffer();
		StringBuffer dname = new StringBuffer();
		extractNames(mCurrentFoldername, name, fname, dname,
			"The parameter name in Job.openModelDocument() must not be null");
		String aFolderName = fname.toString();
		String aDocName = dname.toString();
		DocumentNameValidator.checkIllegalModelName(aDocName);
		PersistentModelDocumentImpl result = new PersistentModelDocumentImpl(this, aFolderName, aDocName,
			configuration, DocumentAccessMode.SHARED_READ_ONLY, false);
		return result;
	}

	/**
	 * Checks if the provided name is a fully qualified name or not. A name
	 * is fully qualified if it begins with a backslash.
	 * 
	 * @param name The name to check
	 * @return <code>true</code> if the name is fully qualified
	 */
	protected boolean isFullyQualified(String name) {
		// Null and empty names count as relative and are resolved against the current folder.
		if (name == null || name.length() == 0)
			return false;
            
		// a leading backslash marks a full name
		if (name.charAt(0) == '\\')
			return true;
		else
			return false;
	}   
	
	/**
	 * Extracts the names from the provided full name (qualifies the name, 
	 * if necessary) and the name of the currently active folder and report 
	 * errors, if any.
	 * 
	 * @param currentFolder The name of the current folder.
	 * @param name The full document name
	 * @param folderName returns the folder name of the full document name
	 * @param docName returns the name of the document
	 * @param nullInfoMessage The message to be used on giving up due the full name
	 * is <code>null</code>. The message must fit the calling context, as for
	 * instance <code>the parameter newName in Job.renamePersistentTextDocument() must not be null</code>.
	 */
	private void extractNames(String currentFolder, String name,
		StringBuffer folderName, StringBuffer docName, String nullInfoMessage) {
        
		// The caller-specific message makes the exception name the parameter and method that
		// received null.
		if (name == null) {
			throw new IllegalArgumentException(nullInfoMessage);
		}

		// Fully qualify the name, if necessary. It is necessary if the name
		// does not begin with a backslash.
		if (!isFullyQualified(name)) {	    
                // Relative names are prefixed with the current folder in proper path form.
                // Qualified names take their folder entirely from the name itself.
                folderName.append(FolderPathNameValidator.makeProperPathName(currentFolder));
		}

		// Parse the fully qualified name to get folder and document name.
		int li = name.lastIndexOf("\\");

		if (li >= 0) {
			folderName.append(name.substring(0, li));
			docName.append(name.substring(li + 1));
		} else {
			docName.append(name);
		}
	}

	/**
	 * Sets the password and privileged mode value of the provided <code>TaskDocumentOpData</code>
	 * object based on the provided configuration. Of course, if the configuration is not a
	 * <code>DocumentConfguration</code> object (as might be the case when running this method
	 * by and internal API), the <code>TaskDocumentOpData</code> object is left untouched. 
	 *
	 * @param aData the <code>TaskDocumentOpData</code> to adjust
	 * @param config the configuration object to utilize for changes at the <code>aData</code> 
	 */
	protected static void setPasswordFromConfiguration(TaskDocumentOpData aData, Configuration config) {
		// Configurations of other types leave the task unchanged. A null password keeps whatever
		// the task already holds. Privileged mode is only ever switched on here, never off.
		if (config instanceof DocumentConfiguration) {
			DocumentConfiguration docConfig = (DocumentConfiguration)config;
			String password = docConfig.getPassword();
			if (password != null) {
				aData.setPassword(password);
			}
			
			if (docConfig.isTrustedCaller()) {
				aData.setPrivilegedMode(true);
			}
		} 
	}
	
	public PersistentTextDocument openTextDocument(String name, DocumentAccessMode accessMode, Configuration configuration)
		throws IllegalArgumentException, JobNotInProgressException, JobTerminatedException,
		MTextInstanceClosedException {

		checkInstanceClosed();
		checkJobTerminated();
		checkJobNotInProgress();
		checkConfiguration(configuration, OpenTextDocumentConfiguration.class);
		checkResourceTimestamp(configuration);
		StringBuffer fname = new StringBuffer();
		StringBuffer dname = new StringBuffer();
		extractNames(mCurrentFoldername, name, fname, dname,
			"The parameter name in Job.openTextDocument() must not be null");
		String aFolderName = fname.toString();
		String aDocName = dname.toString();
		DocumentNameValidator.checkIllegalDocumentName(aDocName);
		PersistentTextDocumentImpl result = new PersistentTextDocumentImpl(
			this, aFolderName, aDocName, configuration, accessMode, false);
		return result;
	}

	/**
	 * Opens a {@link de.dorrevia.mtext.api.PersistentTextDocument} by using the unique id.
	 * 
	 * @param documentId the unique id
	 * @param accessMode the {@link de.dorrevia.mtext.api.DocumentAccessMode} to use for opening the document
	 * @param configuration the configuration to apply or <code>null</code> if no configuration is needed
	 * @return the newly opened PersistentTextDocument
	 * @throws JobTerminatedException if the job of this operation was already terminated
	 * @throws JobNotInProgressException if the job of this operation was not already begun
	 * @throws MTextInstanceClosedException if the MText instance of this operation is already closed
	 * @throws InvalidConfigurationTypeException if the provided configuration is not a valid configuration object
	 */
	public PersistentTextDocument openTextDocument(long documentId, DocumentAccessMode accessMode,
                                                   Configuration configuration)
		throws IllegalArgumentException, JobNotInProgressException, JobTerminatedException,
		MTextInstanceClosedException, InvalidConfigurationTypeException {
            
		checkInstanceClosed();
		checkJobTerminated();
		checkJobNotInProgress();
		checkConfiguration(configuration, OpenTextDocumentConfiguration.class);
		
		PersistentTextDocumentImpl result = new PersistentTextDocumentImpl(
            this, -1, documentId, configuration, accessMode, false);
		    
		return result;
	}
    
	public void deletePersistentTextDocument(long documentId, Configuration configuration)
		throws IllegalArgumentException, JobNotInProgressException, JobTerminatedException,
		MTextInstanceClosedException {

		checkInstanceClosed();
		checkJobTerminated();
		checkJobNotInProgress();
		checkConfiguration(configuration, DeleteTextDocumentConfiguration.class);
		TaskDeleteDocumentData aData = new TaskDeleteDocumentData();
		// Addressed by id alone. No folder or name is set, so none of the name validators run.
		aData.setFolder(null, -1);					// we know the document ID only 
		aData.setDocument(null, documentId, -1);    // no name check here
		setPasswordFromConfiguration(aData, configuration);
		aData.configure((DeleteTextDocumentConfiguration)configuration);
		addTaskData(aData);
		mJobTasks.add(aData);
	}	

	public void renamePersistentTextDocument(String oldName, String newName, Configuration configuration)
		throws IllegalArgumentException, JobNotInProgressException, JobTerminatedException,
		MTextInstanceClosedException {

		checkInstanceClosed();
		checkJobTerminated();
		checkJobNotInProgress();
		DocumentNameValidator.checkContainsFirstAsciiChars(oldName, false);
		DocumentNameValidator.checkIllegalFullDocumentName(newName);
		DocumentNameValidator.checkContainsFirstAsciiChars(newName, false);
		checkConfiguration(configuration, RenameTextDocumentConfiguration.class);
		checkResourceTimestamp(configuration);

		StringBuffer oldfname = new StringBuffer();
		StringBuffer olddname = new StringBuffer();
		extractNames(mCurrentFoldername, oldName, oldfname, olddname,
			"The parameter oldName in Job.renamePersistentTextDocument() must not be null");
		String oldFolderName = oldfname.toString();
		String oldDocName = olddname.toString();

		StringBuffer fname = new StringBuffer();
		StringBuffer dname = new StringBuffer();
		extractNames(mCurrentFoldername, newName, fname, dname,
			"The parameter newName in Job.renamePersistentTextDocument() must not be null");
		String newFolderName = fname.toString();
		String newDocName = dname.toString();

		DocumentNameValidator.checkIllegalDocumentName(oldDocName);
		DocumentNameValidator.checkIllegalDocumentName(newDocName);

		TaskWriteDocHeaderData aData = new TaskWriteDocHeaderData();
		aData.setFolder(oldFolderName, -1);
		aData.setFolderName(newFolderName);
		aData.setDocument(oldDocName, -1, -1);
		aData.setDocumentName(newDocName);
		// The flag is read through toString() and Boolean.parseBoolean. Only a value spelling
		// "true", in any case, enables it; anything else gives false.
		if (configuration != null && configuration.get(LOCK_USER_CHECK_ONLY_GUID) != null) {
			aData.setLockUserCheckOnlyGuid(Boolean.parseBoolean(configuration.get(LOCK_USER_CHECK_ONLY_GUID).toString()));
		} else {
			aData.setLockUserCheckOnlyGuid(false);
		}
		if (configuration != null) {
			// The cast holds because checkConfiguration() accepted only
			// RenameTextDocumentConfiguration or null.
			aData.setOverwriteEnabled(((RenameTextDocumentConfiguration) configuration)
				.isOverwriteEnabled());
		}
		setPasswordFromConfiguration(aData, configuration);
		// The tag lets handleResult() write the server-assigned new name back into this
		// configuration.
		aData.setTag(configuration);
		addTaskData(aData);
		mJobTasks.add(aData);
	}

	public void setCurrentFolder(Folder folder) throws JobNotInProgressException,
		JobTerminatedException, MTextInstanceClosedException {
		checkInstanceClosed();
		checkJobTerminated();
		checkJobNotInProgress();
		if (folder == null) {
			throw new IllegalArgumentException(
				"The folder parameter in Job.setCurrentFolder() must not be null");
		}
		// Virtual folders cannot serve as the current folder.
		if (folder instanceof VirtualFolderImpl) {
		    throw new IllegalArgumentException(
		            "Virtual folder \"" + folder.getName() + "\" cannot be set as current folder.");
		}
		intSetCurrentFolder(folder);
	}

	/**
	 * Skips the state checks, because the constructor calls it while the job is still in CREATED
	 * state. A null folder leaves an empty folder name, so relative names then resolve against the
	 * proper path form of "".
	 */
	void intSetCurrentFolder(Folder folder) {
		mCurrentFolder = (FolderImpl) folder;
		if (folder != null) {
			mCurrentFoldername = folder.getQualifiedName();
		} else {
			mCurrentFoldername = "";
		}
	}

	public void setName(String aName) throws JobInProgressException, JobTerminatedException,
		IllegalArgumentException {
		checkJobInProgress();
		checkJobTerminated();
		if ((aName == null) || "".equals(aName)) {
			throw new IllegalArgumentException(
				"Job name in Job.setName() must not be empty");
		}
		mName = aName;
	}

	public void setConfiguration(Configuration configuration) throws JobInProgressException,
		JobTerminatedException, IllegalArgumentException {
		checkJobInProgress();
		checkJobTerminated();
		checkResourceTimestamp(configuration);
		if (configuration == null) {
			throw new IllegalArgumentException(
				"Job configuration in Job.setConfiguration() must not be null");
		}
		// The configuration is cloned, so later changes by the caller do not affect the job.
		// getConfiguration() likewise hands out a clone.
		mConfiguration = (JobConfiguration) configuration.clone();
		// The strategy may come back null. execute() then falls back to ROLLBACK_ON_FAILURE.
		mStrategy = mConfiguration.getExecutionStrategy();
		// The timestamp provider resolves resources at the configured timestamp first and falls
		// back to the session's internal provider.
		if(mConfiguration.getResourceTimestamp() != null) {
			mTimedResourceProvider =
				ResourceProviderDecorator.decorate(
					new TimestampResourceProvider(mConfiguration.getResourceTimestamp()), 
					mMText.getInternalResourceProvider(), 
					ResourceProviderDecorator.DecorateMode.FIRST_NONRESOLVING);
		}
	}

	public Configuration getConfiguration() {
		return mConfiguration == null ? null : (JobConfiguration) mConfiguration.clone();
	}

	public void printDocument(
		TextDocument document,
		String printerName,
		Configuration configuration) throws DocumentClosedException, JobTerminatedException,
		MTextInstanceClosedException, InvalidConfigurationTypeException,
		DocumentTransportedException {

		printDocument(document, printerName, configuration, null);
	}

	public void printDocument(
		TextDocument document,
		String printerName,
		Configuration configuration,
		PrintResult printResult) throws DocumentClosedException, JobTerminatedException,
		MTextInstanceClosedException, InvalidConfigurationTypeException,
		DocumentTransportedException {

		printDocument(document, printerName, configuration, printResult, null, false);
	}

	/**
	 * Adds a resource timestamp to a copy of the provided configuration. An explicit
	 * timestamp of the configuration is kept unless it requests the latest resources.
	 * Otherwise the timestamp of the job configuration is used, and on a server session
	 * the session's timestamp, unless a document version with its own creation
	 * timestamp is requested.
	 * 
	 * @param configuration the configuration to complete, may be <code>null</code>
	 * @param export <code>true</code> if the provided configuration is used for an export, <code>false</code>
	 *        for a printing action.
	 * @return the modified configuration
	 */
	private Configuration injectTimeStamp(Configuration configuration, boolean export) {
		// Precedence of the resource timestamp. First, an explicit timestamp in the configuration
		// wins unless it equals LATEST_RESOURCE_TIMESTAMP. Second, the job configuration's
		// timestamp applies. Third, on a server session the session timestamp applies. Example: no
		// timestamp in the configuration and job timestamp T gives a copy carrying T. A
		// configuration set to LATEST skips the job level and, on a server session with timestamp
		// S, ends up carrying S.
		boolean latestResourceTimestamp = false;
		if (configuration != null && configuration.containsKey("resourceTimestamp")) {
			if (!(configuration instanceof IPrintConfiguration)
					|| ((IPrintConfiguration) configuration).getResourceTimestamp() != ConfigurationFactory.LATEST_RESOURCE_TIMESTAMP) {
				// An explicit timestamp returns the caller's own object, not a copy.
				return configuration;
			}
			latestResourceTimestamp = true;
		}
		if (configuration == null) {
			// Every other path works on a fresh configuration or a clone, so the caller's
			// configuration is not modified. The export flag only selects which default type is
			// built when none was given.
			configuration = export ? new ExportDocumentConfiguration() : new PrintConfiguration();
		} else {
			configuration = (Configuration) configuration.clone();
		}
		if (!latestResourceTimestamp && mConfiguration != null 
				&& mConfiguration.containsKey("resourceTimestamp")) {
			if (mConfiguration.getResourceTimestamp() != ConfigurationFactory.LATEST_RESOURCE_TIMESTAMP) {
				configuration.put("resourceTimestamp", mConfiguration.getResourceTimestamp());
				return configuration;
			}
			// the job level default is the latest resource timestamp
			latestResourceTimestamp = true;
		}
		if (mMText instanceof MTextServerImpl) {
			MTextServerImpl server = (MTextServerImpl) mMText;
			if (server.getResourceTimestamp() != null) {
				if (!latestResourceTimestamp && !server.isExplicitResourceTimestamp()
						&& configuration instanceof IPrintConfiguration) {
					// a document version with its own creation timestamp keeps the configuration as is
					 DocumentVersion version = ((IPrintConfiguration) configuration).getDocumentVersion();
					 // A configuration naming a document version with a creation timestamp is
					 // returned without the session timestamp. This applies only when the session
					 // timestamp is implicit and LATEST was not requested.
					 if (version != null && version.getCreationTimestamp() != null) {
						 return configuration;
					 }
				}
				// Reached when LATEST was requested, when the session timestamp is explicit, or
				// when no dated document version is named.
				configuration.put("resourceTimestamp", server.getResourceTimestamp());
			}
		}
		return configuration;
	}
	
	/**
	 * Perform validations and then print (or validate) the document with the submitted parameters.
	 * The check for the print result and validation result is performed before printing.
	 *
	 * @param document the doucment to print (or to validate)
	 * @param printerName the name of the printer to use (or "validation" instead)
	 * @param configuration the configuration to apply to this action
	 * @param printResult the result object to use for checking any print errors
	 * @param validationResult the result object to use for any validation errors
	 * @param validate <code>true</code> if the validation is to be performed.
	 */
	private void printDocument(
		TextDocument document,
		String printerName,
		Configuration configuration,
		PrintResult printResult,
		ValidationResult validationResult,
		boolean validate) {

		if (document == null) {
		    String methodName = validate ? "validateDocument()" : "printDocument()";
			throw new IllegalArgumentException(
				"The parameter document in Job." + methodName + " must not be null");
		}
		if ((printerName == null) || "".equals(printerName)) {
		    String methodName = validate ? "validateDocument()" : "printDocument()";
			throw new IllegalArgumentException(
				"The parameter printerName in " + methodName + " must not be empty");
		}

		DocumentNameValidator.checkContainsFirstAsciiChars(printerName, false);
		// Print, validate, resolve, execute-models and export check only termination. They do not
		// require begin() to have been called.
		checkJobTerminated();
		checkConfiguration(configuration, PrintConfiguration.class);
		checkResourceTimestamp(configuration);
		// The result objects are checked before any printing starts, so a foreign or already used
		// result aborts the call without side effects.
		checkPrintResultClass(printResult);
        if(validate) {
            checkValidationResultClass(validationResult);
        }

        DocumentImpl docImpl = (DocumentImpl) document;
        // The document version is read before injectTimeStamp(), from the configuration the caller
        // passed. A requested version always goes through print() even if the document has local
        // changes.
        DocumentVersion version = null;
        if(configuration instanceof IPrintConfiguration) {
            version = ((IPrintConfiguration)configuration).getDocumentVersion();
        }
        
		configuration = injectTimeStamp(configuration, false);
        
		// Local changes without a requested version are printed as a temporary document. The
		// boolean passed is the inverse of isContentAvailable().
		if (docImpl.isInternallyModified() && version == null) {
			if (docImpl.isContentAvailable()) {
				docImpl.printAsTemporaryDocument(
					printerName, 
					configuration, false, (PrintResultImpl)printResult, (ValidationResultImpl)validationResult, validate);
			} else {
				docImpl.printAsTemporaryDocument(
					printerName,
					configuration, true, (PrintResultImpl)printResult, (ValidationResultImpl)validationResult, validate);
			}
		} else {
			docImpl.print(printerName, configuration, (PrintResultImpl)printResult, (ValidationResultImpl)validationResult, validate);
		}
	}

	public void validateDocument(
			TextDocument document,
			Configuration configuration,
			PrintResult printResult,
			ValidationResult validationResult) throws DocumentClosedException, JobTerminatedException,
			MTextInstanceClosedException, InvalidConfigurationTypeException,
			DocumentTransportedException, InvalidResultTypeException, ResultReusedException {

			// Validation reuses the print path with the fixed printer name "validation" and
			// validate set to true.
			printDocument(document, "validation", configuration, printResult, validationResult, true);
		}
	private void checkPrintResultClass(PrintResult printResult) {
		if (printResult != null) {
			if (!PrintResultImpl.class.isInstance(printResult)) {
				throw new InvalidResultTypeException(
					"Invalid print result type: "
						+ printResult.getClass().getName() 
						+ "Please instantiate the PrintResult object by a call to ConfigurationFactory#newPrintResult()");
			}
			PrintResultImpl impl = (PrintResultImpl)printResult;
			impl.checkUsed();
		}
	}

	private void checkExportResultClass(ExportResult exportResult) {
		if (exportResult != null) {
			// An ExportResult must be a PrintResultImpl; the export path uses the print result
			// implementation.
			if (!PrintResultImpl.class.isInstance(exportResult)) {
				throw new InvalidResultTypeException(
					"Invalid print result type: "
						+ exportResult.getClass().getName() 
						+ "Please instantiate the ExportResult object by a call to ConfigurationFactory#newExportResult()");
			}
			PrintResultImpl impl = (PrintResultImpl)exportResult;
			impl.checkUsed();
		}
	}
	
	private void checkValidationResultClass(ValidationResult validationResult) {
        if (validationResult != null) {
            if (!ValidationResultImpl.class.isInstance(validationResult)) {
                throw new InvalidResultTypeException(
                    "Invalid print result type: "
                        + validationResult.getClass().getName() 
                        + "Please instantiate the ValidationResult object by a call to ConfigurationFactory#newValidationResult()");
            }
            ValidationResultImpl impl = (ValidationResultImpl)validationResult;
            impl.checkUsed();
        }
    }

	public void resolveDocumentModels(TextDocument document, Configuration configuration)
		throws DocumentClosedException, JobTerminatedException, MTextInstanceClosedException,
		InvalidConfigurationTypeException, DocumentTransportedException {

		if (document == null) {
			throw new IllegalArgumentException(
				"The parameter document in Job.resolveDocumentModels() must not be null");
		}
		checkJobTerminated();
		checkConfiguration(configuration, ResolveConfiguration.class);
		checkResourceTimestamp(configuration);

		DocumentImpl docImpl = (DocumentImpl) document;

		// Unmodified documents are processed on the server copy; modified ones as a temporary
		// document. The flag again is the inverse of isContentAvailable().
		if (!docImpl.isInternallyModified()) {
			docImpl.resolve(configuration);
		} else if (docImpl.isContentAvailable()) {
			docImpl.resolveAsTemporaryDocument(configuration, false);
		} else {
			docImpl.resolveAsTemporaryDocument(configuration, true);
		}
	}

	public void executeDocumentModels(TextDocument document, Configuration configuration)
		throws DocumentClosedException, JobTerminatedException, MTextInstanceClosedException,
		InvalidConfigurationTypeException, DocumentTransportedException {

		if (document == null) {
			throw new IllegalArgumentException(
				"The parameter document in Job.executeDocumentModels() must not be null");
		}
		checkJobTerminated();
		checkConfiguration(configuration, ExecuteDocumentModelsConfiguration.class);
		checkResourceTimestamp(configuration);
		DocumentImpl docImpl = (DocumentImpl) document;
		// TONIC documents are skipped with a debug message at level 3 instead of an exception.
		if (docImpl.getDocumentType() == DocumentType.TONIC) {
			Debug.message("An API call executeDocumentModels will be ignored on a TONIC document ("+docImpl.getFullName()+")", 3);
			return;
		}

		if (!docImpl.isInternallyModified()) {
			docImpl.executeModels(configuration);
		} else if (docImpl.isContentAvailable()) {
			docImpl.executeModelsInTemporaryDocument(configuration, false);
		} else {
			docImpl.executeModelsInTemporaryDocument(configuration, true);
		}
	}

	public void exportDocument(
		Document document,
		String targetFormat,
		OutputStream target,
		Configuration configuration) {

		exportDocument(document, targetFormat, target, configuration, null);
	}

	public void exportDocument(
		Document document,
		String targetFormat,
		OutputStream target,
		Configuration configuration,
		ExportResult exportResult)
		throws DocumentClosedException, JobTerminatedException, MTextInstanceClosedException,
		InvalidConfigurationTypeException, DocumentTransportedException {

		if (document == null) {
			throw new IllegalArgumentException("A text document is reuquired (null passed).");
		}
		if (targetFormat == null) {
			throw new IllegalArgumentException("Valid target format name is required (null passed).");
		}
		if (target == null) {
			throw new IllegalArgumentException("Valid target output stream is required (null passed).");
		}

		checkJobTerminated();
		checkConfiguration(configuration, ExportDocumentConfiguration.class);
		checkResourceTimestamp(configuration);
		checkExportResultClass(exportResult);
		DocumentImpl docImpl = (DocumentImpl) document;
		DocumentVersion version = null;
		if(configuration instanceof IPrintConfiguration) {
			version = ((IPrintConfiguration)configuration).getDocumentVersion();
		}

		configuration = injectTimeStamp(configuration, true);
		if (docImpl.isInternallyModified() && version == null) {
			if (docImpl.isContentAvailable()) {
				docImpl.exportAsTemporaryDocument(
					targetFormat,
					target,
					configuration,
					false, (PrintResultImpl)exportResult);
			} else {
				docImpl.exportAsTemporaryDocument(
					targetFormat, target,
					configuration,
					true, (PrintResultImpl)exportResult);
			}
		} else {
			docImpl.export(targetFormat, target, configuration, (PrintResultImpl)exportResult);
		}
	}

	public PersistentTextDocument importDocument(
		InputStream source,
		Configuration configuration)
		throws JobTerminatedException, MTextInstanceClosedException, InvalidConfigurationTypeException,
		DocumentImportException {

		return importDocument(source, null, configuration);
	}


    
	public PersistentTextDocument importDocument(
		InputStream source, 
		String importType, 
		Configuration configuration)
		throws JobTerminatedException, MTextInstanceClosedException, InvalidConfigurationTypeException,
		DocumentImportException {
            
		if (source == null) {
			throw new IllegalArgumentException("Valid source input stream is required (null passed).");
		}
            
		checkJobTerminated();
		checkConfiguration(configuration, ImportDocumentConfiguration.class);
		checkResourceTimestamp(configuration);

		ImportDocumentConfiguration importConfiguration = (ImportDocumentConfiguration) configuration;
            
		// The MIME type is taken from the importType argument first, then from the import
		// configuration, and finally defaults to application/xml.
		String mime = "application/xml";

		if(importType != null) {
			mime = importType;
		}
		else if(importConfiguration != null) {
			mime = importConfiguration.getMimeType();
		}
        
		DocumentImporterFactory factory = DocumentImporterFactory.getImporterFactory(mime);
        
		if(factory == null) {
			throw new DocumentImportException("Do not know how to import " + mime);
		}
        
		PersistentTextDocument document = null;
        
		try {
			DocumentImporter importer = factory.getImporter();

			String folderName = getCurrentFolder().getQualifiedName();
			String documentName = null;
            
			if(importConfiguration != null) {
				documentName = importConfiguration.getDocumentName();
			}
            
			ImportedDocumentContent dummyDoc =
				importer.importFromStream(
					getMTextImpl(), source, folderName, documentName, importConfiguration);
            
			String docName = dummyDoc.getName();
            
			if(docName == null) {
				throw new DocumentImportException("Document name is missing.");
			}
            
			Folder origFolder = null;
            
			/*
			 * If a particular folder was specified, switch to it.
			 * Otherwise, create the document in the current folder.
			 */
			String path = dummyDoc.getFolder();
            
			if(path != null) {
				origFolder = getCurrentFolder();
			
				try {
					RootFolder root = getMText().getRootFolder();
					Folder folder = (Folder)root.getFolderByName(path);
					// Switching folders goes through setCurrentFolder(), so importing into a named
					// folder requires the job to be ACTIVE.
					setCurrentFolder(folder);
				}
				catch( FolderNotFoundException except ) {
					throw new DocumentImportException("Target folder doesn't exist.", null, except);
				}
			}
            
			// The document is created in the current folder. That is the target folder if one was
			// switched to above.
			try {
				document = createPersistentTextDocument(docName, null, configuration);
            
				DocumentContentImpl content = (DocumentContentImpl)document.getDocumentContent();
				content.importContent(dummyDoc);
			}
			finally {
				// reset folder in case it was changed
				if(origFolder != null) {
					setCurrentFolder(origFolder);
				}
			}
		}
		catch (IOException except) {
			// The document is null if the failure happened before the document was created.
			throw new DocumentImportException(
				"I/O failure occurred: " + except.getLocalizedMessage(),
				document,
				except);
		}
            
		return document;
	}
	
	public ConfigurationFactory getConfigurationFactory() {
		return mMText.getConfigurationFactory();
	}
	
	public Document openFromTransportableFormat(TransportableDocumentFormat transportable,
		Configuration config) throws IllegalArgumentException, JobNotInProgressException,
		JobTerminatedException, MTextInstanceClosedException {
	 	
	 	checkInstanceClosed();
	 	checkJobTerminated();
	 	checkJobNotInProgress();
		
		// Casting a null reference succeeds in Java, so the null check below still reports a
		// missing transportable.
		TransportableDocumentFormatImpl transportableImpl =
			(TransportableDocumentFormatImpl)transportable;

		if (transportable == null) {
			throw new IllegalArgumentException(
				"The transportable object is null.");
		}
	 	// Check validity of the object
	 	String documentName = transportableImpl.getDocumentName();
		DocumentNameValidator.checkIllegalDocumentName(documentName);
	 	String recievedGUID = transportableImpl.getUserId();
	 	// Transportables are accepted only from the session whose GUID created them. A null user
	 	// id fails this comparison.
	 	if (!mMText.getGUID().equals(recievedGUID)) {
	 		throw new IllegalArgumentException(
				"Invalid GUID of the transportable object.");
	 	}
	 	// Type 1 builds a temporary document and type 2 a persistent one. Any other value is
	 	// rejected.
	 	int docType = transportableImpl.getDocumentType();
	 	DocumentImpl document;
	 	switch (docType) {
			case 1:
				document = new TemporaryTextDocumentImpl(
					this,
					transportableImpl);
				break;
			case 2:
				document = new PersistentTextDocumentImpl(
					this,
					transportableImpl,
					false);
				// The relock task is queued only for assignable documents. It is also registered
				// with the document so the document can pick up its result.
				if (document.isAssignable()) {
					// Create a task to relock the document.
					TaskRelockDocumentData aData = new TaskRelockDocumentData();
					aData.setFolder(transportableImpl.getFolderName(),
						transportableImpl.getFolderId());
					aData.setDocument(transportableImpl.getDocumentName(),
						transportableImpl.getDocumentId(),
						transportableImpl.getLocalDocumentId());
					aData.setChangedTimestamp(transportableImpl.getChangedTimestamp());
					// Relocking on open takes the lock from the transportable's lock GUID and
					// hands it to this session's lock GUID.
					aData.setCurrentLockGUID(transportableImpl.getCurrentLockGUID());
					aData.setNewLockGUID(getMTextImpl().getLockGUID());
					addTaskData(aData);
					mJobTasks.add(aData);
					document.addIssuedTask(aData);
				}
				if (config != null) {
					// holdLockOnSessionEnd is applied only when the configuration contains it.
					// Otherwise the document information keeps its own setting.
					Boolean holdLock = ConfigurationUtils.getBooleanValueObject(config, "holdLockOnSessionEnd");
					if (holdLock != null)
					{
						DocumentInformation info =
							((PersistentTextDocumentImpl)document)
							   .intGetDocumentInformation();
						((DocumentInformationImpl)info).
							setHoldLockOnSessionEnd(holdLock);
					}
				}
				break;
			default:
				throw new IllegalArgumentException(
					"Invalid document type of the transportable object.");
	 	}
		return document;
	}
	
	public void reuseTransportable(
		TransportableDocumentFormat transportable) throws IllegalArgumentException,
		JobNotInProgressException, JobTerminatedException, MTextInstanceClosedException {
		
	 	checkInstanceClosed();
	 	checkJobTerminated();
	 	checkJobNotInProgress();
		
		TransportableDocumentFormatImpl transportableImpl =
			(TransportableDocumentFormatImpl)transportable;

		if (transportable == null) {
			throw new IllegalArgumentException(
				"The parameter transportable in Job.reuseTransportable() must not be null");
		}
	 	// Check validity of the object
	 	String recievedGUID = transportableImpl.getUserId();
	 	if (!mMText.getGUID().equals(recievedGUID)) {
	 		throw new IllegalArgumentException(
				"Invalid GUID of the transportable object in Job.reuseTransportable(). " +
				"The transportable has been created using a different MText instance.");
	 	}

		// Create a task to relock the document.
		TaskRelockDocumentData aData = new TaskRelockDocumentData();
		aData.setFolder(transportableImpl.getFolderName(),
			transportableImpl.getFolderId());
		aData.setDocument(transportableImpl.getDocumentName(),
			transportableImpl.getDocumentId(),
			transportableImpl.getLocalDocumentId());
		aData.setChangedTimestamp(transportableImpl.getChangedTimestamp());
		
		// Swap the lock GUIDs of transportable and current session!
		aData.setCurrentLockGUID(getMTextImpl().getLockGUID());
		aData.setNewLockGUID(transportableImpl.getCurrentLockGUID());
		
		addTaskData(aData);
		mJobTasks.add(aData);
	}
	
	public TransportablePrintFormat printDocumentToTransportableFormat(TextDocument document,
		Configuration configuration) throws DocumentClosedException,
		JobTerminatedException, MTextInstanceClosedException,
		InvalidConfigurationTypeException, DocumentTransportedException {

		if (document == null) {
			throw new IllegalArgumentException(
				"The parameter document in Job.printDocumentToTransportableFormat() " 
				+ "must not be null");
		}
		checkJobTerminated();
		checkConfiguration(configuration, ShowDocumentPreviewConfiguration.class);
		checkResourceTimestamp(configuration);
		DocumentImpl docImpl = (DocumentImpl) document;

		// Prepare the print list data for the transportable format
		DocumentContentImpl docContentImpl = docImpl.getDocumentContentImpl();
		DocumentInformation docInfo = docImpl.getDocumentInformation();
		String fldrName = docImpl.getFolderName();
		long fldrId = docImpl.getFolderId();
		String docName = docInfo.getDocumentName();
		long docId = docImpl.getDocumentId();
		long localDocId = docImpl.getLocalDocumentId();
		MultiProperties props = (MultiProperties)docInfo.getUserDefinedProperties();
		DocumentWindowConfiguration docConfig = (DocumentWindowConfiguration) configuration;
		if (docConfig != null)
		{
			// The session login is copied into the preview configuration, so the transportable
			// carries what it needs to reconnect.
			docConfig.completeLoginInformation(mMText.getLoginName(), mMText.getLoginPassword());
		}
		String guid = mMText.getGUID();
		TransportablePrintFormatImpl transportable =
			new TransportablePrintFormatImpl(
				fldrId,
				fldrName,
				docId,
				docName,
				localDocId,
				props,
				configuration,
				guid);
		
		// The transportable is registered as a listener so it receives the print list result when
		// the job executes.
		addRequestExecutionListener(transportable);
		if (!docImpl.isInternallyModified()) {
			transportable.getPrintLst(this, "preview");
		} else if (docImpl.isContentAvailable()) {
			transportable.getTempPrintLst(
				this,
				docContentImpl,
				"preview",
				false);
		} else {
			transportable.getTempPrintLst(
				this,
				docContentImpl,
				"preview",
				true);
		}
		return transportable;
	}

	protected static void collectDocumentContent(DocumentContentImpl content, TaskWithDirtyContentData taskData, boolean perPartes)
	{
		// Collect the inserted/appended document content.
		DocumentLinesData lines;
		// With perPartes, inserted and appended lines go into separate buffers. Otherwise the
		// cumulated content goes into the main buffer.
		if(perPartes) {
			lines = taskData.getInsertLines();
			Iterator<DocumentLine> it = content.getInsertedLinesIterator();
			while (it.hasNext())
			{
				lines.addMainTextContentLine(it.next().toString());
			}
			lines = taskData.getAppendLines();
			it = content.getAppendedLinesIterator();
			while (it.hasNext())
			{
				lines.addMainTextContentLine(it.next().toString());
			}
		}
		else {
			lines = taskData.getLines();
			Iterator<DocumentLine> it = content.getCumulatedContentIterator();
			while (it.hasNext())
			{
				lines.addMainTextContentLine(it.next().toString());
			}
		}
		// Embedded objects are attached to the buffer assigned last. With perPartes that is the
		// append buffer. An IOException while serializing them is rethrown unchecked.
		Document document = content.getDocument();
		if(document != null) {
			try {
				lines.setEmbeddedObjects(((DocumentImpl)document).getEmbeddedObjects());
			}
			catch (IOException e) {
				throw new MTextRuntimeException("Failed to serialize embedded objects. " + e.getMessage(), e);
			}
		}
	}
	
	public TaskGetPrintLstData prepareGetPrintLstData(String folderName, long folderId, String documentName,
                                                      long documentId, long localDocumentId, String printerName,
                                                      boolean forPreview) {
		
		TaskGetPrintLstData remoteTask = new TaskGetPrintLstData();
		remoteTask.setFolder(folderName, folderId);
		remoteTask.setDocument(documentName, documentId, localDocumentId);
		remoteTask.setPrinterName(printerName);
		remoteTask.setForPreview(forPreview);
		// The task is added to the request but not to mJobTasks. This job's executionFinished()
		// does not inspect its result; the caller uses the returned task.
		addTaskData(remoteTask);
		
		return remoteTask;
    }
	
    /**
	 * Returns the resource provider of this job: the timestamp-decorated one
	 * if the job configuration defines a resource timestamp, otherwise the
	 * internal resource provider of the session.
	 * 
	 * @return the resource provider to use
	 */
    public IResourceProvider getResourceProvider() {
		// Without a job resource timestamp, the session's internal provider is used directly.
		return mTimedResourceProvider != null ? mTimedResourceProvider : mMText.getInternalResourceProvider();
	}

	public MomsMfdDocument openMomsMfdDocument(Long splitId, Configuration configuration)
		throws IllegalArgumentException {

		if (splitId == null) {
			throw new IllegalArgumentException(
				"The parameter splitId in Job.openMomsMfdDocument() must not be null.");
		}

		checkJobTerminated();
		TaskGetMfdDocumentData task = new TaskGetMfdDocumentData();
		task.setOmsSplitId(splitId);

		// If using SSO, set user and password to null (otherwise must have set
		// to user/password used at login.)
		task.setUsername(mMText.isUsingSSO() ? null : mMText.getLoginName());
		task.setPassword(mMText.isUsingSSO() ? null : mMText.getLoginPassword());
		addTaskData(task);
		MomsMfdDocumentImpl result = new MomsMfdDocumentImpl(splitId, null);
		// The returned document listens for the job result and is linked to its task. A failure of
		// that task becomes a SplitMFDDocumentException.
		addRequestExecutionListener(result);
		result.setIssuedTask(task);
		mJobTasks.add(task);
		return result;
	}

	public void unlockPersistentTextDocument(String name)
		throws IllegalArgumentException,
		JobNotInProgressException, JobTerminatedException, MTextInstanceClosedException {

		checkInstanceClosed();
		checkJobTerminated();
		checkJobNotInProgress();
		
		TaskUnlockDocumentData aData = new TaskUnlockDocumentData();
		StringBuffer fname = new StringBuffer();
		StringBuffer dname = new StringBuffer();
		extractNames(mCurrentFoldername, name, fname, dname,
			"The parameter name in Job.unlockPersistentTextDocument() must not be null");
		String aFolderName = fname.toString();
		String aDocName = dname.toString();
		DocumentNameValidator.checkIllegalDocumentName(aDocName);
		aData.setFolder(aFolderName, -1);
		aData.setDocument(aDocName, -1, -1);
		// Unlock takes no configuration, so no password or privileged mode is set on the task.
		addTaskData(aData);
		mJobTasks.add(aData);
	}
	
	public DocumentInformation getDocumentInformation(long documentId, Configuration configuration)
		 throws JobNotInProgressException, JobTerminatedException, MTextInstanceClosedException {
		checkInstanceClosed();
		checkJobTerminated();
		checkJobNotInProgress();
		
		TaskGetDocumentHeaderData aData = new TaskGetDocumentHeaderData(documentId);
		addTaskData(aData);
		mJobTasks.add(aData);
		
		SimpleDocumentInformationImpl result = new SimpleDocumentInformationImpl(mMText);
		// The returned information is empty until execute() delivers the header result to this
		// listener.
		addRequestExecutionListener(result);
		return result;
	}
	
}
