package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.OptionalContainer;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BidiProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ColumnProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnsDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TextDirection;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.action.UpdateNumberingAction;
import de.dorrevia.mtext.tonic.format.action.alternative.AbstractAlternativeBreakInfoContainer;
import de.dorrevia.mtext.tonic.format.action.alternative.AlternativeBreakInfoContainer;
import de.dorrevia.mtext.tonic.format.action.reformat.ContainerReformat;
import de.dorrevia.mtext.tonic.format.container.ColumnMetrics;
import de.dorrevia.mtext.tonic.format.container.ColumnsBalancingManager;
import de.dorrevia.mtext.tonic.format.container.ColumnsDefinitionCorrection;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.format.numbering.NumberingRegister;
import de.dorrevia.mtext.tonic.format.numbering.NumberingTree;
import de.dorrevia.mtext.tonic.view.ColumnView;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.Map;
import java.util.Stack;

/**
 * Base class of the partial formatters of containers whose content may flow through several
 * columns (plain, static and optional containers).
 * <p>
 * The columns come from the container style's columns definition, corrected to the available
 * width. A container with more than one column formats each column with a
 * {@link PartialFormatterColumn} pushed on top of it; a break inside a column continues in the
 * next column as long as one is left ({@link ContainerBreakManager}), and the container's height
 * is that of its highest column. A container with a single column formats its children itself.
 * <p>
 * The container also owns the numbering register of the numberings defined in it, and ends its
 * formatting when the end event of its element arrives: the content size goes to the parent
 * formatter together with the alternative break and reformat information, and the formatter is
 * popped.
 */
