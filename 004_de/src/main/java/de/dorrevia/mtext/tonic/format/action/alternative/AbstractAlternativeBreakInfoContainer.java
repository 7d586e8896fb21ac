package de.dorrevia.mtext.tonic.format.action.alternative;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.format.AbstractContentElementPartialFormatter;
import de.dorrevia.mtext.tonic.format.AbstractPartialFormatterColumnAwareContainer;
import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.action.PropertyAwareDelayedAction;
import de.dorrevia.mtext.tonic.format.action.SimpleDelayedAction;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.view.ViewFactory;

import java.util.Map;
import java.util.Stack;

/**
 * This container builds up a sub-tree of alternatives. We have two modes of operation.
 * The first one keeps everything together even when we do not get sufficient size to
 * format the inner elements. This is the "keepTogether" mode. The other mode consists
 * of trying all sub-alternatives one after the other just using the available size and
 * (finally) take the largest alternative fitting within the boxes.
 * 
 *
 */
public abstract class AbstractAlternativeBreakInfoContainer extends AbstractAlternativeBreakInfo<AbstractContentElementPartialFormatter>
{
	protected final boolean mKeepTogether;
	protected final boolean mKeepWithPrevious;
	private Stack<AlternativeBreakInfo> mInnerAlternativeBreak = new Stack<AlternativeBreakInfo>();
	
	AbstractAlternativeBreakInfoContainer(AbstractElement container, boolean keepTogether, boolean keepWithPrevious, AbstractContentElementPartialFormatter formatter)
	{
		super(container, formatter);
		mKeepTogether = keepTogether;
		mKeepWithPrevious = keepWithPrevious;
	}
	
	public boolean isKeepWithPrevious()
	{
		// Keep-with-previous applies only when the container is kept together or every inner
		// alternative is reformatted. In that case the decision is delegated to the first inner
		// alternative.
		boolean result = mKeepWithPrevious && (isKeepTogether() || getInnerElementsAmount() == getAvailableItemsAmount());
		if (result && mInnerAlternativeBreak.size() > 0)
		{
			// Index 0 is the bottom of the stack, the first alternative that was pushed.
			AlternativeBreakInfo first = mInnerAlternativeBreak.get(0);
			return first.checkWillKeepTogether();
		}
		return result;
	}
	
	public int getContentSize()
	{
		if (isKeepTogether() || checkWillKeepTogether())
		{
			return getFormatter().getContentSize();
		}
		
		if (mInnerAlternativeBreak.isEmpty())
		{
			return 0;
		}
		
		final int reformattedElementsAmount = getInnerElementsAmount();
		
		// With null actions the executor only measures; nothing is pushed.
		AlternativesExecutor executor = new AlternativesExecutor(mFormatter, mInnerAlternativeBreak, null, isVerticalFlowDirection())
		{
			private int mIndex;
			
			public boolean loopCondition()
			{
				// Post-increment makes this true exactly reformattedElementsAmount times: for an
				// amount of 3, calls with mIndex 0, 1 and 2 return true.
				if (mIndex++ < reformattedElementsAmount)
					return true;
				else
					return false;
			}
		};
		return executor.getAlternativeContentSize();
	}

	protected boolean isVerticalFlowDirection()
	{
		return true;
	}
	
