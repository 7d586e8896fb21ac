package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.Border;
import de.dorrevia.mtext.editor.model.Border.BorderType;

/**
 * Holds the border settings for the six cell sides, one immutable BorderAttributes per side. Every
 * change replaces the side's instance rather than altering it.
 */
public class CellBordersDialogValues
{
	/**
	 * The sides of a cell.
	 */
	public enum CellSide
	{
		VERTICAL_LEFT, VERTICAL_CENTER, VERTICAL_RIGHT, HORIZONTAL_TOP, HORIZONTAL_CENTER, HORIZONTAL_BOTTOM
	}

	/**
	 * Must equal the number of CellSide constants, because the array is indexed by ordinal.
	 */
	public static final int BORDERATTRIBUTES_NUMBER = 6;

	/**
	 * The border attributes of all cell sides, indexed by the ordinal of the cell side.
	 */
	private BorderAttributes[] mBorderAttributes = new BorderAttributes[BORDERATTRIBUTES_NUMBER];

	/**
	 * The border attributes of one side of a cell.
	 */
	public class BorderAttributes
	{
		private final TriState mValue;
		private final BorderType mBorderType;
		private final int mLineWidth;
		private final Color mColor;

		/**
		 * Default ctor.
		 */
		BorderAttributes()
		{
			// Defaults: NOCHANGE, a simple 1 pt black line.
			mValue = TriState.NOCHANGE;
			mBorderType = BorderType.SIMPLE;
			mLineWidth = 1;
			mColor = Color.BLACK;
		}

		/**
		 * ctor with values.
		 * 
		 * @param value
		 * @param borderType
		 * @param lineWidth line width in points (pt)
		 * @param color
		 */
		BorderAttributes(TriState value, BorderType borderType, int lineWidth, Color color)
		{
			mValue = value;
			mBorderType = borderType;
			mLineWidth = lineWidth;
			mColor = color;
		}

		/**
		 * @param value
		 * @return A new instance of BorderAttributes with a modified value.
		 */
		public BorderAttributes getModifiedValue(TriState value)
		{
			return new BorderAttributes(value, getBorderType(), getLineWidth(), getColor());
		}

		public Color getColor()
		{
			return mColor;
		}

		/**
		 * @return line width in points (pt)
		 */
		public int getLineWidth()
		{
			return mLineWidth;
		}

		public BorderType getBorderType()
		{
			return mBorderType;
		}

		public TriState getValue()
		{
			return mValue;
		}

		/**
		 * @return A new border instance having the values of this.
		 */
		public Border getBorder()
		{
			// The last argument, the inset, is always 0 here, so comparisons against stored
			// borders must ignore the inset.
			return Border.getBorder(getLineWidth(), getBorderType(), getColor(), 0);
		}
	}

	public CellBordersDialogValues()
	{
		// Every slot is filled here, so get never returns null.
		for (int i = 0; i < BORDERATTRIBUTES_NUMBER; i++) {
			mBorderAttributes[i] = new BorderAttributes();
		}
	}

	/**
	 * Get the values for one cell side.
	 * 
	 * @param index specifies the side
	 * @return the border attributes for this cell side.
	 */
	public BorderAttributes get(CellSide index)
	{
		return mBorderAttributes[index.ordinal()];
	}

	/**
	 * Set the values for one cell side.
	 * 
	 * @param index specifies the side
	 * @param value the border attributes.
	 */
	public void set(CellSide index, BorderAttributes value)
	{
		mBorderAttributes[index.ordinal()] = value;
	}

	/**
	 * Modify the value of one cell side.
	 * 
	 * @param index specifies the side
	 * @param value
	 */
	public void modify(CellSide index, TriState value)
	{
		set(index, get(index).getModifiedValue(value));
	}

	/**
	 * Check whether the border for the given cell side is modified (the border is now different to the original border stored with
	 * the element). If so, overwrite the border of the cell side with the new border and set the value to 'NOCHANGE'. (If there is
	 * a new border to apply, this will be done by the 'apply border'-mechanism and setting the value to 'NOCHANGE' prevents the
	 * applying of the settings via the 'apply config'-mechanism).
	 * 
	 * @param index
	 * @param border
	 */
	public void checkModified(CellSide index, Border border)
	{
		Border currentBorder = get(index).getBorder();
		// A difference in inset alone does not count as a change. If the borders are equal,
		// nothing is touched.
		if (!currentBorder.equalsIgnoreInset(border))
			setSingleBorderAttributes(index, TriState.NOCHANGE, currentBorder);
	}

