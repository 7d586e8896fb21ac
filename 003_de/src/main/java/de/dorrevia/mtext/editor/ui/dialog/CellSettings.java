/*
 * Holds the values a cell or table settings dialog reads and writes: background color, header and
 * footer row counts, orphan and widow counts, binding flags, vertical alignment and cell spacing.
 * Each setter stores its argument directly with no range or null check, and each getter returns
 * the stored field.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.VerticalAlignment;

/**
 * Class storing all settings of a cell.
 */
public class CellSettings implements ICellSettings
{
	private Color mBackgroundColor = Color.WHITE;

	/**
	 * Header and footer counts each have two accessor pairs (getHeaderRows/getHeaderRowCount,
	 * getFooterRows/getFooterRowCount) backed by one field each, so a value set through one pair
	 * is read back through the other.
	 */
	private int mHeaderRowCount = 0;
	private int mFooterRowCount = 0;
	private int mOrphans = 0;
	private int mWidows = 0;
	private boolean mBindWithNext;
	private boolean mBindWithPrev;
	private boolean mBindLines;
	private boolean mHeaderOnFirstPage;
	private boolean mFooterOnLastPage;
	/**
	 * The boolean flags start false and the counts start at 0; alignment starts at TOP.
	 */
	private VerticalAlignment mVAlign = VerticalAlignment.TOP;

	/**
	 * Starts as a new CellSpacing with all four sides unset. getCellSpacing returns this same
	 * object, so changes made through it show up here, while setCellSpacing replaces it outright.
	 */
	private CellSpacing mCellSpacing = new CellSpacing();

	@Override
	public Color getBackgroundColor()
	{
		return mBackgroundColor;
	}

	public void setBackgroundColor(Color backgroundColor)
	{
		mBackgroundColor = backgroundColor;
	}

	@Override
	public int getHeaderRows()
	{
		return mHeaderRowCount;
	}

	/**
	 * Writes the same field as setHeaderRowCount.
	 */
	public void setHeaderRows(int headerRows)
	{
		this.mHeaderRowCount = headerRows;
	}

	@Override
	public boolean isBindWithNext() {
		return mBindWithNext;
	}

	public void setBindWithNext(boolean bindWithNext) {
		this.mBindWithNext = bindWithNext;
	}

	@Override
	public boolean isBindWithPrev() {
		return mBindWithPrev;
	}

	public void setBindWithPrev(boolean bindWithPrev) {
		this.mBindWithPrev = bindWithPrev;
	}

	public VerticalAlignment getVAlign()
	{
		return mVAlign;
	}

	public void setVAlign(VerticalAlignment vAlign)
	{
		mVAlign = vAlign;
	}

	public int getFooterRows()
	{
		return mFooterRowCount;
	}

	/**
	 * Writes the same field as setFooterRowCount.
	 */
	public void setFooterRows(int footerRowCount)
	{
		mFooterRowCount = footerRowCount;
	}

	public int getHeaderRowCount()
	{
		return mHeaderRowCount;
	}

	public void setHeaderRowCount(int headerRowCount)
	{
		mHeaderRowCount = headerRowCount;
	}

	public int getFooterRowCount()
	{
		return mFooterRowCount;
	}

	public void setFooterRowCount(int footerRowCount)
	{
		mFooterRowCount = footerRowCount;
	}

	public boolean isHeaderOnFirstPage()
	{
		return mHeaderOnFirstPage;
	}

	public void setHeaderOnFirstPage(boolean headerOnFirstPage)
	{
		mHeaderOnFirstPage = headerOnFirstPage;
	}

	public boolean isFooterOnLastPage()
	{
		return mFooterOnLastPage;
	}

	public void setFooterOnLastPage(boolean footerOnLastPage)
	{
		mFooterOnLastPage = footerOnLastPage;
	}

	public boolean isBindLines()
	{
		return mBindLines;
	}

	public void setBindLines(boolean bindLines)
	{
		this.mBindLines = bindLines;
	}

	public int getOrphans()
	{
		return mOrphans;
	}

	public void setOrphans(int orphans)
	{
		mOrphans = orphans;
	}

	public int getWidows()
	{
		return mWidows;
	}

	public void setWidows(int widows)
	{
		mWidows = widows;
	}

	public void setCellSpacing(CellSpacing cellSpacing)
	{
		mCellSpacing = cellSpacing;
	}

	public CellSpacing getCellSpacing()
	{
		return mCellSpacing;
	}
}
