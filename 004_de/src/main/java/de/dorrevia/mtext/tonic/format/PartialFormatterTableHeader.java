/*
 * Formats a table header: each header row gets a row view flagged as header/footer and a
 * PartialFormatterRow pushed as the active formatter. At header end the collected content size is
 * passed to the parent table, then this formatter is popped. Page breaks inside the header are
 * rejected, and rows register rowspan cells in a register owned by this header.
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

public class PartialFormatterTableHeader extends AbstractContentElementPartialFormatter<TableHeader, HeaderFooterView, PartialFormatterTable> implements RowspanAwareParent {

	private static final String NAME = "PFTableHeader";
	
	/**
	 * Column layout of the table, passed unchanged to each row formatter.
	 */
	private final ColumnsWidths mColumnWidths;

	/** Internal register for RowSpan cells as required by rows */
	private RowspanCellsRegister mRowspanRegister;

	public PartialFormatterTableHeader(TonicFormatter formatter, PartialFormatterTable parentFormatter, TableHeader element, ColumnsWidths columnWidths, HeaderFooterView headerView, DimensionsContainer dimensions) {
		super(formatter, parentFormatter, element, headerView, dimensions, null);
		mColumnWidths = columnWidths;
		setBreakingWidth(parentFormatter.getBreakingWidth());
		setBreakingSize(2146293096);
		// One slot per table column, so header rowspan cells stay separate from body and footer
		// ones.
		mRowspanRegister = new RowspanCellsRegister(columnWidths.getSize());
		ViewPropertiesHandler.setHeader(headerView);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public DOMVisitorResult visitRowStart(Row element, Map userData) throws DOMVisitorException {
		RowView view = getViewFactory().appendRow(getView(), element, getElementIDOverride(userData));
		view.setIsHeaderOrFooter(true);
		try {
			PartialFormatterTable parentFormatter = getParentFormatter();
			// The last argument is true only if no row of the table has been formatted yet, which
			// normally holds for the first header row.
			PartialFormatterRow rowFormatter =  new PartialFormatterRow(getFormatter(), this, mColumnWidths, element, view, prepareChildDimensions(element), userData, !parentFormatter.isHadFirstRow());
			pushPartialFormatter(rowFormatter);
			// Cleared for all later rows, including body rows, once the first row formatter
			// exists.
			parentFormatter.setHadFirstRow(true);
		}
		catch (FormatterException e) {
			throw new DOMVisitorException(e);
		}
		return DOMVisitorResult.CONTINUE;
	}

	@Override
	public DOMVisitorResult visitTableHeaderEnd(TableHeader element, DOMVisitorResult currentResult) throws DOMVisitorException {

		// Reported before popping, while this header is still the current formatter.
		getParentFormatter().addContentSize(getContentSize(), AlternativeBreakInfo.EMPTY);
		updateContentWidth();
		popPartialFormatter();
		return DOMVisitorResult.CONTINUE;
	}

	/**
	 * Page break inside table header is not allowed
	 */
	@Override
	public DOMVisitorResult breakContainer(Stack<DelayedAction> actions, BreakContainerOptions options) throws DOMVisitorException {
		
		// Any break request fails, so a header taller than the available space ends formatting
		// with an error.
		throw new DOMVisitorException("Attempted to produce a page break inside table header or footer");
	}

	@Override
	public RowspanCellsRegister getRowspanCellsRegister() {
		return mRowspanRegister;
	}
	
}
