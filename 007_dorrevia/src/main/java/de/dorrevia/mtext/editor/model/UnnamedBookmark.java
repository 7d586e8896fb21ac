/*
 * A bookmark with a fixed start and end position. Its name is held in a static field, so setName
 * changes what getName returns for every instance at once.
 */
package de.dorrevia.mtext.editor.model;

public class UnnamedBookmark implements Bookmark
{
	private static String mName = "<bookmark>";
	private int mStartPosition;
	private int mEndPosition;
	
	public UnnamedBookmark(int startPosition, int endPosition)
	{
		mStartPosition = startPosition;
		mEndPosition = endPosition;
	}

	public int getStartPosition()
	{
		return mStartPosition;
	}

	public int getEndPosition()
	{
		return mEndPosition;
	}

	public String getName()
	{
		return mName;
	}
	
	public static void setName(String name)
	{
		mName = name;
	}
}
