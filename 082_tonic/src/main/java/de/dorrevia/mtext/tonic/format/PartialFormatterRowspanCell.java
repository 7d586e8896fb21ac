package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.action.SimpleDelayedAction;
import de.dorrevia.mtext.tonic.format.action.alternative.AlternativeBreakInfo;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.view.CellView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Formats a cell that spans several rows. It tracks how many rows remain to be spanned and which
 * rows it covers, so its height is reported only once the span ends or a break is pending.
 */
public class PartialFormatterRowspanCell extends PartialFormatterCell {
  static final String NAME = "PFRowspanCell";
  /**
   * The total rowspan of this cell.
   */
  private final int mRowspan;
  /**
   * The number of rows that remain for rowspanning.
   */
  private int mRemainingRowspan;
  /**
   * The actions to be replayed when finishing a row containing rowspan cells with remaining rowspan.
   */
  private Stack<DelayedAction> mRowspanBreakActions;
  /**
   * The rows that are covered by this cell.
   */
  private final List<PartialFormatterRow> mCoveredRows;

  public PartialFormatterRowspanCell(TonicFormatter formatter, PartialFormatterRow parentFormatter,
                                     Cell element, CellView view, DimensionsContainer dimensions, Map userData,
                                     int cellIndex, int totalColSpan) {
    super(formatter, parentFormatter, element, view, dimensions, userData, cellIndex, totalColSpan);
    mRowspan = element.getRowSpan(getCurrentInstance());
    //a remaining rowspan passed in the user data overrides the total rowspan
    Integer remainingRowspan = userData != null ? (Integer) userData.get(FormatterStyleProperties.ROW_SPAN) : null;
    mRemainingRowspan = remainingRowspan == null ? mRowspan : remainingRowspan;
    // Only a cell with rows left to span registers itself and its column index with the parent
    // row's register. A remaining rowspan of 0 registers nothing.
    if (mRemainingRowspan > 0) {
      RowspanCellsRegister rowspanAware = getParentFormatter().getRowspanCellsRegister();
      rowspanAware.registerRowspanCell(this);
      rowspanAware.registerRowspanCell(getCellIndex(), mRemainingRowspan);
    }
    ViewPropertiesHandler.setRowspan(view, mRemainingRowspan);
    mCoveredRows = new ArrayList<PartialFormatterRow>();
  }

  @Override
  public DOMVisitorResult visitCellEnd(Cell element, DOMVisitorResult currentResult) throws DOMVisitorException {
    DOMVisitorResult result = super.visitCellEnd(element, currentResult);
    return result;
  }

  @Override
  protected void applyContentSize(AlternativeBreakInfo altBreakInfo) {
    //rowspan cells hand the alternative break info over to the parent row
    getParentFormatter().addAlternativeBreakInfo(altBreakInfo);
  }

  @Override
  protected void addContentSizeIncrementToParent(int value) {
    if (mRemainingRowspan == 0) {
      //only a cell without remaining rowspan reports its size increments to the parent
      super.addContentSizeIncrementToParent(value);
    }
  }

  @Override
  public DOMVisitorResult breakContainer(Stack<DelayedAction> actions, BreakContainerOptions options) throws DOMVisitorException {
    // Marks the break as a rowspan break before the shared cell break logic runs.
    options.setIsRowspanBreak(true);
    DOMVisitorResult result = super.breakContainer(actions, options);
    return result;
  }

  int getRemainingRowspan() {
    return mRemainingRowspan;
  }

  void decrementRemainingRowspan() {
    mRemainingRowspan--;
  }

  /**
   * Returns whether any remaining rowspan was cleared; a cell already at 0 stays unchanged and
   * returns false.
   */
  boolean removeRemainingRowspan() {
    if (mRemainingRowspan > 0) {
      mRemainingRowspan = 0;
      return true;
    }
    return false;
  }

  Stack<DelayedAction> getRowspanBreakActions() {
    return mRowspanBreakActions;
  }

