package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Alignment;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.action.SimpleDelayedAction;
import de.dorrevia.mtext.tonic.format.action.alternative.AbstractAlternativeBreakInfoContainer;
import de.dorrevia.mtext.tonic.format.action.alternative.AlternativeBreakInfo;
import de.dorrevia.mtext.tonic.format.action.alternative.AlternativeBreakInfoCell;
import de.dorrevia.mtext.tonic.format.border.BoundaryCommand;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.dimension.ImageDimensionHandler;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.format.helper.InstancePathOperator;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.CellView;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.proptypes.Orientation;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * The partial formatter that formats a single cell in a row of a table.
 */
public class PartialFormatterCell extends AbstractContentElementPartialFormatter<Cell, CellView, PartialFormatterRow>
{
	/**
	 * The name of this partial formatter
	 */
	static final String NAME = "PFCell";

	/**
	 * The columns index in a row
	 */
	private final int mCellIndex;
	
	/**
	 * The colspan for the cell.
	 */
	private final int mColSpan;
	
	/**
	 * The BreakUserData used for breaking cells.
	 */
	protected Map mCellBreakUserData;
	
	/**
	 * The boundary command index of boundaries inside the cell, before layout is processed.
	 */
	private int mFirstInnerBorder;
	
	/**
	 * The boundary command index of boundaries inside the cell, after layout is processed.
	 */
	private int mLastInnerBorder;
	
	/**
	 * Map for stretching images vertically while stretching cell.
	 */
	private HashMap<ImageView, ImageDimensionHandler> mImages;
	
	/**
	 * The vertical alignment
	 */
	private Alignment mVerticalStretch;

	/**
	 * Creates an instance of this class
	 *
	 * @param formatter The MText formatter which owns this partial formatter.
	 * @param parentFormatter The parent partial formatter
	 * @param element The DOM element being formatted with this partial formatter
	 * @param view The view created/being updated by this partial formatter
	 * @param dimensions The dimensions that are used by this partial formatter
	 * @param userData The user data associated with the DOM element.
	 * @param cellIndex The columns index in a row.
	 * @param colSpan The column span for the cell.
	 */
	public PartialFormatterCell(TonicFormatter formatter, PartialFormatterRow parentFormatter, Cell element, CellView view,
			DimensionsContainer dimensions, Map userData, int cellIndex, int colSpan)
	{
		super(formatter, parentFormatter, element, view, dimensions, userData);

		this.mCellIndex = cellIndex;
		
		List<BoundaryCommand> boundaries = formatter.getBoundariesRegister().getBoundaries();
		// Boundary count at construction. Boundaries added while this cell is formatted lie from
		// here up to mLastInnerBorder. A null list counts as zero.
		mFirstInnerBorder =  boundaries == null ? 0 : boundaries.size();
		
		this.mColSpan = colSpan;
		
		// With reformat enabled the cell is formatted as FIRST, so it neither stretches nor counts
		// as stretched. Each STRETCH cell raises the formatter's counter here and lowers it in
		// popPartialFormatter, so the cell must be popped exactly once.
		mVerticalStretch = formatter.isReformatEnabled() ? Alignment.FIRST : element.getStyle().getVerticalAlignment();
		if(mVerticalStretch == Alignment.STRETCH) {
			getFormatter().incStretchedCells();
		}
	}
	

	@Override
	protected boolean isIncludeBorderInsidePadding() {
		return true;
	}

	
	/**
	 * Bit mask of the cell's outer edges: TOP for the first row, LEFT for the first cell, RIGHT
	 * for the last child. No BOTTOM bit is ever set. Each bit is added at most once, so the sum
	 * equals a bitwise OR; a single cell in the first row gives TOP+LEFT+RIGHT.
	 */
	@Override
	protected int getfirstLastFlags() {
		int result = 0;

		PartialFormatterRow parentFormatter = getParentFormatter();
		if (parentFormatter.isFirstRow())
		{
			result += Orientation.TOP.bit();
		}

		if (parentFormatter.isFirstCell())
		{
			result += Orientation.LEFT.bit();
		}

		if (getElement().isLastChild())
		{
			result += Orientation.RIGHT.bit();
		}
		return result;
	}

	@Override
	protected BreakManager createBreakManager()
	{
		return PartialFormatterFactory.createDefaultBreakManager();
	}

