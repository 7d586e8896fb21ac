package de.dorrevia.mtext.editor.model;

/**
 * Holds an offset position together with the value mapped to it.
 */
interface OffsetCache {

	/** 
	 * Returns the offset position. 
	 */
	public int getCachedOffset();


	/**
	 * Update the offset position and optionally the mapped value.  
	 * @param currentStartOffset the position within the piece
	 * @param currentMappedOffset the value mapped to that position
	 */
	public void updateOffset(int currentStartOffset, int currentMappedOffset);

}
