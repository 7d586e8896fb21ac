/*
 * Formats a footnote body container on top of the generic container formatter. A break is refused
 * with a SizeException unless its vertical overflow is TRUNCATE. A fixed-height body resolves
 * overflow to TRUNCATE or ERROR. When the body does not fit, an ElementException with a
 * footnote-too-big message is built and passed to the global handler before it is returned.
 * popPartialFormatter records the view's child count, and removeEmptyBoxIfNeeded compares against
 * it to drop the view and border box when no children were added.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.ElementException;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflow;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.exception.SizeException;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;
import de.dorrevia.mtext.tonic.view.ContainerView;

import java.util.Map;
import java.util.Stack;

public class PartialFormatterFootnoteContainer extends PartialFormatterContainer {
	/**
	 * Child count of the view taken when this formatter is popped; it stays 0 until then.
	 */
	private int mInitialViewCount;
	
	public PartialFormatterFootnoteContainer(TonicFormatter formatter, AbstractPartialFormatter parentFormatter, AbstractContainer container, DimensionsContainer dimensions, Map userData, ContainerView containerView) throws FormatterException {
		super(formatter, parentFormatter, container, dimensions, userData, containerView);
	}

	@Override
	public DOMVisitorResult breakContainer(Stack<DelayedAction> actions, BreakContainerOptions options) throws DOMVisitorException {
		// Any value other than TRUNCATE, null included, throws instead of breaking.
		if (getVerticalOverflow() != VerticalOverflow.TRUNCATE) {
			throw new SizeException("FootnoteBody break needed.");
		} else {
			return super.breakContainer(actions, options);
		}
	}

	@Override
	protected VerticalOverflow getOverflowHandling() {
		if (isFixedHeight()) {
			// For fixed height, every value other than TRUNCATE becomes ERROR, without consulting
			// the parent container as the superclass does.
			return getVerticalOverflow() == VerticalOverflow.TRUNCATE ? VerticalOverflow.TRUNCATE : VerticalOverflow.ERROR;
		}
		return super.getOverflowHandling();
	}

	@Override
	protected ElementException produceContainerDoesNotFitException() {
		AbstractElement element = getElement();
		ElementException elementException = new ElementException(element, FormatterMessagesService.Instance.get().footnoteTooBig(element.getLogId()));
		ElementException.globalHandler(elementException);
		return elementException;
	}

	@Override
	void popPartialFormatter() {
		mInitialViewCount = getView().getChildCount();
		super.popPartialFormatter();
	}

	@Override
	public boolean removeEmptyBoxIfNeeded() {
		// An unchanged child count means nothing was added since the pop. Before any pop the
		// snapshot is 0, so the view is removed only if it has no children.
		if (getView().getChildCount() == mInitialViewCount) {
			removeFormattedViewAndBorderBox();
			return true;
		}
		return false;
	}
}
