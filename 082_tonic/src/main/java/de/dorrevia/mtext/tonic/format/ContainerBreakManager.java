package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BidiProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TextDirection;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflow;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.action.SimpleDelayedAction;
import de.dorrevia.mtext.tonic.format.container.ColumnMetrics;
import de.dorrevia.mtext.tonic.format.container.ColumnsBalancingManager;
import de.dorrevia.mtext.tonic.format.exception.SizeException;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.view.propgroup.ElementProperties;
import de.dorrevia.mtext.tonic.view.propgroup.FormattingProcessProperties;

import java.util.Stack;

/**
 * Handles the breaking of column aware containers: either the content
 * continues in the next column, or the container itself is broken,
 * truncated or rejected depending on the configured vertical overflow.
 */
public class ContainerBreakManager extends GeneralContainerBreakManager<AbstractPartialFormatterColumnAwareContainer> {

	/**
	 * Stays null until setOverflowHandling is called. With null, checkCanBreakContainer allows the
	 * break, and breakContainer truncates unless a manual page break is requested.
	 */
	private VerticalOverflow mOverflowHandling;

  ContainerBreakManager() {
		// nothing to do
	}

	public VerticalOverflow getOverflowHandling() {
		return mOverflowHandling;
	}

	public void setOverflowHandling(VerticalOverflow overflowHandling) {
		this.mOverflowHandling = overflowHandling;
	}

	/**
	 * Checks whether the container may be broken. Breaking is refused only if
	 * no next column can be used, no column balancing is in progress and the
	 * effective overflow handling is ERROR.
	 */
	@Override
  public boolean checkCanBreakContainer(boolean manualBreak, boolean moveCompletely) {
		AbstractPartialFormatterColumnAwareContainer partialFormatter = getPartialFormatter();
		ColumnMetrics columns = partialFormatter.getColumns();

		VerticalOverflow overflowHandling;
		// && binds tighter than ||, so ERROR is forced for rotated content not moved completely,
		// or for a complete move when nothing remains in a fixed height. Manual breaks are never
		// forced to ERROR.
		if (partialFormatter.isContentRotation() && !moveCompletely && !manualBreak
				||
				 moveCompletely && !manualBreak && partialFormatter.isNothingRemainsInFixedHeight())
			// rotated content or nothing remaining in a fixed height is always handled as error
			overflowHandling = VerticalOverflow.ERROR;
		else
			overflowHandling = mOverflowHandling;

		// DEFAULT allows the break before column balancing is even looked at.
		if (overflowHandling == VerticalOverflow.DEFAULT || columns.canUseNextColumn())
			// always allowed to break container when a next column can be used anyway ...
			return true;

		ColumnsBalancingManager balancing = partialFormatter.getColumnsBalancingManager();
		if (balancing.isColumnsBalancing()) {
			// try to balance the columns ...
			return true;
		}

		// Only ERROR refuses. GROW and the other values fall through to return true.
		if (overflowHandling == VerticalOverflow.ERROR) {
			partialFormatter.produceContainerBreakNotAllowed();
			// A manual break keeps its breaking size; only an automatic break gets the infinite
			// one.
			if (!manualBreak) {
				// set the breaking size to an infinite value
				partialFormatter.setInfiniteBreakingSize();
			}
			return false;
		}
		return true;
	}

