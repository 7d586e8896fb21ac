/*
 * Task data that holds one GUID string, passing 78 to the superclass and using 2035 as its
 * parseable id.
 */
package de.dorrevia.mtext.clientserver;

public class TaskVerifyRemoteServerData extends MTextTaskData {

	public TaskVerifyRemoteServerData() {
		super(78);
	}

	@Override
	public int getStreamParseableId() {
	    return 2035;
	}

	private String mGUID;
	
	public String getGUID() {
		return mGUID;
	}

	public void setGUID(String gUID) {
		mGUID = gUID;
	}

	
	@Override
	public void writeToStreamParser(StreamParser streamParser)
			throws StreamParserException
	{
		super.writeToStreamParser(streamParser);
		// The GUID is written after the superclass data, and readFromStreamParser reads it at the
		// same position.
		streamParser.writeStringData(mGUID);
	}

	@Override
	public void readFromStreamParser(StreamParser streamParser)
			throws StreamParserException 
	{
		super.readFromStreamParser(streamParser);
		mGUID = streamParser.readStringData();
	}
	
	
}