	@Override
	public DOMVisitorResult visitContainerStart(AbstractContainer element, Map userData) throws DOMVisitorException
	{
		DimensionsContainer dimensions = prepareChildDimensions(element);

		ContainerView view = getViewFactory().appendContainer(getView(), element, dimensions, getElementIDOverride(userData));

		try
		{
			PartialFormatterContainer containerFormatter = new PartialFormatterContainer(getFormatter(), this, element, dimensions, userData,
					view);
			pushPartialFormatter(containerFormatter);
			// The container formatter is pushed before its content flow properties are applied.
			containerFormatter.contentFlowPropertiesBefore();
		} catch (FormatterException e)
		{
			throw new DOMVisitorException(e);
		}
		return DOMVisitorResult.CONTINUE;
	}

	@Override
	public DOMVisitorResult visitCellEnd(Cell element, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		// The break pending after this cell is handed to the row before the content size is
		// applied.
		BreakType breakAfter = getContentFlowHelper().getBreakBeforeFollowingElement();
		getParentFormatter().getContentFlowHelper().setMaxBreakBeforeFollowingElement(breakAfter);

		applyContentSizeWithBreakInfo(false);

		// This is read again after the size is applied; only a remaining page break becomes the
		// row's break after.
		BreakType unusedBreakBeforeNext = getContentFlowHelper().getBreakBeforeFollowingElement();
		if (unusedBreakBeforeNext != null && unusedBreakBeforeNext.isPageBreak())
		{
			getParentFormatter().setBreakAfter(unusedBreakBeforeNext);
		}

		popPartialFormatter();
		return DOMVisitorResult.CONTINUE;
	}

	
	@Override
	void popPartialFormatter() {
		if(mVerticalStretch == Alignment.STRETCH) {
			getFormatter().decStretchedCells();
		}
		super.popPartialFormatter();
	}

	
	@Override
	public boolean removeEmptyBoxIfNeeded()
	{
		if (super.removeEmptyBoxIfNeeded())
		{
			// in case a cell is removed, the rest of the row must be reformatted, too

			((RowBreakManager) getParentFormatter().getBreakManager()).setReformatWholeRow();
			return true;
		}
		return false;
	}

	private void applyContentSizeWithBreakInfo(boolean isBreak)
	{
		AbstractAlternativeBreakInfoContainer altBreakInfo;
		if (isBreak)
		{
			// The second argument is true only when the size is applied at a break.
			altBreakInfo = new AlternativeBreakInfoCell(getElement(), true, false, this);
		} else
		{
			altBreakInfo = new AlternativeBreakInfoCell(getElement(), false, false, this);
		}
		altBreakInfo.setInnerAlternativeBreakInfo(getAlternativeBreakInfo());

		applyContentSize(altBreakInfo);
	}
	
	/**
	 * Returns the colspan value of the cell
	 * 
	 * @return the colspan value
	 */
	public int getColspanValue()
	{
		return mColSpan;
	}

	/**
	 * Applies the content size increment to the partial formatter of the parent cell.
	 * 
	 * @param altBreakInfo The AlternativeBreakInfo to be notified.
	 */
	protected void applyContentSize(AlternativeBreakInfo altBreakInfo)
	{
		getParentFormatter().setContentSize(getContentSizeIncrement(), altBreakInfo);
	}

	@Override
	protected void addContentSizeIncrementToParent(int value)
	{
		// This sets rather than adds: the parent's content size becomes this cell's increment plus
		// value.
		getParentFormatter().setContentSize(getContentSizeIncrement() + value);
	}

	@Override
	public String getName()
	{
		return NAME;
	}

	@Override
	public DOMVisitorResult breakContainer(Stack<DelayedAction> actions, BreakContainerOptions options) throws DOMVisitorException
	{
		// create new break resume information
		getBreakManager().initBreakContainerEvent();

		// produce a cell border at the page break
		this.mProducePageBreakBorder = true;

		// finish processing of the cell
		finishFormatting();

		// Order matters here. finishFormatting has already closed the inner-border range before
		// the size is applied. The cell is popped before its break user data is created, and the
		// START action pushed last resumes the cell with that data after the break.
		if (removeViewIfEmpty())
		{
			// if the cell was empty, we jump to the next page
			getParentFormatter().setBreakBefore(BreakType.PAGE);
		}
		applyContentSizeWithBreakInfo(true);
		popPartialFormatter();
		prepareCellBreakUserData(options);

		actions.push(wrap(new SimpleDelayedAction(getElement(), mCellBreakUserData, SimpleDelayedAction.VisitType.START)));
		return super.breakContainer(actions, options);
	}

	/**
	 * @return The columns index in a row.
	 */
	public int getCellIndex()
	{
		return mCellIndex;
	}

