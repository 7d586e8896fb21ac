/*
 * Holds one version of a resource, including document id, descriptive text, charset, change date
 * and author, version number, content hash and state, with a stream form written by hand. It
 * extends no base class, so its stream methods write only its own fields, in a fixed order.
 * TaskResultResourceVersionList stores instances of it.
 */
package de.dorrevia.mtext.clientserver;

import java.io.Serializable;
import java.util.Date;

public class TaskResultResourceVersion implements Serializable, StreamParseable {
	private long mDocumentId;
	private String mDescription;
	private String mPassword;
	private String mCharset;
	private Date mChangeDate;
	private String mChangedBy;
	private int mSgnCount;
	private long mVersion;
	private String mContentHash;
	private int mState;

	public long getDocumentId() {
		return mDocumentId;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getPassword() {
		return mPassword;
	}

	public String getCharset() {
		return mCharset;
	}
	
	public Date getChangeDate() {
		return mChangeDate;
	}
	
	public String getChangedBy() {
		return mChangedBy;
	}
	
	public int getSgnCount() {
		return mSgnCount;
	}

	public long getVersion() {
		return mVersion;
	}
	
	public void setDocumentId(long documentId) {
		mDocumentId = documentId;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public void setCharset(String charset) {
		mCharset = charset;
	}
	
	public void setChangeDate(Date changeDate) {
		mChangeDate = changeDate;
	}
	
	public void setChangedBy(String changedBy) {
		mChangedBy = changedBy;
	}

	public void setSgnCount(int sgnCount) {
		mSgnCount = sgnCount;
	}

	public void setVersion(long version) {
		mVersion = version;
	}

   public int getState()
   {
      return mState;
   }

   public void setState(int state)
   {
      this.mState = state;
   }
	
   public void setContentHash(String contentHash) {
		mContentHash = contentHash;
	}
   public String getContentHash() {
		return mContentHash;
	}
	
	/**
	 * Reads the fields in exactly the order writeToStreamParser writes them; the change date
	 * travels as a generic object and is cast back to Date.
	 */
	public void readFromStreamParser(StreamParser parser) throws StreamParserException {
		mDocumentId   = parser.readLongData();
		mDescription  = parser.readStringData();
		mPassword     = parser.readStringData();
		mCharset      = parser.readStringData();
		mChangeDate   = (Date)parser.readObjectData();
		mChangedBy    = parser.readStringData();
		mSgnCount     = parser.readIntData();
		mVersion      = parser.readLongData();
		mContentHash  = parser.readStringData();
   	// State uses readInt rather than readIntData, matching writeInt on the writer side, so the two
   	// sides must be changed together.
   	mState        = parser.readInt();
	}
	
	public void writeToStreamParser(StreamParser parser) throws StreamParserException {
		parser.writeLongData(mDocumentId);
		parser.writeStringData(mDescription);
		parser.writeStringData(mPassword);
		parser.writeStringData(mCharset);
		// The change date is written as an object with the id 23 given to writeObjectData and
		// comes back through readObjectData.
		parser.writeObjectData(mChangeDate, 23);
		parser.writeStringData(mChangedBy);
		parser.writeIntData(mSgnCount);
		parser.writeLongData(mVersion);
		parser.writeStringData(mContentHash);
     	// Written last, after the content hash, matching the final read in readFromStreamParser.
     	parser.writeInt(mState);
	}
	
	/**
	 * Implement the method from StreamParseable
	 * @return the unique instance number
	 */
	public int getStreamParseableId() { return 3058; }

}
