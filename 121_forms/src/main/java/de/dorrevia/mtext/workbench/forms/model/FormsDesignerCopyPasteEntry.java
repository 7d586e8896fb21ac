package de.dorrevia.mtext.workbench.forms.model;

import java.util.List;

/**
 *
 * Entry class for an object to be copied/pasted in forms designer editor 
 * 
 *
 */
public class FormsDesignerCopyPasteEntry {
	
	/**
	 * Default paste offset, applied to both x and y.
	 */
	public static final int PASTE_POSITION_STEP = 10000;
	
	/** A list of lines of the original syntax representation */
	private List<String> mLines;
	
	/** Amount to move object when pasting */
	private int mPastePositionDiff = PASTE_POSITION_STEP;

	/** Flag indicator for when entry is a Virtual Group Item copy */
	private boolean isVirtualGroupItem;

	/** ID of Virtual Group for pasted Items */
	private String virtualGroupId;
	
	/**
	 * Constructor; takes lines of the syntax element
	 * 
	 * @param i_sourceLines lines representing a syntax element
	 */
	public FormsDesignerCopyPasteEntry(List<String> i_sourceLines) {
		// The list is kept as given, not copied, so later changes by the caller show up here.
		mLines = i_sourceLines;
	}

	/**
	 * Gets the syntax of the object to be copied as a line array
	 * @return list of lines
	 */
	public List<String> getLines() {
		return mLines;
	}
	
	/**
	 * Sets the syntax of the object to be copied as a list of lines
	 * @param i_lines list of lines
	 */
	public void setLines(List<String> i_lines) {
		mLines = i_lines;
	}

	/**
	 * Gets the amount to move the object when pasting.
	 * 
	 * @return x- and y-position diff value
	 */
	public int getPastePositionDiff() {
		return mPastePositionDiff;
	}
	
	/**
	 * Sets the amount to move the object when pasting.
	 * 
	 * @param positionDiff
	 */
	public void setPastePositionDiff(int positionDiff) {
		// The same value is used for both axes. There is no separate x and y offset.
		mPastePositionDiff = positionDiff;
	}

	@Override
	public String toString() {
		// Lists every syntax line, so the output grows with the copied element.
		return super.toString()+"["
				+ "mLines="+mLines
				+ ", mPastePositionDiff="+mPastePositionDiff
				+ ", isVirtualGroupItem="+isVirtualGroupItem
				+ ", virtualGroupId="+virtualGroupId
			+ "]";
	}

	/**
	 * Indicates if this copy/paste entry is for a Virtual Group Item
	 * @return true if yes, false if not
	 */
	public boolean isVirtualGroupItem() {
		// Defaults to false. virtualGroupId stays null until set.
		return isVirtualGroupItem;
	}

	/**
	 * Set if this copy/paste entry is for a Virtual Group Item
	 * @param isVirtualGroupItem
	 */
	public void setVirtualGroupItem(boolean isVirtualGroupItem) {
		this.isVirtualGroupItem = isVirtualGroupItem;
	}

	/**
	 * This methods provides the ID of the Virtual Group that the
	 * Virtual Group Item is to be pasted into.
	 * 
	 * @return Virtual Group ID
	 */
	public String getVirtualGroupId() {
		return virtualGroupId;
	}

	/**
	 * Sets the ID of the Virtual Group that the Virtual Group Item is
	 * to be pasted into.
	 * 
	 * @param virtualGroupId
	 */
	public void setVirtualGroupId(String virtualGroupId) {
		this.virtualGroupId = virtualGroupId;
	}

}
