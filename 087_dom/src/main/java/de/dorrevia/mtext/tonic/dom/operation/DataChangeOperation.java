package de.dorrevia.mtext.tonic.dom.operation;

/**
 * Interface indicating an operation that changes data
 * (formatting used for example by the undo custom data operation). 
 */
public interface DataChangeOperation extends Operation
{
	/**
	 * @return Indicator if operation supports data changed by undo / redo triggered operation.
	 */
	public boolean isUndoRedoAllowed();
	
	/**
	 * @return Indicator if operation causes part of data node tree to be formatted
	 * independently because of a {@code DataSelectValue} being included in this data
	 * node tree which might do threading.
	 */
	public boolean isFormattedPartially();
	
	/**
	 * Marker to indicate that operation causes part of data node tree to be formatted
	 * independently because of a {@code DataSelectValue} being included in this data
	 * node tree which might do threading.
	 * @param formattedPartially
	 */
	public void setFormattedPartially(boolean formattedPartially);
}
