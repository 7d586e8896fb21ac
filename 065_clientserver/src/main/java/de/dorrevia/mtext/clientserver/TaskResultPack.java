package de.dorrevia.mtext.clientserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamField;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Date;

/**
 * A pack of data returned for a task. The pack can write itself to and
 * read itself from a stream parser.
 */
public class TaskResultPack implements Serializable, StreamParseable
{
	protected static final int BUFFER_SIZE = 2048;

	/**
	 * The data pack
	 */
	protected byte[] mPack=null;

	/**
	 * The version of the pack
	 */
	private long mVersion=0L;

	/**
	 * A flag, that can be used to indicate, that this pack is the last one.
	 */
	protected boolean mComplete=false;

	/**
	* The name of the top level folder, where unpack this pack
	*/
	protected String mFolderName=null;
	
	/**
	 * The date since the content is active
	 */
	protected Date mActivationDate;
	
	/**
	 * The serialization fields.
	 */
	private static final ObjectStreamField[] serialPersistentFields =
	{	
		new ObjectStreamField("mPack", byte[].class),
		new ObjectStreamField("mVersion", long.class),
		new ObjectStreamField("mComplete", boolean.class),
		new ObjectStreamField("mFolderName", String.class),
		new ObjectStreamField("mActivationDate", Date.class)
	};

	/**
	 * Sets the package data.
	 *
	 * @param val The pack data to set
	 */
	public void setPack(byte[] val) 
	{
		// The array is stored as given, so later changes by the caller show up in this pack.
		mPack=val;
	}

	/**
	 * Gets the pack data
	 *
	 * @return The pack data
	 */
	public byte[] getPack()
	{
		return mPack;
	}

	/**
	* Writes this pack to the target out output stream.
	*/
	public void writeToStream(OutputStream output) throws IOException
	{
		output.write(mPack);
	}

	/**
	* Reads this pack from the source input stream.
	*/
	public void readFromStream(InputStream input) throws IOException
	{
		// Collects the whole remaining input in memory in steps of BUFFER_SIZE bytes and then
		// replaces mPack. The stream is not closed here.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		int size;
		byte[] b = new byte[BUFFER_SIZE];
		while ((size = input.read(b)) > 0)
		{
			stream.write(b, 0, size);
		}
		mPack = stream.toByteArray();
	}

	/**
	 * Gets the version of this pack.
	 *
	 * @return The version
	 */
	public long getVersion()
	{
		return mVersion;
	}

	/**
	 * Sets the version of this pack
	 *
	 * @param value The version to set
	 */
	public void setVersion(long value)
	{
		mVersion = value;
	}
	
	/**
	 * Check if this pack is the last one of a set.
	 *
	 * @return Flag, that indicates, if this pack is the last one
	 */
	public boolean isComplete()
	{
		return mComplete;
	}

	/**
	 * Sets this pack to complete.
	 *
	 * @param complete A flag, that can be used to indicate, that this pack is the last one
	 * of a set.
	 */
	public void setComplete(boolean complete)
	{
		mComplete = complete;
	}

	/**
	 * Returns a string representation of this object.
     * 
     * @return a string representation of this object.
     */
	public String toString()
	{
		return "TaskResultPack with version "+String.valueOf(mVersion)+" complete="+mComplete;
	}

	/**
	 * The field order must mirror writeToStreamParser exactly: bytes, version, complete flag,
	 * folder name, activation date. TaskResultPackSplitData repeats this sequence itself, so a
	 * change here must be made there too.
	 */
	public void readFromStreamParser(StreamParser parser) throws StreamParserException
	{
		mPack = parser.readBytesData();
		mVersion = parser.readLongData();
		mComplete = parser.readBooleanData();
		mFolderName = parser.readStringData();
		mActivationDate = (Date)parser.readObjectData();
	}

	public void writeToStreamParser(StreamParser parser) throws StreamParserException
	{
		parser.writeBytesData(mPack);
		parser.writeLongData(mVersion);
		parser.writeBooleanData(mComplete);
		parser.writeStringData(mFolderName);
		// The date is written with id 23, the same id every Date in these results uses; the reader
		// casts the object back to Date.
		parser.writeObjectData(mActivationDate, 23);
	}

	public int getStreamParseableId() 
	{
		return 3011;
	}

	/**
	 * Returns the name of the top level folder to use for unpack package content.
	 */
	public String getFolderName()
	{
		return mFolderName;
	}

	/**
	 * Sets the name of the top level folder to use for unpack package content.
	 */
	public void setFolderName(String folderName)
	{
		mFolderName = folderName;
	}
	
	/**
	 * Returns the date since the content is active
	 */
	public Date getActivationDate()
	{
		return mActivationDate;
	}
	
	/**
	 * Sets the date since the content is active
	 */
	public void setActivationDate(Date activationDate)
	{
		mActivationDate = activationDate;
	}
}
