/*
 * Task data for clearing a server cache, choosing either the MUSER or the RESOURCES cache, with
 * exec id 80. The choice is streamed as the enum ordinal.
 */
package de.dorrevia.mtext.clientserver;

public class TaskCleanServerCacheData extends MTextTaskData
{
	public static enum CacheType { MUSER, RESOURCES }
	
	private CacheType mCacheType;
	
	public TaskCleanServerCacheData()
	{
		super(80);
		// MUSER is the default until setCacheType is called.
		mCacheType = CacheType.MUSER;
	}

	@Override
	public int getStreamParseableId()
	{
		return 2036;
	}

	public CacheType getCacheType()
	{
		return mCacheType;
	}

	public void setCacheType(CacheType aCacheType)
	{
		mCacheType = aCacheType;
	}
	
	/**
	 * Sends the ordinal, so reordering CacheType changes the meaning of existing streams; a null
	 * type throws NullPointerException here.
	 */
	public void writeToStreamParser(StreamParser aParser) throws StreamParserException
	{
		super.writeToStreamParser(aParser);
		aParser.writeIntData(mCacheType.ordinal());
	}
	
	/**
	 * An ordinal outside CacheType's range throws ArrayIndexOutOfBoundsException.
	 */
	public void readFromStreamParser(StreamParser aParser) throws StreamParserException
	{
		super.readFromStreamParser(aParser);
		mCacheType = CacheType.values()[aParser.readIntData()];
	}
}
