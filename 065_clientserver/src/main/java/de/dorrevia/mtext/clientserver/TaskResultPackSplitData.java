/*
 * Extends TaskResultPack so that one data array can be sent in slices. It adds a package id, the
 * offset and size of the current slice, and a finished flag. Writing sends only the mSize bytes of
 * mPack that start at mOffset, then the base pack fields in the same order TaskResultPack uses,
 * then the four slice fields; reading follows the same order. Between deliveries,
 * prepareNextDelivery moves the offset forward and drops the data and folder name.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;
import java.util.Date;

public class TaskResultPackSplitData
	extends TaskResultPack
{
	/**
	 * Marks a package id that has not been set; it is also stored as the offset once the transfer
	 * has finished.
	 */
	protected static final int NONE = -1;

	/**
	 * The package id
	 */
	protected long mPackageID = NONE;
	
	/**
	 * The size of the transfered package data.
	 */
	protected long mSize = 0L;
	
	/**
	 * The offset to the byte array, where the current package starts.
	 */
	protected long mOffset = 0L;
	
	/**
	 * True, if transferring the package has finished.
	 */
	protected boolean mTransferFinished = false;

	/**
	 * The serialization fields.
	 */
	private static final ObjectStreamField[] serialPersistentFields =
	{	
		new ObjectStreamField("mPackageID", long.class),
		new ObjectStreamField("mSize", long.class),
		new ObjectStreamField("mOffset", long.class),
		new ObjectStreamField("mTransferFinished", boolean.class)
	};

	public long getPackageID()
	{
		return mPackageID;
	}

	public void setPackageID(long id)
	{
		mPackageID = id;
	}

	public long getSize()
	{
		return mSize;
	}

	public void setSize(long size)
	{
		mSize = size;
	}

	public long getOffset()
	{
		return mOffset;
	}

	public void setOffset(long offset)
	{
		mOffset = offset;
	}

	public boolean isTransferFinished()
	{
		return mTransferFinished;
	}

	public void setTransferFinished(boolean finished)
	{
		mTransferFinished = finished;
	}

	public void readFromStreamParser(StreamParser parser) throws StreamParserException
	{
		mPack = parser.readBytesData();
		setVersion(parser.readLongData());
		mComplete = parser.readBooleanData();
		mFolderName = parser.readStringData();
		mActivationDate = (Date)parser.readObjectData();
		mPackageID=parser.readLongData();
		mSize=parser.readLongData();
		mOffset=parser.readLongData();
		mTransferFinished=parser.readBooleanData();
	}

	public void writeToStreamParser(StreamParser parser) throws StreamParserException
	{
		// Only the bytes from mOffset up to mOffset+mSize are written, and both long values are
		// cast to int for that call.
		parser.writeBytesData(mPack, (int)mOffset, (int)mSize);
		parser.writeLongData(getVersion());
		parser.writeBooleanData(mComplete);
		parser.writeStringData(mFolderName);
		parser.writeObjectData(mActivationDate, 23);
		parser.writeLongData(mPackageID);
		parser.writeLongData(mSize);
		parser.writeLongData(mOffset);
		parser.writeBooleanData(mTransferFinished);
	}

	public int getStreamParseableId() 
	{
		return 3031;
	}

	public void prepareNextDelivery()
	{
		// Example: with offset 0, size 2048 and the transfer not finished, the next offset is
		// 2048; once the transfer is finished, the offset becomes NONE (-1).
		if (!isTransferFinished())
		{
			setOffset(getOffset()+getSize());
		}
		else
		{
			setOffset(NONE);
		}
		// The data and the folder name are cleared, so the pack carries only slice bookkeeping
		// until new data is set.
		setPack(null);
		setFolderName(null);
	}
	
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		result.append(super.toString());
		result.append("\r\n");
		result.append("SplitPack: ");
		result.append(mPackageID);
		result.append("/");
		result.append(getVersion());
		result.append(":");
		result.append(mTransferFinished);
		result.append(":");
		result.append(mOffset);
		result.append(":");
		result.append(mSize);
		result.append(" ");
		result.append(mPack==null?"-1":mPack.length);
		result.append("\r\n");
		return result.toString();
	}
}
