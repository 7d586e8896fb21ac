/*
 * Formats one column of a multi-column container as the child of a column-aware parent formatter.
 * When the column finishes, its content size, alternative breaks and reformat info are handed to
 * the parent. Finishing happens on a container end, a static container end or a break, and each
 * case then pops this formatter. Popping also passes the spacing after the last element to the
 * parent. Numbering data, the flushed-size state and empty-box removal are delegated to the
 * parent, and size decrements are also reported to it under this column's index.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflow;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.format.numbering.NumberingRegister;
import de.dorrevia.mtext.tonic.format.numbering.NumberingTree;
import de.dorrevia.mtext.tonic.view.ColumnView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;

import java.util.Map;
import java.util.Stack;

public class PartialFormatterColumn<E extends AbstractContainer<?, ?, ?>>
        extends AbstractPartialFormatterContainer<E, ColumnView, AbstractPartialFormatterColumnAwareContainer> {

    static final String NAME = "PFColumn";

    /**
     * Position of this column within the parent; used to report height decrements for the right
     * column.
     */
    final private int mColumnIndex;

    /**
     * Before the parent breaks, this manager clears the provided-element-action flag. If the view
     * is valid, it also hands the column's keep-with-next to the parent. Keep-with-previous
     * follows the content flow's keep-with-next-element state.
     */
    private static class ColumnBreakManager extends GeneralContainerBreakManager<PartialFormatterColumn> {


        @Override
        protected void cleanOptionsBeforeParentBreak(BreakContainerOptions options) {
            options.setIsElementActionProvided(false);

            final PartialFormatterColumn formatter = (PartialFormatterColumn) getPartialFormatter();
            if (formatter.isValidView()) {
                formatter.updateParentKeepWithNext(formatter.isKeepWithNext());
            }
        }

        @Override
        protected void updateBreakOptions(BreakContainerOptions options) {
            options.setKeepWithPrevious(
                    getPartialFormatter().getContentFlowHelper().isKeepWithNextElementEnabled() );
        }

    }


    public PartialFormatterColumn(TonicFormatter formatter,
            AbstractPartialFormatterColumnAwareContainer parentFormatter,
            E element, ColumnView view, DimensionsContainer dimensions,
            Map elementUserData, int columnIndex) throws FormatterException {
        super(formatter, parentFormatter, element, view, dimensions, elementUserData);
        mColumnIndex = columnIndex;
    }

    /**
     * Besides reducing its own size, the column reduces the parent's record of its real height by
     * the same value.
     */
    @Override
    void decrementContentSize(int value) {
        super.decrementContentSize(value);
        AbstractPartialFormatterColumnAwareContainer parentFormatter = (AbstractPartialFormatterColumnAwareContainer)getParentFormatter();
        parentFormatter.decrementRealColumnHeight(mColumnIndex, value);
    }

    /**
     * Without a parent there is no content before; otherwise the parent decides.
     */
    protected boolean initContentBefore(AbstractPartialFormatterColumnAwareContainer parentFormatter) {
        return (parentFormatter == null ? false : parentFormatter.hasContentBefore());
    }

    protected BreakManager createBreakManager() {
        return new ColumnBreakManager();
    }

    @Override
    public DOMVisitorResult breakContainer(Stack<DelayedAction> actions, BreakContainerOptions options)
            throws DOMVisitorException {
        // Hands size and break data to the parent and pops this formatter before the generic break
        // handling runs.
        finishColumn();
        return super.breakContainer(actions, options);
    }


    public DOMVisitorResult visitContainerEnd(AbstractContainer element, DOMVisitorResult currentResult)
            throws DOMVisitorException {
        finishColumn();

        // implicitly handle break information
        BreakType breakAfter = getContentFlowHelper().getBreakBeforeFollowingElement();
        if (breakAfter != null  && breakAfter.isPageBreak()) {
            ((AbstractPartialFormatterColumnAwareContainer)getParentFormatter()).getContentFlowHelper()
                .setMaxBreakBeforeFollowingElement(breakAfter);
        }

        // The end event is forwarded so that the column-aware parent closes the container itself.
        return ((AbstractPartialFormatterColumnAwareContainer)getParentFormatter())
                .visitContainerEnd(element, currentResult);
    }

    public DOMVisitorResult visitStaticContainerEnd(StaticContainer element, DOMVisitorResult currentResult)
            throws DOMVisitorException {
        finishColumn();
        return ((AbstractPartialFormatterColumnAwareContainer)getParentFormatter())
                .visitStaticContainerEnd(element, currentResult);
    }

    private void finishColumn() {
        AbstractPartialFormatterColumnAwareContainer parentFormatter = (AbstractPartialFormatterColumnAwareContainer)getParentFormatter();

        // Size, alternative breaks and reformat info must reach the parent before the pop below.
        parentFormatter.addContentSize(getContentSizeIncrement());
        parentFormatter.addAlternativeBreaks(getAlternativeBreakInfo());
        parentFormatter.addChildReformat(getReformattingInfo());

        popPartialFormatter();
    }

    @Override
    void popPartialFormatter() {
        AbstractPartialFormatterColumnAwareContainer parentFormatter = (AbstractPartialFormatterColumnAwareContainer)getParentFormatter();
        // The spacing after the last element is passed up, so the parent knows how much trailing
        // space this column leaves.
        parentFormatter.setLastSpacingInColumn(mSpacing.getSpaceDistance(getSpaceAfter()));
        super.popPartialFormatter();
    }

    public boolean isContentSizeFlushed() {
        return ((AbstractPartialFormatterColumnAwareContainer)getParentFormatter()).isContentSizeFlushed();
    }

    public String getName() {
        return NAME;
    }

    protected boolean isAllowedPropagationOfContentSizeDecrementation() {
        return false;
    }

    /**
     * Besides the base handling, the column view is flagged as broken by a DOM style.
     */
    public void domStyleColumnBreak() {
        super.domStyleColumnBreak();
        ViewPropertiesHandler.setDomStyleBreak(getView());
    }


    protected boolean isOnlyViewOnCurrentPage() {
        return false;
    }

    protected VerticalOverflow getOverflowHandling() {
        return VerticalOverflow.DEFAULT;
    }

    NumberingRegister getOrCreateNumberingRegister() {
        return ((AbstractPartialFormatterColumnAwareContainer)getParentFormatter()).getOrCreateNumberingRegister();
    }



    NumberingTree getNumberingTree(NumberingRef numberingRef) {
        return (((AbstractPartialFormatterColumnAwareContainer)getParentFormatter()).getNumberingTree(numberingRef));
    }

    public boolean removeEmptyBoxIfNeeded() {
        // While the parent is in a column break, no box is removed; otherwise the decision is left
        // to the parent.
        if (((AbstractPartialFormatterColumnAwareContainer)getParentFormatter()).isInColumnBreak()) {
            return false;
        }
        return ((AbstractPartialFormatterColumnAwareContainer)getParentFormatter()).removeEmptyBoxIfNeeded();
    }

    @Override
    protected boolean canTruncateParagraphs() {
        return false;
    }


}
