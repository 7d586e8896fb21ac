/*
 * Represents a stored text document that is edited on the client and saved by queuing write tasks
 * on the job. save checks the document state, then saveContent picks a full write (writeDoc) or an
 * insert/append write (writePartDoc) from the edit flags and mDocumentState; after that the
 * description, user properties and header are saved. Each full write task carries the content
 * lines, the version-deletion policy from updateDeleteOldVersions, and the hidden and lock flags
 * taken from the configuration or from save's argument. Every task is added both to the job and to
 * mIssuedTasks. Signing and removing signatures change the content and mark it modified, so that
 * the next save writes it.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.DocumentAccessMode;
import de.dorrevia.mtext.api.DocumentClosedException;
import de.dorrevia.mtext.api.DocumentContentNotAvailableException;
import de.dorrevia.mtext.api.DocumentEditedException;
import de.dorrevia.mtext.api.DocumentReadOnlyException;
import de.dorrevia.mtext.api.DocumentSignatureType;
import de.dorrevia.mtext.api.DocumentTransportedException;
import de.dorrevia.mtext.api.JobTerminatedException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.MTextRuntimeException;
import de.dorrevia.mtext.api.PersistentDocument;
import de.dorrevia.mtext.api.PersistentTextDocument;
import de.dorrevia.mtext.api.TextDocument;
import de.dorrevia.mtext.api.TransportableDocumentFormat;
import de.dorrevia.mtext.client.ConfigurationUtils;
import de.dorrevia.mtext.clientserver.DocumentLinesData;
import de.dorrevia.mtext.clientserver.TaskResultDocHeader;
import de.dorrevia.mtext.clientserver.TaskVerifySignDocumentData;
import de.dorrevia.mtext.clientserver.TaskWriteDocHeaderData;
import de.dorrevia.mtext.clientserver.TaskWriteDocumentData;
import de.dorrevia.mtext.clientserver.TaskWritePartDocumentData;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.DocumentVersion;
import de.dorrevia.mtext.docstore.model.PrintoutInfo;
import de.dorrevia.mtext.util.calendar.CalendarInstance;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * Persistent document manipulated on the server.
 *
 */

public class PersistentTextDocumentImpl extends DocumentImpl implements PersistentDocument, TextDocument, PersistentTextDocument {
    /**
     * Kept as a Boolean object so that "no overwriteLastVersion entry" (null) can be told apart
     * from an explicit false; updateDeleteOldVersions treats the two differently.
     */
    private Boolean             mOverwriteLastVersion;
	/**
	 * A hidden document is written in the DELETED state and skips saving user-defined properties.
	 */
	private boolean				mHidden;
    /**
     * Set on each save from its argument and passed to every full write task.
     */
    private boolean mLockUserCheckOnlyGuid;

    /**
	 * Creates a document Information object
	 */
	protected DocumentInformationImpl createDocumentInformation(MTextImpl mtext, FolderImpl folder, TaskResultDocHeader data, 
												PrintoutInfo[] printout, DocumentImpl doc, DocumentInformationImpl defaultInformation) {

		TextDocumentInformationImpl documentInformation = new TextDocumentInformationImpl(mtext, folder, data, printout, doc, defaultInformation);
        documentInformation.setUserDefinedProperties(mProperties);
        return documentInformation;
	}
	
	public PersistentTextDocumentImpl(JobImpl job, 
                                      String folderName, 
                                      String name, 
                                      Configuration config,
									  DocumentAccessMode accessMode, 
                                      boolean isNewDocument) {

		// Lookup by name: passes -1 for both ids and keeps the folder and document names.
		this(job, -1, -1, folderName, name, config, accessMode, isNewDocument);
	}


    public PersistentTextDocumentImpl(JobImpl job, 
                                      long folderId, 
                                      long documentId, 
                                      Configuration config,
									  DocumentAccessMode accessMode, 
                                      boolean isNewDocument) {
		// Lookup by ids: passes null for both names.
		this(job, folderId, documentId, null, null, config, accessMode, isNewDocument);
	}

