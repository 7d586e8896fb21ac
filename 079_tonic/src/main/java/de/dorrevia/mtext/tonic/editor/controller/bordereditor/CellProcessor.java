/*
 * Maps a table-cell selection onto a grid of the whole table and uses it both to read and to write
 * border styles. updateSelection must run first, and the constructor calls it: it places each
 * selected cell in every grid slot its spans cover and records the inclusive rows and columns that
 * bound the selection. getBorderModel walks that grid to derive the border styles the selection
 * has in common. process walks it to push a new border model to a CellHandler, and pushes outer
 * borders to an AdjacentCellHandler for unselected neighbours. Both tell outer from inner sides by
 * whether the grid slot beside a side is empty or lies outside the table.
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
import de.dorrevia.mtext.tonic.dom.style.CellStyle;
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

/**
 * Class that is responsible that the correct border styles will be applied to the cells
 * of the selection depending on the new border model and the selected cells. Depending
 * on the border model and the current selection, not only the border of the selected
 * cells must change but also the border of unselected adjacent cells.
 * <p>
 * Call rules:
 * 1. Call handler.beforeCell(cell) before processing
 * 2. Call handler.afterCell(cell) after cell is processed
 * 3. Call handler.afterSelection() and adjacentHandler.afterSelection() after all cells are processed
 * 4. Call adjacentHandler.handle(cell, adjacentCell, border, lineStyle) if an outer border of the
 * selection should also be applied to the adjacent cell
 * 5. Call handler.handleTop(cell, lineStyle)  if its top border should be applied to the top border of the cell
 * 6. Call handler.handleBottom(cell, lineStyle) if its bottom border should be applied to the bottom border of the cell
 * 7. Call handler.handleLeft(cell, lineStyle) if its left border should be applied to the left border of the cell
 * 8. Call handler.handleRight(cell, lineStyle) if its right border should be applied to the right border of the cell
 */
public class CellProcessor {

	/**
	 * Kept only to detect an unchanged selection by List.equals, which compares elements in order.
	 */
	private List<Cell> mSelectedCells;

	/**
	 * Indexed [row][column] and sized to the whole table, not just the selection; a spanned cell
	 * appears in every slot it covers and unselected slots stay null.
	 */
	private Cell[][] mSelectedCellsMatrix;

	/**
	 * Inclusive bounds; process and getBorderModel iterate exactly this rectangle of the grid.
	 */
	private int mSelectionMaxColumn;
	private int mSelectionMaxRow;
	private int mSelectionMinColumn;
	private int mSelectionMinRow;

	/**
	 * Passed to every position and span lookup, since spans and positions are resolved per part
	 * instance.
	 */
	private AbstractPartInstance mCurrentInstance;

	/**
	 * Each constant gives the row and column step to the neighbour on that side.
	 */
	public enum Direction {LEFT(0, -1), TOP(-1, 0), RIGHT(0, 1), BOTTOM(1, 0);

		private final int mDeltaX;
		private final int mDeltaY;

		/**
		 * Takes the row delta first, so LEFT(0, -1) means the same row, one column to the left.
		 */
		Direction(int deltaY, int deltaX) {
			this.mDeltaY = deltaY;
			this.mDeltaX = deltaX;
		}

		public int getDeltaX() {
			return mDeltaX;
		}

		public int getDeltaY() {
			return mDeltaY;
		}
	}

	public CellProcessor(List<Cell> selection, AbstractPartInstance<AbstractPartInstance> currentInstance) {
		updateSelection(selection, currentInstance);
	}

