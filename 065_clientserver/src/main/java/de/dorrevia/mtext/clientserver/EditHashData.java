package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.runtime.EditHash;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
  * Wrapper class that makes it possible to transport an EditHash
  * object across a remote connection. 
  */
public class EditHashData implements Serializable {
	
	/** Current user that committed the hash variables */
	private String mCurrentUser = "";
	
	/** Values that are used to create the hash file */
	private ArrayList mValues = new ArrayList();

	/** Variable number of the variable that produced an error */
	private int mErrorVariable = 0;
	
	/** Error message */
	private String mErrorMessage = "";
		
	/** Default constructor */	
	public EditHashData(){
		// nothing to do
	}
	
	/** 
	  * Read edit hash data from parser. The data is automatically filled into
	  * this object.
	  */
	public void readFromStreamParser(StreamParser streamParser) throws StreamParserException {
		
		// read current user
		mCurrentUser = streamParser.readStringData();
		
		// read values
		int count = streamParser.readIntData();
		// Values are appended to the existing list, not replacing it; a zero or negative count
		// reads no pairs.
		for (int i = 0; i < count; i++) {
			int var = streamParser.readIntData();
			String value = streamParser.readStringData();
			mValues.add(new EditHash.VariableValue(var, value));
		}
		
		// read error info
		mErrorMessage = streamParser.readStringData();
		// Message before variable, matching the order in writeToStreamParser.
		mErrorVariable = streamParser.readIntData();
	}

	/** 
	  * Write all values contained in this edit hash data into a parser.
	  */
	public void writeToStreamParser(StreamParser streamParser) throws StreamParserException {
		
		// write current user
		streamParser.writeStringData(mCurrentUser);
		
		// write values
		streamParser.writeIntData(mValues.size());
		// Order is user, count, variable and value pairs, message, variable; readFromStreamParser
		// depends on it.
		Iterator it = mValues.iterator();
		while (it.hasNext()) {
			EditHash.VariableValue val = (EditHash.VariableValue)it.next();
			streamParser.writeIntData(val.getVariable());
			streamParser.writeStringData(val.getValue());
		}
		
		// write error info
		streamParser.writeStringData(mErrorMessage);
		streamParser.writeIntData(mErrorVariable);
	}

	/** 
	  * Take the values from an EditHash object into this.
	  */
	public void setEditHash(EditHash editHash) {
		// A null hash resets every field to its initial value.
		if (editHash == null) {
			mCurrentUser = "";
			mValues.clear();
			mErrorMessage = "";
			mErrorVariable = 0;
		} else {
			mCurrentUser = editHash.getCurrentUser();
			mErrorMessage = editHash.getErrorMessage();
			mErrorVariable = editHash.getErrorVariable();
			// Values are appended without clearing first, so a second call duplicates entries.
			Iterator it = editHash.getValues();
			while (it.hasNext()) 
				mValues.add(it.next());
		}
	}

	/** 
	  * Create EditHash object from the values contained in this. 
	  */
	public EditHash getEditHash(File mtextWork, String encoding) {
		// Passes a null hash file name through to EditHash.
		return getEditHash(mtextWork, null, encoding);
	}
	
	public EditHash getEditHash(File mtextWork, String hashFileName, String encoding) {
		EditHash result = new EditHash(mtextWork, hashFileName, encoding, mCurrentUser);
		// Variables are added in the order they were read or collected.
		for (int i = 0; i < mValues.size(); i++) 
			result.addVariable((EditHash.VariableValue)mValues.get(i));
		result.setErrorMessage(mErrorMessage);
		result.setErrorVariable(mErrorVariable);
		return result;
	}
}