    protected PersistentTextDocumentImpl(JobImpl job,
                               long folderId,
                               long documentId,
                               String folderName,
                               String name,
                               Configuration config,
                               DocumentAccessMode accessMode,
                               boolean isNewDocument) {

		super(job, folderId, documentId, folderName, name, config, accessMode, isNewDocument);

		mOverwriteLastVersion = ConfigurationUtils.getBooleanValueObject(config, "overwriteLastVersion");
		
		Boolean isHidden = ConfigurationUtils.getBooleanValueObject(config, "hiddenDocument");
		// Only an explicit true hides the document; a missing entry counts as false.
		mHidden = Boolean.TRUE.equals(isHidden);
	}

	/**
	 * Creates a document from a transport version.
	 * @param job the job
	 * @param transportable the transportable format
	 */
	public PersistentTextDocumentImpl(JobImpl job, TransportableDocumentFormat transportable, boolean newDocument) {
		// Neither configuration flag is read here, so mOverwriteLastVersion stays null and mHidden
		// stays false.
		super(job, transportable, newDocument);
	}

	protected void saveUserDefinedProperties() {
		if (!mHidden) {
			super.saveUserDefinedProperties();
		}
	}

	/**
	 * Builds a full write task with the name, ids, folder, lock settings, resource type and every
	 * content line. Printout info is sent only when createnew is true and printout info exists.
	 */
	protected void writeDoc(boolean createnew) throws IOException {
		TaskWriteDocumentData data = new TaskWriteDocumentData();
		data.setDocument(mName, mDocId, mLocalDocumentId);
		data.setFolder(mFolderName, mFolderId);
		data.setCreateNewDoc(createnew);
		data.setHoldLockOnSessionEnd(mDocumentInformation.isHoldLockOnSessionEnd());
		data.setResourceType(mResourceType);
        data.setLockUserCheckOnlyGuid(mLockUserCheckOnlyGuid);

		if (mHidden) {
			data.setState(DocumentVersion.DocumentState.DELETED);
		}
		// Fills in the version-deletion policy and the versioning flag, using the rules in
		// updateDeleteOldVersions.
		updateDeleteOldVersions(data);

		if (createnew && mDocumentInformation.hasPrintoutInfo()) {
			data.setPrintouts(mDocumentInformation.getPrintoutInfo());
		}


		// cumulateContent runs before the lines are read here, whereas writePartDoc reads its
		// inserted and appended lines before calling it.
		mDocumentContent.cumulateContent();
		DocumentLinesData lines = data.getDocumentLines();

		lines.setSgnCount(mDocumentContent.getSgnCount());
		Iterator it = mDocumentContent.getContentLinesIterator();
		try {
			while (it.hasNext()) {
				lines.addMainTextContentLine(it.next().toString());
			}
			lines.setEmbeddedObjects(getEmbeddedObjects());
		} catch (Content.ContentCompressionException e) {
			// A compression failure is rethrown as whatever exception unwind returns.
			throw e.unwind();
		}

		mJob.addTaskData(data);
		mIssuedTasks.add(data);
	}


	/**
	 * Maps versioning plus mOverwriteLastVersion to which old versions the write removes. With
	 * versioning, true gives last and false or null gives none. Without versioning, false gives
	 * all and true or null gives last.
	 */
	protected void updateDeleteOldVersions(TaskWriteDocumentData data) {
		boolean versioning = intIsVersioning();
		
		if (versioning) {
			if (mOverwriteLastVersion != null && mOverwriteLastVersion.booleanValue()) {
				data.setDeleteOldVersions(TaskWriteDocumentData.DeleteOldVersions.last);
				
			} else {
				data.setDeleteOldVersions(TaskWriteDocumentData.DeleteOldVersions.none);
			}

		} else {
			if (mOverwriteLastVersion != null && !mOverwriteLastVersion.booleanValue()) {
				data.setDeleteOldVersions(TaskWriteDocumentData.DeleteOldVersions.all);
				
			} else {
				data.setDeleteOldVersions(TaskWriteDocumentData.DeleteOldVersions.last);
			}
		}
		data.setVersioning(versioning);
	}

