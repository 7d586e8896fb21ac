package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;
import de.dorrevia.mtext.tonic.view.CellView;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.HeaderFooterView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RowView;
import de.dorrevia.mtext.tonic.view.TableView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;
import de.dorrevia.mtext.tonic.view.ViewVisitor;
import de.dorrevia.mtext.tonic.view.ViewVisitorAdapter;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Selects a rectangular block of cell views, possibly running through several repeated views of
 * the same table. The selected cell views are kept in mSelectedViews, and listeners are told about
 * each view that is added or removed.
 */
class TableSelectionStrategy extends AbstractSelectionStrategy {
  public static final String NAME = "TableSelectionStrategy";

  private final TableVisitor mVisitor = new TableVisitor();
  // Tracks the end cell of the last evaluated selection. It is used to continue a selection that was not
  // expanded as a table-selection.
  private CellView mCurrentCellView;
  /**
   * A value of -1 in both column fields means no column range has been evaluated yet.
   * removeSelection sets them back to -1.
   */
  private int mMinColumn = -1;
  private int mMaxColumn = -1;

  TableSelectionStrategy(TextSelectionHandler selectionHandler) {
    super(selectionHandler);
  }

  @Override
  public void evaluateSelection(CaretPosition startPosition, CaretPosition endPosition, boolean startReached, String partId) {
    TableView outerTable = findOuterTable(startPosition, endPosition);
    ContentView startElement = startPosition.getContentView();

    boolean headerFooterRow = isHeaderFooterSelection(startElement);
    CellView startCell = getSelectionCell(outerTable, startElement, true, startReached, headerFooterRow);
    CellView endCell = getSelectionCell(outerTable, endPosition.getContentView(), false, startReached, headerFooterRow);
    // endCell is also passed as the cell that must have content. A null cell from getSelectionCell
    // means no row matching the header/footer mode was found, so the selection is dropped.
    if (isIllegalTableSelection(startCell, endCell, endCell)) {
      removeSelection();
      return;
    }
    // This is stored only after the validity check, so handleSelection can continue from the last
    // valid end cell.
    mCurrentCellView = endCell;

    // This is true when startCell comes before endCell in view order. It decides which cell
    // becomes the first corner of the block.
    boolean forward = mHandler.compareViewPositions(startCell, endCell);
    evaluateTableSelection(startCell, endCell, forward);
  }

  /**
   * Searches the table-view that is the nearest 'parent' of two views. Both views can be part of different repeated view-instances.
   * So their closest common parent view may not be part of either of both views parent hirarchy!
   * @param start The view where the selection starts.
   * @param end The view where the selection ends.
   * @return Returns the topmost table-view both points are located below.
   */
  private TableView findOuterTable(CaretPosition start, CaretPosition end) {
    // Handle special case for selection within a single cell, then we need to search the complete table that contains the cell.
    // This is necessary for single-cells in repeating tables which have to be completely selected.
    if (start.equals(end)) {
      TableView table = findSingleCellOuterTable(start, mHandler.getTextSelection());
      if (table != null) {
        return table;
      }
    }

    // search the 'top' most table-view that contains the first and the last view.
    // Iterate down over repeated tables and search for that view that contains the last view
    // as parent hirarchy.
    TableView startTable = ViewFinder.getParentTableView(start.getContentView());
    TableView endTable = ViewFinder.getParentTableView(end.getContentView());
    // The walk goes up from the start table's enclosing tables. If the end table is one of them,
    // it contains both points. Otherwise the start table is used, which also covers an end table
    // nested inside the start table.
    if (startTable != endTable) {
      TableView current = ViewFinder.getParentTableView(startTable.getParent());
      while (current != null) {
        if (current == endTable) {
          return endTable;
        }
        current = ViewFinder.getParentTableView(current.getParent());
      }
    }
    return startTable;
  }