	public void updateSelection(List<Cell> selectedCells, AbstractPartInstance<AbstractPartInstance> currentInstance) {
		// An equal selection keeps the existing grid and bounds, and the new instance is not
		// stored either.
		if (mSelectedCells != null && mSelectedCells.equals(selectedCells)) {
			return;
		}
		mSelectedCells = selectedCells;
		// An empty selection replaces the list but leaves the previous grid, bounds and instance
		// in place.
		if (mSelectedCells.isEmpty()) {
			return;
		}
		mCurrentInstance = currentInstance;
		Cell firstCell = selectedCells.get(0);
		RowParentContentElement firstCellRowParent = ElementFinder.getRowParent(firstCell);
		int tableRowCount = ElementFinder.getElementCount((TableElement) firstCellRowParent, Row.class);
		int tableColumnCount = Table.getMaxColumnCount((TableElement) firstCellRowParent, currentInstance);
		// Row count is the number of Row elements under the first cell's row parent; column count
		// is the widest row, so every span fits.
		mSelectedCellsMatrix = new Cell[tableRowCount][tableColumnCount];

		Table.TablePosition firstCellPosition = Table.getCellPosition(firstCell, currentInstance);
		Cell last = selectedCells.get(selectedCells.size() - 1);
		Table.TablePosition lastCellPosition = Table.getCellPosition(last, currentInstance);

		// The first and last cells seed the bounds, and the loop below widens them; the minimum
		// row is taken from the first cell alone.
		mSelectionMinColumn = firstCellPosition.getColumn();
		mSelectionMaxColumn = lastCellPosition.getColumn();
		mSelectionMinRow = firstCellPosition.getRow();
		mSelectionMaxRow = lastCellPosition.getRow();

		for (Cell cell : selectedCells) {
			// Only cells under the same row parent as the first cell enter the grid, so cells from
			// another table are ignored.
			if (ElementFinder.getRowParent(cell) == firstCellRowParent) {
				Table.TablePosition cellPosition = Table.getCellPosition(cell, currentInstance);
				int cellRow = cellPosition.getRow();
				int cellColumn = cellPosition.getColumn();
				mSelectionMinColumn = Math.min(mSelectionMinColumn, cellColumn);
				// For a cell at row 1, column 2 with colspan 2 and rowspan 2, this fills slots
				// [1][2], [1][3], [2][2] and [2][3] and raises the maxima to row 2, column 3.
				for (int colSpanIndex = 0; colSpanIndex < cell.getColSpan(mCurrentInstance); colSpanIndex++) {
					int currentCellColumn = cellColumn + colSpanIndex;
					mSelectionMaxColumn = Math.max(mSelectionMaxColumn, currentCellColumn);
					// Bounds checks keep spans that reach past the computed table size from
					// writing outside the grid.
					if (cellRow < mSelectedCellsMatrix.length && currentCellColumn < mSelectedCellsMatrix[cellRow].length) {
						mSelectedCellsMatrix[cellRow][currentCellColumn] = cell;
					}

					for (int rowSpanIndex = 0; rowSpanIndex < cell.getRowSpan(mCurrentInstance); rowSpanIndex++) {
						int currentCellRow = cellRow + rowSpanIndex;
						if (currentCellRow >= mSelectedCellsMatrix.length) {
							break;
						}
						if (currentCellColumn < mSelectedCellsMatrix[currentCellRow].length) {
							mSelectedCellsMatrix[currentCellRow][currentCellColumn] = cell;
							mSelectionMaxRow = Math.max(mSelectionMaxRow, currentCellRow);
						}
					}
				}
			}
		}
	}