	/**
	 * To be overwritten by subclasses;
	 * supports both modes of operations described in class comment
	 */
	public void perform(TonicFormatter formatter, ViewFactory factory, Stack<DelayedAction> actions)
	{
		if (isKeepTogether())
		{
			clearContent();
			actions.push(wrap(new PropertyAwareDelayedAction()
			{
				public void run(TonicFormatter target, BreakContainerOptions options, Stack<DelayedAction> runningActions)
					throws DOMVisitorException
				{
					getElement().accept(target.getDomVisitor(), BreakContainerOptions.toFormatterData(null, options));
				}
				public boolean hasBreakRestriction()
				{
					if (isKeepWithPrevious() || isKeepTogether())
					{
						return true;
					}
					else
					{
						return false;
					}
				}
				@Override
				public Element getTargetElement()
				{
					return getElement();
				}

			}));
		}
		else
		{
			// No inner alternatives: send the element to the next page.
			if (mInnerAlternativeBreak.isEmpty())
			{
				// We cannot just mark the whole element as processed. We only mark the
				// start and "pretend" that the whole element was processed. The runtime will then
				// rebreak from the start and do its formatting.
				actions.push(new SimpleDelayedAction(getElement(), null, SimpleDelayedAction.VisitType.END, getBreakInstancePath()));
				// The START is pushed after the END, so it is popped and run first.
				Map breakData = createElementBreakUserData();
				actions.push(new SimpleDelayedAction(getElement(), breakData, SimpleDelayedAction.VisitType.START, getBreakInstancePath()));
				return;
			}
			
			// END is pushed first so it runs last, after the START and all inner alternative
			// actions pushed above it.
			actions.push(new SimpleDelayedAction(getElement(), null, SimpleDelayedAction.VisitType.END, getBreakInstancePath()));

			final int reformattedElementsAmount = getInnerElementsAmount();
			AlternativesExecutor executor = new AlternativesExecutor(mFormatter, mInnerAlternativeBreak, actions, isVerticalFlowDirection())
			{
				private int mIndex;
				
				public boolean loopCondition()
				{
					if (mIndex++ < reformattedElementsAmount && super.loopCondition())
						return true;
					else
						return false;
				}
				
				@Override
				public boolean executionCondition(AlternativeBreakInfo breakInfo)
				{
					// Empty alternatives do not count against reformattedElementsAmount.
					if (breakInfo instanceof AlternativeBreakInfo.EmptyAlternativeBreakInfo)
						mIndex--;
					return super.executionCondition(breakInfo);
				}
			};
			executor.performAlternatives();
			Map breakData = createElementBreakUserData();
			
			// Re-include the numbering actions killed in clearContent() to keep list numbering alive.
			if (mFormatter instanceof AbstractPartialFormatterColumnAwareContainer)
				((AbstractPartialFormatterColumnAwareContainer)mFormatter).includeNumberingActionsIfAvailable(actions);
			
			// Pushed last so the element start is visited before the inner alternatives and
			// numbering actions below it.
			actions.push(new SimpleDelayedAction(getElement(), breakData, SimpleDelayedAction.VisitType.START, getBreakInstancePath()));
			// This update runs while the actions are only queued on the stack, before any of them
			// runs.
			mFormatter.updateBottomBorderAfterPageBreak();
			updateFormatterViewBasedOnBoxContentSize();
			postRemovalFormatterUpdate();						
		}
	}
	
	protected Map createElementBreakUserData()
	{
		BreakContainerOptions breakOptions = createElementBreakOptions();
		return mFormatter.getBreakManager().createNamedBreakUserData(breakOptions);
	}
	
	protected BreakContainerOptions createElementBreakOptions()
	{
		BreakContainerOptions breakOptions = new BreakContainerOptions();
		// The continued element starts without its spacing-before and is marked as continued by
		// its generated id.
		breakOptions.setShouldOmitSpacingBefore(true);
		breakOptions.addContinuedElement(getElementGeneratedId());
		return breakOptions;	
	}
	
	public int getAvailableItemsAmount()
	{
		return mInnerAlternativeBreak.size();
	}
	
	protected int getInnerElementsAmount()
	{
		return mInnerAlternativeBreak.size();
	}
	
	protected AlternativeBreakInfo popInnerElement()
	{
		return mInnerAlternativeBreak.pop();
	}
	
	protected AlternativeBreakInfo peekInnerElement()
	{
			return mInnerAlternativeBreak.peek();
	}
	
	protected AlternativeBreakInfo getAlternativeElementAt(int index)
	{
		return mInnerAlternativeBreak.elementAt(index);
	}

	boolean isKeepTogether()
	{
		return mKeepTogether;
	}
	
	public void setInnerAlternativeBreakInfo(Stack<AlternativeBreakInfo> value)
	{
		// Work on a copy of the given stack.
		mInnerAlternativeBreak = (Stack<AlternativeBreakInfo>)value.clone();
	}
	
	public boolean checkWillKeepTogether()
	{
		if (mKeepTogether)
			return true;
		int size = mInnerAlternativeBreak.size();
		// Walks from top to bottom. Every inner alternative must keep together, and all but the
		// first must also keep with its predecessor.
		for (int i = size - 1; i >= 0; i--)
		{
			AlternativeBreakInfo inner = mInnerAlternativeBreak.get(i);
			if (inner.checkWillKeepTogether() == false)
				return false;
			if (i > 0 && inner.isKeepWithPrevious() == false)
				return false;
		}
		return true;
	}
}
