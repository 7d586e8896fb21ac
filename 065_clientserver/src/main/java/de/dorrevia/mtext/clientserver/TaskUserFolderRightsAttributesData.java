/*
 * Carries one GUID string as task data and streams it after the superclass fields, using parseable
 * id 2061.
 */
package de.dorrevia.mtext.clientserver;

public class TaskUserFolderRightsAttributesData extends MTextTaskData {
	
	private String mGuid;

	public String getGuid() {
		return mGuid;
	}

	
	public TaskUserFolderRightsAttributesData() {
		// The no-argument form passes 112. The int constructor lets a caller choose a different
		// value.
		super(112);	
	}
	
	public TaskUserFolderRightsAttributesData(int exId) {
		super(exId);	
	}
	
	@Override
	public void readFromStreamParser(StreamParser streamParser)
			throws StreamParserException {
		super.readFromStreamParser(streamParser);
		
		// This read must stay in step with the write in writeToStreamParser, because both handle
		// the GUID right after the superclass data.
		mGuid = streamParser.readStringData();
	}

	@Override
	public void writeToStreamParser(StreamParser streamParser)
			throws StreamParserException {
		super.writeToStreamParser(streamParser);
		
		streamParser.writeStringData(mGuid);
	}

	@Override
	public int getStreamParseableId() {
	    return 2061;
	}


	public void setGuid(String gUID) {
		mGuid = gUID;
	}

	
}
