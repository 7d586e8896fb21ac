/*
 * Formats a table header. Each row start appends a row view marked as header or footer and pushes
 * a row formatter that uses this header's column widths and its own rowspan register. At the
 * header end, the accumulated content size goes to the table, the width is updated and this
 * formatter is popped. The header cannot break: any break request throws, and the constructor
 * gives it a fixed breaking size instead of the table's remaining size.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.action.alternative.AlternativeBreakInfo;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.view.HeaderFooterView;
import de.dorrevia.mtext.tonic.view.RowView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.proptypes.ColumnsWidths;

import java.util.Map;
import java.util.Stack;

/**
 * The partial formatter for a header of a table.
 */
public class PartialFormatterTableHeader
  extends AbstractContentElementPartialFormatter<TableHeader, HeaderFooterView, PartialFormatterTable>
  implements RowspanAwareParent {
  private static final String NAME = "PFTableHeader";
  /**
   * The column widths of the table header.
   */
  private final ColumnsWidths mColumnWidths;
  /**
   * The rowspan cells register.
   */
  private RowspanCellsRegister mRowspanRegister;

  /**
   * The constructor.
   *
   * @param formatter       the tonic formatter
   * @param parentFormatter the parent partial formatter
   * @param element         the table header element
   * @param columnWidths    the widths of the columns
   * @param headerView      the view of the header
   * @param dimensions      the dimensions container
   */
  public PartialFormatterTableHeader(TonicFormatter formatter, PartialFormatterTable parentFormatter,
                                     TableHeader element, ColumnsWidths columnWidths,
                                     HeaderFooterView headerView, DimensionsContainer dimensions) {
    super(formatter, parentFormatter, element, headerView, dimensions, null);
    mColumnWidths = columnWidths;
    setBreakingWidth(parentFormatter.getBreakingWidth());
    setBreakingSize(2146293096);
    // A new register sized to the column count, so rowspans inside the header are tracked apart
    // from those of the table body.
    mRowspanRegister = new RowspanCellsRegister(columnWidths.getSize());
    ViewPropertiesHandler.setHeader(headerView);
  }

  @Override
  public String getName() {
    return NAME;
  }

  public DOMVisitorResult visitRowStart(Row element, Map userData) throws DOMVisitorException {
    RowView view = getViewFactory().appendRow(getView(), element, getElementIDOverride(userData));
    view.setIsHeaderOrFooter(true);
    try {
      PartialFormatterTable parentFormatter = getParentFormatter();
      PartialFormatterRow rowFormatter = new PartialFormatterRow(getFormatter(), this, mColumnWidths, element, view,
        prepareChildDimensions(element), userData, !parentFormatter.isHadFirstRow());
      pushPartialFormatter(rowFormatter);
      // Set after the push so that later rows, in the header or beyond it, see the flag as already
      // taken.
      parentFormatter.setHadFirstRow(true);
    } catch (FormatterException e) {
      throw new DOMVisitorException(e);
    }
    return DOMVisitorResult.CONTINUE;
  }

  @Override
  public DOMVisitorResult visitTableHeaderEnd(TableHeader element, DOMVisitorResult currentResult) throws DOMVisitorException {
    // Reported before popping, with empty alternative break info, since a header offers no place
    // to break.
    getParentFormatter().addContentSize(getContentSize(), AlternativeBreakInfo.EMPTY);
    updateContentWidth();
    popPartialFormatter();
    return DOMVisitorResult.CONTINUE;
  }

  /**
   * Throws on every call, so header content that does not fit its page cannot be split and fails
   * formatting.
   */
  @Override
  public DOMVisitorResult breakContainer(Stack<DelayedAction> actions, BreakContainerOptions options) throws DOMVisitorException {
    //breaking inside a table header is not supported
    throw new DOMVisitorException("Attempted to produce a page break inside table header or footer");
  }

  @Override
  public RowspanCellsRegister getRowspanCellsRegister() {
    return mRowspanRegister;
  }
}