	/**
	 * The header variant reduces the same rules to a flag: only a non-versioning document with an
	 * explicit false asks to delete old versions.
	 */
	protected void updateDeleteOldVersions(TaskWriteDocHeaderData data) {

		if (intIsVersioning()) {
			data.setDeleteOldVersions(false);
		} else {
			if (mOverwriteLastVersion != null && !mOverwriteLastVersion.booleanValue()) {
				data.setDeleteOldVersions(true);
			} else {
				data.setDeleteOldVersions(false);
			}
		}
	}

	/**
	 * Sends only the inserted lines, with their own signature count, and the appended lines, not
	 * the whole content.
	 */
	protected void writePartDoc() {
		TaskWritePartDocumentData data = new TaskWritePartDocumentData();
		data.setDocument(mName, mDocId, mLocalDocumentId);
		data.setFolder(mFolderName, mFolderId);

		DocumentLinesData lines = data.getInsertLines();
		lines.setSgnCount(mDocumentContent.getSgnCountInserted());
		ListIterator it = mDocumentContent.getInsertedLinesIterator();
		while (it.hasNext()) {
			lines.addMainTextContentLine(it.next().toString());
		}

		lines = data.getAppendLines();
		it = mDocumentContent.getAppendedLinesIterator();
		while (it.hasNext()) {
			lines.addMainTextContentLine(it.next().toString());
		}

		mJob.addTaskData(data);
		mIssuedTasks.add(data);
		// Cumulated only after the inserted and appended lines have been read for the task.
		mDocumentContent.cumulateContent();
	}

	protected void saveContent() throws IOException {
		// Edited or replaced content always gets a full overwrite. Otherwise the state decides,
		// and content that is not internally modified writes nothing.
		if (!wasEdited() && !isContentReplaced()) {
			if (mDocumentContent.isInternallyModified()) {
				switch (mDocumentState) {
					// State 0 takes the create path, then moves to state 1 so that later saves
					// overwrite instead of creating.
					case 0 :
						{
							writeDoc(true);
							mDocumentState = 1;
							break;
						}

					case 1 :
						{
							writeDoc(false);
							mDocumentState = 1;
							break;
						}

					// States 2 and 5 send only the inserted and appended lines.
					case 2 :
					case 5 :
						{
							writePartDoc();
							break;
						}

					case 3 :
						{
							writeDoc(false);
							break;
						}

					// Any other state writes nothing.
					default :
						break;
				}
			}
		} else {
			writeDoc(false);
		}
		// Cleared on every path, including when nothing was written.
		setInternallyModified(false);
	}

    public void save() throws JobTerminatedException, DocumentReadOnlyException, DocumentClosedException, MTextInstanceClosedException, DocumentTransportedException {
        // The plain save uses a lock flag of false.
        save(false);
    }
	/**
	 * @see PersistentDocument#save()
	 */
	public void save(boolean lockUserCheckOnlyGuid)
		throws JobTerminatedException,
			DocumentReadOnlyException,
			DocumentClosedException,
			MTextInstanceClosedException,
            DocumentTransportedException {

        super.checkJobTerminated();
        super.checkDocumentReadOnly();
        super.checkDocumentClosedOrTransported();
        super.checkInstanceClosed();
        super.checkResolveRequested();

        // Stored before saveContent so that writeDoc picks it up for this save.
        mLockUserCheckOnlyGuid = lockUserCheckOnlyGuid;

		try {
			saveContent();
			updateDocumentDescription();
		} catch (IOException e) {
			// An IOException from building the task data is wrapped in the unchecked
			// MTextRuntimeException.
			throw new MTextRuntimeException("Error generating data for transport", e);
		}

		// Properties and header are saved after the content; for a hidden document the property
		// step does nothing.
		saveUserDefinedProperties();
		saveDocHeader();
		
		// After a save, any configured overwriteLastVersion becomes true. With versioning, a
		// document configured false adds a new version on the first save and replaces the last one
		// afterwards. Without versioning, it deletes all old versions on the first save and only
		// the last one afterwards. A null setting stays null.
		if (mOverwriteLastVersion != null) {
			mOverwriteLastVersion = Boolean.TRUE;
		}
    }

