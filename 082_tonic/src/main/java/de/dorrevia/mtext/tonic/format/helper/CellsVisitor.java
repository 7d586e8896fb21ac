package de.dorrevia.mtext.tonic.format.helper;

import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionUtil;
import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidth;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.Arrays;
import java.util.Map;

/**
 * This visitor tracks rowspans of the cells of a table to get the exact count of cells for every row
 * (crucial for tables with rowspan columns and spanned rows).
 * 
 *
 */
public class CellsVisitor extends DOMVisitorAdapter {

  // ---
  // --- Members
  // ---

  /**
   * Columns of the table.
   */
  private final ElementList<Column> mColumns;

  /**
   * Array for keeping track of rowspans.
   */
  private int[] mRowspans;

  /**
   * Column span of cells laying in the rowspan
   */
  private int[] mRowspansColSpan;

  /**
   * Running number of maximum cells count (calculated during DOM visiting).
   */
  private int mMaxCellsCount;

  /**
   * Running number of cells in the current row (calculated during DOM visiting).
   */
  private int mRowCellsCounter;

  // ---
  // --- Members
  // ---

  /**
   * Search starting with the first row and updating until the last row.
   */
  private boolean mSearchLastRow = true;

  /**
   * Last row found.
   */
  private Row mLastRow;

  /**
   * Instance of the last row found.
   */
  private AbstractPartInstance mLastRowInstance;

  // ---
  // --- Public Methods
  // ---

  /**
   * Constructor that takes the columns of the table as parameter.
   * 
   * @param columns columns of the table
   */
  public CellsVisitor(ElementList<Column> columns) {
    super(true, ContextRegistry.getInstance().get(PartInstancePath.class));
    mColumns = columns;
    // The width count starts at the declared column count, and wider rows raise it in
    // visitCellStart. The arrays start at the column count, or 8 with no columns, so index 0 is
    // valid for the first cell check.
    mMaxCellsCount = columns.size();

    // initialize rowspan array (depending on number of columns)
    // increase size of array if number of cells is higher than this size
    mRowspans = columns.size() == 0 ? new int[8] : new int[columns.size()];

    // create array to keep track of column span in rowspan cells
    mRowspansColSpan = new int[mRowspans.length];
  }

  /**
   * {@inheritDoc}
   */
  public DOMVisitorResult visitRowStart(Row element, Map userData) throws DOMVisitorException {
    // reset running counter of cells
    mRowCellsCounter = 0;
    // Only body rows are recorded. Header and footer visits clear mSearchLastRow, so mLastRow ends
    // as the last row outside them.
    if (mSearchLastRow) {
      mLastRow = element;
      mLastRowInstance = getCurrentInstance();
    }

    return DOMVisitorResult.CONTINUE;
  }

  @Override
  public DOMVisitorResult visitTableHeaderStart(TableHeader element, Map userData)
      throws DOMVisitorException {
    mSearchLastRow = false;
    return super.visitTableHeaderStart(element, userData);
  }

  @Override
  public DOMVisitorResult visitTableHeaderEnd(TableHeader element, DOMVisitorResult currentResult)
      throws DOMVisitorException {
    mSearchLastRow = true;
    return super.visitTableHeaderEnd(element, currentResult);
  }

  @Override
  public DOMVisitorResult visitTableFooterStart(TableFooter element, Map userData)
      throws DOMVisitorException {
    mSearchLastRow = false;
    return super.visitTableFooterStart(element, userData);
  }

  @Override
  public DOMVisitorResult visitTableFooterEnd(TableFooter element, DOMVisitorResult currentResult)
      throws DOMVisitorException {
    mSearchLastRow = true;
    return super.visitTableFooterEnd(element, currentResult);
  }

  public Row getLastRow() {
    return mLastRow;
  }

  public AbstractPartInstance getLastRowInstance() {
    return mLastRowInstance;
  }

  /**
   * Grows the arrays by a fixed number of entries. This should happen rarely.
   */
  private void growArrays() {
    // grow
    mRowspans = Arrays.copyOf(mRowspans, mRowspans.length + 8);
    mRowspansColSpan = Arrays.copyOf(mRowspansColSpan, mRowspansColSpan.length + 8);
  }

