package de.dorrevia.mtext.tonic.format.action.alternative;

import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.DelegatingDOMVisitor;
import de.dorrevia.mtext.tonic.format.PartialFormatterParagraph;
import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.action.PropertyAwareDelayedAction;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.format.line.LineFormatPosition;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.propgroup.FormattingProcessProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class AlternativeBreakInfoParagraph extends AbstractAlternativeBreakInfo<PartialFormatterParagraph>
 {
	private final int mOrphans;
	private final int mWidows;
	private final List<LineView> mLines = new ArrayList<LineView>();
	private final List<LineFormatPosition> mLinePositions = new ArrayList<LineFormatPosition>();
	private int mOptions;
	
	/**
	 * Bit flags combined in mOptions; each must be a distinct positive bit for is() to work.
	 */
	private static final int WIDOW_REFORMAT = 1; 
	private static final int IGNORE_WIDOW_ORPHAN_TREATMENT = 1 << 1; 
	private static final int AVOID_BREAK_BEFORE_PARAGRAPH = 1 << 2;
	private static final int PARAGRAPH_CONTINUATION = 1 << 3;
	private static final int KEEP_WITH_PREVIOUS = 1 << 4;
	
	public AlternativeBreakInfoParagraph(Par par, int orphans, int widows, boolean keepWithPrevious, PartialFormatterParagraph parFormatter)
	{
		super(par, parFormatter);
		mOrphans = orphans;
		mWidows = widows;
		// Initially requests as many lines on the next page as the widows setting.
		setRequestedItemsAmount(mWidows);
		if (keepWithPrevious)
			mOptions |= KEEP_WITH_PREVIOUS;
	}
	
	private boolean is(int option)
	{
		// The test "> 0" relies on every flag being below the sign bit.
		if ((mOptions & option) > 0)
			return true;
		return false;
	}
	
	public boolean isKeepWithPrevious()
	{
		// When keep with previous not possible convert this to break before paragraph.
		// This should be a special keep-with-previous treatment for partial formatters taking
		// orphans and widows into account.
		if (is(KEEP_WITH_PREVIOUS) && isBreakBeforeParagraph())
			return true;
		else
			return false;
	}
	
	public void perform(TonicFormatter formatter, ViewFactory factory, Stack<DelayedAction> actions)
	{
		if (mLines.isEmpty())
			return;

		if (is(WIDOW_REFORMAT) && isBreakBeforeParagraph() && mRequestedItemsAmount < mLines.size())
		{
			// Elements are too small. Send whole paragraph to next page.
			breakBeforeParagraph(actions);
		}
		else if (is(WIDOW_REFORMAT))
		{
			partialBreak(new BreakContainerOptions(), actions);
		}
		else if (isBreakBeforeParagraph())
		{
			// Keep whole paragraph on next page.
			breakBeforeParagraph(actions);
		}
		else
		 	partialBreak(new BreakContainerOptions(), actions);
	}
	
	/**
	 * Uses the same branch order as perform(), so the measured size matches what perform() removes
	 * or moves.
	 */
	public int getContentSize()
	{
		if (mLines.isEmpty())
			return 0;

		if (is(WIDOW_REFORMAT) && isBreakBeforeParagraph() && mRequestedItemsAmount < mLines.size())
		{
			// Elements are too small. Send whole paragraph to next page.
			return mFormatter.getContentSize();
		}
		else if (is(WIDOW_REFORMAT))
		{
			return getPartialBreakContentSize();
		}
		else if (isBreakBeforeParagraph())
		{
			return mFormatter.getContentSize();
		}
		else
			return getPartialBreakContentSize();																								
	}

	private int getPartialBreakContentSize()
	{
		// Index of the first line moved on. For 10 lines with 3 requested it is 7, so lines 7 to 9
		// move. With 0 requested only the last line moves. It is negative when more lines are
		// requested than exist.
		int requestedIndex = mRequestedItemsAmount > 0 ? mLines.size() - mRequestedItemsAmount : mLines.size() - 1;
		
		int start = requestedIndex < 0 ? 0 : requestedIndex;
		// Trailing lines without a parent are no longer in the view and are not measured.
		int end = mLines.size()-1;

		// Skip dangling lines
		while (end >= 0 && mLines.get(end).getParent() == null)
			end--;
		
		if (end >= start)
		{
			// Height from the top of the first moved line to the bottom of the last attached line.
			return mLines.get(end).getMaxY() - mLines.get(start).getTop();
		}
		else
			return  0;
	}

	private void breakBeforeParagraph(Stack<DelayedAction> actions)
	{
		getFormatter().restoreCaseCorrection();
		
		clearContent();
		actions.push(wrap(new PropertyAwareDelayedAction()
		{
			public void run(TonicFormatter target, BreakContainerOptions options, Stack<DelayedAction> runningActions) throws DOMVisitorException
			{
				/*
				 List numbers should be computed again, if paragraph has been moved to the next page.
				 We do so by removing the element (!) from the break user data removing the element specific
				 user data as well as the continuation flag.
				 */
				if (options != null)
					options.removeContinuedElement(getElementGeneratedId());
				// options may be null here; it is passed on unchecked.
				Map userInfo = mFormatter.getBreakManager().createNamedBreakUserData(options);
				PropertyValues props = (PropertyValues)userInfo.get(mFormatter.getName());
				props.remove(FormattingProcessProperties.BROKEN_ELEMENT);
				// Visit element.
				getElement().accept(target.getDomVisitor(), userInfo);
				if (options != null)
					options.setShouldOmitSpacingBefore(false);
			}
			
			public boolean hasBreakRestriction()
			{
				return AlternativeBreakInfoParagraph.this.hasBreakRestriction();
			}
			
			public Element getTargetElement()
			{
				return getElement();
			}
			
		}));			
	}
	
	private void partialBreak(BreakContainerOptions breakOptions, Stack<DelayedAction> actions)
	{
        breakOptions.setShouldOmitSpacingBefore(true);
        breakOptions.setIsPartialBreak(true);
		int requestedIndex = mRequestedItemsAmount > 0 ? mLines.size() - mRequestedItemsAmount : mLines.size() - 1;
		
		// With 10 lines, orphans 2 and requestedIndex 1, only one line would stay. The index is
		// raised to 2, so 2 lines stay and 8 move. Index 0 is left alone because it moves the
		// whole paragraph.
		if ((requestedIndex > 0 && requestedIndex < mOrphans && mOrphans < mLines.size())) 
		{
			// Orphans are not fulfilled -> break before first lines until orphans are fulfilled (TODO: but what if widows are then infringed? Currently we have priority for orphans).
			requestedIndex = mOrphans;
		}
		
		int sizeForDecrementation = 0;
		int iterationIndex = requestedIndex < 0 ? 0 : requestedIndex;
		// Remove the lines from the break index on from the formatter view.
		for (int i=iterationIndex; i<mLines.size(); i++)
		{
			LineView line = mLines.get(i);
            // Lines already detached are neither removed again nor counted in the size decrement.
            if (line.getParent() != null)
            {
                sizeForDecrementation += ViewPropertiesHandler.getSizeY(line);
                mFormatter.removeView(line);
                mFormatter.lineRemoved();
            }
		}

		// Runs after all lines are removed, so an emptied box can be dropped before the content
		// size is reduced.
		mFormatter.removeEmptyBoxIfNeeded();
		
		// Update size.
		decrementFormatterContentSize(sizeForDecrementation);
	
        if (iterationIndex < mLinePositions.size())
		{
            ViewPropertiesHandler.setToxic(((PartialFormatterParagraph)mFormatter).getView());
			// Formatting on the next page resumes at the position of the first removed line.
			final LineFormatPosition first = mLinePositions.get(iterationIndex);
			final BreakContainerOptions breakOptions1 = breakOptions;
			// Now nested format must show up.
			actions.push(wrap(new PropertyAwareDelayedAction()
			{
				public void run(TonicFormatter target,
						BreakContainerOptions options, Stack<DelayedAction> runningActions) throws DOMVisitorException
				{
					DelegatingDOMVisitor filter = new DelegatingDOMVisitor(target.getDomVisitor())
					{
						boolean mFound = false;
						
						/**
						 * Visit only the span and stop (i.e. restart).
						 */
						public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException
						{
							// Spans before the break span return CONTINUE without reaching the
							// target visitor, so their content is not formatted again.
							if (mFound == false)
							{
								if (first.getSpan() != element)
								{
									return DOMVisitorResult.CONTINUE;
								}
								else
								{
									mFound = true;
									// TODO this is a hack (formatSpan() is the only method which is accessible
									// for partial formatters...): move this to PartialFormatterParagraph!
									if (getTarget() instanceof PartialFormatterParagraph)
									{
										PartialFormatterParagraph parFormatter = (PartialFormatterParagraph)getTarget();
										parFormatter.getRebreakInfo().setParagraphContinuation();
										// Formats the break span from the saved line position
										// rather than from its beginning.
										parFormatter.formatSpan(parFormatter.createLineFormatter(false, element), first);
										return DOMVisitorResult.CONTINUE;
									}
								}
							}
							
							return super.visitSpanStart(element, userData);
						}
					};
					// Uses the break options captured at perform time, not the options passed to
					// run.
					target.visitWithFilter(getTargetElement(), filter, AlternativeBreakInfoParagraph.this.mFormatter.getBreakManager().createNamedBreakUserData(breakOptions1));
					// Reset the spacing flag for the following elements.
					if (options != null)
						options.setShouldOmitSpacingBefore(false);
				}
				
				public boolean hasBreakRestriction()
				{
					return AlternativeBreakInfoParagraph.this.hasBreakRestriction();
				}
				
				public Element getTargetElement()
				{
					return AlternativeBreakInfoParagraph.this.getElement();
				}
			}));
		}
	}

	public void addLine(LineFormatPosition info, LineView line)
	{
		// The same line view may be added multiple times; keep only the first one.
		if (mLines.contains(line) == false)
		{
			mLines.add(line);
			mLinePositions.add(info);
		}
	}
	
	private boolean isBreakBeforeParagraph()
	{
		if (is(IGNORE_WIDOW_ORPHAN_TREATMENT) || is(AVOID_BREAK_BEFORE_PARAGRAPH) || is(PARAGRAPH_CONTINUATION))
			return false;
		return isOrphansWidowsBreakBeforeParagraphRequired();
	}
	
	private boolean isOrphansWidowsBreakBeforeParagraphRequired()
	{
		int linesCount = mLines.size();
		int requestedWidowKindItems;
		if (is(WIDOW_REFORMAT))
		{
			requestedWidowKindItems = mRequestedItemsAmount;
		}
		else
			requestedWidowKindItems = mWidows;
 		
		// No break before the paragraph is needed only if orphans and widows both fit. With
		// orphans 2 and widows 2 this needs at least 4 lines; with 3 lines this returns true.
		if (mOrphans <= linesCount && requestedWidowKindItems <= linesCount && mOrphans + requestedWidowKindItems <= linesCount)
			return false;
		else
			return true;			
	}	
	
	public boolean isActive()
	{
		// When a break before the paragraph is avoided but orphans and widows cannot be met, this
		// alternative drops out entirely.
		if (is(AVOID_BREAK_BEFORE_PARAGRAPH) && isOrphansWidowsBreakBeforeParagraphRequired())
			return false;
		else
			return super.isActive();
	}
	
	public boolean hasBreakRestriction()
	{
		// Paragraphs also count keep-with-next and keep-together of the formatter as break restrictions.
		if (super.hasBreakRestriction() || mFormatter.isKeepWithNext() || mFormatter.isKeepTogether())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public void setIsWidowReformat()
	{
		mOptions |= WIDOW_REFORMAT;
		// A widow reformat always targets the same container.
		setIsSameContainerTarget(true);
	}
	
	public int getAvailableItemsAmount()
	{
		return mLinePositions.size();
	}
	
	public boolean checkWillKeepTogether()
	{
		return isBreakBeforeParagraph();
	}
	
	public void setAvoidBreakBeforeParagraph()
	{
		mOptions |= AVOID_BREAK_BEFORE_PARAGRAPH;
	}

	public void setIgnoreWidowOrphanTreatment()
	{
		mOptions |= IGNORE_WIDOW_ORPHAN_TREATMENT;
		/*
		 * We have to overwrite the requested items amount to zero. In other case,
		 * the columns might try to solve the orphans/widows problem which is wrong (
		 * as we solve it here).
		 */
		mRequestedItemsAmount = 0;
	}
	
	public void setParagraphContinuation()
	{
		mOptions |= PARAGRAPH_CONTINUATION;
	}
}
