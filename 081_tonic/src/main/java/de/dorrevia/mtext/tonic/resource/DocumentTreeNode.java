/*
 * Holds one level of a document tree: its path, the subfolder and resource entries supplied for
 * it, a total entry count, a last-folder-update value and access rights. Both entry lists are
 * copied into lists owned by the node. The two shorter constructors delegate to the full one with
 * a total of -1, an update value of -1 and null rights.
 */
package de.dorrevia.mtext.tonic.resource;

import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.ArrayList;

public class DocumentTreeNode {
	
	private final ArrayList<DocumentTreeFolderInfo> mSubFolders = new ArrayList<DocumentTreeFolderInfo>();

	private final ArrayList<DocumentTreeResourceInfo> mResources = new ArrayList<DocumentTreeResourceInfo>();

	private final String mPath;
	
	/**
	 * May differ from the number of entries held, because a non-negative value from the caller is
	 * kept as given.
	 */
	private int mTotalLength;
	
	/**
	 * -1 when created through a shorter constructor.
	 */
	private long mLastFolderUpdate;
	
	/**
	 * Null when created through a shorter constructor.
	 */
	private DocumentFolderAccessRights mRights;

	/**
	 * No entries are supplied, so the counted total is 0.
	 */
	public DocumentTreeNode(String path) {
		this(path, null, null);
	}
	
	public long getLastFolderUpdate() {
		return mLastFolderUpdate;
	}

	public DocumentTreeNode(String path, Iterable<DocumentTreeFolderInfo> subFolders, Iterable<DocumentTreeResourceInfo> resources) {
		this(path, subFolders, resources, -1, -1l, null);
	}
	
	public DocumentTreeNode(String path, Iterable<DocumentTreeFolderInfo> subFolders, Iterable<DocumentTreeResourceInfo> resources,
				int totalLength, long lastFolderUpdate, DocumentFolderAccessRights rights) {
		this.mPath = path;
		this.mLastFolderUpdate = lastFolderUpdate;
		int total = 0;
		if (subFolders != null) {
			for (final DocumentTreeFolderInfo searchTreeNode : subFolders) {
				mSubFolders.add(searchTreeNode);
				total++;				
			}
		}
		if (resources != null) {
			for (final DocumentTreeResourceInfo resourceInfo : resources) {
				mResources.add(resourceInfo);
				total++;
			}
		}
		// A negative total length means: count the given entries
		this.mTotalLength = totalLength < 0 ? total : totalLength;
		this.mRights = rights;
	}

	public Iterable<DocumentTreeFolderInfo> getSubfolders() {
		return mSubFolders;
	}
	
	public Iterable<DocumentTreeResourceInfo> getResources() {
		return mResources;
	}

	@Attribute
	public String getPath() {
		return mPath;
	}

	public int getTotalLength() {
		return mTotalLength;
	}
	
	public DocumentFolderAccessRights getRights() {
		return mRights;
	}
	
}
