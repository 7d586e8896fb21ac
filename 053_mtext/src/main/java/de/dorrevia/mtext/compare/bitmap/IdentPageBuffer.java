package de.dorrevia.mtext.compare.bitmap;

import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFException;

/**
 * Buffering container for identical pages.
 * The mechanism is used as follows: When a first, identical page is found, the
 * page number will be stored as first page of a range of identical pages.
 * All subsequent identical pages are only counted.
 * The buffered range can then be flushed to the diff file.
 *
 */
class IdentPageBuffer
{
	/**
	 * A null firstPage means the buffer is empty.
	 */
	private Integer firstPage = null;
	private Integer lastPage = null;
	/**
	 * Counts every added page after the first one of a range.
	 */
	private int pagesRemoved = 0;

	/** Add an identical page into the buffered range of pages.
	 * @param pageNum Number of the page (numbering starts with 0!)
     */
    public void addPageToBuffer(int pageNum)
    {
    	BitmapPPComparator.LOG.trace("Add identical page to buffer: " + (pageNum + 1));
		if (firstPage == null)
		{
			BitmapPPComparator.LOG.trace("Set first page in range of identical pages: " + (pageNum + 1));
			firstPage = pageNum;
		}
		else
		{
			pagesRemoved++;
		}
		lastPage = pageNum;
	}

	/**
	 * Flush the buffered pages into the target file.
	 * @param ifdh IF document handler that prepares the target file.
	 * @throws IFException A pdf creation error has occurred.
	 */
	public void addBuffer(IFDocumentHandler ifdh) throws IFException
	{
		BitmapPPComparator.LOG.trace("Add buffered identical pages to diff file.");
		// lastPage is unboxed here, so call this only when isEmpty() is false. Example for one
		// range: pages 3, 4 and 5 were added, giving firstPage 3, lastPage 5, pagesRemoved 2 and a
		// last argument of 3.
		BitmapPPComparator.addIdentPage(ifdh, firstPage, lastPage, lastPage - pagesRemoved);
	}

	/**
	 * Empty the buffer.
	 */
	public void clearBuffer()
	{
		BitmapPPComparator.LOG.trace("Clear buffered identical pages.");
		firstPage = null;
		lastPage = null;
	}

	/**
	 * Check if the buffer currently holds no identical pages.
	 * @return True if no buffered pages exist.
	 */
	public boolean isEmpty()
	{
		return firstPage == null;
	}

	/** Get the number of identical pages that have been "removed", i.e. that
	 * were not stored in the diff file.
	 * @return The number of removed pages.
     */
    public int getPagesRemoved()
    {
    	return pagesRemoved;
	}
}
