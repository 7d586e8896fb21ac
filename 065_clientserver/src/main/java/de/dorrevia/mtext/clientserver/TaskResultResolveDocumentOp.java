/*
 * Document task result that also carries a PrintErrorResultSet, written as an object after the
 * TaskResultDocument fields.
 */
package de.dorrevia.mtext.clientserver;

public class TaskResultResolveDocumentOp extends TaskResultDocument{
	
	private PrintErrorResultSet mErrorResultSet;

	public TaskResultResolveDocumentOp(String taskID){
		super(taskID);
	}
	
	public void readFromStreamParser(StreamParser parser) throws StreamParserException {
		super.readFromStreamParser(parser);
		
		// The cast expects a PrintErrorResultSet at this position; any other object type throws
		// ClassCastException.
		mErrorResultSet = (PrintErrorResultSet)(parser.readObjectData());
	}
	
	public void writeToStreamParser(StreamParser parser) throws StreamParserException {
		super.writeToStreamParser(parser);

		// The error set is written as an object with the id 3026 handed to writeObjectData.
		parser.writeObjectData(mErrorResultSet, 3026);
	}

	public int getStreamParseableId() { return 3028; }
	
	public void setErrorSet(PrintErrorResultSet errorSet) { mErrorResultSet = errorSet; }
	public PrintErrorResultSet getErrorSet() { return mErrorResultSet; }
}
