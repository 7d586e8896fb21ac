/*
 * Task for checking whether a document exists, adding only exec id 58 and a stream id to
 * TaskDocumentOpData.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

public class TaskCheckDocumentExistenceData
	extends TaskDocumentOpData
{
	private static final ObjectStreamField[] serialPersistentFields = new ObjectStreamField[0];

	public TaskCheckDocumentExistenceData() { super(58); }

	public int getStreamParseableId() { return 2023; }
}
