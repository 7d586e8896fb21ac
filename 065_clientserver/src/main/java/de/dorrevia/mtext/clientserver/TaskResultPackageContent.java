/*
 * Holds the XML declaration of an update package as raw bytes in a task result. The bytes go
 * through the stream parser after the inherited TaskResult fields. getUpdatePackageContent parses
 * them on demand, building a new UpdatePackageContent on each call.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.clientserver.updates.UpdatePackageContent;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * A task result containing the content (declaration) of an update package.
 */
public class TaskResultPackageContent
	extends TaskResult
{
	private byte[] mContentXmlData;
	
	public TaskResultPackageContent(String ident)
	{
		super(ident);
	}

	public byte[] getContentData()
	{
		return mContentXmlData;
	}

	public void setContentData(byte[] data)
	{
		mContentXmlData = data;
	}
	
	/**
	 * Parses the content and returns it as a {@link UpdatePackageContent} object.
	 */
	public UpdatePackageContent getUpdatePackageContent() throws SAXException, IOException
	{
		// Opens a new stream over the stored bytes on every call, so the data must have been set
		// or read before this is called.
		return UpdatePackageContent.loadFromXml(new ByteArrayInputStream(mContentXmlData));
	}
	
	public void writeToStreamParser(StreamParser parser) throws StreamParserException
	{
		super.writeToStreamParser(parser);

	    parser.writeBytesData(mContentXmlData);
	}

	public void readFromStreamParser(StreamParser parser) throws StreamParserException
	{
		super.readFromStreamParser(parser);

	    mContentXmlData = parser.readBytesData();
	}

	public int getStreamParseableId() 
	{
		return 3042;
	}
}
