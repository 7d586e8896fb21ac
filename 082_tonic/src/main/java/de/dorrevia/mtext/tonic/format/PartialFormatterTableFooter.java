package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.TableFooter;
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
 * The partial formatter for a footer of a table.
 */
public class PartialFormatterTableFooter
  extends AbstractContentElementPartialFormatter<TableFooter, HeaderFooterView, PartialFormatterTable>
  implements RowspanAwareParent {
  private static final String NAME = "PFTableFooter";
  /**
   * The column widths of the table footer.
   */
  private final ColumnsWidths mColumnWidths;
  /**
   * Flag whether this footer is a preprocessor.
   */
  private boolean mIsPreprocessor;
  /**
   * The rowspan cells register.
   */
  private RowspanCellsRegister mRowspanRegister;

  /**
   * The constructor.
   *
   * @param formatter       the tonic formatter
   * @param parentFormatter the parent partial formatter
   * @param element         the table footer element
   * @param columnWidths    the widths of the columns
   * @param footerView      the view of the footer
   * @param dimensions      the dimensions container
   * @param isPreprocessor  true if the footer should be processed as a preprocessor
   */
  public PartialFormatterTableFooter(TonicFormatter formatter, PartialFormatterTable parentFormatter,
                                     TableFooter element, ColumnsWidths columnWidths,
                                     HeaderFooterView footerView, DimensionsContainer dimensions,
                                     boolean isPreprocessor) {
    super(formatter, parentFormatter, element, footerView, dimensions, null);
    mColumnWidths = columnWidths;
    setBreakingWidth(parentFormatter.getBreakingWidth());
    // Only the width follows the table; the size is a fixed constant. Any break request inside the
    // footer fails in breakContainer.
    setBreakingSize(2146293096);
    mIsPreprocessor = isPreprocessor;
    // One register slot per column of the footer.
    mRowspanRegister = new RowspanCellsRegister(columnWidths.getSize());
    ViewPropertiesHandler.setFooter(footerView);
  }

  @Override
  public String getName() {
    return NAME;
  }

  public DOMVisitorResult visitRowStart(Row element, Map userData) throws DOMVisitorException {
    // Footer rows are flagged as header or footer rows on their view.
    RowView view = getViewFactory().appendRow(getView(), element, getElementIDOverride(userData));
    view.setIsHeaderOrFooter(true);
    try {
      PartialFormatterTable parentFormatter = getParentFormatter();
      PartialFormatterRow rowFormatter = new PartialFormatterRow(getFormatter(), this, mColumnWidths, element, view,
        prepareChildDimensions(element), userData, !parentFormatter.isHadFirstRow());
      pushPartialFormatter(rowFormatter);
      parentFormatter.setHadFirstRow(true);
    } catch (FormatterException e) {
      throw new DOMVisitorException(e);
    }
    return DOMVisitorResult.CONTINUE;
  }

  @Override
  public DOMVisitorResult visitTableFooterEnd(TableFooter element, DOMVisitorResult currentResult) throws DOMVisitorException {
    // The footer reports its size with empty break info because it can never be broken.
    getParentFormatter().addContentSize(getContentSize(), AlternativeBreakInfo.EMPTY);
    updateContentWidth();
    popPartialFormatter();
    // A preprocessor footer is only measured: its size still reaches the table, but its view is
    // removed along with all children.
    if (mIsPreprocessor) {
      getViewFactory().removeWithAllChildren(getView());
    }
    return DOMVisitorResult.CONTINUE;
  }

  @Override
  public DOMVisitorResult breakContainer(Stack<DelayedAction> actions, BreakContainerOptions options) throws DOMVisitorException {
    //breaking inside a table footer is not supported
    throw new DOMVisitorException("Attempted to produce a page break inside table header or footer");
  }

  @Override
  public RowspanCellsRegister getRowspanCellsRegister() {
    return mRowspanRegister;
  }
}
