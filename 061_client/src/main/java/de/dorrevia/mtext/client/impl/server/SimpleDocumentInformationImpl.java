/*
 * Holds the header fields of one stored document as a read-only DocumentInformation: name,
 * description, folder, document id, versioning flag, and who created, changed, printed and locked
 * it and when. setHeaderData fills these fields from a TaskResultDocHeader, either when called
 * directly or from executionFinished when a request holding a document-header task completes.
 * Principals are resolved through the shared MTextImpl instance. The folder and its qualified name
 * are looked up on first use and then cached in fields. Until setHeaderData runs, the timestamp
 * and principal getters return null and the name and description are empty strings.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.DocumentInformation;
import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.api.Folder;
import de.dorrevia.mtext.api.FolderDeletedException;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.MTextPrincipal;
import de.dorrevia.mtext.api.ReadOnlyListIterator;
import de.dorrevia.mtext.api.ResourceMetadata;
import de.dorrevia.mtext.clientserver.RequestData;
import de.dorrevia.mtext.clientserver.RequestExecutionListener;
import de.dorrevia.mtext.clientserver.TaskData;
import de.dorrevia.mtext.clientserver.TaskGetDocumentHeaderData;
import de.dorrevia.mtext.clientserver.TaskResultDocHeader;
import de.dorrevia.mtext.clientserver.TaskResultDocHeaderList;
import de.dorrevia.mtext.clientserver.TaskResultSet;

import java.security.Principal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.Properties;

public class SimpleDocumentInformationImpl implements DocumentInformation,
        RequestExecutionListener {
    /**
     * Shared client instance that turns user names from the header into principals and resolves
     * the folder id; setHeaderData and getFolder dereference it, so it must not be null.
     */
    final MTextImpl mMText;

    private String mName = "";
    private String mDescription = "";
    /**
     * Cached qualified folder path, filled by getQualifiedDocumentName the first time the folder
     * resolves and then reused without another folder lookup.
     */
    private String mFolderName;
    private FolderImpl mFolder;
    private long mFolderId;
    private long mDocumentId;

    private MTextPrincipal mCreatedBy;
    private Timestamp mCreated;
    private MTextPrincipal mLastModifiedBy;
    private Timestamp mLastModified;
    private Timestamp mLastPrinted;
    private MTextPrincipal mLastPrintedBy;
    private Timestamp mLockedTime;
    private Principal mLockedBy;
    private boolean mIsVersioning;

    public SimpleDocumentInformationImpl(MTextImpl mtext) {
        mMText = mtext;
    }

    /**
     * Maps a missing date to a Timestamp of zero milliseconds instead of null, so after
     * setHeaderData the timestamp getters never return null; a header with no print date, for
     * example, reports the epoch as its print time.
     */
    protected Timestamp timestampFromDate(Date date) {
        if (date == null) {
            return new Timestamp(0);
        }
        return new Timestamp(date.getTime());
    }

    public void setHeaderData(TaskResultDocHeader data) {
        mFolderId = data.getFolderId();
        mDocumentId = data.getDocumentId();

        mName = data.getName();
        mDescription = data.getDescription();

        // Only the description is turned into an empty string when missing; the name is stored
        // exactly as the header delivers it.
        if (mDescription == null) {
            mDescription = "";
        }

        mCreated = timestampFromDate(data.getCreated());
        mCreatedBy = mMText.getPrincipal(data.getCreatedBy());

        mLastModified = timestampFromDate(data.getChanged());
        mLastModifiedBy = mMText.getPrincipal(data.getChangedBy());

        mLastPrinted = timestampFromDate(data.getPrinted());
        mLastPrintedBy = mMText.getPrincipal(data.getPrintedBy());

        mLockedTime = timestampFromDate(data.getLockDate());
        mLockedBy = mMText.getPrincipal(data.getLockedByUser());

        mIsVersioning = data.isVersioning();
    }

    public Timestamp getCreationTimestamp() throws MTextInstanceClosedException {
        return mCreated;
    }

    public Principal getCreationPrincipal() throws MTextInstanceClosedException {
        return mCreatedBy;
    }

    public Timestamp getLastPrintedTimestamp()
            throws MTextInstanceClosedException {
        return mLastPrinted;
    }

    public Principal getLastPrintedPrincipal()
            throws MTextInstanceClosedException {
        return mLastPrintedBy;
    }

    public Timestamp getLastModifiedTimestamp()
            throws MTextInstanceClosedException {
        return mLastModified;
    }

    public Principal getLastModifiedPrincipal()
            throws MTextInstanceClosedException {
        return mLastModifiedBy;
    }

    public Timestamp getLockTimestamp() throws MTextInstanceClosedException {
        return mLockedTime;
    }

    public Principal getLockedByPrincipal() throws MTextInstanceClosedException {
        return mLockedBy;
    }

    public Properties getUserDefinedProperties()
            throws MTextInstanceClosedException, MTextCommunicationException {
        return null;
    }

    public ResourceMetadata getMetadata()
            throws MTextInstanceClosedException, MTextCommunicationException {
        return null;
    }

    public String getDocumentName() throws MTextInstanceClosedException {
        return mName;
    }

    public String getQualifiedDocumentName()
            throws MTextInstanceClosedException {
        String path = "";
        if (mFolderName != null) {
            path = mFolderName;
        } else {
            Folder folder = getFolder();
            if (folder != null) {
                path = folder.getQualifiedName();
                mFolderName = path;
            }
        }

        // Joins path and name with a single backslash: folder path Root\Sub and name Doc give
        // Root\Sub\Doc. With no folder the result is a leading backslash followed by the name.
        return path + "\\" + mName;
    }

    public String getDocumentDescription()
            throws MTextInstanceClosedException {
        return mDescription;
    }

    public Folder getFolder() throws MTextInstanceClosedException,
            FolderDeletedException {
        // The folder is fetched by id only once and then cached, and the closed check runs only on
        // that first lookup, so later calls return the cached folder even after the instance is
        // closed.
        if (mFolder == null) {
            mMText.checkInstanceClosed();
            mFolder = mMText.getFolderById(mFolderId);
        }
        return mFolder;
    }

    public long getDocumentID() throws MTextInstanceClosedException {
        return mDocumentId;
    }

    public ReadOnlyListIterator<DocumentVersion> getDocumentVersions()
            throws MTextInstanceClosedException {
        return null;
    }

    public boolean isVersioning() throws MTextInstanceClosedException {
        return mIsVersioning;
    }

    public void executionFinished(RequestData data, TaskResultSet results, Collection errors, boolean isAborted) {
        // Walks the results by index and reads the request task at the same index, relying on
        // tasks and results lining up. Only document-header tasks are handled, and for each of
        // them the first header of its list is applied through setHeaderData.
        for (int i = 0; i < results.getCount(); i++) {
            TaskData taskData = data.getTaskData(i);
            if (taskData instanceof TaskGetDocumentHeaderData) {
                TaskResultDocHeaderList headerList = (TaskResultDocHeaderList) results.getResult(i);
                headerList = (TaskResultDocHeaderList) taskData.getResult();
                TaskResultDocHeader header = headerList.getHeader(0);
                setHeaderData(header);
            }
        }
    }
}
