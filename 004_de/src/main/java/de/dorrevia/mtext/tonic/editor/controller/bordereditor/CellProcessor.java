/*
 * Applies and reads border styles for a selection of table cells. updateSelection lays the
 * selected cells onto a grid covering the whole table, so a spanning cell fills every slot it
 * covers, and it records the selection's inclusive row and column bounds. process and
 * getBorderModel then scan the slots inside those bounds. For each cell they decide whether a side
 * lies on the selection's outer edge or between two selected slots. process sends the desired
 * styles to a CellHandler, at most once per cell, and to an AdjacentCellHandler for neighbors
 * beyond the edge; getBorderModel reduces the visible borders to the attributes all cells share.
 * The instance methods read the grid, the bounds and the part instance, so updateSelection, which
 * the constructor calls, must first have run with a non-empty list.
 */
package de.dorrevia.mtext.tonic.editor.controller.bordereditor;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.RowParentContentElement;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.cellhandlers.AdjacentCellHandler;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.cellhandlers.CellHandler;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class CellProcessor
{
  /**
   * The constructor takes the row delta first and then the column delta, so LEFT(0, -1) steps one
   * column left and TOP(-1, 0) steps one row up.
   */
  public enum Direction
  {
    LEFT(0, -1), TOP(-1, 0), RIGHT(0, 1), BOTTOM(1, 0);

    private final int mDeltaX;
    private final int mDeltaY;

    Direction(int deltaY, int deltaX)
    {
      this.mDeltaY = deltaY;
      this.mDeltaX = deltaX;
    }

    public int getDeltaX()
    {
      return mDeltaX;
    }

    public int getDeltaY()
    {
      return mDeltaY;
    }
  }

  /**
   * The list last given to updateSelection; an equal list makes updateSelection return without
   * rebuilding, and selectionHasChanged compares against it.
   */
  private List<Cell> mSelectedCells;
  /**
   * Indexed [row][column] over the table grid of the first cell's row parent; each slot holds the
   * selected cell covering it, so a cell with colspan 2 and rowspan 2 sits in four slots, and
   * unselected slots stay null.
   */
  private Cell[][] mSelectedCellsMatrix;
  /**
   * These four fields are the inclusive bounding box of the selection in the matrix; every scan in
   * this class is limited to it.
   */
  private int mSelectionMinRow;
  private int mSelectionMaxRow;
  private int mSelectionMinColumn;
  private int mSelectionMaxColumn;
  /**
   * Part instance passed to every position, span and cell lookup, because spans and positions are
   * resolved per instance.
   */
  private AbstractPartInstance mCurrentInstance;

  public CellProcessor(List<Cell> selection, AbstractPartInstance<AbstractPartInstance> instance)
  {
    updateSelection(selection, instance);
  }

  public void updateSelection(List<Cell> selectedCells, AbstractPartInstance<AbstractPartInstance> instance)
  {
    if (mSelectedCells != null && mSelectedCells.equals(selectedCells))
      return;

    mSelectedCells = selectedCells;

    // An empty list still replaces mSelectedCells, but the matrix, bounds and instance from the
    // previous selection are kept.
    if (mSelectedCells.isEmpty())
      return;

    mCurrentInstance = instance;

    Cell firstCell = selectedCells.get(0);
    RowParentContentElement rowParent = ElementFinder.getRowParent(firstCell);

    // The matrix is sized for the whole table, not just the selection, so neighbor coordinates
    // outside the selection can still be looked up in it.
    int rowCount = ElementFinder.getElementCount((TableElement) rowParent, Row.class);
    int columnCount = Table.getMaxColumnCount((TableElement) rowParent, instance);

    mSelectedCellsMatrix = new Cell[rowCount][columnCount];

    Table.TablePosition firstCellPosition = Table.getCellPosition(firstCell, instance);
    Table.TablePosition lastCellPosition = Table.getCellPosition(selectedCells.get(selectedCells.size() - 1), instance);

    // Bounds start at the first and last cell and the loop only widens the minimum column and the
    // maxima, so the minimum row always stays the first cell's row.
    mSelectionMinColumn = firstCellPosition.getColumn();
    mSelectionMaxColumn = lastCellPosition.getColumn();
    mSelectionMinRow = firstCellPosition.getRow();
    mSelectionMaxRow = lastCellPosition.getRow();

    for (Cell cell : selectedCells)
    {
      // Cells under another row parent, such as those of a nested table, do not fit this grid and
      // are left out.
      if (ElementFinder.getRowParent(cell) != rowParent)
        continue;

      Table.TablePosition cellPosition = Table.getCellPosition(cell, instance);
      int row = cellPosition.getRow();
      int column = cellPosition.getColumn();

      mSelectionMinColumn = Math.min(mSelectionMinColumn, column);

      // Marks every slot the cell covers and drops slots beyond the matrix; for example, a cell at
      // row 1, column 2 with colspan 2 and rowspan 3 fills rows 1 to 3 of columns 2 and 3, raising
      // the maximum column to 3 and the maximum row to 3.
      for (int colSpan = 0; colSpan < cell.getColSpan(mCurrentInstance); colSpan++)
      {
        int shiftedCol = column + colSpan;
        mSelectionMaxColumn = Math.max(mSelectionMaxColumn, shiftedCol);

        if (row < mSelectedCellsMatrix.length && shiftedCol < mSelectedCellsMatrix[row].length)
          mSelectedCellsMatrix[row][shiftedCol] = cell;

        for (int rowSpan = 0; rowSpan < cell.getRowSpan(mCurrentInstance); rowSpan++)
        {
          int shiftedRow = row + rowSpan;

          // Later rowSpan steps only go further down, so once one is past the last row the rest
          // are too.
          if (shiftedRow >= mSelectedCellsMatrix.length)
            break;

          if (shiftedCol < mSelectedCellsMatrix[shiftedRow].length)
          {
            mSelectedCellsMatrix[shiftedRow][shiftedCol] = cell;
            mSelectionMaxRow = Math.max(mSelectionMaxRow, shiftedRow);
          }
        }
      }
    }
  }

  public void process(Map<Border, LineStyle> borderModel, CellHandler handler, AdjacentCellHandler adjacentHandler) throws OperationFailedException
  {
    // A spanning cell is met at each slot it covers. This set limits beforeCell, the handle calls
    // and afterCell to its first slot, scanning row by row. The adjacent handler is still called
    // at every qualifying slot, because the neighbor is looked up at that slot's row or column, so
    // a cell with rowspan 2 can have two different left neighbors.
    Set<Cell> processedCells = new HashSet<>();

    for (int row = mSelectionMinRow; row <= mSelectionMaxRow; row++)
    {
      for (int column = mSelectionMinColumn; column <= mSelectionMaxColumn; column++)
      {
        final Cell cell = mSelectedCellsMatrix[row][column];

        if (cell == null)
          continue;

        if (!processedCells.contains(cell))
          handler.beforeCell(cell);

        // A side gets the outer style only when the neighboring slot on that side is unselected or
        // lies outside the table.
        if (borderModel.containsKey(Border.LEFT) && isCellOnEdgeOfMatrixSelection(cell, row, column, Direction.LEFT))
        {
          LineStyle desired = borderModel.get(Border.LEFT);

          if (!processedCells.contains(cell))
            handler.handleLeft(cell, desired);

          Cell adjacentCell = getAdjacentCellFromTable(cell, row, column, Direction.LEFT);

          // Left and right neighbors are checked against their row span, top and bottom neighbors
          // against their column span.
          if (shouldProcessCellInAdjacentColumn(cell, adjacentCell))
            adjacentHandler.handle(cell, adjacentCell, Border.LEFT, desired);
        }

        if (borderModel.containsKey(Border.TOP) && isCellOnEdgeOfMatrixSelection(cell, row, column, Direction.TOP))
        {
          LineStyle desired = borderModel.get(Border.TOP);

          if (!processedCells.contains(cell))
            handler.handleTop(cell, desired);

          Cell adjacentCell = getAdjacentCellFromTable(cell, row, column, Direction.TOP);

          if (shouldProcessCellInAdjacentRow(cell, adjacentCell))
            adjacentHandler.handle(cell, adjacentCell, Border.TOP, desired);
        }

        if (borderModel.containsKey(Border.RIGHT) && isCellOnEdgeOfMatrixSelection(cell, row, column, Direction.RIGHT))
        {
          LineStyle desired = borderModel.get(Border.RIGHT);

          if (!processedCells.contains(cell))
            handler.handleRight(cell, desired);

          Cell adjacentCell = getAdjacentCellFromTable(cell, row, column, Direction.RIGHT);

          if (shouldProcessCellInAdjacentColumn(cell, adjacentCell))
            adjacentHandler.handle(cell, adjacentCell, Border.RIGHT, desired);
        }

        if (borderModel.containsKey(Border.BOTTOM) && isCellOnEdgeOfMatrixSelection(cell, row, column, Direction.BOTTOM))
        {
          LineStyle desired = borderModel.get(Border.BOTTOM);

          if (!processedCells.contains(cell))
            handler.handleBottom(cell, desired);

          Cell adjacentCell = getAdjacentCellFromTable(cell, row, column, Direction.BOTTOM);

          if (shouldProcessCellInAdjacentRow(cell, adjacentCell))
            adjacentHandler.handle(cell, adjacentCell, Border.BOTTOM, desired);
        }

        // Inner borders are set only on a cell's first slot, because the handler calls below are
        // not guarded individually.
        if (processedCells.contains(cell))
          continue;

        // Inner styles go only to sides whose neighboring slot is selected, so both cells on an
        // inner line receive the style, each on its own side.
        if (borderModel.containsKey(Border.INNER_VERTICAL))
        {
          if (!isCellOnEdgeOfMatrixSelection(cell, row, column, Direction.RIGHT))
            handler.handleRight(cell, borderModel.get(Border.INNER_VERTICAL));

          if (!isCellOnEdgeOfMatrixSelection(cell, row, column, Direction.LEFT))
            handler.handleLeft(cell, borderModel.get(Border.INNER_VERTICAL));
        }

        if (borderModel.containsKey(Border.INNER_HORIZONTAL))
        {
          if (!isCellOnEdgeOfMatrixSelection(cell, row, column, Direction.BOTTOM))
            handler.handleBottom(cell, borderModel.get(Border.INNER_HORIZONTAL));

          if (!isCellOnEdgeOfMatrixSelection(cell, row, column, Direction.TOP))
            handler.handleTop(cell, borderModel.get(Border.INNER_HORIZONTAL));
        }

        if (!processedCells.contains(cell))
        {
          handler.afterCell(cell);
          processedCells.add(cell);
        }
      }
    }

    // Both handlers get afterSelection once, even when no cell was handled.
    handler.afterSelection();
    adjacentHandler.afterSelection();
  }

  /**
   * For each Border, getCheckDirection and checkOnSelectionEdge pick the slots that count: a slot
   * counts when its edge test in that direction equals the flag. In the result, a missing key
   * means no slot counted, a null value means the slots share no attribute or one had no visible
   * line, and otherwise the value keeps only the shared attributes.
   */
  public Map<Border, LineStyle> getBorderModel()
  {
    Map<Border, LineStyle> commonBorderStyles = new EnumMap<>(Border.class);

    // Counts borders whose entry became null; null entries are skipped afterwards, so each border
    // adds at most one, and reaching the number of Border values means nothing more can change.
    int totalNulledStyles = 0;

    for (int row = mSelectionMinRow; row <= mSelectionMaxRow; row++)
    {
      for (int column = mSelectionMinColumn; column <= mSelectionMaxColumn; column++)
      {
        Cell cell = mSelectedCellsMatrix[row][column];

        if (cell == null)
          continue;

        for (Border border : Border.values())
        {
          final Direction checkDirection = border.getCheckDirection();

          if (commonBorderStyles.containsKey(border))
          {
            LineStyle storedLineStyle = commonBorderStyles.get(border);

            // A null entry never recovers, so later slots cannot bring back an attribute already
            // found to differ.
            if (storedLineStyle == null)
              continue;

            if (border.checkOnSelectionEdge() == isCellOnEdgeOfMatrixSelection(cell, row, column, checkDirection))
            {
              LineStyle currentLineStyle = getVisibleLineStyle(cell, row, column, checkDirection);

              // For example, a stored style of 1pt solid red and a current style of 1pt solid blue
              // leave a style with only width and line type.
              storedLineStyle = filterEqualAttributes(storedLineStyle, currentLineStyle);

              if (storedLineStyle == null)
                totalNulledStyles++;

              commonBorderStyles.put(border, storedLineStyle);
            }
          }
          else
          {
            if (border.checkOnSelectionEdge() == isCellOnEdgeOfMatrixSelection(cell, row, column, checkDirection))
            {
              LineStyle initialLineStyle = getVisibleLineStyle(cell, row, column, checkDirection);

              if (initialLineStyle == null)
                totalNulledStyles++;

              commonBorderStyles.put(border, initialLineStyle);
            }
          }
        }

        if (totalNulledStyles == Border.values().length)
          return commonBorderStyles;
      }
    }

    return commonBorderStyles;
  }

  /**
   * Keeps each of width, line type and color only when both styles have the same value; if none
   * match, or either input is null, the result is null.
   */
  public static LineStyle filterEqualAttributes(LineStyle first, LineStyle second)
  {
    if (first == null || second == null)
      return null;

    UnitValue width = Objects.equals(first.getWidth(), second.getWidth()) ? first.getWidth() : null;
    LineType type = Objects.equals(first.getStyle(), second.getStyle()) ? first.getStyle() : null;
    Color color = Objects.equals(first.getColor(), second.getColor()) ? first.getColor() : null;

    if (width == null && type == null && color == null)
      return null;
    else
      return LineStyle.withoutDefaults(width, type, color);
  }

  private static Borders getBorders(Cell cell)
  {
    return cell != null && cell.getStyle() != null ? cell.getStyle().getBorder() : null;
  }

  /**
   * The visible line on a side is this cell's border on that side or the neighbor's border on the
   * facing side, whichever getWinningLineStyle picks; a missing neighbor or style contributes
   * null.
   */
  private LineStyle getVisibleLineStyle(Cell currentCell, int matrixY, int matrixX, Direction direction)
  {
    Cell adjacentCell = getAdjacentCellFromTable(currentCell, matrixY, matrixX, direction);

    Borders currentBorders = getBorders(currentCell);
    Borders adjacentBorders = getBorders(adjacentCell);

    LineStyle currentLineStyle = null;
    LineStyle adjacentLineStyle = null;
    Border currentBorder = null;

    switch (direction)
    {
      case LEFT:
        currentLineStyle = currentBorders != null ? currentBorders.getLeft() : null;
        adjacentLineStyle = adjacentBorders != null ? adjacentBorders.getRight() : null;
        currentBorder = Border.LEFT;
        break;
      case TOP:
        currentLineStyle = currentBorders != null ? currentBorders.getTop() : null;
        adjacentLineStyle = adjacentBorders != null ? adjacentBorders.getBottom() : null;
        currentBorder = Border.TOP;
        break;
      case RIGHT:
        currentLineStyle = currentBorders != null ? currentBorders.getRight() : null;
        adjacentLineStyle = adjacentBorders != null ? adjacentBorders.getLeft() : null;
        currentBorder = Border.RIGHT;
        break;
      case BOTTOM:
        currentLineStyle = currentBorders != null ? currentBorders.getBottom() : null;
        adjacentLineStyle = adjacentBorders != null ? adjacentBorders.getTop() : null;
        currentBorder = Border.BOTTOM;
        break;
      default:
        throw new IllegalArgumentException("Unsupported direction " + direction);
    }

    return getWinningLineStyle(currentLineStyle, currentBorder, adjacentLineStyle);
  }

  /**
   * A null style loses to the other, then the wider width in mpt wins. On equal widths, the style
   * from the cell left of or above the shared line wins. For example, 500 mpt on both sides of a
   * left edge returns the neighbor's right border.
   */
  private static LineStyle getWinningLineStyle(LineStyle first, Border firstBorder, LineStyle second)
  {
    if (first == null)
      return second;

    if (second == null)
      return first;

    int firstWidth = first.getWidth().getMpt();
    int secondWidth = second.getWidth().getMpt();

    if (firstWidth == secondWidth)
      return (firstBorder == Border.RIGHT || firstBorder == Border.BOTTOM) ? first : second;

    return firstWidth > secondWidth ? first : second;
  }

  /**
   * Returns TRUE, if cell column overflows the selected one.
   */
  public boolean isAdjacentCellColumnOverlapingSelection(final Cell cell, final Cell adjacent)
  {
    // Only the cell's starting row is examined, so for a cell spanning several rows the other
    // rows' selected columns are ignored.
    int currentCellsRow = Table.getCellPosition(cell, mCurrentInstance).getRow();

    // Starting min at the maximum bound and max at the minimum bound lets the first selected slot
    // in the row set both values.
    int minColumnInRowSelection = mSelectionMaxColumn;
    int maxColumnInRowSelection = mSelectionMinColumn;

    for (int i = mSelectionMinColumn; i <= mSelectionMaxColumn; i++)
    {
      if (mSelectedCellsMatrix[currentCellsRow][i] != null)
      {
        minColumnInRowSelection = Math.min(minColumnInRowSelection, i);
        maxColumnInRowSelection = Math.max(maxColumnInRowSelection, i);
      }
    }

    // For example, with columns 1 to 3 selected in the row, a neighbor at column 0 with colspan 2
    // covers 0 to 1 and reaches past column 1, so the result is true.
    int adjacentMinColumn = Table.getCellPosition(adjacent, mCurrentInstance).getColumn();
    int adjacentMaxColumn = adjacentMinColumn + adjacent.getColSpan(mCurrentInstance) - 1;

    //Adjacent cell lies within the selected columns of this row
    if (adjacentMinColumn >= minColumnInRowSelection && adjacentMaxColumn <= maxColumnInRowSelection)
      return false;

    return true;
  }

  boolean isAdjacentCellRowOverlapingSelection(final Cell cell, final Cell adjacent)
  {
    // This mirrors the column check using the cell's starting column only, and is package-private.
    int currentCellsColumn = Table.getCellPosition(cell, mCurrentInstance).getColumn();

    int minRowInColumnSelection = mSelectionMaxRow;
    int maxRowInColumnSelection = mSelectionMinRow;

    for (int i = mSelectionMinRow; i <= mSelectionMaxRow; i++)
    {
      if (mSelectedCellsMatrix[i][currentCellsColumn] != null)
      {
        minRowInColumnSelection = Math.min(minRowInColumnSelection, i);
        maxRowInColumnSelection = Math.max(maxRowInColumnSelection, i);
      }
    }

    int adjacentMinRow = Table.getCellPosition(adjacent, mCurrentInstance).getRow();
    int adjacentMaxRow = adjacentMinRow + adjacent.getRowSpan(mCurrentInstance) - 1;

    //Adjacent cell lies within the selected rows of this column
    if (adjacentMinRow >= minRowInColumnSelection && adjacentMaxRow <= maxRowInColumnSelection)
      return false;

    return true;
  }

  /**
   * Used for top and bottom neighbors. A neighbor spanning two or more columns is handled only if
   * its columns stay within the selected columns of this cell's row, and only if isCellProcessable
   * accepts the pair.
   */
  private boolean shouldProcessCellInAdjacentRow(Cell cell, Cell adjacentCell)
  {
    return adjacentCell != null && (adjacentCell.getColSpan(mCurrentInstance) < 2 || !isAdjacentCellColumnOverlapingSelection(cell, adjacentCell))
        && isCellProcessable(cell, adjacentCell);
  }

  /**
   * Used for left and right neighbors, with the same rule applied to rows spanned by the neighbor.
   */
  private boolean shouldProcessCellInAdjacentColumn(Cell cell, Cell adjacentCell)
  {
    return adjacentCell != null && (adjacentCell.getRowSpan(mCurrentInstance) < 2 || !isAdjacentCellRowOverlapingSelection(cell, adjacentCell))
        && isCellProcessable(cell, adjacentCell);
  }

  /**
   * Accepts the pair when either cell has no parent Table or the two Tables differ.
   */
  private boolean isCellProcessable(final Cell cell, Cell adjacentCell)
  {
    Table parentElementCell = ElementFinder.getParentElement(cell, Table.class);
    Table parentElementAdjacentCell = ElementFinder.getParentElement(adjacentCell, Table.class);

    if (parentElementCell == null || parentElementAdjacentCell == null || !parentElementAdjacentCell.equals(parentElementCell))
      return true;

    // Within one table the pair is rejected if any Part returned by findForEachInParents for the
    // neighbor is missing from the cell's list; an empty neighbor list always passes.
    List<Part> partForEachAdjacentCellParents = ElementFinder.findForEachInParents(adjacentCell, parentElementAdjacentCell);
    List<Part> partForEachCellParents = ElementFinder.findForEachInParents(cell, parentElementCell);

    for (Part part : partForEachAdjacentCellParents)
    {
      if (!partForEachCellParents.contains(part))
        return false;
    }

    return true;
  }

  private Cell getAdjacentCellFromTable(final Cell cell, final int matrixY, final int matrixX, final Direction direction)
  {
    final Table.TablePosition cellPosition = Table.getCellPosition(cell, mCurrentInstance);

    final int cellStartX = cellPosition.getColumn();
    final int cellStartY = cellPosition.getRow();

    final int cellEndX = cellStartX + cell.getColSpan(mCurrentInstance) - 1;
    final int cellEndY = cellStartY + cell.getRowSpan(mCurrentInstance) - 1;

    final int column;
    final int row;

    // The stepping axis starts from the cell's own start or end, using its span, while the other
    // axis comes from the scanned slot. For example, a cell at column 1 with colspan 2 looks right
    // at column 3 in the slot's row.
    switch (direction)
    {
      case LEFT:
        column = cellStartX + direction.getDeltaX();
        row = matrixY;
        break;
      case TOP:
        column = matrixX;
        row = cellStartY + direction.getDeltaY();
        break;
      case RIGHT:
        column = cellEndX + direction.getDeltaX();
        row = matrixY;
        break;
      case BOTTOM:
        column = matrixX;
        row = cellEndY + direction.getDeltaY();
        break;
      default:
        throw new IllegalArgumentException("Unsupported direction " + direction.name());
    }

    // getCellAt takes the column before the row and looks the cell up in this cell's row parent.
    return Table.getCellAt(column, row, (TableElement) ElementFinder.getRowParent(cell), mCurrentInstance);
  }

  public boolean isCellOnEdgeOfMatrixSelection(final Cell cell, int matrixY, int matrixX, Direction direction)
  {
    final Table.TablePosition start = Table.getCellPosition(cell, mCurrentInstance);
    int column = 0;
    int row = 0;

    final int cellEndX = start.getColumn() + cell.getColSpan(mCurrentInstance) - 1;
    final int cellEndY = start.getRow() + cell.getRowSpan(mCurrentInstance) - 1;

    switch (direction)
    {
      case LEFT:
        column = start.getColumn() + direction.getDeltaX();
        row = matrixY;
        break;
      case TOP:
        column = matrixX;
        row = start.getRow() + direction.getDeltaY();
        break;
      case RIGHT:
        column = cellEndX + direction.getDeltaX();
        row = matrixY;
        break;
      case BOTTOM:
        column = matrixX;
        row = cellEndY + direction.getDeltaY();
        break;
      default:
        throw new IllegalArgumentException("Unsupported direction " + direction.name());
    }

    // Inside the matrix, a side is an edge exactly when the neighboring slot is unselected;
    // coordinates outside it, such as column -1 left of column 0, also count as an edge.
    if (row >= 0 && mSelectedCellsMatrix.length > row && column >= 0 && mSelectedCellsMatrix[row].length > column)
      if (mSelectedCellsMatrix[row][column] == null)
        return true;
      else
        return false;

    return true;
  }

  /**
   * Uses List.equals, so the same cells in a different order count as a change.
   */
  public boolean selectionHasChanged(List<Cell> newCellSelection)
  {
    return !mSelectedCells.equals(newCellSelection);
  }

  /**
   * Mutates and returns the given style after clearing margin, padding and border. It returns null
   * instead when the style has no local values left and no parent name, so the caller can drop it.
   */
  public static <T extends Style> T removeBorderProperties(T style)
  {
    if (style == null)
      return null;

    style.clearProperty(BackgroundBorderProperties.MARGIN);
    style.clearProperty(BackgroundBorderProperties.PADDING);
    style.clearProperty(BackgroundBorderProperties.BORDER);

    if (style.getLocalPropertyValues().isEmpty() && Utils.isEmpty(style.getParentName()))
      return null;

    return style;
  }
}
