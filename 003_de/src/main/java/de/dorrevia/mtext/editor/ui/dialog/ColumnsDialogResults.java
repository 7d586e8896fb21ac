/*
 * Immutable result of a columns dialog: the column count and where to apply it. The three target
 * constants are distinct bits (1, 2, 4), which ColumnsDialogInput tests against its mask with
 * bitwise AND.
 */
package de.dorrevia.mtext.editor.ui.dialog;

public class ColumnsDialogResults
{

	private final int mColumnCount;
	private final int mUseOn;

	/**
	 * @see #getUseOn()
	 */
	public static final int USE_FOR_WHOLE_DOCUMENT = 0x01;

	/**
	 * @see #getUseOn()
	 */
	public static final int USE_FROM_CURRENT_POSITION = 0x02;

	/**
	 * @see #getUseOn()
	 */
	public static final int USE_FOR_SELECTION = 0x04;

	public ColumnsDialogResults(int columnCount, int useOnWholeDocument)
	{
		mColumnCount = columnCount;
		// Stored as given, with no check that it is one of the three constants.
		mUseOn = useOnWholeDocument;
	}

	/**
	 * @return the desired number of columns.
	 */
	public int getColumnCount()
	{
		return mColumnCount;
	}

	/**
	 * @return one of the values USE_FOR_WHOLE_DOCUMENT, USE_FROM_CURRENT_POSITION or USE_FOR_SELECTION.
	 */
	public int getUseOn()
	{
		return mUseOn;
	}

	@Override
	public String toString()
	{
		StringBuffer res = new StringBuffer("Cols: ");
		res.append(mColumnCount);
		res.append(" use on: ");
		// Only exact constant values match; a combined value such as 3 matches no case, so the
		// text ends with " use on: ". With 2 columns and 1 the result is "Cols: 2 use on: whole
		// document".
		switch (mUseOn)
		{
			case USE_FOR_WHOLE_DOCUMENT:
				res.append("whole document");
				break;
			case USE_FROM_CURRENT_POSITION:
				res.append("from current position");
				break;
			case USE_FOR_SELECTION:
				res.append("current selection");
				break;
		}
		return res.toString();
	}

}