  /**
   * Searches that cellview the caret position is located in, that is also part of the current table-selection. From this view
   * the containing table is searched. This table may be a repeated table, which has been defined somewhere else.
   * @param caret The current caret position within a cell-view that will be checked.
   * @param selection The current selection where at least one cell-view must be part of the current caret position.
   * @return Returns the table that is the containing table for the supplied caret-position.
   */
  private TableView findSingleCellOuterTable(CaretPosition caret, TextSelection selection) {
    // Check if table-selection and if that only contains a single cell view. This would result in the selection
    // strategy working in single-view mode. But in that case we still have to handle the cell completely when
    // it is part of a repeating table.
    if (selection != null && selection.getStartPosition().equals(selection.getEndPosition()) &&
        selection.isTableSelection(mHandler.getController().getDocument())) {
      // Determine the list of corresponding views for the selected element and then search for the nearest
      // parent cell-view that is part of that list of views.
      final Cell cell = (Cell) selection.getStartPosition().resolve(mHandler.getController().getDocument());
      List<CellView> selectedViews = (List<CellView>) mHandler.getController().getElementViews(cell);

      // Check if the view of the current position is part of the selected views. If the views match we may process it.
      CellView parentCellView = ViewFinder.getParentCellView(caret.getContentView());
      while (parentCellView != null) {
        if (selectedViews.contains(parentCellView)) {
          return ViewFinder.getParentTableView(parentCellView);
        }
        parentCellView = ViewFinder.getParentCellView(parentCellView.getParent());
      }
    }
    return null;
  }

  private boolean isHeaderFooterSelection(ParentedView startElement) {
    if (ViewFinder.getParentView(startElement, HeaderFooterView.class) != null) {
      return true;
    }
    return false;
  }

  private CellView getSelectionCell(TableView outerTable, ContentView startElement, boolean isStartPosition, boolean startReached, boolean headerFooterRow) {
    final Controller controller = mHandler.getController();
    Table table = (Table) controller.getElementInfo(outerTable).getElement();

    CellView cell = skipNestedTables(table, ViewFinder.getParentCellView(startElement));

    // search the row the supplied cell is part of, then get the appropriate cell of that row. If the clicked
    // cell is part of a row-span the column of the selected cell will get the correct cell view. In case of
    // row-spans a correct column-index can only be determined by the cell-view (that contains the row-span).
    RowView row = (RowView) cell.getParent();
    int columnIndex = row.getChildIndex(cell);
    // The two flags combine as isStartPosition == startReached. For example, the start position of
    // a forward selection searches downward, and so does the end position of a backward selection.
    boolean selectionDown = !(isStartPosition ^ startReached);

    // Rows whose header/footer kind differs from the start's are skipped in the selection
    // direction. In header/footer mode, rows of another table view or of a different header/footer
    // element are skipped too. A null result means no suitable row exists.
    while(true) {
      if(headerFooterRow != row.isHeaderOrFooter()) {
        row = mVisitor.findNextView(table, row, selectionDown);
        if(row == null) {
          return null;
        }
        continue;
      }
      else if(headerFooterRow) {
        if (outerTable != ViewFinder.getParentView(row, TableView.class) || isDifferentElement(row)) {
          row = mVisitor.findNextView(table, row, selectionDown);
          if(row == null) {
            return null;
          }
          continue;
        }
      }

      // Rows can have fewer cells than the original column index. For example, index 3 in a row of
      // 2 cells clamps to index 1.
      columnIndex = Math.min(columnIndex, row.getChildCount() -1);
      cell = (CellView) row.getChild(columnIndex);

      if(!headerFooterRow) {
        // For body rows, the first view of the cell in its part instance is used when selecting
        // down, and the last view otherwise. This lets the block reach across all repetitions of
        // that instance.
        List<ParentedView> views = (List<ParentedView>) controller.getElementViews(controller.getElementInfo(cell).getElement(),
            controller.getPartInstance(cell));
        cell = (CellView) (selectionDown ? views.get(0) : views.get(views.size() - 1));
      }
      break;
    }

    return cell;
  }

