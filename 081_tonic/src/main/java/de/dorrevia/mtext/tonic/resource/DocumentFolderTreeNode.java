/*
 * Folder tree node holding a path, a has-subfolders flag and the subfolders actually supplied.
 * With the two-argument constructor, the flag can be true while the list is empty.
 */
package de.dorrevia.mtext.tonic.resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DocumentFolderTreeNode {
	
	private final String mPath;
	private final boolean mHasSubfolders;
	private final List<DocumentFolderTreeNode> mSubfolders;
	
	/**
	 * Copies the iterable into a new list. The flag is true when passed true or when at least one
	 * subfolder was given.
	 */
	public DocumentFolderTreeNode(String path,
			boolean hasSubfolders, Iterable<DocumentFolderTreeNode> subfolders) {
		this.mPath = path;
		this.mSubfolders = new ArrayList<DocumentFolderTreeNode>();
		if(subfolders != null) {
			for (DocumentFolderTreeNode node : subfolders) {
				mSubfolders.add(node);
			}
		}
		this.mHasSubfolders = hasSubfolders ? hasSubfolders : !mSubfolders.isEmpty();
	}

	/**
	 * The flag is taken as given with an immutable empty list.
	 */
	public DocumentFolderTreeNode(String path, boolean hasSubfolders) {
		this.mPath = path;
		this.mHasSubfolders = hasSubfolders;
		this.mSubfolders = Collections.emptyList();
	}
	
	/**
	 * Keeps the caller's list itself, so later changes to it show here. A null list gives a false
	 * flag and getSubfolders returns null.
	 */
	public DocumentFolderTreeNode(String path, List<DocumentFolderTreeNode> subfolders) {
		this.mPath = path;
		this.mHasSubfolders = subfolders == null || subfolders.isEmpty() ? false : true;
		this.mSubfolders = subfolders;
	}

	public String getPath() {
		return mPath;
	}

	public boolean isHasSubfolders() {
		return mHasSubfolders;
	}

	public Iterable<DocumentFolderTreeNode> getSubfolders() {
		return mSubfolders;
	}
}
