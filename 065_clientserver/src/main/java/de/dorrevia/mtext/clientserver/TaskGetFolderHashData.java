/*
 * Carries a request for a folder hash, with a folder name and a recursion flag. After the base
 * task data, writing sends the folder as the string from getName() followed by the flag, and
 * reading rebuilds a FolderName from that string via FolderName.fromPath. The folder name must be
 * set before writing, since it is dereferenced there.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.resource.FolderName;

/**
 * Task to get folder hash
 */
public class TaskGetFolderHashData extends MTextTaskData
{
	private FolderName mFolderName;
	private boolean mRecursive;

	public TaskGetFolderHashData()
	{
		super(106);
	}

	/**
	 * @return the stream parseable id of this class
	 * @see MTextTaskData#getStreamParseableId()
	 */
	public int getStreamParseableId()
	{
		return 1051;
	}

	/**
	 * @param parser {@link StreamParser}
	 * @see de.dorrevia.mtext.clientserver.MTextTaskData#writeToStreamParser(de.dorrevia.mtext.clientserver.StreamParser)
	 */
	public void writeToStreamParser(StreamParser parser)
			throws StreamParserException
	{
		super.writeToStreamParser(parser);
		// Only a string is sent, so a correct round trip depends on getName returning a path that
		// FolderName.fromPath turns back into the same folder.
		parser.writeStringData(mFolderName.getName());
		parser.writeBooleanData(mRecursive);
	}

	/**
	 * @param parser {@link StreamParser}
	 * @see de.dorrevia.mtext.clientserver.MTextTaskData#readFromStreamParser(de.dorrevia.mtext.clientserver.StreamParser)
	 */
	public void readFromStreamParser(StreamParser parser)
			throws StreamParserException
	{
		super.readFromStreamParser(parser);
		mFolderName = FolderName.fromPath(parser.readStringData());
		mRecursive = parser.readBooleanData();
	}

	public FolderName getFolderName()
	{
		return mFolderName;
	}

	public void setFolderName(FolderName folderName)
	{
		mFolderName = folderName;
	}

	public boolean isRecursive()
	{
		return mRecursive;
	}

	public void setRecursive(boolean recursive)
	{
		mRecursive = recursive;
	}
}
