/*
 * Formats the label container of an inline field under a PartialFormatterInlineField parent. At
 * the label's end it adds its size increment to the parent, pops itself and clears the comb-field
 * tab stops. For a label positioned ABOVE, it moves the label view to the field view's position
 * and shifts the boundaries. It then places the label before the field in the parent's box view
 * and moves the field and later views down by the label height, reporting that height to the
 * parent. Labels never allow a container break and treat overflow as ERROR. Each label keeps its
 * own numbering register and has no numbering tree.
 */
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

public class PartialFormatterInlineLabel extends AbstractPartialFormatterContainer<InlineLabelContainer, ContainerView, PartialFormatterInlineField> {

	private static final String NAME = "PFInlineFieldLabel";

	/**
	 * Created on first request by getOrCreateNumberingRegister and held only by this label
	 * formatter.
	 */
	private NumberingRegister mNumberingRegister;
	

	public PartialFormatterInlineLabel(TonicFormatter formatter, PartialFormatterInlineField parentFormatter, InlineLabelContainer container, DimensionsContainer dimensions, Map userData, ContainerView containerView) throws FormatterException {
		super(formatter, parentFormatter, container, containerView, dimensions, userData);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public DOMVisitorResult visitInlineLabelContainerEnd(InlineLabelContainer element, DOMVisitorResult currentResult) throws DOMVisitorException {
		getParentFormatter().addContentSize(getTotalSizeIncrement());
		popPartialFormatter();
		getFormatter().setInlineCombFieldTabStops(null);
		// Label above the inline field: move it to the field's position and shift the following views down
		if (InlineLabelPosition.ABOVE.equals(element.getStyle().getPosition())) {
			// Index of the first InlineFieldView child. If there is none, inlineFieldView stays
			// null and the whole move is skipped.
			int childInlineFieldViewIdx = 0; 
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
				ContainerView inlineLabelView = this.getView();
				// With the field top at 100 and the label top at 140, dist is -40, and boundaries
				// from mLastBorder upward are shifted by -40.
				int dist = inlineFieldView.getTop() - inlineLabelView.getTop();
				inlineLabelView.setPosition(inlineFieldView.getPosition());
				getFormatter().getBoundariesRegister().shiftVertically(mLastBorder, Integer.MAX_VALUE, dist);
				// Move the label view in front of the inline field view
				int childIndex = boxView.getChildIndex(inlineLabelView);
				boxView.removeChild(childIndex);
				boxView.addChild(childInlineFieldViewIdx, inlineLabelView);
				// The start index is read again after the reinsertion, so the loop moves the field
				// and every child after it down by the label height.
				for (int i = boxView.getChildIndex(inlineFieldView); i < boxView.getChildCount(); i++) {
					ParentedView child = boxView.getChild(i);
					child.setPosition(child.getPosition().translate(0, inlineLabelView.getHeight()));
				}
				getParentFormatter().addAboveLabelContentSizeIncrement(inlineLabelView.getHeight());
			}
		}
		return super.visitInlineLabelContainerEnd(element, currentResult);
	}

	@Override
	public boolean checkCanBreakContainer(boolean manualBreak, boolean moveCompletely, boolean isLastLine, boolean pageContentDetected) {
		// An inline label is never broken across containers, whatever the arguments.
		return false;
	}

	@Override
	protected VerticalOverflow getOverflowHandling() {
		return VerticalOverflow.ERROR;
	}

	@Override
	NumberingRegister getOrCreateNumberingRegister() {
		if (mNumberingRegister == null) {
			mNumberingRegister = new NumberingRegister();
		}
		return mNumberingRegister;
	}

	@Override
	NumberingTree getNumberingTree(NumberingRef numberingRef) {
		// Inline labels provide no numbering tree for any reference.
		return null;
	}

}
