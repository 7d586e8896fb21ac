package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.ui.dialog.CellBordersDialogValues.CellSide;

/**
 * Class giving access to the cell spacing settings for each side of a cell. Each side has a 'local' cell spacing value, which is
 * different from the global cell spacing value, which is defined for the table. Possible cell spacing values are:
 * <ul>
 * <li>value undefined (so the global cell spacing value has to be used)</li>
 * <li>value defined as identical for all cell sides</li>
 * <li>value defined as varying over the cell sides ('indeterminate')</li>
 * </ul>
 */
public class CellSpacing
{
	/**
	 * Wrapper class for one cell spacing value.
	 */
	public static class Value
	{
		private UnitValue mValue;
		private boolean mIndeterminate;
		private boolean mIsSet = false;

		/**
		 * Set a new value.
		 * 
		 * @param value the new value.
		 */
		private void internalSetValue(UnitValue value)
		{
			// Only the first value after construction or clear() is stored. A later different
			// value only marks the side indeterminate. For example, setting 2 mm and then 3 mm
			// keeps 2 mm with isIndeterminate true.
			if (mIsSet && !mValue.equals(value))
				mIndeterminate = true;

			if (!mIsSet) {
				mValue = value;
				mIsSet = true;
			}

		}

		/**
		 * Reset the settings.
		 */
		public void clear()
		{
			// Calling this is the only way to store a new value once one has been set.
			mIndeterminate = false;
			mIsSet = false;
			mValue = null;
		}

		/**
		 * @return true, if value is set (to a value or as 'indeterminate'), otherwise false.
		 */
		public boolean isSet()
		{
			return mIsSet;
		}

		/**
		 * @return whether the value is indeterminate.
		 */
		public boolean isIndeterminate()
		{
			return mIndeterminate;
		}

		/**
		 * @return the value (which is not set, if 'isIndeterminate' returns true).
		 */
		public UnitValue getValue()
		{
			return mValue;
		}
	}

	private Value mLeft = new Value();
	private Value mRight = new Value();
	private Value mTop = new Value();
	private Value mBottom = new Value();

	/**
	 * Constructor.
	 */
	public CellSpacing()
	{
	}

	/**
	 * Set a new value for the given cell side.
	 * 
	 * @param cellSide
	 * @param value the new value.
	 */
	public void setSpacing(CellSide cellSide, UnitValue value)
	{
		// The two center sides have no spacing field and are ignored here.
		switch (cellSide)
		{
			case VERTICAL_LEFT:
				setLeft(value);
				break;

			case VERTICAL_RIGHT:
				setRight(value);
				break;

			case HORIZONTAL_TOP:
				setTop(value);
				break;

			case HORIZONTAL_BOTTOM:
				setBottom(value);
				break;
		}
	}

	/**
	 * @return the left settings.
	 */
	public Value getLeftValue()
	{
		return mLeft;
	}

	/**
	 * @return the hidden 'left' value.
	 */
	public UnitValue getLeft()
	{
		return mLeft.getValue();
	}

	/**
	 * Sets the hidden 'left'-value.
	 */
	public void setLeft(UnitValue left)
	{
		// Repeated calls collect values from several cells rather than overwrite. See
		// internalSetValue.
		mLeft.internalSetValue(left);
	}

	/**
	 * @return the right settings.
	 */
	public Value getRightValue()
	{
		return mRight;
	}

	/**
	 * @return the hidden 'right' value.
	 */
	public UnitValue getRight()
	{
		return mRight.getValue();
	}

	/**
	 * Sets the hidden 'right'-value.
	 */
	public void setRight(UnitValue right)
	{
		mRight.internalSetValue(right);
	}

	/**
	 * @return the top settings.
	 */
	public Value getTopValue()
	{
		return mTop;
	}

	/**
	 * @return the hidden 'top' value.
	 */
	public UnitValue getTop()
	{
		return mTop.getValue();
	}

	/**
	 * Sets the hidden 'top'-value.
	 */
	public void setTop(UnitValue top)
	{
		mTop.internalSetValue(top);
	}

	/**
	 * @return the bottom settings.
	 */
	public Value getBottomValue()
	{
		return mBottom;
	}

	/**
	 * @return the hidden 'bottom' value.
	 */
	public UnitValue getBottom()
	{
		return mBottom.getValue();
	}

	/**
	 * Sets the hidden 'bottom'-value.
	 */
	public void setBottom(UnitValue bottom)
	{
		mBottom.internalSetValue(bottom);
	}

	/**
	 * Reset all settings.
	 */
	public void clear()
	{
		mLeft.clear();
		mRight.clear();
		mTop.clear();
		mBottom.clear();
	}
}