  /**
   * This returns true only when the selection already starts inside a header/footer, and the row
   * lies in a different header/footer view at a different ViewTreePosition. Views at equal tree
   * positions count as the same element.
   */
  private boolean isDifferentElement(RowView tableView) {
    if(!Utils.isEmpty(mSelectedViews)) {
      HeaderFooterView startView = ViewFinder.getParentView(mSelectedViews.get(0), HeaderFooterView.class);
      if(startView == null) {
        return false;
      }
      HeaderFooterView currentView = ViewFinder.getParentView(tableView, HeaderFooterView.class);
      if(startView != currentView && !new ViewTreePosition(startView).equals(new ViewTreePosition(currentView))) {
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * Tables are compared as elements, so any view of the outer table matches. If no enclosing cell
   * of the outer table is found, the outermost cell reached is returned.
   */
  private CellView skipNestedTables(Table outerTable, CellView startCell) {
    final Controller controller = mHandler.getController();

    // If the supplied outer table is not identical with the closest parent of the supplied cell, then we need to escalate up the
    // cell-view parents until we find a parent-table that is identical to the supplied outer-table!
    CellView cellView = startCell;
    if(outerTable != null) {
      TableView nextTableView = ViewFinder.getParentTableView(cellView);
      Table searchTable = (Table) controller.getElementInfo(nextTableView).getElement();

      while(outerTable != searchTable) {
        CellView nextCellView = ViewFinder.getParentCellView(nextTableView);

        // If there is no next cell to search we can abort the method and return the supplied cell-view.
        if(nextCellView == null) {
          break;
        }

        cellView = nextCellView;
        nextTableView = ViewFinder.getParentTableView(cellView);
        searchTable = (Table) controller.getElementInfo(nextTableView).getElement();
      }
    }
    return cellView;
  }

  /**
   * docCell is the cell that will receive the caret. It must contain a content view at (0, 0).
   */
  private boolean isIllegalTableSelection(CellView startCell, CellView endCell, CellView docCell) {
    // If either one of the selected cell-views is NULL then the selection is considered invalid.
    if(startCell == null || endCell == null || docCell == null) {
      return true;
    }

    // If one of the selected views is empty, then the selection is also unusable and may not be performed.
    if(docCell.isEmpty() || ViewFinder.findContentView(docCell, 0, 0, true) == null) {
      return true;
    }

    // If the supplied cells are part of different tables (would mean its not possible to add table-bottom-rows
    // or table-header rows) then the selection must be considered invalid!
    final RowView startCellRow = ViewFinder.getParentView(startCell, RowView.class);
    final Controller controller = mHandler.getController();
    final Table outerTable = (Table) controller.getElementInfo(ViewFinder.getParentTableView(startCellRow)).getElement();

    // Only selections starting in a header or footer row are checked against the end cell's table
    // element.
    if(startCellRow.isHeaderOrFooter()) {
      TableView endCellTable = ViewFinder.getParentTableView(endCell);
      if(outerTable != controller.getElementInfo(endCellTable).getElement()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Here startReached means forward order: the first cell is the top-left corner source and the
   * last cell is the bottom-right one.
   */
  private void evaluateTableSelection(CellView startCell, CellView endCell, boolean startReached) {
    final Controller controller = mHandler.getController();
    CellView firstCell, lastCell;

    if (startReached) {
      firstCell = startCell;
      lastCell = endCell;
    } else {
      firstCell = endCell;
      lastCell = startCell;
    }

    TableView startTable = ViewFinder.getParentTableView(firstCell);
    TableView endTable = ViewFinder.getParentTableView(lastCell);
    Table.TablePosition startPos = startTable.getCellPosition(firstCell);
    Table.TablePosition endPos = endTable.getCellPosition(lastCell);

    Controller.ElementInfo tableElementInfo = controller.getElementInfo(startTable);
    Table table = (Table) tableElementInfo.getElement();
    List<TableView> tableViews = (List<TableView>) controller.getElementViews(table);

    // Colspans widen the range. For example, a start at column 1 with colspan 2 and an end at
    // column 0 with colspan 1 give min 0 and max max(1+2-1, 0+1-1) = 2.
    int minColumn = Math.min(startPos.getColumn(), endPos.getColumn());
    int maxColumn = Math.max(startPos.getColumn() + ViewPropertiesHandler.getColspan(firstCell) - 1,
                             endPos.getColumn() + ViewPropertiesHandler.getColspan(lastCell) - 1);
    List<CellView> cellViews = new ArrayList<CellView>();

    // tableViews holds every view of the same table element. Views between startTable and endTable
    // contribute all their rows, from 0 to Integer.MAX_VALUE.
    int startIndex = tableViews.indexOf(startTable);
    int endIndex = tableViews.indexOf(endTable);
    for (int index = startIndex ; index <= endIndex ; index++) {
      TableView tableView = tableViews.get(index);
      int startRow = 0;
      int endRow = Integer.MAX_VALUE;
      if (tableView == startTable) {
        startRow = startPos.getRow();
      }
      if (tableView == endTable) {
        endRow = endPos.getRow();
      }
      cellViews.addAll(tableView.getCells(Table.TablePosition.from(startPos, minColumn, startRow), Table.TablePosition.from(startPos, maxColumn, endRow)));
    }

    // checkColumns must run first, because removeColumns filters by the column range it stores.
    if (checkColumns(minColumn, maxColumn)) {
      removeColumns();
    }

    updateSelection(cellViews);
  }

  /**
   * This reports a shrink only when one edge stays and the other moves inward. For example, 1..4
   * becoming 1..3 returns true. Widening or moving both edges returns false, as does the first
   * call after a reset.
   */
  private boolean checkColumns(int minColumn, int maxColumn) {
    boolean removed = false;
    if (mMinColumn != -1) {
      if (mMinColumn == minColumn && mMaxColumn > maxColumn) {
        removed = true;
      } else if (mMaxColumn == maxColumn && mMinColumn < minColumn) {
        removed = true;
      }
    }
    mMinColumn = minColumn;
    mMaxColumn = maxColumn;
    return removed;
  }

  private void removeColumns() {
    ListIterator<ParentedView> it = mSelectedViews.listIterator();
    while (it.hasNext()) {
      CellView cellView = (CellView) it.next();
      TableView tableView = ViewFinder.getParentTableView(cellView);
      Table.TablePosition pos = tableView.getCellPosition(cellView);
      if (pos.getColumn() < mMinColumn || pos.getColumn() > mMaxColumn) {
        // The event index is taken before the view is removed from the list.
        getSelectionHandler().fireTextSelectionViewRemoved(mSelectedViews.indexOf(cellView));
        it.remove();
      }
    }
  }

  /**
   * At most one removal call is made: for the first old view missing from the new list. Index 0
   * clears everything, which also resets the column range and mCurrentCellView.
   */
  private void updateSelection(List<CellView> newViewList) {
    for (ParentedView oldView: mSelectedViews) {
      if (newViewList.contains(oldView)) {
        continue;
      }

      int oldViewIndex = mSelectedViews.indexOf(oldView);
      if (oldViewIndex == 0) {
        removeSelection();
      } else {
        removeSelection(oldViewIndex);
      }
      break;
    }

    for (CellView cellView: newViewList) {
      if (!mSelectedViews.contains(cellView)) {
        // Added events are fired only for views not already selected, using their index in the new
        // list.
        getSelectionHandler().fireTextSelectionViewAdded(createSelectionInfo(cellView, newViewList.indexOf(cellView)));
      }
    }
    // The stored list is then replaced completely, so its order follows newViewList.
    mSelectedViews.clear();
    mSelectedViews.addAll(newViewList);
  }

  @Override
  public void continueInSelection(TreePosition textSel1, CaretPosition caret1, TreePosition textSel2, CaretPosition caret2) {
    final Controller controller = mHandler.getController();

    boolean selectionDown = mHandler.getSelectionDirection(caret1, caret2);
    TextSelectionHandler.SelectionType selectionType = mHandler.getSelectionType(caret1.getContentView(), caret2.getContentView());
    // Non-table selection types are ignored here and leave the current selection unchanged.
    if (selectionType != TextSelectionHandler.SelectionType.TABLE_SELECTION) {
      return;
    }

    boolean headerFooterRow = isHeaderFooterSelection(caret1.getContentView());
    TableView outerTable = findOuterTable(caret1, caret2);
    CellView startCell = getSelectionCell(outerTable, caret1.getContentView(), true, selectionDown, headerFooterRow);
    CellView endCell = getSelectionCell(outerTable, caret2.getContentView(), false, selectionDown, headerFooterRow);

    if(!isIllegalTableSelection(startCell, endCell, endCell)) {
      Controller.ElementInfo startInfo = controller.getElementInfo(selectionDown ? startCell : endCell);
      Controller.ElementInfo endInfo = controller.getElementInfo(selectionDown ? endCell : startCell);

      // Since the end-position of the selection might not be within the visible area we need to set the caret-
      // to save the desired selection process.
      controller.getCaret().setRepeatedViewIndex(controller.getContentViewIndex(caret1.getContentView()));
      mHandler.handleTextSelection(new TextSelection(new TreePosition(startInfo.getElement()), new TreePosition(endInfo.getElement()),
                                                     selectionDown, startInfo.getCurrentInstance(), endInfo.getCurrentInstance()), caret2);
    }
  }

  @Override
  public void handleSelection(CaretPosition startPosition, CaretPosition endPosition) {
    final Controller controller = mHandler.getController();

    // To perform a table-selection the start as well as the end-position need to lie within cell-views.
    // Otherwise the selection has to be aborted!
    ParentedView startCellView = ViewFinder.getParentCellView(startPosition.getContentView());
    ParentedView endCellView = ViewFinder.getParentCellView(endPosition.getContentView());
    if(startCellView != null && endCellView != null) {
      boolean startReached = mHandler.getSelectionDirection(startPosition, endPosition);
      TextSelectionHandler.SelectionType selectionType = mHandler.getSelectionType(startPosition.getContentView(), endPosition.getContentView());
      boolean headerFooterRow = isHeaderFooterSelection(startPosition.getContentView());

      // Search a table within which the start-cell is located. This table will be used to determine all
      // cell-views that are part of the given table-selection. The table can be a repeating table or has been
      // defined at the root-level.
      TableView outerTable = ViewFinder.getParentTableView(startPosition.getContentView());
      CellView startCell = getSelectionCell(outerTable, startPosition.getContentView(), true, startReached, headerFooterRow);

      // If the selection could not be expanded outside a repeated view than start at the view the caret is
      // contained in.
      startCell = startCell == null ? ViewFinder.getParentCellView(startPosition.getContentView()) : startCell;
      CellView endCell;
      if(selectionType == TextSelectionHandler.SelectionType.TABLE_SELECTION) {
        endCell = getSelectionCell(outerTable, endPosition.getContentView(), false, startReached, headerFooterRow);
      }
      else {
        // If the selected range has not been expanded as a table-selection then the selection continues at the
        // last selected cell-view. If there is none the start-cell is used.
        endCell = mCurrentCellView == null ? startCell : mCurrentCellView;
        // The end cell changed, so the direction is computed again from the two cells.
        startReached = mHandler.compareViewPositions(startCell, endCell);
      }
      if(startCell == null || endCell == null) {
        removeSelection();
        controller.setCaretPosition(startPosition, false);
        return;
      }

      Controller.ElementInfo startInfo = controller.getElementInfo(startReached ? startCell : endCell);
      Controller.ElementInfo endInfo = controller.getElementInfo(startReached ? endCell : startCell);

      // Determine the cell-view the caret will be placed in.
      AbstractPartInstance instance = null;
      // Both branches yield the part instance of endCell.
      instance = startReached ? endInfo.getCurrentInstance() : startInfo.getCurrentInstance();
      // For body rows, the caret goes into the first view of endCell's element within that
      // instance. Header/footer rows use endCell directly.
      CellView tmpEndCell = headerFooterRow ? endCell : (CellView) controller.getElementViews(controller.getElementInfo(endCell).getElement(), instance).get(0);

      // Ensure that the selected cells are valid and may be used in a table-selection.
      if(isIllegalTableSelection(startCell, endCell, tmpEndCell)) {
        removeSelection();
        controller.setCaretPosition(startPosition, false);
        return;
      }
      mHandler.handleTextSelection(new TextSelection(new TreePosition(startInfo.getElement()), new TreePosition(endInfo.getElement()),
                                                     startReached, startInfo.getCurrentInstance(), endInfo.getCurrentInstance()),
                                   new CaretPosition(ViewFinder.findContentView(tmpEndCell, 0, 0, true), 0, 0));
      return;
    }

    removeSelection();
    controller.setCaretPosition(startPosition, false);
  }

  @Override
  public void removeSelection() {
    // The column range and the continuation cell are reset together with the selection, so the
    // next evaluation starts fresh.
    mMinColumn = -1;
    mMaxColumn = -1;
    mCurrentCellView = null;
    super.removeSelection();
  }

    /**
     * Collects every paragraph reached in the selected cells, stopping at each one, so nothing
     * inside a found paragraph is added. A failure in one cell is logged, and the remaining cells
     * are still visited. A null cell list gives an empty list.
     */
    @Override
    public List<Par> getSelectedPars(final TextSelection selection) {
        final List<Par> parList = new ArrayList<>();
        List<Cell> cells = selection.getSelectedCells(mHandler.getController().getRoot());
        if(cells != null) {
            DOMVisitor visitor = new DOMVisitorAdapter(false, null) {
                @Override
                public DOMVisitorResult visitParStart(Par par, Map data) throws DOMVisitorException {
                    parList.add(par);
                    return DOMVisitorResult.SKIP_CHILDREN;
                }
            };
            for(Cell cell : cells) {
                try {
                    cell.accept(visitor, null);
                } catch (DOMVisitorException e) {
                    StaticLoggerFactory.getLogger(this.getClass()).warn(e.getMessage(), e);
                }
            }
            return parList;
        }
        return parList;
    }

    @Override
    public List<Span> getSelectedSpans(TextSelection selection, final boolean complete) {
        final List<Span> spanList = new ArrayList<>();
        List<Cell> cells = selection.getSelectedCells(mHandler.getController().getRoot());
        if(cells != null) {
            DOMVisitor visitor = new DOMVisitorAdapter(false, null) {
                @Override
                public DOMVisitorResult visitSpanStart(Span span, Map data) throws DOMVisitorException {
                    spanList.add(span);
                    return DOMVisitorResult.SKIP_CHILDREN;
                }
            };
            for(Cell cell : cells) {
                try {
                    cell.accept(visitor, null);
                } catch (DOMVisitorException e) {
                    StaticLoggerFactory.getLogger(this.getClass()).warn(e.getMessage(), e);
                }
            }
            return spanList;
        }
        return spanList;
    }

  @Override
  public List<ContentView> getSelectedContentViews() {
    List<ContentView> selectedViews = new ArrayList<ContentView>();
    if (mSelectedViews.isEmpty()) {
      return selectedViews;
    }

    for (ParentedView parentedView: mSelectedViews) {
      CellView cellView = (CellView) parentedView;
      boolean isRtl = cellView.isRtl();
      // In right-to-left cells, the first content view is searched from the right edge.
      ContentView startView = ViewFinder.findContentView(cellView, isRtl ? Integer.MAX_VALUE : 0, 0, false);
      ContentView endView = ViewFinder.findContentView(cellView, isRtl ? 0 : Integer.MAX_VALUE, Integer.MAX_VALUE, false);
      // Cells without a last content view contribute nothing.
      if (endView == null) {
        continue;
      }
      // Content views are walked inside the cell up to the last one, which is added once after the
      // loop. If no start view is found, only the last view is added.
      while (startView != null && startView != endView) {
        selectedViews.add(startView);
        startView = ViewFinder.findNextView(cellView, startView, true);
      }
      selectedViews.add(endView);
    }
    return selectedViews;
  }

  /**
   * Several views of repeated tables can map to the same Cell. Each cell is listed once, in order
   * of first occurrence.
   */
  List<Cell> getSelectedCells() {
  	Controller controller = mHandler.getController();
  	List<Cell> selectedCells = new ArrayList<Cell>();
  	for (ParentedView view: mSelectedViews) {
  		Cell cell = (Cell) controller.getElementInfo(view).getElement();
  		if (selectedCells.contains(cell)) {
  			continue;
  		}
  		selectedCells.add(cell);
  	}
  	return selectedCells;
  }

  private ElementSelectionViewInfo createSelectionInfo(CellView cellView, int index) {
    Point size = ViewPropertiesHandler.getSizeProperty(cellView);
    // The selection info covers the cell's full width, starting at x 0.
    return new ElementSelectionViewInfo<CellView>(cellView, 0, size.getX(), index);
  }

  @Override
  public String name() {
    return NAME;
  }

  /**
   * Finds the view of the same class as a given view that comes just before or after it in
   * document traversal order, limited to the given table and its enclosing tables.
   */
  private class TableVisitor extends ViewVisitorAdapter implements ViewVisitor {
    private ParentedView mOriginal, mPrevious, mResult;
    private Table mTable;
    private boolean mForward;
    private boolean mTableFound;

    <T extends ParentedView> T findNextView(Table table, T element, boolean forward) {
      mTable = table;
      mOriginal = element;
      mForward = forward;
      mPrevious = null;
      mResult = null;
      mTableFound = false;

      ParentedView start = element;
      // The traversal always starts at the DocumentView root, so order is global document order.
      while (!(start instanceof DocumentView)) {
        start = start.getParent();
      }
      start.accept(this, null);
      return (T) mResult;
    }

    private ViewVisitorResult checkElement(ParentedView element) {
      // Classes must match exactly, so rows are only compared with rows and cells with cells.
      if (mOriginal.getClass() != element.getClass()) {
        return ViewVisitorResult.CONTINUE;
      }

      // Forward returns the first matching view visited after the original. Backward returns the
      // one visited just before it, or null if the original is the first.
      if (mForward) {
        if (mOriginal.equals(mPrevious)) {
          mResult = element;
          return ViewVisitorResult.ABORT;
        }
      } else {
        if (mOriginal.equals(element)) {
          mResult = mPrevious;
          return ViewVisitorResult.ABORT;
        }
      }
      mPrevious = element;

      return ViewVisitorResult.CONTINUE;
    }

    @Override
    public ViewVisitorResult visitCellStart(CellView cell, Map data) {
      return checkElement(cell);
    }

    @Override
    public ViewVisitorResult visitRowStart(RowView row, Map data) {
    	return checkElement(row);
    }

    @Override
    public ViewVisitorResult visitTableStart(TableView tableView, Map data) {
      final Controller controller = mHandler.getController();
      Table table = (Table) controller.getElementInfo(tableView).getElement();

      // In some cases it's possible to start the processing with a table that is earlier in
			// document order than the given table. This table can be stored as parent of the
			// table. In that case we have to handle the given table until we have visited the
			// outer table and then we skip all other tables.
      if(mTableFound) {
        if(table != mTable) {
          return ViewVisitorResult.SKIP_CHILDREN;
        }
      }
      else if(table == mTable) {
				// Simply flag, that we found the table we're currently searching for.
        mTableFound = true;
      }
      else if(!checkTableInTable(table, mTable)) {
				// If we have not yet found the given table we can only accept a parent
				// of it, others have to be ignored.
        return ViewVisitorResult.SKIP_CHILDREN;
      }
      return ViewVisitorResult.CONTINUE;
    }

		/**
		 * This is true when currentTable's position is a prefix of searchTable's, that is,
		 * currentTable is the search table or one of its enclosing tables.
		 */
		private boolean checkTableInTable(Table currentTable, Table searchTable) {
      TreePosition currentPosition = new TreePosition(currentTable);
			TreePosition commonParent = TreePosition.getClosestCommonParent(currentPosition, new TreePosition(searchTable));
      return currentPosition.length() == commonParent.length();
		}
  }
}