  void setRowspanBreakActions(Stack<DelayedAction> rowspanBreakActions) {
    mRowspanBreakActions = rowspanBreakActions;
  }

  public void updateCellBreakUserData() {
    // The stored value is one more than the current remaining rowspan, e.g. a remaining rowspan of
    // 2 is stored as 3.
    if (mCellBreakUserData != null) {
      //store the remaining rowspan in the user data of the cell break event
      mCellBreakUserData.put(FormatterStyleProperties.ROW_SPAN, mRemainingRowspan + 1);
    }
  }

  /**
   * Returns a stack of delayed actions that will produce a result of a "cell break" action, provided the
   * latter is invoked only after the first row containing the current cell have been formatted.
   * The passed-in flag <code>reformatWholeRow</code> therefore indicates the realization of such a case.
   *
   * @param reformatWholeRow true if the current cell break is preceded by the first row break
   * @return a stack with delayed actions or null if the actions should not be repeated
   */
  public Stack<DelayedAction> getCellDelayedActions(boolean reformatWholeRow) {
    // True only when exactly one row has been consumed since the cell started, e.g. a rowspan of 3
    // with 2 remaining.
    if (reformatWholeRow && mRemainingRowspan + 1 == mRowspan) {
      //do not store any actions if the row break has already produced the start and the end of this cell
      return null;
    }
    // END is pushed first so that START is on top and is replayed before END when the stack is
    // popped.
    Stack<DelayedAction> actions = new Stack<DelayedAction>();
    actions.push(wrap(new SimpleDelayedAction(getElement(), null, SimpleDelayedAction.VisitType.END)));
    actions.push(wrap(new SimpleDelayedAction(getElement(), mCellBreakUserData, SimpleDelayedAction.VisitType.START)));
    return actions;
  }

  void addCoveredRow(PartialFormatterRow coveredRow) {
    mCoveredRows.add(coveredRow);
  }

  @Override
  public int getContentSizeIncrement() {
    // While rows remain and no break is pending, the cell reports 0, so its height is not counted
    // before the span is complete.
    return mRemainingRowspan == 0 || isBreakAvailable()
      ? getRowSizeIncrement()
      : 0;
  }

  /**
   * A break counts as available if the parent row or the last covered row has a break container
   * event. With no covered rows, only the parent row decides.
   */
  private boolean isBreakAvailable() {
    boolean isBreakAvailable = getParentFormatter().isBreakContainerEvent();
    if (!isBreakAvailable) {
      //we just check the last row as the break may only happen there
      int coveredSize = mCoveredRows.size();
      if (coveredSize > 0) {
        isBreakAvailable = mCoveredRows.get(coveredSize - 1).isBreakContainerEvent();
      }
    }
    return isBreakAvailable;
  }

  /**
   * Returns the cell's size increment minus the increments of all non-empty covered rows except
   * the last one. For example, a cell increment of 100 with rows of 30, 40 and 20 gives 100 - 90 +
   * 20 = 30. Rows with an empty view are skipped, and if all are empty the value is unchanged.
   */
  private int getRowSizeIncrement() {
    int lastRowSizeIncrement = super.getContentSizeIncrement();
    PartialFormatterRow lastLoadedRow = null;
    Iterator<PartialFormatterRow> iterator = mCoveredRows.iterator();
    while (iterator.hasNext()) {
      PartialFormatterRow rowF = iterator.next();
      if (!rowF.isEmptyView()) {
        lastLoadedRow = rowF;
        lastRowSizeIncrement -= lastLoadedRow.getTotalSizeIncrement();
      }
    }
    if (lastLoadedRow != null) {
      lastRowSizeIncrement += lastLoadedRow.getTotalSizeIncrement();
    }
    return lastRowSizeIncrement;
  }

  /**
   * True until the first decrement, unless user data set a remaining rowspan that differs from the
   * total.
   */
  boolean isFirstRowspanRow() {
    return mRemainingRowspan == mRowspan;
  }
}
