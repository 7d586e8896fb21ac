package de.dorrevia.mtext.editor.ui;

/**
 * This status line label shows the page number the cursor is located in.
 */
public abstract class StatusLinePageNumber extends StatusLineLabel
{
	private int mCurrentPage = 0;
	private int mTotalPages = 0;

	/**
	 * Create a new status line page number field.
	 * 
	 * @param parent
	 *            the parent status line
	 */
	public StatusLinePageNumber(StatusLine parent)
	{
		super(parent);

		update();
	}

	/**
	 * Set the numbers of the current page and the total number of pages.
	 * 
	 * @param currentPage
	 *            the number of the page which the cursor is located in
	 * @param totalPages
	 *            the total number of pages
	 */
	public void setNumbers(int currentPage, int totalPages)
	{
        // Only a change to either number triggers an update.
        if ((mCurrentPage != currentPage) || (mTotalPages != totalPages))
        {
		    mCurrentPage = currentPage;
		    mTotalPages = totalPages;
		    update();
        }
	}

	protected void update()
	{
		// A total of zero or less shows an empty text. The current page is not checked against the
		// total.
		if (mTotalPages > 0)
		{
			// Example: page 3 of 10 shows "3/10".
			String text = "" + mCurrentPage + "/" + mTotalPages;
			setText(text);
		}
		else
		{
			setText("");
		}
	}

	public int getType()
	{
		return 4;
	}
}
