/*
 * Formats one table cell as a child of a row formatter. It hands nested containers to new
 * container formatters and reports its content size and break info up to the row. On a page break
 * it closes itself and queues a delayed action that restarts the cell. It also records the index
 * range of the border boundary commands added while the cell is formatted. Once the row height is
 * known, extendSizeUpTo uses that range to move or stretch the cell's children and borders for
 * center, last or stretch alignment. A stretch-aligned cell is counted on the formatter from
 * construction until it is popped.
 */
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

public class PartialFormatterCell

        extends AbstractContentElementPartialFormatter<Cell, CellView, PartialFormatterRow> {

    static final String NAME = "PFCell";

    private final int mCellIndex;
    private final int mColSpan;
    protected Map mCellBreakUserData;
    /**
     * Size of the formatter's boundary list when the cell started and when finishFormatting ran.
     * The range from the first up to the last index holds the borders created inside this cell.
     */
    private int mFirstInnerBorder;
    private int mLastInnerBorder;
    /**
     * Images added while stretching is possible, with their dimension handlers, so that stretching
     * can resize them. Stays null until the first such image.
     */
    private HashMap<ImageView, ImageDimensionHandler> mImages;

    /**
     * Vertical alignment used for this cell. It is forced to FIRST when reformatting is enabled,
     * so such cells are never shifted or stretched on their own.
     */
    private Alignment mVerticalStretch;


    public PartialFormatterCell(TonicFormatter formatter, PartialFormatterRow parentFormatter,
            Cell element, CellView view, DimensionsContainer dimensions, Map elementUserData,
            int cellIndex, int colSpan) {
        super(formatter, parentFormatter, element, view, dimensions, elementUserData);
        mCellIndex = cellIndex;
        List<BoundaryCommand> boundaries = formatter.getBoundariesRegister().getBoundaries();
        // A null boundary list counts as empty, so the inner range then starts at 0.
        mFirstInnerBorder = boundaries == null ? 0 : boundaries.size();
        mColSpan = colSpan;
        mVerticalStretch = formatter.isReformatEnabled() ? Alignment.FIRST : element.getStyle().getVerticalAlignment();
        // Matched by decStretchedCells in popPartialFormatter. Both test the same
        // final-after-construction field, so the counter stays balanced.
        if (mVerticalStretch == Alignment.STRETCH) {
            getFormatter().incStretchedCells();
        }
    }

    protected boolean isIncludeBorderInsidePadding() {
        return true;
    }

    /**
     * Adds orientation bits: TOP when the row is the first row, LEFT when the row reports its
     * first cell, RIGHT when the element is its parent's last child. No bottom bit is ever set.
     * For example, the last cell of the first row gives TOP plus RIGHT.
     */
    protected int getfirstLastFlags() {
        int result = 0;
        PartialFormatterRow parentFormatter = getParentFormatter();
        if (parentFormatter.isFirstRow()) {
            result += Orientation.TOP.bit();
        }
        if (parentFormatter.isFirstCell()) {
            result += Orientation.LEFT.bit();
        }
        if (getElement().isLastChild()) {
            result += Orientation.RIGHT.bit();
        }
        return result;
    }

    protected BreakManager createBreakManager() {
        return PartialFormatterFactory.createDefaultBreakManager();
    }


    /**
     * Creates the child container view and formatter, then pushes the formatter so that following
     * DOM events reach it. It applies the container's content flow properties before its content.
     * Formatter errors are rethrown as visitor exceptions.
     */
    public DOMVisitorResult visitContainerStart(AbstractContainer element, Map elementUserData)
            throws DOMVisitorException {
        DimensionsContainer dimensions = prepareChildDimensions(element);
        ContainerView view = getViewFactory().appendContainer(getView(), element, dimensions, getElementIDOverride(elementUserData));
        try {

            PartialFormatterContainer containerFormatter = new PartialFormatterContainer(getFormatter(), this, element, dimensions, elementUserData, view);
            pushPartialFormatter(containerFormatter);


            containerFormatter.contentFlowPropertiesBefore();
        } catch (FormatterException e) {
            throw new DOMVisitorException(e);
        }

        return DOMVisitorResult.CONTINUE;
    }

    /**
     * Order matters. First the cell's pending break is passed to the row as a maximum, and then
     * the content size is reported. Only a break still pending after that, and only if it is a
     * page break, becomes the row's break after. Popping comes last and removes the cell from the
     * formatter stack.
     */
    public DOMVisitorResult visitCellEnd(Cell element, DOMVisitorResult currentResult)
            throws DOMVisitorException {
        BreakType breakAfter = getContentFlowHelper().getBreakBeforeFollowingElement();
        getParentFormatter().getContentFlowHelper().setMaxBreakBeforeFollowingElement(breakAfter);

        applyContentSizeWithBreakInfo(false);

        BreakType unusedBreakBeforeNext = getContentFlowHelper().getBreakBeforeFollowingElement();
        if (unusedBreakBeforeNext != null && unusedBreakBeforeNext.isPageBreak()) {
            getParentFormatter().setBreakAfter(unusedBreakBeforeNext);
        }

        popPartialFormatter();

        return DOMVisitorResult.CONTINUE;
    }



    @Override
    void popPartialFormatter() {
        if (mVerticalStretch == Alignment.STRETCH) {
            getFormatter().decStretchedCells();
        }
        super.popPartialFormatter();
    }

    @Override
    public boolean removeEmptyBoxIfNeeded() {
        // When the base class removed the cell's empty box, the whole row is marked for
        // reformatting through its row break manager.
        if (super.removeEmptyBoxIfNeeded()) {
            ((RowBreakManager)getParentFormatter().getBreakManager()).setReformatWholeRow();
            return true;
        }
        return false;
    }

    /**
     * Wraps this cell's own alternative break info in a cell-level container. The flag tells
     * whether the reported size stems from a page break (true) or from the normal cell end
     * (false).
     */
    private void applyContentSizeWithBreakInfo(boolean isBreak) {
        AbstractAlternativeBreakInfoContainer altBreakInfo;
        if (isBreak) {
            altBreakInfo = new AlternativeBreakInfoCell(getElement(),true,false,this);
        } else {
            altBreakInfo = new AlternativeBreakInfoCell(getElement(),false,false,this);
        }
        altBreakInfo.setInnerAlternativeBreakInfo(getAlternativeBreakInfo());
        applyContentSize(altBreakInfo);
    }

    public int getColspanValue() {
        return mColSpan;
    }

    protected void applyContentSize(AlternativeBreakInfo altBreakInfo) {
        getParentFormatter().setContentSize(getContentSizeIncrement(), altBreakInfo);
    }


    /**
     * Unlike applyContentSize, no break info is passed here; the given value is added to the
     * cell's increment before it reaches the row.
     */
    protected void addContentSizeIncrementToParent(int value) {
        getParentFormatter().setContentSize(getContentSizeIncrement() + value);
    }

    public String getName() {
        return NAME;
    }



    /**
     * Break sequence: finish formatting with a page break border. If the cell view is then empty
     * and removed, the row is asked to break before. Next, the size is reported with break info
     * and the cell is popped. A START action with fresh break user data is pushed so the cell
     * reopens after the break. Only then does the generic break handling run.
     */
    public DOMVisitorResult breakContainer(Stack<DelayedAction> actions, BreakContainerOptions options) throws DOMVisitorException {

        getBreakManager().initBreakContainerEvent();

        mProducePageBreakBorder = true;
        finishFormatting();

        if (removeViewIfEmpty())  {
            getParentFormatter().setBreakBefore(BreakType.PAGE);
        }

        applyContentSizeWithBreakInfo(true);
        popPartialFormatter();

        prepareCellBreakUserData(options);
        actions.push(wrap(new SimpleDelayedAction(getElement(),mCellBreakUserData, SimpleDelayedAction.VisitType.START)));


        return super.breakContainer(actions,options);
    }


    public int getCellIndex() {
        return mCellIndex;
    }

    /**
     * Null options are replaced by default options, so break user data is always created.
     */
    public void prepareCellBreakUserData(BreakContainerOptions options) {
        BreakContainerOptions usedOptions = options;
        if (usedOptions == null) {
            usedOptions = new BreakContainerOptions();
        }
        mCellBreakUserData = getBreakManager().createNamedBreakUserData(usedOptions);
    }

    protected boolean isAllowedPropagationOfContentSizeDecrementation() {
        return false;
    }

    /**
     * Grows the cell to fill maxViewSize. The growth is maxViewSize minus vertical margin, border
     * and padding, minus the content size increment (or the full content size when the increment
     * is 0). For example, max 100, MBP 10 and increment 60 give 30. CENTER then shifts children
     * and inner borders down by 15, LAST by 30, and STRETCH spreads 30 over them. A difference of
     * 0 or less changes nothing.
     */
    void extendSizeUpTo(int maxViewSize) {
        int verticalMBP = mDimension.getVerticalMarginBorderPadding(true);
        int contentSizeSubtrahend = getContentSizeIncrement();
        if (contentSizeSubtrahend == 0) {
            contentSizeSubtrahend = getContentSize();
        }
        int sizeDiff = maxViewSize - verticalMBP - contentSizeSubtrahend;

        if (sizeDiff > 0) {
            addContentSize(sizeDiff);
            updateViewDimensionProperties();

            // When a backup instance path exists, it is switched in for the adjustment and
            // restored in the finally block, even if an exception is thrown.
            InstancePathOperator pathOperator =null;
            if(mCurrentInstanceBackup!=null){
                pathOperator = new
                        InstancePathOperator(getCurrentInstancePath(),mCurrentInstanceBackup);
                pathOperator.useNewInstancePath();
            }
            try {
                // Inside an enclosing stretched cell, this cell stretches regardless of its own
                // alignment.
                Alignment va = getFormatter().isInStretchedCell() ? Alignment.STRETCH : mVerticalStretch;
                if (va == Alignment.CENTER || va == Alignment.LAST) {
                    if (va == Alignment.CENTER) {
                        sizeDiff /= 2;
                    }
                    BoxView<?> view = getView();
                    for (Iterator i = view.getChildren().iterator(); i.hasNext();) {
                        ParentedView v = (ParentedView)i.next();
                        v.setPosition(v.getLeft(), v.getTop() + sizeDiff);
                    }
                    getFormatter().getBoundariesRegister().shiftVertically(mFirstInnerBorder, mLastInnerBorder, sizeDiff);
                } else if (va == Alignment.STRETCH) {
                    // The view fills this set with the children it stretched, so only the borders
                    // belonging to those children are stretched.
                    HashSet<ParentedView> stretchedViews = new HashSet<ParentedView>();
                    getView().stretchChildrenVertically(stretchedViews, sizeDiff,mImages);
                    getFormatter().getBoundariesRegister().stretchVertically(mFirstInnerBorder, mLastInnerBorder, stretchedViews, sizeDiff);
                }
            }finally{
                if(pathOperator!=null) {
                    pathOperator.useOriginalInstancePath();
                }
            }
        }
    }

    /**
     * Images are remembered only when stretching can apply, so the map stays null for other cells.
     */
    protected void notifyImageAdded(ImageView image, ImageDimensionHandler dimensions) {
        super.notifyImageAdded(image, dimensions);
        if (getFormatter().isInStretchedCell()
                || mVerticalStretch == Alignment.STRETCH) {
            if (mImages == null) {
                mImages = new HashMap<ImageView, ImageDimensionHandler>();
            }
            mImages.put(image, dimensions);
        }
    }

    /**
     * Fixes the end of the inner border range. Until this runs, mLastInnerBorder is 0, so
     * extendSizeUpTo depends on it having run first.
     */
    void finishFormatting() {
        List<BoundaryCommand> boundaries = getFormatter().getBoundariesRegister().getBoundaries();
        mLastInnerBorder = boundaries == null ? 0 : boundaries.size();
        super.finishFormatting();
    }

    /**
     * Uses the view factory's cell-specific size cache instead of a general one.
     */
    protected Point accessSizeCache(int sizeX, int sizeY) {
        return getViewFactory().accessCellSizeCache(sizeX,sizeY);
    }


}
