/*
 * A table that grows its row height to fit its font and, in last-column resize mode, gives the
 * other columns their preferred widths and the last column the rest.
 */
package de.dorrevia.mtext.editor.ui;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * JTable added with last column adjustments.
 * 
 */
public class SwingUITable extends JTable
{
  public SwingUITable()
  {
  }

  public SwingUITable(TableModel tm)
  {
    super(tm);
  }

  private static final AffineTransform IDENTITY = new AffineTransform();

  @Override
  public void setFont(Font font)
  {
    super.setFont(font);
    // Row height only grows: the ascent plus descent of the sample text plus twice the row margin,
    // rounded up, so 11.2 + 3.1 + 2 = 16.3 gives 17. A row height of 0 or less skips the
    // adjustment.
    int rh = getRowHeight();
    if (rh > 0)
    {
      FontRenderContext renderContext = new FontRenderContext(IDENTITY, false, true);
      LineMetrics lm = font.getLineMetrics("Hg", 0, 2, renderContext);
      float size = lm.getAscent() + lm.getDescent();
      size += (2 * getRowMargin());
      setRowHeight(Math.max(rh, (int) Math.ceil(size)));
    }
  }

  @Override
  public void doLayout()
  {
    JTableHeader header = getTableHeader();
    if (header != null && header.getResizingColumn() == null &&
      getAutoResizeMode() == AUTO_RESIZE_LAST_COLUMN)
    {
      // While no header drag is active, each column but the last takes its preferred width, or
      // keeps its current width when that preference is 0 or less. The last column gets the
      // remainder: a 500-pixel table with preferred widths 100 and 150 leaves 250.
      int width = 0;
      TableColumnModel cm = header.getColumnModel();
      if (cm.getColumnCount() > 0)
      {
        for (int i = 0; i < cm.getColumnCount() - 1; i++)
        {
          TableColumn clm = cm.getColumn(i);
          int preferredWidth = clm.getPreferredWidth();
          if (preferredWidth > 0)
          {
            clm.setWidth(preferredWidth);
            width += preferredWidth;
          }
          else
          {
            width += clm.getWidth();
          }
        }
        cm.getColumn(cm.getColumnCount() - 1).setWidth(getWidth() - width);
        return;
      }
    }
    super.doLayout();
    // After the default layout, such as during a header drag, current widths are copied into
    // preferred widths so the next non-drag layout keeps the dragged sizes.
    if (header != null && getAutoResizeMode() == AUTO_RESIZE_LAST_COLUMN)
    {
      TableColumnModel cm = header.getColumnModel();
      if (cm.getColumnCount() > 0)
      {
        for (int i = 0; i < cm.getColumnCount() - 1; i++)
        {
          TableColumn clm = cm.getColumn(i);
          clm.setPreferredWidth(clm.getWidth());
        }
        return;
      }
    }
  }
}
