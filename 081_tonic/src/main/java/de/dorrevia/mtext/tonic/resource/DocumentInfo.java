/*
 * Serializable record of a document's name, the list of folder names it belongs to, and a
 * last-modified value. Any of these may be null.
 */
package de.dorrevia.mtext.tonic.resource;

import java.util.List;

public class DocumentInfo implements SerializableResource {
	private static final long serialVersionUID = 1L;

	private String mName;

	private List<String> mFolders;

	private Long mLastModified;

	public DocumentInfo(String name, List<String> folders, Long lastModified) {
		super();
		this.mName = name;
		// The folder list is stored as given, not copied.
		this.mFolders = folders;
		this.mLastModified = lastModified;
	}

	/**
	 * Leaves all three fields null.
	 */
	public DocumentInfo() {
	}

	public String getName() {
		return mName;
	}

	public List<String> getFolders() {
		return mFolders;
	}

	public Long getLastModified() {
		return mLastModified;
	}

	@Override
	public String toString() {
		return "DocumentInfo [mName=" + mName + ", mFolders=" + mFolders + ", mLastModified=" + mLastModified + "]";
	}
}