public abstract class AbstractPartialFormatterColumnAwareContainer<E extends AbstractContainer>
        extends AbstractPartialFormatterContainer<E, ContainerView, AbstractPartialFormatter> {

    /** the name of the container partial formatters, the key of their break data */
    static final String NAME = "PFContainer";

    /** the columns of the container and their content sizes */
    private final ColumnMetrics mColumns;

    /** the state of the balancing of the columns */
    private final ColumnsBalancingManager mColumnsBalancingManager;

    /** the numberings defined in this container, created on first use */
    private NumberingRegister mNumberingRegister;

    /** set while a break continues the content in the next column */
    private boolean mInColumnBreak;

    /** set as soon as the first column formatter is pushed */
    private boolean mColumnsStarted;

    /** the content size of the container above the columns */
    private int mColumnsTop;

    public AbstractPartialFormatterColumnAwareContainer(TonicFormatter formatter, AbstractPartialFormatter parentFormatter,
            E element, DimensionsContainer dimensions, Map userData, ContainerView view) throws FormatterException {
        super(formatter, parentFormatter, element, view, dimensions, userData);
        ((ContainerBreakManager) getBreakManager()).setOverflowHandling(getOverflowHandling());

        ColumnsDefinition columnsDefinition = null;
        Style<?> style = element.getStyle();
        if (style.isPropertyGroupSupported(ColumnProperties.ID)) {
            columnsDefinition = style.getProperty(ColumnProperties.COLUMNS_DEFINITION);
        }
        mColumns = new ColumnMetrics(new ColumnsDefinitionCorrection(columnsDefinition, getBreakingWidth()).runCorrection());
        mColumnsBalancingManager = new ColumnsBalancingManager(mColumns, false);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected BreakManager createBreakManager() {
        return new ContainerBreakManager();
    }

    /**
     * @return the columns of this container
     */
    public ColumnMetrics getColumns() {
        return mColumns;
    }

    public ColumnsBalancingManager getColumnsBalancingManager() {
        return mColumnsBalancingManager;
    }

    @Override
    protected boolean isMultiColumn() {
        return mColumns.getColumnCount() > 1;
    }

    public boolean isInColumnBreak() {
        return mInColumnBreak;
    }

    void setInColumnBreak(boolean inColumnBreak) {
        mInColumnBreak = inColumnBreak;
    }

    /**
     * The text direction of the container: the one handed on by a break, else the one of the
     * style, or {@code null} if none is set.
     */
    TextDirection getTextDirection() {
        TextDirection direction = getLocalProperty(BidiProperties.DIRECTION);
        if (direction == null && getElement().getStyle().isPropertyGroupSupported(BidiProperties.ID)) {
            direction = (TextDirection) getElement().getStyle().getProperty(BidiProperties.DIRECTION);
        }
        return direction;
    }

    /**
     * After the break flags of the container are applied, a container with several columns starts
     * formatting in its first column.
     */
    @Override
    protected void contentFlowPropertiesBefore() throws DOMVisitorException {
        super.contentFlowPropertiesBefore();
        // a break before the container has already moved it to another page
        if (isMultiColumn() && !mColumnsStarted && getFormatter().peekPartialFormatter() == this && isValidView()) {
            mColumnsTop = getContentSize();
            mColumnsStarted = true;
            startColumn();
        }
    }

    /**
     * Creates the view and the partial formatter of the active column and makes it the current
     * formatter.
     */
    private void startColumn() throws DOMVisitorException {
        ColumnView columnView = getViewFactory().appendColumn(getView(), getElement());
        Point position = Point.valueOf(mDimension.getHorizontalBorderPadding(false) + mColumns.getColumnXPositionOffset(),
                mDimension.getVerticalBorderPadding(false) + mColumnsTop);
        DimensionsContainer dimensions = new DimensionsContainer(position, mColumns.getColumnWidth(),
                getBreakingSize() - mColumnsTop);
        try {
            PartialFormatterColumn column = new PartialFormatterColumn(getFormatter(), this, getElement(), columnView,
                    dimensions, null, mColumns.getActiveColumnIndex());
            pushPartialFormatter(column);
        } catch (FormatterException e) {
            throw new DOMVisitorException(e);
        }
    }

    /**
     * Tells whether a break continues in the next column. This is the case for every break but a
     * page break, as long as a next column is left; the next column is then started, and the height
     * of the line that was broken is recorded for the balancing of the columns.
     */
    boolean shouldUseNextColumn(BreakContainerOptions options) throws DOMVisitorException {
        if (!mColumnsStarted || options.isManualPageBreak() || !mColumns.useNextColumn()) {
            return false;
        }
        mColumnsBalancingManager.setColumnBrokenLineSize(options.getBrokenLineHeight());
        startColumn();
        return true;
    }

    /**
     * The content of a column goes to the active column; the container is as high as its highest
     * column.
     */
    @Override
    void addContentSize(int value) {
        if (mColumnsStarted) {
            mColumns.addContentSize(value);
            setContentSize(mColumnsTop + mColumns.getMaxContentSize());
        } else {
            super.addContentSize(value);
        }
    }

    void decrementRealColumnHeight(int columnIndex, int value) {
        mColumns.decrementRealColumnHeight(columnIndex, value);
    }

    void setLastSpacingInColumn(int spacing) {
        mColumns.setActiveColumnSpaceAfter(spacing);
    }

    @Override
    NumberingRegister getOrCreateNumberingRegister() {
        if (mNumberingRegister == null) {
            mNumberingRegister = new NumberingRegister();
        }
        return mNumberingRegister;
    }

    /**
     * The numbering is looked up in this container first, then in the enclosing containers.
     */
    @Override
    NumberingTree getNumberingTree(NumberingRef numberingRef) {
        NumberingTree result = mNumberingRegister == null ? null : mNumberingRegister.get(numberingRef);
        for (AbstractPartialFormatter parent = getParentFormatter(); result == null && parent != null;
                parent = parent.getParentFormatter()) {
            if (parent instanceof AbstractPartialFormatterContainer) {
                return ((AbstractPartialFormatterContainer) parent).getNumberingTree(numberingRef);
            }
        }
        return result;
    }

    /**
     * Adds an action that hands the numberings of this container on to the formatter that
     * continues the container after a break.
     */
    public void includeNumberingActionsIfAvailable(Stack<DelayedAction> actions) {
        if (mNumberingRegister != null && !mNumberingRegister.values().isEmpty()) {
            actions.push(new UpdateNumberingAction(mNumberingRegister));
        }
    }

    /**
     * The container is broken: its part on the current page goes to the parent formatter, and the
     * formatter is popped.
     */
    void beforeContainerBreak(BreakContainerOptions options) {
        addElementReformat(new ContainerReformat(getElement(), this, getCurrentInstanceBackup(), getReformattingInfo(), false));
        addAllContentSizeIncrementToParent();
        popPartialFormatter();
        contentFlowIntegrityCheckOnBreak(options);
    }

    /**
     * A region formatter is pushed by its page for each container it takes, so it is popped again
     * together with the container.
     */
    @Override
    void popPartialFormatter() {
        super.popPartialFormatter();
        if (getParentFormatter() instanceof AbstractPartialFormatterRegion) {
            ((AbstractPartialFormatterRegion) getParentFormatter()).popPartialFormatter();
        }
    }

    @Override
    public DOMVisitorResult visitContainerEnd(AbstractContainer element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return element == getElement() ? containerEnd() : currentResult;
    }

    @Override
    public DOMVisitorResult visitStaticContainerEnd(StaticContainer element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return element == getElement() ? containerEnd() : currentResult;
    }

    @Override
    public DOMVisitorResult visitOptionalContainerEnd(OptionalContainer element, DOMVisitorResult currentResult) throws DOMVisitorException {
        return element == getElement() ? containerEnd() : currentResult;
    }

    /**
     * Finishes the container at the end of its element.
     */
    private DOMVisitorResult containerEnd() throws DOMVisitorException {
        DOMVisitorResult fixedHeightResult = checkFixedHeightFits();
        if (fixedHeightResult != null) {
            return fixedHeightResult;
        }
        applyTruncation();

        AbstractAlternativeBreakInfoContainer altBreakInfo = new AlternativeBreakInfoContainer(getElement(),
                isKeepTogether(), isKeepAlternativeBreakWithPrevious(), this);
        altBreakInfo.setInnerAlternativeBreakInfo(getAlternativeBreakInfo());
        getParentFormatter().addContentSize(getContentSizeIncrement(), altBreakInfo);
        addElementReformat(new ContainerReformat(getElement(), this, getCurrentInstanceBackup(), getReformattingInfo(), true));

        contentFlowPropertiesAfter();
        popPartialFormatter();
        return DOMVisitorResult.CONTINUE;
    }
}
