/*
 * Task data for creating a document, adding an overwrite flag, a versioning flag and an optional
 * resource type to TaskDocumentOpData with exec id 26. Subclasses pass their own exec id through
 * the protected constructor. On the stream, the two booleans follow the parent's data, then the
 * type ordinal or -1.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.resource.ResourceType;

public class TaskCreateNewDocumentData
	extends TaskDocumentOpData
{
	/**
	 * Defaults to false, so an existing document is not overwritten unless
	 * setOverwriteEnabled(true) is called.
	 */
	protected boolean mOverwrite = false;
	private boolean mVersioning;
	/** Resource type; transferred as its ordinal, -1 when not set. */
	private ResourceType mResourceType;
	
	public TaskCreateNewDocumentData() { super(26); }
	
	/**
	 * Lets subclasses such as the copy task keep these fields while sending a different exec id.
	 */
	protected TaskCreateNewDocumentData(int aExId)  {
		
		super(aExId);
	}
	
	public boolean isOverwriteEnabled() { return mOverwrite; }
	
	public void setOverwriteEnabled(boolean aValue) { mOverwrite = aValue; }
	
	public void readFromStreamParser(StreamParser aParser) 
		throws StreamParserException
	{
		super.readFromStreamParser(aParser);
		mOverwrite = aParser.readBooleanData();
		mVersioning = aParser.readBooleanData();
		// Any value of -1 or below leaves the type unchanged (null on a new instance); e.g. 2
		// yields ResourceType.values()[2]. An ordinal past the end throws
		// ArrayIndexOutOfBoundsException.
		int tmpResourceType = aParser.readIntData();
		if (tmpResourceType > -1)
			mResourceType = ResourceType.values()[tmpResourceType];
	}
	
	public void writeToStreamParser(StreamParser aParser) 
		throws StreamParserException
	{
		super.writeToStreamParser(aParser);
		aParser.writeBooleanData(mOverwrite);
		aParser.writeBooleanData(mVersioning);
		// Null is written as -1 so the reader can tell an unset type from ordinal 0.
		if (mResourceType == null)
			aParser.writeIntData(-1);
		else
			aParser.writeIntData(mResourceType.ordinal());
	}

	public int getStreamParseableId() { return 1004; }

	public boolean isVersioning()
	{
		return mVersioning;
	}

	public void setVersioning(boolean aVersioning)
	{
		this.mVersioning = aVersioning;
	}

	public ResourceType getResourceType()
	{
		return mResourceType;
	}

	public void setResourceType(ResourceType aResourceType)
	{
		this.mResourceType = aResourceType;
	}
	
	
	
	
}
