/*
 * A table box that answers row and cell questions by walking its own subtree with small visitors.
 * Each visitor keeps a running row index and a Table.RowspanManager for the current column and for
 * cells spanning down from earlier rows, so the answers are grid positions, not child indices.
 * Each query makes a fresh visitor, because the position and element visitors never reset their
 * row index or results. The static getCellPosition extends this to a list of tables that continue
 * one another by adding the body rows of the tables before the cell's table.
 */
package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.propgroup.FormattingProcessProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TableView extends BoxView
{
  TableView(ParentedView parent)
  {
    super(parent);
    needCleanupContext();
  }

  public ViewVisitorResult startVisit(ViewVisitor handler, Map userData)
  {
    return handler.visitTableStart(this, userData);
  }

  public ViewVisitorResult endVisit(ViewVisitor handler, ViewVisitorResult currentResult)
  {
    return handler.visitTableEnd(this, currentResult);
  }

  public boolean hasHeader()
  {
    if (getChildCount() == 0)
    {
      return false;
    }
    return ViewPropertiesHandler.isHeader(getFirstChild());
  }

  public boolean hasFooter()
  {
    if (getChildCount() == 0)
    {
      return false;
    }
    return ViewPropertiesHandler.isFooter(getLastChild());
  }

  /**
   * A missing property, or one that is not Boolean.TRUE, counts as false.
   */
  public boolean isLayoutTable()
  {
    return Boolean.TRUE.equals(getProperty(FormattingProcessProperties.LAYOUT_TABLE));
  }

  public RowView getRowAt(int index)
  {
    // Asks for the cells at column 0 of that row and returns the parent row of the first one, or
    // null when none is found. If a cell spanning down from an earlier row covers column 0 there,
    // that cell is collected first and its own earlier row is returned.
    return getRowAt(new Table.TablePosition(0, index));
  }

  public RowView getRowAt(Table.TablePosition position)
  {
    TableViewElementVisitor visitor = new TableViewElementVisitor();
    List<CellView> cells = visitor.getCells(position, position, this);
    return Utils.isEmpty(cells) ? null : (RowView) cells.get(0).getParent();
  }

  public int getRowIndex(RowView row)
  {
    TableViewPositionVisitor visitor = new TableViewPositionVisitor();
    return visitor.getRowPosition(row, this);
  }

  public Table.TablePosition getCellPosition(CellView cell)
  {
    TableViewPositionVisitor visitor = new TableViewPositionVisitor();
    return visitor.getCellPosition(cell, this);
  }

  public List<CellView> getCells(Table.TablePosition start, Table.TablePosition end)
  {
    TableViewElementVisitor visitor = new TableViewElementVisitor();
    return visitor.getCells(start, end, this);
  }

  public int getRowCount()
  {
    return new TableViewRowCounter().getRowCount(this);
  }

  public static Table.TablePosition getCellPosition(List<TableView> tables, CellView cell)
  {
    // A cell's row sits either directly in the table or in a header or footer group whose parent
    // is the table.
    ParentedView rowParent = cell.getParent().getParent();
    if (rowParent instanceof TableView)
    {
      TableView table = ((TableView) rowParent);
      int tableIndex = tables.indexOf(table);
      // Only a table after the first in the list needs an offset; index 0, or a table missing from
      // the list, gives the local position.
      if (tableIndex > 0)
      {
        int rows = 0;
        TableViewNonHeaderFooterRowCounter counter = new TableViewNonHeaderFooterRowCounter();
        // Adds the body rows of each earlier table and counts a row split across two neighbouring
        // tables once. Example: earlier tables of 3 and 2 body rows joined by one split row give
        // 4, so local row 1 becomes row 5.
        for (int i = 0; i < tableIndex; i++)
        {
          TableView t = tables.get(i);
          rows += counter.getRowCount(t);
          if (hasBrokenRow(t, tables.get(i + 1)))
          {
            rows--;
          }
        }
        Table.TablePosition position = table.getCellPosition(cell);
        // The result is built as a plain position from the column and the offset row.
        return new Table.TablePosition(position.getColumn(), rows + position.getRow());
      }
      return table.getCellPosition(cell);
    }
    TableView table = (TableView) rowParent.getParent();
    return table.getCellPosition(cell);
  }

  /**
   * True only when the last non-footer child of first and the first non-header child of second
   * carry the same non-null element id; false when either child is missing.
   */
  private static boolean hasBrokenRow(TableView first, TableView second)
  {
    ParentedView lastRow = null;
    for (int i = first.getChildCount() - 1; i >= 0; i--)
    {
      ParentedView view = first.getChild(i);
      if (!ViewPropertiesHandler.isFooter(view))
      {
        lastRow = view;
        break;
      }
    }
    if ((lastRow != null) && (lastRow.getElementId() != null))
    {
      for (int i = 0; i < second.getChildCount(); i++)
      {
        ParentedView view = second.getChild(i);
        if (!ViewPropertiesHandler.isHeader(view))
        {
          return lastRow.getElementId().equals(view.getElementId());
        }
      }
    }
    return false;
  }

  private static class TableViewRowCounter extends ViewVisitorAdapter
  {
    private int mCounter;

    /**
     * mCounter is reset here, so one counter can be reused across tables, as the static
     * getCellPosition does.
     */
    int getRowCount(ParentedView root)
    {
      mCounter = 0;
      root.accept(this, null);
      return mCounter;
    }

    public ViewVisitorResult visitRowStart(RowView element, Map userData)
    {
      mCounter++;
      // A row's children are skipped, so rows nested inside cell content are not counted.
      return ViewVisitorResult.SKIP_CHILDREN;
    }
  }

  private static class TableViewNonHeaderFooterRowCounter extends TableViewRowCounter
  {

    public ViewVisitorResult visitHeaderFooterStart(HeaderFooterView element, Map userData)
    {
      // Skipping header and footer groups leaves only the rows outside them in the count.
      return ViewVisitorResult.SKIP_CHILDREN;
    }
  }

  private static class TableViewPositionVisitor extends ViewVisitorAdapter
  {
    private final Table.RowspanManager mRowspanManager = new Table.RowspanManager();
    private TableView mTable;
    private RowView mRow;
    private CellView mCell;
    private int mRowIndex = -1;

    TableViewPositionVisitor()
    {
    }

    /**
     * Stops at the given row and leaves mRowIndex at its zero-based index. If the row is never
     * reached, the result is the index of the last row visited, or -1 when there are no rows.
     */
    int getRowPosition(RowView row, TableView table)
    {
      mRow = row;
      mTable = table;
      table.accept(this, null);
      return mRowIndex;
    }

    Table.TablePosition getCellPosition(CellView cell, TableView table)
    {
      mCell = cell;
      mRow = (RowView) cell.getParent();
      mTable = table;
      table.accept(this, null);
      // For header or footer cells the row index counts only the rows of the matching group, and
      // the position is tagged as header or footer.
      if (mRow.isHeaderOrFooter())
      {
        return ViewPropertiesHandler.isHeader(mRow.getParent()) ?
          Table.TablePosition.headerPosition(mRowspanManager.getColumnIndex(), mRowIndex) :
          Table.TablePosition.footerPosition(mRowspanManager.getColumnIndex(), mRowIndex);
      }
      return new Table.TablePosition(mRowspanManager.getColumnIndex(), mRowIndex);
    }

    public ViewVisitorResult visitHeaderFooterStart(HeaderFooterView element, Map userData)
    {
      // Only a group of the same element type as the target row's parent is entered, so other
      // groups add no rows.
      if (ViewPropertiesHandler.getElementType(mRow.getParent()) == ViewPropertiesHandler.getElementType(element))
      {
        return super.visitHeaderFooterStart(element, userData);
      }
      return ViewVisitorResult.SKIP_CHILDREN;
    }

    public ViewVisitorResult visitRowStart(RowView element, Map userData)
    {
      // For a header or footer target, body rows directly under the table are skipped and do not
      // advance the index.
      if (mRow.isHeaderOrFooter() && (element.getParent() == mTable))
      {
        return ViewVisitorResult.SKIP_CHILDREN;
      }
      // Each new row restarts the column count at -1 and ages the spans from earlier rows before
      // its cells are visited.
      mRowspanManager.setColumnIndex(-1);
      mRowIndex++;
      mRowspanManager.decreaseRowspans();
      // A row query ends at the row itself; a cell query goes on into the row's cells.
      if ((element == mRow) && (mCell == null))
      {
        return ViewVisitorResult.ABORT;
      }
      return super.visitRowStart(element, userData);
    }

    public ViewVisitorResult visitCellStart(CellView element, Map userData)
    {
      mRowspanManager.incColumnIndex();
      // The column index is advanced and checked against open rowspans before the comparison, so
      // the abort leaves it at the target cell's column for getCellPosition to read.
      mRowspanManager.checkRowspans();
      if (element == mCell)
      {
        return ViewVisitorResult.ABORT;
      }
      mRowspanManager.addSpans(ViewPropertiesHandler.getRowspan(element), ViewPropertiesHandler.getColspan(element));
      return ViewVisitorResult.SKIP_CHILDREN;
    }
  }

  private static class TableViewElementVisitor extends ViewVisitorAdapter
  {
    private final Table.RowspanManager mRowspanManager = new Table.RowspanManager();
    private Table.TablePosition mStart;
    private Table.TablePosition mEnd;
    private int mRowIndex = -1;
    private TableView mTable;
    private final List<CellView> mCells = new ArrayList<CellView>();

    /**
     * Returns the visitor's own list of the cells whose spanned area overlaps the rectangle from
     * start to end, in visit order.
     */
    List<CellView> getCells(Table.TablePosition start, Table.TablePosition end, TableView element)
    {
      mStart = start;
      mEnd = end;
      mTable = element;
      element.accept(this, null);
      return mCells;
    }

    public ViewVisitorResult visitHeaderFooterStart(HeaderFooterView element, Map userData)
    {
      // A header or footer group is entered only for a start position of the same kind; other
      // groups are skipped whole.
      if ((mStart.isHeader() && ViewPropertiesHandler.isHeader(element)) ||
          (mStart.isFooter() && ViewPropertiesHandler.isFooter(element)))
      {
        return super.visitHeaderFooterStart(element, userData);
      }
      return ViewVisitorResult.SKIP_CHILDREN;
    }

    public ViewVisitorResult visitRowStart(RowView element, Map userData)
    {
      if (mStart.isHeaderOrFooter() && (element.getParent() == mTable))
      {
        return ViewVisitorResult.SKIP_CHILDREN;
      }
      mRowspanManager.setColumnIndex(-1);
      mRowIndex++;
      mRowspanManager.decreaseRowspans();
      // Rows past the end row stop the walk, while earlier rows are still visited so that rowspans
      // reaching into the range are tracked.
      if (mRowIndex > mEnd.getRow())
      {
        return ViewVisitorResult.ABORT;
      }
      return super.visitRowStart(element, userData);
    }

    public ViewVisitorResult visitCellStart(CellView element, Map userData)
    {
      mRowspanManager.incColumnIndex();
      int columnIndex = mRowspanManager.checkRowspans();
      // colspan and rowspan hold the extra columns and rows beyond the first. Example: with start
      // (1,1), a cell at column 0 of row 1 with colspan 2 reaches column 1 and is collected.
      int colspan = ViewPropertiesHandler.getColspan(element) - 1;
      if (columnIndex <= mEnd.getColumn())
      {
        int rowspan = ViewPropertiesHandler.getRowspan(element) - 1;
        mRowspanManager.addSpans(rowspan + 1, colspan + 1);
        if ((mRowIndex + rowspan >= mStart.getRow()) && (columnIndex + colspan >= mStart.getColumn()))
        {
          mCells.add(element);
        }
      }
      return ViewVisitorResult.SKIP_CHILDREN;
    }
  }
}