	/**
	 * Prepares the user data on which the new cells are started.
	 * 
	 * @param options Additional options for the break.
	 * 	<code>null</code> for defaults.
	 */
	public void prepareCellBreakUserData(BreakContainerOptions options)
	{
		BreakContainerOptions usedOptions = options;
		if (usedOptions == null)
		{
			// A null options argument means default break options.
			usedOptions = new BreakContainerOptions();
		}
		mCellBreakUserData = getBreakManager().createNamedBreakUserData(usedOptions);
	}

	@Override
	protected boolean isAllowedPropagationOfContentSizeDecrementation()
	{
		return false;
	}
	
	/**
	 * Extends size of cell after layout and reformat.
	 * @param maxViewSize The maximum viewSize, to determine if vertical alignment positions (center or last) expanding through
	 * reformat is used.
	 */
	void extendSizeUpTo(int maxViewSize) {
		int verticalMBP = mDimension.getVerticalMarginBorderPadding(true);
		int contentSizeSubtrahend = getContentSizeIncrement();
		if(contentSizeSubtrahend == 0) {
			contentSizeSubtrahend = getContentSize();
		}
		// Free vertical space left in the cell. The content size increment is used, or the whole
		// content size when no increment was recorded. Example: maxViewSize 120,
		// margin/border/padding 10 and content 80 give 30. CENTER then shifts the children by 15
		// (integer division, so 31 also gives 15) and LAST by 30.
		int sizeDiff = maxViewSize - verticalMBP - contentSizeSubtrahend;
		// The cell only grows here; a zero or negative difference leaves the views untouched.
		if(sizeDiff > 0) {
			addContentSize(sizeDiff);
			updateViewDimensionProperties();
		
			// use the backed up instance path while adjusting the views
			InstancePathOperator pathOperator = null;
			if(mCurrentInstanceBackup != null) {
				// The views are adjusted under the backed-up instance path. The finally block
				// restores the original path even if adjusting fails.
				pathOperator = new InstancePathOperator(getCurrentInstancePath(), mCurrentInstanceBackup);
				pathOperator.useNewInstancePath();
			}
			try {
				// Inside a stretched cell, stretching overrides the cell's own alignment.
				Alignment va = getFormatter().isInStretchedCell() ? Alignment.STRETCH : mVerticalStretch;
				if(va == Alignment.CENTER || va == Alignment.LAST) {
					if(va == Alignment.CENTER) {
						sizeDiff = sizeDiff / 2;
					}
					BoxView<?> view = getView();
					for (Iterator iterator = view.getChildren().iterator(); iterator.hasNext();) {
						ParentedView v = (ParentedView) iterator.next();
						v.setPosition(v.getLeft(), v.getTop() + sizeDiff);
					}
					// Boundaries recorded while this cell was formatted, from mFirstInnerBorder up
					// to mLastInnerBorder, move by the same amount as the children.
					getFormatter().getBoundariesRegister().shiftVertically(mFirstInnerBorder, mLastInnerBorder, sizeDiff);
					
				} else if(va == Alignment.STRETCH) {
					HashSet<ParentedView> stretchedViews = new HashSet<ParentedView>();
					((CellView) getView()).stretchChildrenVertically(stretchedViews, sizeDiff, mImages);
					// Only the boundaries of views actually stretched, as collected in
					// stretchedViews, are stretched. mImages is null if no image was registered.
					getFormatter().getBoundariesRegister().stretchVertically(mFirstInnerBorder, mLastInnerBorder, stretchedViews, sizeDiff);
				}
			} finally {
				if(pathOperator != null) {
					pathOperator.useOriginalInstancePath();
				}
			}
		}
	}
	

	@Override
	protected void notifyImageAdded(ImageView image, ImageDimensionHandler dimensions) {
		super.notifyImageAdded(image, dimensions);
		if(getFormatter().isInStretchedCell() || mVerticalStretch == Alignment.STRETCH) {
			// Images are kept only when stretching may apply. The map is created on first use.
			if(mImages == null) {
				this.mImages = new HashMap<ImageView, ImageDimensionHandler>();
			}
			mImages.put(image, dimensions);
		}
	}
	
	
	@Override
	void finishFormatting() {
		List<BoundaryCommand> boundaries = getFormatter().getBoundariesRegister().getBoundaries();
		// The end of the range is taken before the super call, so boundaries added while finishing
		// fall outside it.
		mLastInnerBorder = boundaries == null ? 0 : boundaries.size();
		super.finishFormatting();
	}
	
	
	@Override
	protected Point accessSizeCache(int sizeX, int sizeY) {
		return getViewFactory().accessCellSizeCache(sizeX, sizeY);
	}
}
