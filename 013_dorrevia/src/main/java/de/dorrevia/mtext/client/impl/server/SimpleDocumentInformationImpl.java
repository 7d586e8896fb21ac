/*
 * Holds a snapshot of one document's header: name, description, folder id, creation, change, print
 * and lock times with their principals, and the versioning flag. setHeaderData fills the snapshot,
 * either when called directly or when a header request finishes and executionFinished picks out
 * the header task. Principals are resolved through the owning MTextImpl, while the folder and its
 * qualified name are fetched only on first use and then cached. The getters return the cached
 * fields without further server calls; user properties, metadata and versions always return null
 * here.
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

public class SimpleDocumentInformationImpl
	implements DocumentInformation, RequestExecutionListener {
	
	/**
	 * A null date becomes Timestamp(0), the epoch, so the timestamp fields are never null once a
	 * header has been applied.
	 */
	protected Timestamp timestampFromDate(Date date) {
		if (date == null) 
			return new Timestamp(0L);
		return new Timestamp(date.getTime());
	}
	
	/**
	 * Every header field is overwritten, but the cached folder object and folder name are left
	 * untouched.
	 */
	public void setHeaderData(TaskResultDocHeader data) {
		mFolderId = data.getFolderId();
		mDocumentId = data.getDocumentId();
		mName = data.getName();
		mDescription = data.getDescription();
		// A null description is stored as "", so getDocumentDescription never returns null after
		// this point.
		if (mDescription == null) 
			mDescription = "";
		mCreated = timestampFromDate(data.getCreated());
		// Each user reference from the header is turned into a principal object through the owning
		// instance.
		mCreatedBy = mMText.getPrincipal(data.getCreatedBy());
		mLastModified = timestampFromDate(data.getChanged());
		mLastModifiedBy = mMText.getPrincipal(data.getChangedBy());
		mLastPrinted = timestampFromDate(data.getPrinted());
		mLastPrintedBy = mMText.getPrincipal(data.getPrintedBy());
		mLockedTime = timestampFromDate(data.getLockDate());
		mLockedBy = mMText.getPrincipal(data.getLockedByUser());
		mIsVersioning = data.isVersioning();
	}
	
	public Timestamp getCreationTimestamp()
		throws MTextInstanceClosedException {
		return mCreated;
	}
	
	public Principal getCreationPrincipal()
		throws MTextInstanceClosedException {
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
	
	public Timestamp getLockTimestamp()
		throws MTextInstanceClosedException {
		return mLockedTime;
	}
	
	public Principal getLockedByPrincipal()
		throws MTextInstanceClosedException {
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
	
	/**
	 * Set once in the constructor and used for principal lookup, the closed check and the folder
	 * lookup.
	 */
	final MTextImpl mMText;
	/**
	 * Creates document information backed by the given M/TEXT instance.
	 * @param mtext the M/TEXT instance used to resolve principals and folders
	 */
	public SimpleDocumentInformationImpl(MTextImpl mtext) {
		mMText = mtext;
	}
	
	private String mName = "";
	private String mDescription = "";
	//some documents might not know their folder name
	//  -> leave mFolderName undefined till it is first used
	private String mFolderName;
	/**
	 * Null until getFolder first loads it; after that it is reused.
	 */
	private FolderImpl mFolder;
	private long  mFolderId;
	private long  mDocumentId;
	private MTextPrincipal mCreatedBy;
	private Timestamp mCreated;
	private MTextPrincipal mLastModifiedBy;
	private Timestamp mLastModified;
	private Timestamp mLastPrinted; 
	private MTextPrincipal mLastPrintedBy;
	private Timestamp mLockedTime; 
	private Principal mLockedBy; 
	private boolean mIsVersioning;
	
	/**
	 *  @return the document name, only.
	 */
	public String getDocumentName()
			throws MTextInstanceClosedException {
		return mName;
	}
	
	/**
	 * 
	 *  @see DocumentInformation#getQualifiedDocumentName()  
	 */
	public String getQualifiedDocumentName()
		throws MTextInstanceClosedException {
		// The folder name is cached only after a lookup returns a folder; with no folder the path
		// stays "", so a document named Report gives "\Report", while folder "A\B" gives
		// "A\B\Report".
		String path = "";
		
		if (mFolderName != null)
			path = mFolderName;
		else {
			Folder folder  = getFolder();
			if (folder != null) {
				path = folder.getQualifiedName();
				mFolderName =  path;
			}
		}
		return path + "\\"+ mName;
	}
	
	/** Returns the document description
	 * @return  Returns a String that holds the document's description.
	 */
	public String getDocumentDescription()
			throws MTextInstanceClosedException {
		return mDescription;
	}

	/** Returns the folder of the document.
	 * This method might take time if the folder of the document was not evaluated before.
	 * @return  a folder of the document
	 * @throws  MTextInstanceClosedException  if the M/TEXT instance was closed
	 * @throws  FolderDeletedException  if the folder was already deleted
	 */
	public Folder getFolder()
			throws MTextInstanceClosedException, FolderDeletedException {
		// The closed check and the server lookup run only while no folder is cached, so later
		// calls return the cached folder even after the instance has been closed.
		if (mFolder == null) {
			mMText.checkInstanceClosed();
			mFolder = mMText.getFolderById(mFolderId);
		}
		return mFolder;
	}
	
	public long getDocumentID()
		throws MTextInstanceClosedException {
		return mDocumentId;
	}

	public ReadOnlyListIterator<DocumentVersion> getDocumentVersions() throws MTextInstanceClosedException {
		return null;
	}

	public boolean isVersioning() throws MTextInstanceClosedException {
		return mIsVersioning;
	}

	public void executionFinished(RequestData data, TaskResultSet results,
			Collection errors, boolean finished) {
	 
		// Result i is paired with task i of the request, and only header tasks are handled; other
		// task types are skipped.
		for (int i = 0; i < results.getCount(); i++) {
			TaskData taskDataBase  = data.getTaskData(i);
			if (taskDataBase instanceof TaskGetDocumentHeaderData) {
				TaskResultDocHeaderList headerList = (TaskResultDocHeaderList)results.getResult(i);
				headerList = (TaskResultDocHeaderList)taskDataBase.getResult();
				// Only the first header of the list is applied to this object.
				TaskResultDocHeader header = headerList.getHeader(0);
				setHeaderData(header);
			}
		}
	}

}