	public void process(Map<Border, LineStyle> borderModel, CellHandler cellHandler,
			AdjacentCellHandler adjacentCellHandler) throws OperationFailedException {
		// A spanned cell is met once for each slot it covers; this set makes the CellHandler calls
		// happen only on its first slot, the top-left one in row-major order.
		Set<Cell> processedCells = new HashSet<>();
		for (int row = mSelectionMinRow; row <= mSelectionMaxRow; row++) {
			for (int column = mSelectionMinColumn; column <= mSelectionMaxColumn; column++) {
				Cell cell = mSelectedCellsMatrix[row][column];
				if (cell == null) {
					continue;
				}
				if (!processedCells.contains(cell)) {
					// beforeCell must precede every handle call for the cell, and afterCell
					// follows them.
					cellHandler.beforeCell(cell);
				}
				// Outer borders apply only on sides where the neighbouring grid slot is unselected
				// or off the table.
				if (borderModel.containsKey(Border.LEFT) &&
						isCellOnEdgeOfMatrixSelection(cell, row, column, Direction.LEFT)) {
					LineStyle lineStyle = borderModel.get(Border.LEFT);
					if (!processedCells.contains(cell)) {
						cellHandler.handleLeft(cell, lineStyle);
					}
					// The neighbour is looked up for this slot's row or column, so a cell spanning
					// two rows on the left edge can reach two different left neighbours; these
					// calls are not limited to the first visit.
					Cell adjacentCell = getAdjacentCellFromTable(cell, row, column, Direction.LEFT);
					// Left and right neighbours are filtered by their row span, top and bottom
					// neighbours by their column span.
					if (shouldProcessCellInAdjacentColumn(cell, adjacentCell)) {
						adjacentCellHandler.handle(cell, adjacentCell, Border.LEFT, lineStyle);
					}
				}
				if (borderModel.containsKey(Border.TOP) &&
						isCellOnEdgeOfMatrixSelection(cell, row, column, Direction.TOP)) {
					LineStyle lineStyle = borderModel.get(Border.TOP);
					if (!processedCells.contains(cell)) {
						cellHandler.handleTop(cell, lineStyle);
					}
					Cell adjacentCell = getAdjacentCellFromTable(cell, row, column, Direction.TOP);
					if (shouldProcessCellInAdjacentRow(cell, adjacentCell)) {
						adjacentCellHandler.handle(cell, adjacentCell, Border.TOP, lineStyle);
					}
				}
				if (borderModel.containsKey(Border.RIGHT) &&
						isCellOnEdgeOfMatrixSelection(cell, row, column, Direction.RIGHT)) {
					LineStyle lineStyle = borderModel.get(Border.RIGHT);
					if (!processedCells.contains(cell)) {
						cellHandler.handleRight(cell, lineStyle);
					}
					Cell adjacentCell = getAdjacentCellFromTable(cell, row, column, Direction.RIGHT);
					if (shouldProcessCellInAdjacentColumn(cell, adjacentCell)) {
						adjacentCellHandler.handle(cell, adjacentCell, Border.RIGHT, lineStyle);
					}
				}
				if (borderModel.containsKey(Border.BOTTOM) &&
						isCellOnEdgeOfMatrixSelection(cell, row, column, Direction.BOTTOM)) {
					LineStyle lineStyle = borderModel.get(Border.BOTTOM);
					if (!processedCells.contains(cell)) {
						cellHandler.handleBottom(cell, lineStyle);
					}
					Cell adjacentCell = getAdjacentCellFromTable(cell, row, column, Direction.BOTTOM);
					if (shouldProcessCellInAdjacentRow(cell, adjacentCell)) {
						adjacentCellHandler.handle(cell, adjacentCell, Border.BOTTOM, lineStyle);
					}
				}
				// Inner borders are set only on sides whose neighbour slot is selected, so a lone
				// cell never gets inner lines.
				if (!processedCells.contains(cell)) {
					if (borderModel.containsKey(Border.INNER_VERTICAL)) {
						if (!isCellOnEdgeOfMatrixSelection(cell, row, column, Direction.RIGHT)) {
							cellHandler.handleRight(cell, borderModel.get(Border.INNER_VERTICAL));
						}
						if (!isCellOnEdgeOfMatrixSelection(cell, row, column, Direction.LEFT)) {
							cellHandler.handleLeft(cell, borderModel.get(Border.INNER_VERTICAL));
						}
					}
					if (borderModel.containsKey(Border.INNER_HORIZONTAL)) {
						if (!isCellOnEdgeOfMatrixSelection(cell, row, column, Direction.BOTTOM)) {
							cellHandler.handleBottom(cell, borderModel.get(Border.INNER_HORIZONTAL));
						}
						if (!isCellOnEdgeOfMatrixSelection(cell, row, column, Direction.TOP)) {
							cellHandler.handleTop(cell, borderModel.get(Border.INNER_HORIZONTAL));
						}
					}
				}
				if (!processedCells.contains(cell)) {
					cellHandler.afterCell(cell);
					processedCells.add(cell);
				}
			}
		}
		// Both handlers are finished once, after the whole rectangle, even when no cell was
		// handled.
		cellHandler.afterSelection();
		adjacentCellHandler.afterSelection();
	}