	/**
	 * Set all border attributes of all sides at once.
	 * 
	 * @param values an array of values specifying the sides (first index = left, ..., 5th index = bottom)
	 * @param borderTypes
	 * @param lineWidths
	 * @param colors
	 */
	public void setAllBorderAttributes(TriState[] values, BorderType[] borderTypes, int[] lineWidths, Color[] colors)
	{
		// Each array needs at least six entries in CellSide order; shorter arrays throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < BORDERATTRIBUTES_NUMBER; i++) {
			mBorderAttributes[i] = new BorderAttributes(values[i], borderTypes[i], lineWidths[i], colors[i]);
		}
	}

	/**
	 * Set all border attributes for all sides to the same attributes at once.
	 * 
	 * @param values an array of values specifying the sides (first index = left, ..., 5th index = bottom)
	 * @param borderType
	 * @param lineWidth
	 * @param color
	 */
	public void setAllBorderAttributes(TriState[] values, BorderType borderType, int lineWidth, Color color)
	{
		for (int i = 0; i < BORDERATTRIBUTES_NUMBER; i++) {
			mBorderAttributes[i] = new BorderAttributes(values[i], borderType, lineWidth, color);
		}
	}

	/**
	 * Set the values of all sides at once.
	 * 
	 * @param left
	 * @param vcenter
	 * @param right
	 * @param top
	 * @param hcenter
	 * @param bottom
	 */
	public void setAllValues(TriState left, TriState vcenter, TriState right, TriState top, TriState hcenter, TriState bottom)
	{
		modify(CellSide.VERTICAL_LEFT, left);
		modify(CellSide.VERTICAL_CENTER, vcenter);
		modify(CellSide.VERTICAL_RIGHT, right);
		modify(CellSide.HORIZONTAL_TOP, top);
		modify(CellSide.HORIZONTAL_CENTER, hcenter);
		modify(CellSide.HORIZONTAL_BOTTOM, bottom);
	}

	/**
	 * Set the border attributes of one side.
	 * 
	 * @param index specifies the side
	 * @param value
	 * @param borderType
	 * @param lineWidth
	 * @param color
	 */
	public void setSingleBorderAttributes(CellSide index, TriState value, BorderType borderType, int lineWidth, Color color)
	{
		mBorderAttributes[index.ordinal()] = new BorderAttributes(value, borderType, lineWidth, color);
	}

	/**
	 * Copy values of given values instance.
	 * 
	 * @param values
	 */
	public void copyFrom(CellBordersDialogValues values)
	{
		for (int i = 0; i < BORDERATTRIBUTES_NUMBER; i++) {
			// Copies references, not copies of the attributes. The source keeps the same
			// instances.
			mBorderAttributes[i] = values.mBorderAttributes[i];
		}
	}

	/**
	 * Set the values of one BorderAttribute-Object.
	 * 
	 * @param index
	 * @param value
	 * @param border the border to apply, can be null.
	 */
	public void setSingleBorderAttributes(CellSide index, TriState value, Border border)
	{
		if (border == null)
		{
			// A missing border is stored as type NONE with width 0, not as null.
			mBorderAttributes[index.ordinal()] = new BorderAttributes(value, BorderType.NONE, 0, Color.BLACK);
		}
		else
		{
			// intValue() drops any fraction of the width, e.g. 1.5 becomes 1.
			mBorderAttributes[index.ordinal()] = new BorderAttributes(value, border.getType(), border.getWidth().intValue(), border
					.getColor());
		}
	}

	/**
	 * Get the border attributes for the given side.
	 * 
	 * @param index
	 * @return This is never <code>null</code>.
	 */
	public BorderAttributes getSingleBorderAttributes(CellSide index)
	{
		return mBorderAttributes[index.ordinal()];
	}

	/**
	 * Get the border attributes for the given side as 'Border'.
	 * 
	 * @param index
	 * @return null, if border attribute value for the given side is 'NoChange', otherwise a new border instance.
	 */
	public Border getSingleBorderAttributesAsBorder(CellSide index)
	{
		BorderAttributes attr = getSingleBorderAttributes(index);
		// NOCHANGE sides yield null, so callers must handle null for sides the user left
		// untouched.
		if (attr.getValue().isNoChange())
			return null;

		return Border.getBorder(attr.getLineWidth(), attr.getBorderType(), attr.getColor(), 0);
	}
}
