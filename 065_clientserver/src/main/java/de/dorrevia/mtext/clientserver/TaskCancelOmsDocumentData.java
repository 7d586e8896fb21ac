/*
 * Task data for cancelling an OMS document, carrying the document's OMS id plus a username and
 * password, created with exec id 100. Its three strings are streamed after the inherited
 * MTextTaskData fields.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

public class TaskCancelOmsDocumentData
	extends MTextTaskData
{
	protected String mOmsId;
	protected String mUsername;
	protected String mPassword;

	/**
	 * Names the three fields Java serialization writes for this class, so a new field stays out of
	 * default serialization unless it is added here.
	 */
	private static final ObjectStreamField[] serialPersistentFields =
	{
		new ObjectStreamField("mOmsId", String.class),
		new ObjectStreamField("mUsername", String.class),
		new ObjectStreamField("mPassword", String.class)
	};

	public TaskCancelOmsDocumentData() 
	{ 
		super(100); 
	}
	
	
	public String getOmsId() 
	{
		return mOmsId;
	}

	public void setOmsId(String aId) 
	{
		mOmsId = aId;
	}


	public String getUsername() {
		return mUsername;
	}


	public void setUsername(String username) {
		this.mUsername = username;
	}


	public String getPassword() {
		return mPassword;
	}


	public void setPassword(String aPassword) {
		this.mPassword = aPassword;
	}
	
	/**
	 * Reads the parent's data first, then id, username and password in the same order
	 * writeToStreamParser writes them.
	 */
	public void readFromStreamParser(StreamParser aParser) 
		throws StreamParserException
	{
		super.readFromStreamParser(aParser);
		mOmsId = aParser.readStringData();
		mUsername = aParser.readStringData();
		mPassword = aParser.readStringData();
	}
	
	public void writeToStreamParser(StreamParser aParser) 
		throws StreamParserException
	{
		super.writeToStreamParser(aParser);
		aParser.writeStringData(mOmsId);
		aParser.writeStringData(mUsername);
		aParser.writeStringData(mPassword);
	}
	
	public int getStreamParseableId() { return 2053; }
}
