/*
 * Task for copying a document, which extends the create-new-document task with a target document
 * name and target folder name and uses exec id 25. The two names are streamed after all of the
 * parent's create fields.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

public class TaskCopyDocumentData
	extends TaskCreateNewDocumentData
{
	String mDocumentName;
	String mFolderName;
	
	/**
	 * Only the two target names are declared for Java serialization in this class; the inherited
	 * fields are handled by the parent classes.
	 */
	private static final ObjectStreamField[] serialPersistentFields =
	{
		new ObjectStreamField("mDocumentName", String.class),
		new ObjectStreamField("mFolderName", String.class)
	};
	
	public TaskCopyDocumentData() { super(25); }
	
	public void setTargetDocumentName(String aName) { mDocumentName = aName; }
	public String getTargetDocumentName() { return mDocumentName; }
	
	public void setTargetFolderName(String aName) { mFolderName = aName; }
	public String getTargetFolderName() { return mFolderName; }
	
	/**
	 * Reads the parent's data first, which includes the overwrite flag, the versioning flag and
	 * the resource type, then the document name and folder name, matching the write order.
	 */
	public void readFromStreamParser(StreamParser aParser) 
		throws StreamParserException
	{
		super.readFromStreamParser(aParser);
		mDocumentName = aParser.readStringData();
		mFolderName = aParser.readStringData();
	}
	
	public void writeToStreamParser(StreamParser aParser) 
		throws StreamParserException
	{
		super.writeToStreamParser(aParser);
		aParser.writeStringData(mDocumentName);
		aParser.writeStringData(mFolderName);
	}

	public int getStreamParseableId() { return 1002; }
}
