package de.dorrevia.mtext.tonic.format.helper;

import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidth;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidthType;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a breaking width among ABSOLUTE, RELATIVE and AUTO columns. The list and counters are
 * only ever added to, so each instance serves one calculation.
 */
public class ColumnWidthCalculator {

  private final int mBreakingWidth;
  private final List<ColumnWidth> mWidths = new ArrayList<ColumnWidth>();
  private int mAutoColCount = 0;
  private int mAbsWidthSum = 0;
  private float mPercentageSum = 0.0f;

  public ColumnWidthCalculator(int breakingWidth) {
    mBreakingWidth = breakingWidth;
  }

  public int[] columnWidthCalculation(ColumnWidth[] globalWidths) throws FormatterException {
    widthsInitialization(globalWidths);
    int columnWidths[] = new int[mWidths.size()];
    float autoColPercentage = 1.0f;
    // With AUTO columns, relative shares are taken from the whole remaining width and AUTO columns
    // split what is left. Example: width 1000, ABS 200, REL 0.25 and two AUTO leave 800; REL gets
    // 200 and each AUTO gets 300. Without AUTO columns, relative shares are scaled to fill the
    // remainder.
    if (mAutoColCount > 0) {
      autoColPercentage = 1.0f - mPercentageSum;
      // if the available width is already consumed by relative columns, give auto columns no width
      if (autoColPercentage < 0.0f) {
        autoColPercentage = 0.0f;
      }
      // use the full available width for the auto column width calculation; relative shares
      // above the full width are scaled down to fit it
      mPercentageSum = Math.max(mPercentageSum, 1.0f);
    }
    int realUsedWidth = mAbsWidthSum;
    for (int i = 0; i < mWidths.size(); i++) {
      ColumnWidth width = mWidths.get(i);
      switch (width.getType()) {
      case ABSOLUTE:
        columnWidths[i] = width.getValue().getMpt();
        break;
      case RELATIVE:
        // the substraction value has to be the sum of the absolute width, not the maximal
        // column width
        columnWidths[i] =
            (int) ((mBreakingWidth - mAbsWidthSum) * (width.getPercentage() / mPercentageSum));
        realUsedWidth += columnWidths[i];
        break;
      case AUTO:
        // the substraction value has to be the sum of the absolute width, not the maximal
        // column width
        columnWidths[i] = (int) ((mBreakingWidth - mAbsWidthSum) * (autoColPercentage / mAutoColCount));
        realUsedWidth += columnWidths[i];
        break;
      default:
        break;
      }
    }
    // do this only, if column width sum is not the same with breaking column
    if (realUsedWidth != mBreakingWidth) {
      // Int truncation can leave a gap. Only the last AUTO column absorbs the difference, so
      // without AUTO columns the sum is left as computed.
      lastAutoColumnWidthCorrection(columnWidths, mWidths, realUsedWidth);
    }
    return columnWidths;
  }

  private void widthsInitialization(ColumnWidth[] globalWidths) {
    for (ColumnWidth columnWidth : globalWidths) {
      // Null entries count as AUTO.
      if (columnWidth == null) {
        columnWidth = ColumnWidth.AUTO;
      }
      mWidths.add(columnWidth);
      updateCounters(columnWidth);
    }
  }

  private void updateCounters(ColumnWidth width) {
    switch (width.getType()) {
    case ABSOLUTE:
      mAbsWidthSum += width.getValue().getMpt();
      break;
    case RELATIVE:
      mPercentageSum += width.getPercentage();
      break;
    case AUTO:
      mAutoColCount++;
      break;
    default:
      break;
    }
  }

  /**
   * Correct the last auto column width to fill the whole width of the table.
   *
   * @param columnWidths column widths
   * @param widths list of width types for each column
   * @param realUsedWidth current width for all columns
   */
  private void lastAutoColumnWidthCorrection(int[] columnWidths, List<ColumnWidth> widths,
                                             int realUsedWidth) {
    for (int i = widths.size() - 1; i >= 0; i--) {
      ColumnWidth width = widths.get(i);
      if (ColumnWidthType.AUTO.equals(width.getType())) {
        if (realUsedWidth < mBreakingWidth) {
          // correct with the difference
          columnWidths[i] += mBreakingWidth - realUsedWidth;
        } else {
          // correct with the difference
          columnWidths[i] -= realUsedWidth - mBreakingWidth;
        }
        break;
      }
    }
  }
}
