/*
 * Converts an editor table-cell border into FOP BorderProps for layout. The width is the border's
 * LineWidth in points times 1000, passed through UnitConvert.viewLengthToArea; the colour goes
 * through SwingDeviceUtil and the style through getBorderStyle. The extended variant wraps one
 * such border together with the four borders of a neighbouring cell in ExtendedBorderProps.
 * getCollapseMode returns 0 for every border.
 */
package de.dorrevia.mtext.format.util;

import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.swing.SwingDeviceUtil;
import de.dorrevia.mtext.editor.model.Border;
import de.dorrevia.mtext.editor.model.TableCell;
import de.dorrevia.mtext.editor.model.TableCellBorders;
import de.dorrevia.mtext.editor.view.TableCellView;

import java.awt.Color;

import org.apache.fop.area.Trait;
import org.apache.fop.traits.BorderProps;
import org.apache.fop.traits.ExtendedBorderProps;

public class TableCellUtil
{
	private TableCellUtil()
	{
	}

	/**
	 * Border type ids 0, 1, 2, 3 and 5 each get their own constant; id 4 and any other id keep the
	 * initial 57.
	 */
	public static int getBorderStyle(Border.BorderType type)
	{
		// maps border type ids to FOP border style constants
		int i = 57;
		switch (type.getId())
		{
			case 0:
				i = 95;
				break;
			case 1:
				i = 133;
				break;
			case 2:
				i = 31;
				break;
			case 3:
				i = 36;
				break;
			case 5:
				i = 37;
				break;
			default:
				break;
		}
		return i;
	}

	/**
	 * With checkNoneBorders set, a NONE border or one whose converted width is 0 yields null.
	 * Without it, such a border still gets props with its width and style. For example, a point
	 * width of 0.5 becomes 500 before viewLengthToArea converts it.
	 */
	public static BorderProps getBorderProps(TableCellView cellView, Integer borderTraitCode, Border border, boolean checkNoneBorders)
	{
		// * 1000 because we work with mpt for layout
		int borderWidth = UnitConvert.viewLengthToArea(Math.round(new LineWidth(border.getWidth().intValue())
				.getPointWidth() * 1000.0f));
		int collapseMode = getCollapseMode(cellView, borderTraitCode);
		Color color = SwingDeviceUtil.colorToAwtColor(border.getColor());
		if (checkNoneBorders && (borderWidth == 0 || Border.BorderType.NONE.equals(border.getType())))
			return null; // null indicates border width 0
		BorderProps borderProps = new BorderProps(getBorderStyle(border.getType()), borderWidth, color, collapseMode);

		return borderProps;
	}

	/**
	 * Returns null only when the main border does, which requires checkNoneBorders. The
	 * neighbour's sides are always checked for none, so its missing sides are null entries.
	 * Without a neighbour, all four entries stay null and hasNeighboringCell is false.
	 */
	public static BorderProps getExtendedBorderProps(TableCellView cellView, TableCellView neighboringCellView, Integer borderTraitCode,
			Border border, boolean checkNoneBorders)
	{
		BorderProps mainBorderProps = getBorderProps(cellView, borderTraitCode, border, checkNoneBorders);

		boolean hasNeighboringCell = false;
		if (mainBorderProps != null)
		{

			// positions: 0 = start, 1 = end, 2 = before, 3 = after
			BorderProps[] neighboringCellBorderProps = new BorderProps[4];
			if (neighboringCellView != null)
			{
				TableCellBorders neighborBorders = ((TableCell) neighboringCellView.getElement()).getBorders();
				neighboringCellBorderProps[0] = getBorderProps(neighboringCellView, Trait.BORDER_START,
						neighborBorders.getLeft(), true);
				neighboringCellBorderProps[1] = getBorderProps(neighboringCellView, Trait.BORDER_END,
						neighborBorders.getRight(), true);
				neighboringCellBorderProps[2] = getBorderProps(neighboringCellView, Trait.BORDER_BEFORE,
						neighborBorders.getTop(), true);
				neighboringCellBorderProps[3] = getBorderProps(neighboringCellView, Trait.BORDER_AFTER,
						neighborBorders.getBottom(), true);

				hasNeighboringCell = true;
			}
			// The trait code selects the main border's index in the same start/end/before/after
			// order, and BORDER_START or any unmatched code gives 0.
			int mainBorderPosition = 0;
			if (borderTraitCode == Trait.BORDER_END)
			{
				mainBorderPosition = 1;
			}
			if (borderTraitCode == Trait.BORDER_BEFORE)
			{
				mainBorderPosition = 2;
			}
			if (borderTraitCode == Trait.BORDER_AFTER)
			{
				mainBorderPosition = 3;
			}
			ExtendedBorderProps borderProps = new ExtendedBorderProps(mainBorderPosition, mainBorderProps, neighboringCellBorderProps,
					hasNeighboringCell);
			return borderProps;
		}
		return null;
	}

	private static int getCollapseMode(TableCellView cellView, Integer borderTraitCode)
	{
		// collapse modes are currently not used
		return 0;
	}
}