	/**
	 * Rejects null and empty values, with a message that names the parameter.
	 */
	private void checkSignParameter(String value, String parameterName) {
		if (value == null) {
			throw new IllegalArgumentException("The parameter " + parameterName + " in PersistentTextDocument.signDocument() must not be null");
		} else if ("".equals(value)) {
			throw new IllegalArgumentException("The parameter " + parameterName + " in PersistentTextDocument.signDocument() must not be empty");
		}
	}

	public void signDocument(String userName, String userPassword, DocumentSignatureType signatureType) 
										throws IllegalArgumentException, DocumentReadOnlyException, JobTerminatedException, 
																																DocumentEditedException {
		super.checkDocumentReadOnly();
		super.checkJobTerminated();
		super.checkDocumentClosedOrTransported();
		super.checkInstanceClosed();
		super.checkResolveRequested();

		checkSignParameter(userName, "userName");
		checkSignParameter(userPassword, "userPassword");

		if (signatureType == null) {
			throw new IllegalArgumentException("The parameter signatureType in PersistentTextDocument.signDocument() must not be null");
		}

		// LEFT, and any type other than RIGHT or ACCEPTED, leaves "L"; for example RIGHT gives "R"
		// and ACCEPTED gives "A".
		String signTypeChar = "L";

		if (signatureType.equals(DocumentSignatureType.LEFT)) {
			signTypeChar = "L";
		}
		if (signatureType.equals(DocumentSignatureType.RIGHT)) {
			signTypeChar = "R";
		}
		if (signatureType.equals(DocumentSignatureType.ACCEPTED)) {
			signTypeChar = "A";
		}

		// set the sign line
		EnvironmentImpl env = (EnvironmentImpl)getJobImpl().getMText().getEnvironment();
		Calendar rightNow = CalendarInstance.getCalendar();
		Date dt = rightNow.getTime();
		// Arguments for the sign line: the type letter, the user name, the date and time formatted
		// with the environment's formats, and the user name again.
		Object[] args = new String[] {signTypeChar, userName, env.getDateFormat().format(dt), env.getTimeFormat().format(dt), userName};

		// Queues a verification task with the credentials; its line is set once the sign line has
		// been inserted below.
		TaskVerifySignDocumentData data = new TaskVerifySignDocumentData();
		data.setUserName(userName);
		data.setPassword(userPassword);
		mJob.addTaskData(data);
		mIssuedTasks.add(data);
		// The snapshot is taken before the content is changed.
		createSnapshot();
		ModelLineImpl line = mDocumentContent.insertSignLine(args);
		data.setLine(line.toString());
		mSigned = true;
		// Marking the content modified and dirty keeps saveContent from skipping it on the next
		// save.
		setInternallyModified(true);
		setDirty(true);
	}

	public void removeAllSignatures() throws DocumentReadOnlyException, DocumentContentNotAvailableException {
		checkDocumentReadOnly();
		checkResolveRequested();
		checkContentNotAvailable();
		checkClassicContent();
		
		// Takes a snapshot, cumulates the content, removes the signatures, then resets the
		// signature count to 0 to match.
		createSnapshot();
		mDocumentContent.cumulateContent();
		mDocumentContent.removeAllSignatures();
		mDocumentContent.setSgnCount(0);
		mSigned = false;
		setInternallyModified(true);
		setDirty(true);
	}

	public TransportableDocumentFormat getTransportableFormat(Configuration configuration) 
				throws MTextInstanceClosedException, DocumentClosedException, JobTerminatedException, DocumentTransportedException {

		return super.getTransportableFormat(configuration);
	}

	boolean isTemporaryDocument() {
		return false;
	}
}