  /**
   * {@inheritDoc}
   */
  public DOMVisitorResult visitCellStart(Cell element, Map userData) throws DOMVisitorException {
    // check rowspan records before setting calculated index
    checkRowspanRecords();

    // set index for cell (for correct style visiting afterwards)
    element.setComputedIndex(mRowCellsCounter);

    AbstractPartInstance currentInstance = getCurrentInstance();

    // increase running counter of cells
    int rowspanValue = element.getRowSpan(currentInstance);
    // mRowspans[i] counts how many following rows the cell starting at index i still covers, and
    // mRowspansColSpan[i] is its width. Example: a cell with rowspan 3 and colspan 2 at index 0
    // stores 2 and 2.
    if (rowspanValue > 1) {
      mRowspans[mRowCellsCounter] = rowspanValue - 1;
      mRowspansColSpan[mRowCellsCounter] = element.getColSpan(currentInstance);
    }
    mRowCellsCounter += element.getColSpan(currentInstance);

    // set maximum cells count
    if (mRowCellsCounter > mMaxCellsCount) {
      mMaxCellsCount = mRowCellsCounter;
    }

    // Keeps mRowCellsCounter a valid index, because the next cell's checkRowspanRecords reads
    // mRowspans at it before any bound check.
    while (mRowCellsCounter >= mRowspans.length) {
      // increase capacity of DOM arrays
      growArrays();
    }

    // don't visit child yet
    return DOMVisitorResult.SKIP_CHILDREN;
  }

  /**
   * Checks array of rowspan counters and jumps over the indices covered by rowspans of previous
   * rows.
   */
  private void checkRowspanRecords() {
    // Skips every position covered from above, possibly several in a row. Continuing the example,
    // the next row's first cell finds 2 at index 0, lowers it to 1 and lands on index 2. A jump
    // stays inside the array because it grew when the spanning cell was recorded.
    boolean isRowspanDetected;
    do {
      isRowspanDetected = mRowspans[mRowCellsCounter] > 0;
      if (isRowspanDetected) {
        // decrease rowspan counter
        mRowspans[mRowCellsCounter]--;

        // increase cell count for every column-ongoing rowspan jump
        mRowCellsCounter += mRowspansColSpan[mRowCellsCounter];
      }
    } while (isRowspanDetected);
  }

  /**
   * {@inheritDoc}
   */
  public DOMVisitorResult visitRowEnd(Row element, DOMVisitorResult currentResult)
      throws DOMVisitorException {
    // decrease rowspan at row end
    for (int i = mRowCellsCounter; i < mRowspans.length; i++) {
      // decrease until value reaches 0
      if (mRowspans[i] > 0) {
        // Covered positions after the last cell are consumed too, so each rowspan drops by one per
        // row even when no cell follows it.
        mRowspans[i]--;
        mRowCellsCounter++;
      }
    }

    return DOMVisitorResult.CONTINUE;
  }

  /**
   * @return the column widths.
   */
  public ColumnWidth[] getWidths() {
    // Call this after visiting, because the length is the widest row seen. Declared columns give
    // their style width, or ZERO when hidden by visibleIf, and extra positions get AUTO.
    ColumnWidth[] result = new ColumnWidth[mMaxCellsCount];
    for (int i = 0; i < mColumns.size(); ++i) {
      Column column = mColumns.get(i);

      boolean columnVisible = isColumnVisible(column);
      if (columnVisible) {
        result[i] = mColumns.get(i).getStyle().getColumnWidth();
      } else {
        result[i] = ColumnWidth.ZERO;
      }
    }
    Arrays.fill(result, mColumns.size(), result.length, ColumnWidth.AUTO);
    return result;
  }

  private boolean isColumnVisible(Column column) {
    Boolean evalVisibleIf = Boolean.TRUE;
    String visibleIf = column.getVisibleIf();

    // An empty visibleIf means visible. Otherwise the expression is evaluated in the current
    // instance's context, with a VISIBLE_IF script id set first and TRUE as the default argument.
    if (!Utils.isEmpty(visibleIf)) {
      ExpressionContext expressionContext =
          getCurrentInstance().getDataContainer().getExpressionContext(column);
      String scriptId = AbstractPartInstance.generateScriptID(column, null, null,
          ScriptIdPostfix.VISIBLE_IF);
      expressionContext.setScriptID(scriptId);
      evalVisibleIf = ExpressionUtil.execute(new Expression(visibleIf, Boolean.class),
          expressionContext, Boolean.TRUE);
    }
    return evalVisibleIf;
  }
}
