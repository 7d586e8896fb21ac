/*
 * Task for creating a folder, adding exec id 10 to TaskFolderOpData and no fields of its own. Its
 * stream methods only delegate to the parent.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

public class TaskCreateFolderData
	extends TaskFolderOpData
{
	private static final ObjectStreamField[] serialPersistentFields = new ObjectStreamField[0];

	public TaskCreateFolderData() { super(10); }
	
	/**
	 * Nothing is read beyond the parent's data, so the stream layout is exactly that of
	 * TaskFolderOpData.
	 */
	public void readFromStreamParser(StreamParser aParser) 
		throws StreamParserException 
	{
		super.readFromStreamParser(aParser);
	}
	
	public void writeToStreamParser(StreamParser aParser)
		throws StreamParserException
	{
		super.writeToStreamParser(aParser);
	}
	
	public int getStreamParseableId() { return 1003; }
}
