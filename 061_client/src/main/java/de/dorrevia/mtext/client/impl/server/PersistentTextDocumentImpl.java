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
 * Implements a persistent text document. This class needs to handle
 * SignDocument operations.
 * 
 */
public class PersistentTextDocumentImpl extends DocumentImpl implements
        PersistentDocument, TextDocument, PersistentTextDocument {

    // configured "overwriteLastVersion" value; null if not configured
    private Boolean mOverwriteLastVersion;

    // this document is a hidden document; it is written in state DELETED
    // and its user defined properties are not saved
    private boolean mHidden;

    // passed to the write task: check the lock user by GUID only
    private boolean mLockUserCheckOnlyGuid;


    protected DocumentInformationImpl createDocumentInformation(MTextImpl mtext, FolderImpl folder, TaskResultDocHeader taskresultdocheader, PrintoutInfo[] printoutinfo, DocumentImpl document, DocumentInformationImpl documentinformation) {
        TextDocumentInformationImpl result = new TextDocumentInformationImpl(mtext,folder,taskresultdocheader,printoutinfo,document,documentinformation);
        result.setUserDefinedProperties(mProperties);
        return result;
    }

    /**
     * Constructor for a new persistent text document
     *
     * @param job
     *            The job instance
     * @param folder
     *            The name of the folder
     * @param name
     *            The name of the document
     * @param config
     *            additional configuration parameters
     * @param accessMode
     *            The current access mode of the document
     * @param isNewDocument
     *            Indicates whether this document is a new one being created
     *            within this job.
     */
    public PersistentTextDocumentImpl(JobImpl job, String folder, String name,
                                      Configuration config, DocumentAccessMode accessMode,
                                      boolean isNewDocument) {
        // Both ids are -1; this document is addressed by folder name and document name.
        this(job, -1, -1, folder, name, config, accessMode, isNewDocument);
    }

    /**
     * Creates a transient document of the specified folder. Transient documents
     * are identified by (folder id, document id) instead of (folder name,
     * document name) like permanent documents.
     * 
     * @param job
     *            the parent job of the document
     * @param folderId
     *            the id of the folder
     * @param documentId
     *            the id of the document
     * @param config
     */
    public PersistentTextDocumentImpl(JobImpl job, long folderId,
                                      long documentId, Configuration config,
                                      DocumentAccessMode accessMode,
                                      boolean isNewDocument) {
        // Folder and document names are null; this transient document is addressed by ids only.
        this(job, folderId, documentId, null, null, config, accessMode,
                isNewDocument);
    }

    protected PersistentTextDocumentImpl(JobImpl job, long folderId,
                                         long documentId, String folder, String name, Configuration config,
                                         DocumentAccessMode accessMode, boolean isNewDocument) {
        super(job, folderId, documentId, folder, name, config, accessMode,
                isNewDocument);
        // Stays null when the key is absent, which updateDeleteOldVersions treats differently from
        // an explicit false.
        mOverwriteLastVersion = ConfigurationUtils.getBooleanValueObject(config,
                "overwriteLastVersion");
        Boolean boolValue = ConfigurationUtils.getBooleanValueObject(config,
                "hiddenDocument");
        // An absent or non-true value leaves the document visible.
        mHidden = Boolean.TRUE.equals(boolValue);
    }

    // this constructor is used when the document is being re-imported from an
    // external transportable source
    public PersistentTextDocumentImpl(JobImpl job,
                                      TransportableDocumentFormat doc, boolean isNewDocument) {
        // No configuration is read here, so mOverwriteLastVersion stays null and mHidden stays
        // false.
        super(job, doc, isNewDocument);
    }

    // save the user defined properties DDP
    protected void saveUserDefinedProperties() {
        // User defined properties of a hidden document are never saved.
        if (!mHidden) {
            super.saveUserDefinedProperties();
        }
    }

    /**
     * Writes the whole content; printouts are only attached when createNewDoc is set.
     */
    protected void writeDoc(boolean createNewDoc) throws IOException {

        TaskWriteDocumentData data = new TaskWriteDocumentData();
        data.setDocument(mName, mDocId, mLocalDocumentId);
        data.setFolder(mFolderName, mFolderId);
        data.setCreateNewDoc(createNewDoc);
        data.setHoldLockOnSessionEnd(mDocumentInformation
                .isHoldLockOnSessionEnd());
        data.setResourceType(mResourceType);
        data.setLockUserCheckOnlyGuid(mLockUserCheckOnlyGuid);
        if (mHidden) {
            data.setState(DocumentVersion.DocumentState.DELETED);
        }

        updateDeleteOldVersions(data);

        if (createNewDoc && mDocumentInformation.hasPrintoutInfo()) {
            data.setPrintouts(mDocumentInformation.getPrintoutInfo());
        }

        // Cumulated first, so the sign count and the lines below are both read from the same
        // cumulated content.
        mDocumentContent.cumulateContent();
        DocumentLinesData lines = data.getDocumentLines();
        lines.setSgnCount(mDocumentContent.getSgnCount());

        Iterator it = mDocumentContent.getContentLinesIterator();
        try {
            while (it.hasNext()) {
                lines.addMainTextContentLine(it.next().toString());
            }

            lines.setEmbeddedObjects(getEmbeddedObjects());
        }
        catch (Content.ContentCompressionException ex) {
            // The wrapper is not thrown; whatever unwind returns is thrown instead.
            throw ex.unwind();
        }

        // Every task is queued on the job and also recorded in mIssuedTasks.
        mJob.addTaskData(data);
        mIssuedTasks.add(data);
    }

    /**
     * Versioning with overwrite true gives last, otherwise none. Not versioning with an explicit
     * false gives all, otherwise (null or true) last.
     */
    protected void updateDeleteOldVersions(TaskWriteDocumentData data) {
        boolean isVersioning = intIsVersioning();
        if (isVersioning) {
            if (mOverwriteLastVersion != null && mOverwriteLastVersion) {
                data
                        .setDeleteOldVersions(TaskWriteDocumentData.DeleteOldVersions.last);
            } else {
                data
                        .setDeleteOldVersions(TaskWriteDocumentData.DeleteOldVersions.none);
            }
        } else {
            if (mOverwriteLastVersion != null && !mOverwriteLastVersion) {
                data
                        .setDeleteOldVersions(TaskWriteDocumentData.DeleteOldVersions.all);
            } else {
                data
                        .setDeleteOldVersions(TaskWriteDocumentData.DeleteOldVersions.last);
            }
        }
        data.setVersioning(isVersioning);
    }

    /**
     * The header task only takes a boolean. It is true only in the case that maps to "all" above:
     * not versioning and overwrite explicitly false.
     */
    protected void updateDeleteOldVersions(TaskWriteDocHeaderData data) {
        // see above
        if (intIsVersioning()) {
            data.setDeleteOldVersions(false);
        } else {
            if (mOverwriteLastVersion != null && !mOverwriteLastVersion) {
                data.setDeleteOldVersions(true);
            } else {
                data.setDeleteOldVersions(false);
            }
        }
    }

    /**
     * Sends only the inserted and appended lines. A sign count is set for the inserted lines only.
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

        // Content is cumulated only after both line sets have been copied into the task.
        mJob.addTaskData(data);
        mIssuedTasks.add(data);

        // CumulateTask
        mDocumentContent.cumulateContent();

    }

    /**
     * Issues the task transferring the document text. Depending on whether
     * the document was edited or replaced and on the current document state,
     * either the whole document or only the inserted and appended parts are
     * written.
     * 
     * @throws IOException
     *             if an error occurs during compressing the buffered
     *             (uncompressed) content of the document.
     */
    protected void saveContent() throws IOException {

        // Edited or replaced content always rewrites the existing document in full.
        if (wasEdited() || isContentReplaced()) {
            writeDoc(false);
        } else if (mDocumentContent.isInternallyModified()) {
            // State 0 creates the document and moves to 1. States 1 and 3 rewrite it, 2 and 5 send
            // only the parts, and any other value writes nothing. States 2, 3 and 5 are left
            // unchanged.
            switch (mDocumentState) {
            case 0:
                writeDoc(true);
                mDocumentState = 1;
                break;
            case 1:
                writeDoc(false);
                mDocumentState = 1;
                break;
            case 2:
            case 5:
                writePartDoc();
                break;
            case 3:
                writeDoc(false);
                break;
            default:
            }
        }

        // Cleared even when no branch wrote anything.
        setInternallyModified(false);
    }

    public void save() throws JobTerminatedException, DocumentReadOnlyException, DocumentClosedException, MTextInstanceClosedException, DocumentTransportedException {
        save(false);
    }

    public void save(boolean lockUserCheckOnlyGuid)
                  throws JobTerminatedException, DocumentReadOnlyException, DocumentClosedException, MTextInstanceClosedException, DocumentTransportedException {

        // All checks run before any task is queued.
        super.checkJobTerminated();
        super.checkDocumentReadOnly();
        super.checkDocumentClosedOrTransported();
        super.checkInstanceClosed();
        super.checkResolveRequested();

        // Read by writeDoc when it builds the write task.
        mLockUserCheckOnlyGuid = lockUserCheckOnlyGuid;

        try {
            saveContent();
            updateDocumentDescription();
        } catch (IOException e) {
            throw new MTextRuntimeException(
                    "Error generating data for transport", e);
        }

        // Properties and header are saved after the content tasks have been queued.
        saveUserDefinedProperties();
        saveDocHeader();

        // After the first save an explicit setting becomes true; null stays null. Example:
        // configured false on a non-versioning document, the first save deletes all versions and
        // later saves replace only the last.
        if (mOverwriteLastVersion != null) {
            mOverwriteLastVersion = Boolean.TRUE;
        }
    }

    /**
     * Null and empty are rejected; whitespace-only values pass.
     */
    private void checkSignParameter(String param, String paramName) {
        if (param == null)
            throw new IllegalArgumentException("The parameter " + paramName
                    + " in PersistentTextDocument.signDocument() must"
                    + " not be null");
        if ("".equals(param))
            throw new IllegalArgumentException("The parameter " + paramName
                    + " in PersistentTextDocument.signDocument() must"
                    + " not be empty");
    }

    /**
     * Creates a signature line within the media content of the document.
     */
    public void signDocument(final String userName,
                             final String userPassword,
                             final DocumentSignatureType sigType) throws IllegalArgumentException,
            DocumentReadOnlyException, JobTerminatedException,
            DocumentEditedException {
        super.checkDocumentReadOnly();
        super.checkJobTerminated();
        super.checkDocumentClosedOrTransported();
        super.checkInstanceClosed();
        super.checkResolveRequested();

        checkSignParameter(userName, "userName");
        checkSignParameter(userPassword, "userPassword");
        if (sigType == null)
            throw new IllegalArgumentException(
                    "The parameter signatureType in PersistentTextDocument.signDocument() "
                            + "must not be null");

        // convert the signatureType enumeration object to the
        // corresponding tag used in the sign line itself
        String signTypeChar = "L"; // left .. default
        // Any other signature type keeps the default "L".
        if (sigType.equals(DocumentSignatureType.LEFT)) {
            signTypeChar = "L";
        }
        if (sigType.equals(DocumentSignatureType.RIGHT)) {
            signTypeChar = "R";
        }
        if (sigType.equals(DocumentSignatureType.ACCEPTED)) {
            signTypeChar = "A";
        }

        EnvironmentImpl env = (EnvironmentImpl) getJobImpl().getMText()
                .getEnvironment();

        // Date and time are formatted from the same instant, so they always match.
        Calendar rightNow = CalendarInstance.getCalendar();
        Date dt = rightNow.getTime();

        // the sign line contains the parameters:
        // [1] .. the signature type (L,R,A)
        // [2] .. the user name
        // [3] .. the date of signature encoded in the locale formatter
        // [4] .. the time of the signature
        // [5] .. again the user name !

        Object[] args = new String[5];
        // Index 0 to 4 hold items [1] to [5] above. The array's runtime type is String[], so it
        // only accepts strings.
        args[0] = signTypeChar;
        args[1] = userName;
        args[2] = env.getDateFormat().format(dt);
        args[3] = env.getTimeFormat().format(dt);
        args[4] = userName;

        // The verify task is queued before the sign line exists; its line is filled in on the same
        // object afterwards.
        TaskVerifySignDocumentData data = new TaskVerifySignDocumentData();

        data.setUserName(userName);
        data.setPassword(userPassword);
        mJob.addTaskData(data);
        mIssuedTasks.add(data);

        // The snapshot is taken before the sign line is inserted.
        createSnapshot();
        ModelLineImpl line = mDocumentContent.insertSignLine(args);

        data.setLine(line.toString());

        mSigned = true;

        setInternallyModified(true); // trigger the write !!!
        setDirty(true);
    }

    public void removeAllSignatures() throws DocumentReadOnlyException,
            DocumentContentNotAvailableException {

        checkDocumentReadOnly();
        checkResolveRequested();
        checkContentNotAvailable();
        checkClassicContent();

        createSnapshot();
        // Cumulated first so the removal works on the full content.
        mDocumentContent.cumulateContent();
        mDocumentContent.removeAllSignatures();
        // The count is reset to match the content without signatures.
        mDocumentContent.setSgnCount(0);

        mSigned = false;
        setInternallyModified(true);
        setDirty(true);
    }

    public TransportableDocumentFormat getTransportableFormat(
            Configuration config) throws MTextInstanceClosedException,
            DocumentClosedException, JobTerminatedException,
            DocumentTransportedException {
        return super.getTransportableFormat(config);
    }

    boolean isTemporaryDocument() {
        return false;
    }
}
