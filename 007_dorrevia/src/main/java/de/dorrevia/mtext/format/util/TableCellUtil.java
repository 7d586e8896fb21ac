/*
 * Converts an editor table cell's borders into Apache FOP border traits. getBorderProps turns one
 * Border into a BorderProps: the line width becomes points times 1000, passed through UnitConvert;
 * the type becomes a style code via getBorderStyle; the colour becomes an AWT colour.
 * getExtendedBorderProps builds the main side's BorderProps the same way. When a neighbouring cell
 * view is given, it adds that cell's four borders, each with none-border checking on, and records
 * which side is the main one.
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

/**
 * A utility class for tables.
 */
public class TableCellUtil
{
  private TableCellUtil()
  {
  	// No public constructor...
  }
  
  /**
   * Border type ids 0, 1, 2, 3 and 5 map to fixed style codes; any other id, including 4, keeps
   * the fallback code set first.
   */
  public static int getBorderStyle(Border.BorderType borderType)
  {
  	int style = 57;
  	switch (borderType.getId())
  	{
  	  case 0: style = 95; break;
  	  case 1: style = 133; break;
  	  case 2: style = 31; break;
  	  case 3: style = 36; break;
  	  case 5: style = 37; break;
  	}
  	
  	return style;
  }

  public static BorderProps getBorderProps(TableCellView cellView, Integer borderTraitCode,
    Border border, boolean checkNoneBorders)
  {
    // The width is taken in points, scaled by 1000 and rounded; for example 0.5 pt gives 500,
    // which viewLengthToArea returns unchanged.
    int borderWidth = UnitConvert.viewLengthToArea(Math.round(
      new LineWidth(border.getWidth().intValue()).getPointWidth() * 1000.0F));
    int collapseMode = getCollapseMode(cellView, borderTraitCode);
    Color color = SwingDeviceUtil.colorToAwtColor(border.getColor());
    
    // With checkNoneBorders, a zero width or a NONE type yields null so no border is drawn;
    // without it, such borders still get props.
    if (checkNoneBorders && (borderWidth == 0 || Border.BorderType.NONE.equals(border.getType())))
      return null;

    BorderProps borderProps = new BorderProps(getBorderStyle(border.getType()),
      borderWidth, color, collapseMode);
      
    return borderProps;
  }
  
  /**
   * @param borderTraitCode the current border to be painted (e.g. right)
   */
  public static BorderProps getExtendedBorderProps(TableCellView cellView,
    TableCellView neighboringCellView, Integer borderTraitCode,
    Border border, boolean checkNoneBorders)
  {
    BorderProps mainBorderProps = getBorderProps(cellView, borderTraitCode,
      border, checkNoneBorders);
      
    if (mainBorderProps != null)
    {
      // Slots 0 to 3 hold the neighbour's left (start), right (end), top (before) and bottom
      // (after) borders; a slot stays null when that border has zero width or type NONE.
      BorderProps[] neighboringCellBorderProps = new BorderProps[] { null, null, null, null};
      boolean hasNeighboringCell = false;
      
      if (neighboringCellView != null)
      {
        TableCell neighboringCell = (TableCell)neighboringCellView.getElement();
        TableCellBorders neighboringCellBorders = neighboringCell.getBorders();
        neighboringCellBorderProps[0] = getBorderProps(neighboringCellView, Trait.BORDER_START,
          neighboringCellBorders.getLeft(), true);
        neighboringCellBorderProps[1] = getBorderProps(neighboringCellView,   Trait.BORDER_END,
          neighboringCellBorders.getRight(), true);
        neighboringCellBorderProps[2] = getBorderProps(neighboringCellView, Trait.BORDER_BEFORE,
          neighboringCellBorders.getTop(), true);
        neighboringCellBorderProps[3] = getBorderProps(neighboringCellView, Trait.BORDER_AFTER,
          neighboringCellBorders.getBottom(), true);
          
        hasNeighboringCell = true;
      }
      
      // Uses the same slot order as the neighbour array; any trait code other than end, before or
      // after, such as start, stays at 0.
      int mainBorderPosition = 0;
      if (borderTraitCode == Trait.BORDER_END)
        mainBorderPosition = 1;
      if (borderTraitCode == Trait.BORDER_BEFORE)
        mainBorderPosition = 2;
      if (borderTraitCode == Trait.BORDER_AFTER)
        mainBorderPosition = 3;
      ExtendedBorderProps borderProps = new ExtendedBorderProps(mainBorderPosition,
        mainBorderProps, neighboringCellBorderProps, hasNeighboringCell);
        
      return borderProps;
    }
    
    // Reached when the main border was suppressed, so the neighbouring cell is never examined.
    return null;
  }

  private static int getCollapseMode(TableCellView cellView, Integer borderTraitCode)
  {
    return 0;
  }
}
