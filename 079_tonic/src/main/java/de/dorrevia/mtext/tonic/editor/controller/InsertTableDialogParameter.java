/*
 * Carries the maximum column count and an optional tree position for a table insertion dialog;
 * both can still be changed through setters.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;

public class InsertTableDialogParameter {
    
	// Define constant value for max row count
	public static final int ROW_MAX_COUNT = 20;

	/**
	 * Stays at ROW_MAX_COUNT, 20, unless the count constructor or the setter changes it; the tree
	 * position likewise stays null unless given.
	 */
	private int mMaxColumnCount = ROW_MAX_COUNT;
	private TreePosition mTreePosition = null;
	
	public InsertTableDialogParameter() {
	}

	public InsertTableDialogParameter(int maxColumnCount) {
		this();
		mMaxColumnCount = maxColumnCount;
	}
	
	public InsertTableDialogParameter(TreePosition treePosition) {
		this();
		mTreePosition = treePosition;
	}
	
	public int getMaxColumnCount() {
		return mMaxColumnCount;
	}

	public void setMaxColumnCount(int maxColumnCount) {
		mMaxColumnCount = maxColumnCount;
	}
	
	public TreePosition getTreePosition() {
		return mTreePosition;
	}

	public void setTreePosition(TreePosition treePosition) {
		mTreePosition = treePosition;
	}

}