	/**
	 * There are 2 possibilities to perform the break:<ul>
	 * <li>break to next column</li>
	 * <li>break container itself, or truncate it or fail, depending on the overflow handling</li>
	 * </ul>
	 */
	@Override
	public DOMVisitorResult breakContainer(Stack<DelayedAction> actions, BreakContainerOptions options) throws DOMVisitorException {
		AbstractPartialFormatterColumnAwareContainer partialFormatter = getPartialFormatter();
		// Unlike checkCanBreakContainer, the branches below use mOverflowHandling directly, not
		// the ERROR forced for rotated or fixed-height content.
		if (partialFormatter.shouldUseNextColumn(options)) {
			// mark the column break while the delayed actions run
			partialFormatter.setInColumnBreak(true);
			// The finally block resets the column break flag even if a delayed action throws.
			try {
				prepareChildAction(actions, options);
				getFormatter().runDelayedActions(actions, options);
			} finally {
				partialFormatter.setInColumnBreak(false);
			}
		}
		else {
			ColumnsBalancingManager balancing = partialFormatter.getColumnsBalancingManager();
			// Balancing is checked before any overflow handling. The SizeException carries the
			// size of the first broken column line.
			if (balancing.isColumnsBalancing()) {
				// we had to stop for balancing the container. Now throw an exception that the size is wrong
				throw new SizeException("Column height needs to be increased",
						balancing.getFirstColumnBrokenLineSize());
			}
			// A manual page break breaks the container even when the overflow handling is ERROR or
			// truncation.
			if (mOverflowHandling == VerticalOverflow.DEFAULT || mOverflowHandling == VerticalOverflow.GROW
					|| options.isManualPageBreak()) {
				// break the container itself
				partialFormatter.beforeContainerBreak(options);
				return super.breakContainer(actions, options);
			}
			else if (mOverflowHandling == VerticalOverflow.ERROR) {
				throw new DOMVisitorException(partialFormatter.produceContainerDoesNotFitException());
			}
			else {
				// truncate the container and skip the remaining siblings
				partialFormatter.setContainerTruncating(true);
				// Truncation stops the visit of the remaining siblings instead of breaking.
				return DOMVisitorResult.SKIP_SIBLINGS;
			}
		}
		// Only reached after a column break; the visit continues in the next column.
		return DOMVisitorResult.CONTINUE;
	}

	@Override
	protected void prepareChildAction(Stack<DelayedAction> actions, BreakContainerOptions options) {
		super.prepareChildAction(actions, options);

		AbstractPartialFormatterColumnAwareContainer containerFormatter = getPartialFormatter();
		// Keep together takes precedence over keep with previous and widow handling.
		boolean moveToNextPage = containerFormatter.isKeepTogether();

		TonicFormatter formatter = containerFormatter.getFormatter();
		boolean isColumnsBalancing = formatter.getNotesManager().isColumnsBalancing();

		// While the notes manager balances columns, keep together is ignored and only the
		// alternative break below is considered.
		if (moveToNextPage && !isColumnsBalancing) {
			// keep together: the element is reformatted as a whole
			containerFormatter.prepareReformattingActions(actions);
		}
		// keep with previous or widow handling
		else if ((options.isKeepWithPrevious() || options.isWidowHandled())
				&& (!formatter.getReformatManager().isEnabled() || options.isPartialFormattingBreak())) {
			// The alternative break is used only if the reformat manager is disabled or this is a
			// partial formatting break.
			containerFormatter.performAlternativeBreak(actions, options.getBrokenLineHeight());
		}

		// in any case, if we break we need to prepare numbering reset information if we have that
		containerFormatter.includeNumberingActionsIfAvailable(actions);
	}

	@Override
	protected void prepareElementAction(Stack<DelayedAction> actions, BreakContainerOptions options) {
		super.prepareElementAction(actions, options);
		// The start action is added only if no element action was provided for this break.
		if (!options.isElementActionProvided()) {
			DelayedAction startAction =  new SimpleDelayedAction(getPartialFormatter().getElement(),
					createNamedBreakUserData(options),
					SimpleDelayedAction.VisitType.START);
			actions.push(getPartialFormatter().wrap(startAction));
		}
	}

	@Override
	protected void updateBreakOptions(BreakContainerOptions options) {
		// the widow handling flag is reset on container level
		super.updateBreakOptions(options);
		// Cleared after super, so the parent container's break does not see this flag.
		if(options.isWidowHandled()) {
			options.setIsWidowHandled(false);
		}
	}

	@Override
	protected PropertyValues collectFormatterBreakData(BreakContainerOptions options) {
		PropertyValues values = super.collectFormatterBreakData(options);

		// keep the element type of the broken element
		values.put(ElementProperties.TYPE, options.getElementType());

		// when breaking in a partial formatting container element, we need to restart with this
		// when continue formatting rest of element
		if (options.isPartialFormattingContainerBreak()) {
			values.put(FormattingProcessProperties.PARTIAL_FORMATTING_CONTAINER_BREAK, true);
		}
		TextDirection textDirection = getPartialFormatter().getTextDirection();
		// Only an explicit direction is stored; null and AUTO leave the direction out of the break
		// data.
		if (textDirection != null && textDirection != TextDirection.AUTO) {
			values.put(BidiProperties.DIRECTION, textDirection);
		}
		return values;
	}
}
