/*
 * Formats a table footer: each footer row gets a row view flagged as header/footer and a
 * PartialFormatterRow pushed as the active formatter, and at footer end the collected content size
 * goes to the parent table before this formatter is popped. Any page break request inside the
 * footer fails with an exception, so footer rows must fit as a whole. A pre-processor instance
 * removes its view after sizing, so a first pass can measure the footer without leaving it in the
 * view tree. Rows reach the rowspan register through RowspanAwareParent.
 */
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

public class PartialFormatterTableFooter extends AbstractContentElementPartialFormatter<TableFooter, HeaderFooterView, PartialFormatterTable> implements RowspanAwareParent {

	private static final String NAME = "PFTableFooter";
	
	/**
	 * Column layout of the table, handed unchanged to every row formatter created here.
	 */
	private final ColumnsWidths mColumnWidths;
	
	/** A flag indicating whether this footer is used in pre-processing (first pass) or post-processing (second pass) */
	private boolean mIsPreprocessor;
		
	/** Internal register for RowSpan cells as required by rows */
	private RowspanCellsRegister mRowspanRegister;

	public PartialFormatterTableFooter(TonicFormatter formatter, PartialFormatterTable parentFormatter, TableFooter element, ColumnsWidths columnWidths, HeaderFooterView footerView, DimensionsContainer dimensions, boolean isPreprocessor) {
		super(formatter, parentFormatter, element, footerView, dimensions, null);
		mColumnWidths = columnWidths;
		// Rows inherit the table's breaking width; the breaking size below is a fixed value shared
		// with the header formatter.
		setBreakingWidth(parentFormatter.getBreakingWidth());
		setBreakingSize(2146293096);
		mIsPreprocessor = isPreprocessor;
		// One register slot per table column, so rowspan cells in footer rows are tracked apart
		// from those of the body and header.
		mRowspanRegister = new RowspanCellsRegister(columnWidths.getSize());
		ViewPropertiesHandler.setFooter(footerView);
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
			// The last argument is true only for the very first row of the whole table, whether it
			// lies in header, body or footer.
			PartialFormatterRow rowFormatter =  new PartialFormatterRow(getFormatter(), this, mColumnWidths, element, view, prepareChildDimensions(element), userData, !parentFormatter.isHadFirstRow());
			pushPartialFormatter(rowFormatter);
			// Set after the row formatter is pushed, so every later row of this table is built
			// with the first-row flag false.
			parentFormatter.setHadFirstRow(true);
		}
		catch (FormatterException e) {
			// The visitor interface only allows DOMVisitorException, so formatter failures are
			// wrapped.
			throw new DOMVisitorException(e);
		}
		return DOMVisitorResult.CONTINUE;
	}

	@Override
	public DOMVisitorResult visitTableFooterEnd(TableFooter element, DOMVisitorResult currentResult) throws DOMVisitorException {

		// The size is passed up while this formatter is still active; popping first would make the
		// table formatter current before the footer's size is reported.
		getParentFormatter().addContentSize(getContentSize(), AlternativeBreakInfo.EMPTY);
		updateContentWidth();
		popPartialFormatter();
		
		// The view is removed only after its size has reached the table, so the measurement
		// survives the removal.
		if (mIsPreprocessor) {
			// Disconnect view for pre-processor for second pass processing
			getViewFactory().removeWithAllChildren(getView());
		}
		return DOMVisitorResult.CONTINUE;
	}

	/**
	 * Page break inside table footer is not allowed
	 */
	@Override
	public DOMVisitorResult breakContainer(Stack<DelayedAction> actions, BreakContainerOptions options) throws DOMVisitorException {
		
		throw new DOMVisitorException("Attempted to produce a page break inside table header or footer");
	}

	/**
	 * Rows created above call this to register cells with a rowspan.
	 */
	@Override
	public RowspanCellsRegister getRowspanCellsRegister() {
		return mRowspanRegister;
	}
	
}
