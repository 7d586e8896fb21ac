/*
 * Carries an offline-printed document as a task result. The constructor creates a
 * PrintedDocumentData holder that stores the printed-document bytes and the extension context
 * bytes, and every accessor delegates to it. Stream output writes the inherited TaskResult fields
 * first and then the holder, and reading must consume them in that same order.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

public class TaskResultOfflinePrintedDocument
	extends TaskResult
{
	PrintedDocumentData mData;
	
	private static final ObjectStreamField[] serialPersistentFields =
	{	new ObjectStreamField("mData", PrintedDocumentData.class),
	};

	public TaskResultOfflinePrintedDocument(String ident)
	{
		super(ident);
		mData = new PrintedDocumentData();
	}

	public byte[] getPrintedDocumentData()
	{
		return mData.getPrintedDocumentData();
	}

	public void setPrintedDocumentData(byte[] value)
	{
		mData.setPrintedDocumentData(value);
	}

	public byte[] getExtensionContextData()
	{
		return mData.getExtensionContextData();
	}

	public void setExtensionContextData(byte[] value)
	{
		mData.setExtensionContextData(value);
	}

	public void readFromStreamParser(StreamParser parser) throws StreamParserException
	{
		super.readFromStreamParser(parser);
		mData.readFromStreamParser(parser);
	}

	public void writeToStreamParser(StreamParser parser) throws StreamParserException
	{
		super.writeToStreamParser(parser);
		mData.writeToStreamParser(parser);
	}

	public int getStreamParseableId() 
	{
		return 3048;
	}
}