	/**
	 * An absent key means no cell qualified for that border; a null value means the cells disagree
	 * completely or no visible line was found.
	 */
	public Map<Border, LineStyle> getBorderModel() {
		final Map<Border, LineStyle> commonBorderStyles = new EnumMap<>(Border.class);

		// Counts borders whose stored value has become null. Once null, a border is skipped for
		// all later cells, so each border adds at most one.
		int totalNulledStyles = 0;
		for (int row = mSelectionMinRow; row <= mSelectionMaxRow; row++) {
			for (int column = mSelectionMinColumn; column <= mSelectionMaxColumn; column++) {
				Cell cell = mSelectedCellsMatrix[row][column];
				if (cell == null) {
					continue;
				}
				ALL_BORDERS:
				for (Border currentBorder : Border.values()) {
					Direction checkDirection = currentBorder.getCheckDirection();
					if (commonBorderStyles.containsKey(currentBorder)) {
						LineStyle storedLineStyle = commonBorderStyles.get(currentBorder);
						// Outer borders merge only cells lying on the matching selection edge,
						// inner borders only cells away from it.
						if (storedLineStyle == null || currentBorder.checkOnSelectionEdge() != isCellOnEdgeOfMatrixSelection(cell, row, column, checkDirection)) {
							continue ALL_BORDERS;
						}
						// The visible line is resolved between the cell and its neighbour, so a
						// neighbour's wider border counts as the selection's border.
						LineStyle currentLineStyle = getVisibleLineStyle(cell, row, column, checkDirection);
						storedLineStyle = filterEqualAttributes(storedLineStyle, currentLineStyle);
						if (storedLineStyle == null) {
							++totalNulledStyles;
						}
						commonBorderStyles.put(currentBorder, storedLineStyle);
					} else {
						if (currentBorder.checkOnSelectionEdge() == isCellOnEdgeOfMatrixSelection(cell, row, column, checkDirection)) {
							LineStyle initialLineStyle = getVisibleLineStyle(cell, row, column, checkDirection);
							if (initialLineStyle == null) {
								++totalNulledStyles;
							}
							commonBorderStyles.put(currentBorder, initialLineStyle);
						}
					}
				}
				// When all six borders are null, no later cell can change the result, so the walk
				// stops early.
				if (totalNulledStyles == Border.values().length) {
					return commonBorderStyles;
				}
			}
		}
		return commonBorderStyles;
	}

	/**
	 * Keeps only the attributes both styles share; for example 1 pt solid black merged with 1 pt
	 * dashed black yields width and colour with no line type. The result is null when either input
	 * is null or no attribute matches.
	 */
	public static LineStyle filterEqualAttributes(LineStyle first, LineStyle second) {
		if (first == null || second == null) {
			return null;
		}
		UnitValue unitValue = Objects.equals(first.getWidth(), second.getWidth()) ? first.getWidth() : null;
		LineType lineType = Objects.equals(first.getStyle(), second.getStyle()) ? first.getStyle() : null;
		Color color = Objects.equals(first.getColor(), second.getColor()) ? first.getColor() : null;
		if (unitValue == null && lineType == null && color == null) {
			return null;
		}
		return LineStyle.withoutDefaults(unitValue, lineType, color);
	}

	private static Borders getBorders(final Cell cell) {
		if (cell != null && cell.getStyle() != null) {
			return cell.getStyle().getBorder();
		} else {
			return null;
		}
	}

	/**
	 * matrixY and matrixX pick the neighbour along a spanned side; TOP and BOTTOM use the column,
	 * LEFT and RIGHT the row.
	 */
	private LineStyle getVisibleLineStyle(final Cell currentCell, final int matrixY, final int matrixX, final Direction direction) {
		final Cell adjacentCell = getAdjacentCellFromTable(currentCell, matrixY, matrixX, direction);
		final Borders currentBorders = getBorders(currentCell);
		final Borders adjacentBorders = getBorders(adjacentCell);
		LineStyle currentLineStyle = null;
		LineStyle adjacentLineStyle = null;
		Border currentBorder = null;
		switch (direction) {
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
			case LEFT:
				currentLineStyle = currentBorders != null ? currentBorders.getLeft() : null;
				adjacentLineStyle = adjacentBorders != null ? adjacentBorders.getRight() : null;
				currentBorder = Border.LEFT;
				break;
			default:
				throw new IllegalArgumentException("Unsupported direction " + direction);
		}

		// A missing side on either cell lets the other cell's side win outright.
		return getWinningLineStyle(currentLineStyle, currentBorder, adjacentLineStyle);
	}

	// The wider line wins; on equal width the right or bottom border of the first cell wins.
	private static LineStyle getWinningLineStyle(final LineStyle first, final Border firstBorder, final LineStyle second) {
		if (first == null) {
			return second;
		}
		if (second == null) {
			return first;
		}
		// Width must be set on both styles once both are non-null, because getMpt is called on it
		// directly.
		int firstWidth = first.getWidth().getMpt();
		int secondWidth = second.getWidth().getMpt();
		if (firstWidth == secondWidth) {
			// Applied from either cell, this resolves a shared edge to the same line; for example
			// equal widths between a cell's RIGHT and its neighbour's LEFT pick the first cell's
			// right side, and from the neighbour the second style wins, which is that same line.
			if (firstBorder == Border.RIGHT || firstBorder == Border.BOTTOM) {
				return first;
			} else {
				return second;
			}
		} else {
			return firstWidth > secondWidth ? first : second;
		}
	}

