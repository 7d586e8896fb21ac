/*
 * Formats a generic container as a DOM visitor, adding its trailing space-after at the end and
 * replaying stored page breaks when the view stays empty. Once a nested container or table starts,
 * events are accepted only for direct children of this container. The constructor and
 * finishFormatting set and clear the notes manager's "columns container processed" flag for
 * multi-column containers. breakContainer first tries a column reformat when multi-column
 * footnotes are registered. Otherwise, on a forced page break, it tells the nearest page formatter
 * to keep an empty page before delegating to the superclass.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.EndnoteContainer;
import de.dorrevia.mtext.tonic.dom.FootnoteContainer;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflow;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.action.SimpleDelayedAction;
import de.dorrevia.mtext.tonic.format.action.reformat.ElementReformat;
import de.dorrevia.mtext.tonic.format.command.line.CommandList;
import de.dorrevia.mtext.tonic.format.command.line.FootnoteBodyCommand;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.format.partial.ReformatManager;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.ViewFactory;

import java.util.Map;
import java.util.Stack;

/**
 * A partial formatter to handle arbitrary containers.
 */
public class PartialFormatterContainer extends AbstractPartialFormatterColumnAwareContainer<AbstractContainer> {
	/**
	 * Once true, isMyChild accepts only elements whose parent content element is this container.
	 * It is set by setIgnorableEvents and never reset here.
	 */
	private boolean mIgnorableEvents;
	
	public PartialFormatterContainer(TonicFormatter formatter, AbstractPartialFormatter parentFormatter, 
			AbstractContainer container, DimensionsContainer dimensions, Map userData, ContainerView containerView) throws FormatterException {
		super(formatter, parentFormatter, container, dimensions, userData, containerView);
		// Marks the start of a multi-column container in the notes manager; finishFormatting
		// clears the flag again with false.
		updateColumnsFlagIfNeeded(true);
	}

	@Override
	public DOMVisitorResult visitContainerEnd(AbstractContainer element, DOMVisitorResult currentResult) throws DOMVisitorException {
		// End events of nested containers pass the current result through unchanged, so only this
		// formatter's own element is finished here.
		if (element != getElement()) {
			return currentResult;
		}
		// Space-after is added to the content size before the superclass finishes the container,
		// so it counts toward the finished size.
		handleLastSpacingAfter();
		DOMVisitorResult result = super.visitContainerEnd(element, currentResult);
		ReformatManager reformatManager = getFormatter().getReformatManager();
		// With partial reformatting on and no content in this view, each page break recorded for
		// this view id is consumed and replayed as a break of the parent container. For example,
		// two stored infos lead to two parent breakContainer calls, and an ABORT from any of them
		// aborts at once.
		if (reformatManager.isEnabled() && isViewEmpty()) {
			String gid = ViewFactory.makeViewId(element, getCurrentInstance());
			while (reformatManager.popPageBreakInfoFor(gid) != null) {
				Stack<DelayedAction> actions = new Stack<>();
				BreakContainerOptions options = new BreakContainerOptions();
				options.setPartialFormattingContainerBreak();
				if (getParentFormatter().breakContainer(actions, options) == DOMVisitorResult.ABORT) {
					return DOMVisitorResult.ABORT;
				}
			}
		}
		return result;
	}

	@Override
	public DOMVisitorResult visitParStart(Par element, Map userData) throws DOMVisitorException {
		if (!isMyChild(element)) {
			return DOMVisitorResult.SKIP_CHILDREN;
		}
		return super.visitParStart(element, userData);
	}

	/**
	 * While mIgnorableEvents is false every element counts as a child, so nothing is skipped.
	 */
	protected boolean isMyChild(ContentElement element) {
		return !mIgnorableEvents || 
			element.getParentContentElement() == this.getElement();
	}
	
	/**
	 * Endnote and footnote containers never switch filtering on, so events for their nested
	 * content keep reaching this formatter.
	 */
	protected void setIgnorableEvents() {
		if (!mIgnorableEvents) {
			final AbstractContainer element = this.getElement();
			if (element instanceof EndnoteContainer || element instanceof FootnoteContainer) {
				return;
			}
			mIgnorableEvents = true;
		}
	}

	@Override
	public DOMVisitorResult visitContainerStart(AbstractContainer element, Map userData) throws DOMVisitorException {
		if (!isMyChild(element)) {
			return DOMVisitorResult.SKIP_CHILDREN;
		}
		// The child check runs before the flag is set, so the first nested container is itself
		// checked with filtering still off.
		setIgnorableEvents();
		return super.visitContainerStart(element, userData);
	}

	@Override
	public DOMVisitorResult visitTableStart(Table element, Map userData) throws DOMVisitorException {
		if (!isMyChild(element)) {
			return DOMVisitorResult.SKIP_CHILDREN;
		}
		setIgnorableEvents();
		return super.visitTableStart(element, userData);
	}

	@Override
	public DOMVisitorResult visitImageStart(Image element, Map userData) throws DOMVisitorException {
		if (!isMyChild(element)) {
			return DOMVisitorResult.SKIP_CHILDREN;
		}
		return super.visitImageStart(element, userData);
	}

	@Override
	public DOMVisitorResult visitNumberingStart(Numbering element, Map userData) throws DOMVisitorException {
		if (!isMyChild(element)) {
			return DOMVisitorResult.SKIP_CHILDREN;
		}
		return super.visitNumberingStart(element, userData);
	}

	@Override
	public DOMVisitorResult visitNoteStart(Note element, Map userData) throws DOMVisitorException {
		if (!isMyChild(element)) {
			return DOMVisitorResult.SKIP_CHILDREN;
		}
		return super.visitNoteStart(element, userData);
	}

