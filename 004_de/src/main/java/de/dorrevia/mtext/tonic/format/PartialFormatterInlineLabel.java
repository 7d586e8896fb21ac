package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.InlineLabelContainer;
import de.dorrevia.mtext.tonic.dom.InlineLabelPosition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflow;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.numbering.NumberingRegister;
import de.dorrevia.mtext.tonic.format.numbering.NumberingTree;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.ImageBoxView;
import de.dorrevia.mtext.tonic.view.InlineFieldView;
import de.dorrevia.mtext.tonic.view.ParentedView;

import java.util.Map;

/**
 * Formatter for containers of inline fields labels.
 *
 * The formatter adds the size of the formatted label to the parent formatter and,
 * for labels positioned above the field, moves the label view and the following
 * content accordingly.
 */
public class PartialFormatterInlineLabel extends AbstractPartialFormatterContainer<InlineLabelContainer, ContainerView,
        PartialFormatterInlineField> {
    private NumberingRegister mNumberingRegister;

    private static final String NAME = "PFInlineFieldLabel";

    /**
     * @param formatter       formatter instance behind the formatter
     * @param parentFormatter parent formatter to check for available space
     * @param dimensions      dimensions of the formatter */
    public PartialFormatterInlineLabel(TonicFormatter formatter,
                                       PartialFormatterInlineField parentFormatter, InlineLabelContainer container,
                                       DimensionsContainer dimensions, Map userData, ContainerView containerView)
            throws FormatterException {
        super(formatter, parentFormatter, container, containerView, dimensions, userData);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * The label size is handed to the parent before this formatter is popped. The tab stops of the
     * inline field are reset when the label ends.
     */
    @Override
    public DOMVisitorResult visitInlineLabelContainerEnd(InlineLabelContainer element,
                                                         DOMVisitorResult currentResult)
            throws DOMVisitorException {
        // collect the size of formatted label line(s) so they can be added to the parent
        getParentFormatter().addContentSize(getTotalSizeIncrement());
        // finish internal container formatting
        popPartialFormatter();
        // reset tab key related data from the main formatter
        getFormatter().setInlineCombFieldTabStops(null);

        // handle the label if it is above the field
        if (InlineLabelPosition.ABOVE.equals(element.getStyle().getPosition())) {
            // get reference to the inline field view for position calculation
            int childInlineFieldViewIdx = 0;
            // Only the first InlineFieldView child is used. If none exists, the label and its
            // siblings keep their positions.
            InlineFieldView inlineFieldView = null;
            ImageBoxView boxView = getParentFormatter().getView();
            for (ParentedView child : boxView.getChildren()) {
                if (child instanceof InlineFieldView) {
                    childInlineFieldViewIdx = boxView.getChildIndex(child);
                    inlineFieldView = (InlineFieldView) child;
                    break;
                }
            }
            if (inlineFieldView != null) {
                // move the inline label view to the position of the inline field view
                ContainerView inlineLabelView = getView();
                // Measured before the label is moved, because afterwards both tops are equal and
                // the distance would be 0.
                int dist = inlineFieldView.getTop() - inlineLabelView.getTop();
                inlineLabelView.setPosition(inlineFieldView.getPosition());
                // Shifts all boundaries from the last border onward by the same distance as the
                // label.
                getFormatter().getBoundariesRegister().shiftVertically(mLastBorder, Integer.MAX_VALUE, dist);
                // move to correct index
                int childIndex = boxView.getChildIndex(inlineLabelView);
                boxView.removeChild(childIndex);
                // Reinserted at the field's index, so the label comes before the field and the
                // field's index grows by one.
                boxView.addChild(childInlineFieldViewIdx, inlineLabelView);
                // adjust position for all children starting from the inline field view
                for (int i = boxView.getChildIndex(inlineFieldView);
                     i < boxView.getChildCount(); i++) {
                    // The loop starts at the field's new index, so the label keeps the field's
                    // former top. The field and every later child move down by the label height.
                    ParentedView child = boxView.getChild(i);
                    child.setPosition(child.getPosition().translate(0, inlineLabelView.getHeight()));
                }
                // register the above label height with the parent formatter
                getParentFormatter().addAboveLabelContentSizeIncrement(inlineLabelView.getHeight());
            }
        }
        return super.visitInlineLabelContainerEnd(element, currentResult);
    }

    /**
     * Breaking is never allowed inside an inline label, whatever the arguments are.
     */
    @Override
    public boolean checkCanBreakContainer(boolean manualBreak, boolean moveCompletely, boolean isLastLine,
                                          boolean pageContentDetected) {
        // in any case within an inline label breaking is not allowed
        return false;
    }

    /**
     * Returns the method how to handle the overflow for this container.
     */
    @Override
    protected VerticalOverflow getOverflowHandling() {
        // the inline field label does not support an overflow setting
        return VerticalOverflow.ERROR;
    }

    /**
     * Returns the numbering register of this formatter.
     * If it is not already available a new instance is created.
     *
     * @return the numbering register for this formatter.
     */
    @Override
    NumberingRegister getOrCreateNumberingRegister() {
        // Created lazily on first use, then reused for the lifetime of this formatter.
        if (mNumberingRegister == null) {
            mNumberingRegister = new NumberingRegister();
        }
        return mNumberingRegister;
    }

    /**
     * Inline labels have no numbering tree, so {@code null} is returned.
     */
    @Override
    NumberingTree getNumberingTree(NumberingRef numberingRef) {
        // Callers must handle null for inline labels.
        return null;
    }
}