	/**
	 * Measures the selected columns in the row where the cell starts and reports whether the
	 * adjacent cell reaches outside them; for example, selected columns 1 to 2 and a neighbour
	 * spanning columns 0 to 2 give true.
	 */
	public boolean isAdjacentCellColumnOverlapingSelection(final Cell cell, final Cell adjustentCellLeftTop) {
		Table.TablePosition cellPosition = Table.getCellPosition(cell, mCurrentInstance);
		int row = cellPosition.getRow();

		// Starting reversed lets the first selected column found set both ends.
		int minCol = mSelectionMaxColumn;
		int maxCol = mSelectionMinColumn;

		for (int col = mSelectionMinColumn; col <= mSelectionMaxColumn; col++) {
			if (mSelectedCellsMatrix[row][col] != null) {
				minCol = Math.min(minCol, col);
				maxCol = Math.max(maxCol, col);
			}
		}
		Table.TablePosition adjacentCellPosition = Table.getCellPosition(adjustentCellLeftTop, mCurrentInstance);
		int adjacentMinCol = adjacentCellPosition.getColumn();
		int adjacentMaxCol = adjacentMinCol + adjustentCellLeftTop.getColSpan(mCurrentInstance) - 1;

		return adjacentMinCol < minCol || adjacentMaxCol > maxCol;
	}

	/**
	 * Same test turned ninety degrees: the selected rows in the cell's starting column against the
	 * adjacent cell's row span.
	 */
	boolean isAdjacentCellRowOverlapingSelection(final Cell cell, final Cell adjustentCellLeftTop) {
		Table.TablePosition cellPosition = Table.getCellPosition(cell, mCurrentInstance);
		int col = cellPosition.getColumn();

		int minRow = mSelectionMaxRow;
		int maxRow = mSelectionMinRow;
		for (int row = mSelectionMinRow; row <= mSelectionMaxRow; row++) {
			if (mSelectedCellsMatrix[row][col] != null) {
				minRow = Math.min(minRow, row);
				maxRow = Math.max(maxRow, row);
			}
		}

		Table.TablePosition adjacentCellPosition = Table.getCellPosition(adjustentCellLeftTop, mCurrentInstance);
		int adjacentMinRow = adjacentCellPosition.getRow();
		int adjacentMaxRow = adjacentMinRow + adjustentCellLeftTop.getRowSpan(mCurrentInstance) - 1;

		return adjacentMinRow < minRow || adjacentMaxRow > maxRow;
	}

	/**
	 * A single-column neighbour above or below is always taken; a wider one only while it stays
	 * within the selected columns, otherwise it is left unchanged.
	 */
	private boolean shouldProcessCellInAdjacentRow(final Cell cell, final Cell adjacentCell) {
		return adjacentCell != null
				&& (adjacentCell.getColSpan(mCurrentInstance) < 2
				|| !isAdjacentCellColumnOverlapingSelection(cell, adjacentCell)
		) && isCellProcessable(cell, adjacentCell);
	}

	/**
	 * Same rule for neighbours to the left or right, using the row span and the selected rows.
	 */
	private boolean shouldProcessCellInAdjacentColumn(final Cell cell, final Cell adjacentCell) {
		return adjacentCell != null
				&& (adjacentCell.getRowSpan(mCurrentInstance) < 2
				|| !isAdjacentCellRowOverlapingSelection(cell, adjacentCell)
		) && isCellProcessable(cell, adjacentCell);
	}