	private void handleLastSpacingAfter() {
		// Adds at most the remaining room: with a space-after of 10 and a remaining size of 6,
		// only 6 is added; with a remaining size of 0 or less, nothing is added.
		int spaceAfterDistance = mSpacing.getSpaceDistance(getSpaceAfter());
		if (spaceAfterDistance > 0) {
			int remainingSize = getRemainingSize() - getAdditionalHeight();
			if (remainingSize >= spaceAfterDistance) {
				this.addContentSize(spaceAfterDistance);
			} else if (remainingSize > 0) {
				this.addContentSize(remainingSize);
			}
		}
	}

	@Override
	public DOMVisitorResult breakContainer(Stack<DelayedAction> actions, BreakContainerOptions options) throws DOMVisitorException {
		if (isColumnsWithFootnotesReformatted(actions, options)) {
			return DOMVisitorResult.CONTINUE;
		}
		// Walks up the parent chain and flags only the nearest PartialFormatterPage.
		if (options.isForcedPageBreak()) {
			for (AbstractPartialFormatter parentFormatter = getParentFormatter();
			     parentFormatter != null;
			     parentFormatter = parentFormatter.getParentFormatter() ) {
				if (parentFormatter instanceof PartialFormatterPage) {
					((PartialFormatterPage) parentFormatter).setKeepEmptyPage(true);
					break;
				}
			}
		}
		return super.breakContainer(actions, options);
	}
	
	private boolean isColumnsWithFootnotesReformatted(Stack<DelayedAction> actions, BreakContainerOptions options) throws DOMVisitorException {
		// The reformat runs only for multi-column containers with a registered footnote, and not
		// while columns are being balanced.
		if (areUnresolvedColumnsWithFootnotes() && !getNotesManager().isColumnsBalancing()) {
			setIgnorableEvents();
			// Pending actions are dropped so that the actions rebuilt from the reformat items
			// replace them.
			actions.clear();
			options.setIsColumnReformatting(true);
			final Stack<ElementReformat> reformattingItems = this.getReformattingInfo();
			options.setManualPageBreak();
			// Items are popped from the stack, so the most recently recorded one performs first.
			while (!reformattingItems.isEmpty()) {
				ElementReformat reformatItem = reformattingItems.pop();
				reformatItem.perform(actions, options);
			}
			includeNumberingActionsIfAvailable(actions);
			Map breakUserData = this.getBreakManager().createNamedBreakUserData(options);
			// A start visit of this container is pushed last, on top of the rebuilt actions,
			// carrying the named-break user data.
			actions.push(wrap(new SimpleDelayedAction(this.getElement(), breakUserData, SimpleDelayedAction.VisitType.START)));
			// Footnotes are taken out before this view and formatter are removed. They are then
			// resolved again with false before the delayed actions run.
			CommandList<FootnoteBodyCommand> footnotes = getNotesManager().clearAllFootnotes();
			this.removeFormattedViewAndBorderBox();
			popPartialFormatter();
			footnotesPriorFormatting(footnotes);
			getFormatter().runDelayedActions(actions, options);
			return true;
		}
		return false;
	}

	private void footnotesPriorFormatting(CommandList<FootnoteBodyCommand> footnotes) throws DOMVisitorException {
		for (FootnoteBodyCommand footnoteBodyCommand : footnotes) {
			getNotesManager().resolveFootnoteBody(footnoteBodyCommand, false);
		}
	}

	private boolean areUnresolvedColumnsWithFootnotes() {
		// More than one column counts as multi-column, so a two-column container with a registered
		// footnote returns true.
		boolean areMultiColumns = this.getColumns().getColumnCount() > 1;
		return areMultiColumns && getNotesManager().isColumnsContainerFootnoteRegistered();
	}

	@Override
	void finishFormatting() {
		super.finishFormatting();
		updateColumnsFlagIfNeeded(false);
	}

	/**
	 * Containers with one column leave the flag untouched, so it keeps the value set by an
	 * enclosing multi-column container.
	 */
	private void updateColumnsFlagIfNeeded(boolean isColumnsContainerStart) {
		// Track whether a multi-column container is currently being processed.
		if (getColumns().getColumnCount() > 1) {
			getNotesManager().setColumnsContainerProcessed(isColumnsContainerStart);
		}
	}

	@Override
	protected VerticalOverflow getOverflowHandling() {
		VerticalOverflow prop = getVerticalOverflow();
		// A missing vertical-overflow property falls back to DEFAULT.
		VerticalOverflow result = prop == null ? VerticalOverflow.DEFAULT : prop;
		// A fixed-height container that does not truncate becomes ERROR when its parent container
		// errors or truncates. For example, own DEFAULT with parent TRUNCATE gives ERROR, while
		// own TRUNCATE is kept.
		if (isFixedHeight() && result != VerticalOverflow.TRUNCATE) {
			VerticalOverflow parentContainerOverflowHandling = getParentContainerOverflowHandling();
			if (parentContainerOverflowHandling == VerticalOverflow.ERROR || parentContainerOverflowHandling == VerticalOverflow.TRUNCATE) {
				return VerticalOverflow.ERROR;
			}
		}
		return result;
	}

	@Override
	public boolean checkCanBreakContainer(boolean manualBreak, boolean moveCompletely, boolean isLastLine, boolean pageContentDetected) {
		// A break is allowed without the superclass checks when another column is free or the
		// break manager truncates overflow.
		if (getColumns().canUseNextColumn()) {
			return true;
		}
		if (((ContainerBreakManager)getBreakManager()).getOverflowHandling() == VerticalOverflow.TRUNCATE) {
			return true;
		}
		return super.checkCanBreakContainer(manualBreak, moveCompletely, isLastLine, pageContentDetected);
	}
}
