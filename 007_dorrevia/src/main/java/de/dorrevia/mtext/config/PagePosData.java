/*
 * Holds a left and a top position for odd pages and for even pages in four mutable int fields,
 * each starting at zero. Constructors fill them from one shared pair, from four separate values or
 * from another instance, and getters and setters expose each field.
 */
package de.dorrevia.mtext.config;

/**
 * Page position data for odd and even pages.
 */
public class PagePosData
{
	private int mOddPagePosLeft = 0;
	
	private int mEvenPagePosLeft = 0;
	
	private int mOddPagePosTop = 0;

	private int mEvenPagePosTop = 0;
	
	public PagePosData()
	{
		// create empty object
	}
	
	/**
	 * Gives odd and even pages the same offsets; for example, (10, 20) sets both left fields to 10
	 * and both top fields to 20.
	 */
	public PagePosData(int left, int top)
	{
		this.mOddPagePosLeft = left;
		this.mEvenPagePosLeft = left;
		this.mOddPagePosTop = top;
		this.mEvenPagePosTop = top;
	}

	public PagePosData(int oddLeft, int evenLeft, int oddTop, int evenTop)
	{
		this.mOddPagePosLeft = oddLeft;
		this.mEvenPagePosLeft = evenLeft;
		this.mOddPagePosTop = oddTop;
		this.mEvenPagePosTop = evenTop;
	}
	
	public PagePosData(PagePosData data)
	{
		this.mOddPagePosLeft = data.getOddPagePosLeft();
		this.mEvenPagePosLeft = data.getEvenPagePosLeft();
		this.mOddPagePosTop = data.getOddPagePosTop();
		this.mEvenPagePosTop = data.getEvenPagePosTop();
	}
	
	public int getOddPagePosLeft()
	{
		return mOddPagePosLeft;
	}

	public void setOddPagePosLeft(int oddPagePosLeft)
	{
		this.mOddPagePosLeft = oddPagePosLeft;
	}

	public int getEvenPagePosLeft()
	{
		return mEvenPagePosLeft;
	}

	public void setEvenPagePosLeft(int evenPagePosLeft)
	{
		this.mEvenPagePosLeft = evenPagePosLeft;
	}

	public int getOddPagePosTop()
	{
		return mOddPagePosTop;
	}

	public void setOddPagePosTop(int oddPagePosTop)
	{
		this.mOddPagePosTop = oddPagePosTop;
	}

	public int getEvenPagePosTop()
	{
		return mEvenPagePosTop;
	}

	public void setEvenPagePosTop(int evenPagePosTop)
	{
		this.mEvenPagePosTop = evenPagePosTop;
	}	
}