	/**
	 * Cells in different tables, or with no table found, count as processable.
	 */
	private boolean isCellProcessable(final Cell cell, final Cell adjacentCell) {
		Table parentElementCell = ElementFinder.getParentElement(cell, Table.class);
		Table parentElementAdjacentCell = ElementFinder.getParentElement(adjacentCell, Table.class);
		// within the same table, skip adjacent cells inside repetition parts the cell itself is not in
		if (parentElementCell != null && parentElementAdjacentCell != null && parentElementAdjacentCell.equals(parentElementCell)) {
			List<Part> partForEachAdjacentCellParents = ElementFinder.findForEachInParents(adjacentCell, parentElementAdjacentCell);
			List<Part> partForEachCellParents = ElementFinder.findForEachInParents(cell, parentElementCell);
			for (Part part : partForEachAdjacentCellParents) {
				if (!partForEachCellParents.contains(part)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Sideways neighbours sit just past the cell's first or last spanned column, in the given row;
	 * vertical ones sit just past its first or last spanned row, in the given column. For example
	 * a cell at column 3 with colspan 2 has its right neighbour at column 5.
	 */
	private Cell getAdjacentCellFromTable(final Cell cell, final int matrixY, final int matrixX, final Direction direction)
	{
		Table.TablePosition cellPosition = Table.getCellPosition(cell, mCurrentInstance);

		int cellStartX = cellPosition.getColumn();
		int cellStartY = cellPosition.getRow();

		int cellEndX = cellStartX + cell.getColSpan(mCurrentInstance) - 1;
		int cellEndY = cellStartY + cell.getRowSpan(mCurrentInstance) - 1;

		int adjacentX;
		int adjacentY;

		switch (direction) {
			case LEFT:
				adjacentX = cellStartX + direction.getDeltaX();
				adjacentY = matrixY;
				break;
			case TOP:
				adjacentX = matrixX;
				adjacentY = cellStartY + direction.getDeltaY();
				break;
			case RIGHT:
				adjacentX = cellEndX + direction.getDeltaX();
				adjacentY = matrixY;
				break;
			case BOTTOM:
				adjacentX = matrixX;
				adjacentY = cellEndY + direction.getDeltaY();
				break;
			default:
				throw new IllegalArgumentException("Unsupported direction " + direction.name());
		}

		// The result can be null, and callers check for it; getCellAt takes column first, then
		// row.
		return Table.getCellAt(adjacentX, adjacentY, (TableElement) ElementFinder.getRowParent(cell), mCurrentInstance);
	}

	/**
	 * Uses the same neighbour coordinates as getAdjacentCellFromTable but asks the grid instead of
	 * the table, so true means the neighbour slot is unselected or beyond the table.
	 */
	public boolean isCellOnEdgeOfMatrixSelection(final Cell cell, final int matrixY, final int matrixX, final Direction direction)
	{
		Table.TablePosition start = Table.getCellPosition(cell, mCurrentInstance);

		int adjacentX = 0;
		int adjacentY = 0;

		int cellEndX = start.getColumn() + cell.getColSpan(mCurrentInstance) - 1;
		int cellEndY = start.getRow() + cell.getRowSpan(mCurrentInstance) - 1;

		switch (direction) {
			case LEFT:
				adjacentX = start.getColumn() + direction.getDeltaX();
				adjacentY = matrixY;
				break;
			case TOP:
				adjacentX = matrixX;
				adjacentY = start.getRow() + direction.getDeltaY();
				break;
			case RIGHT:
				adjacentX = cellEndX + direction.getDeltaX();
				adjacentY = matrixY;
				break;
			case BOTTOM:
				adjacentX = matrixX;
				adjacentY = cellEndY + direction.getDeltaY();
				break;
			default:
				throw new IllegalArgumentException("Unsupported direction " + direction.name());
		}

		// The grid spans the whole table, so leaving it means the side lies on the table's outer
		// edge.
		if (adjacentY < 0 || mSelectedCellsMatrix.length <= adjacentY || adjacentX < 0 || mSelectedCellsMatrix[adjacentY].length <= adjacentX)
		{
			return true;
		}
		return mSelectedCellsMatrix[adjacentY][adjacentX] == null;
	}

	/**
	 * Compares elements in order, so the same cells in another order count as a change.
	 */
	public boolean selectionHasChanged(final List<Cell> newCellSelection) {
		return !mSelectedCells.equals(newCellSelection);
	}

	/**
	 * Clears margin, padding and border, then returns null when the style has no local properties
	 * left and an empty parent name; otherwise it returns the same style, now changed in place.
	 */
	public static <T extends Style> T removeBorderProperties(T cellStyle) {
		if (cellStyle != null) {
			cellStyle.clearProperty(BackgroundBorderProperties.MARGIN);
			cellStyle.clearProperty(BackgroundBorderProperties.PADDING);
			cellStyle.clearProperty(BackgroundBorderProperties.BORDER);
			return cellStyle.getLocalPropertyValues().isEmpty() && Utils.isEmpty(cellStyle.getParentName()) ? null : cellStyle;
		} else {
			return null;
		}
	}
}
