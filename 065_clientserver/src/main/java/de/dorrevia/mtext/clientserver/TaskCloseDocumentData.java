/*
 * Task for closing a document, reusing TaskDocumentOpData's fields unchanged with exec id 12. Its
 * stream methods only delegate to the parent.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

public class TaskCloseDocumentData
	extends TaskDocumentOpData
{
	/**
	 * The empty array declares that this class adds no fields to Java serialization.
	 */
	private static final ObjectStreamField[] serialPersistentFields = new ObjectStreamField[0];

	public TaskCloseDocumentData() { super(12); }
	
	public void readFromStreamParser(StreamParser aParser) throws StreamParserException {
		super.readFromStreamParser(aParser);
	}
	
	public void writeToStreamParser(StreamParser aParser) throws StreamParserException {
		super.writeToStreamParser(aParser);
	}

	public int getStreamParseableId() { return 1001; }
}
