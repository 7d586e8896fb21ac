package de.dorrevia.mtext.clientserver;

/**
*
* Representation of the retrieve data for a document structure request
*
*/
public class TaskGetDocumentStructureData extends TaskDocumentOpData
{
	/**
	 * Kept fixed so that Java serialization stays compatible when the class changes.
	 */
	private static final long serialVersionUID = -43912275507062296L;

	/**
	 * retrieved lines
	 */
	private DocumentLinesData mDocumentLines = new DocumentLinesData();
	
	/**
	 * @return the retrieved lines
	 */
	public DocumentLinesData getLines()
	{
		// Returns the live object rather than a copy, so callers fill the lines in place.
		return mDocumentLines;
	}

	/**
	 * @return the stream parseable id of this class
	 * @see de.dorrevia.mtext.clientserver.MTextTaskData#getStreamParseableId()
	 */
	public int getStreamParseableId()
	{
		// This class writes no stream fields of its own; it differs from its superclass only in
		// this id.
		return 84;
	}
}
