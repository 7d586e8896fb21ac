/*
 * Replays one deferred DOM visit of a stored element on the formatter's current visitor: the
 * start, the end or a full accept. run merges the break options into the stored user data and, if
 * a backup path was given, switches the formatter's instance path first. It then dispatches on the
 * visit type and restores the original path in the finally block. When a start visit answers
 * SKIP_CHILDREN, it pops pending actions until it reaches the matching end action for the same
 * element and runs it.
 */
package de.dorrevia.mtext.tonic.format.action;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.format.AbstractPartialFormatter;
import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.format.helper.InstancePathOperator;

import java.util.Map;
import java.util.Stack;

/**
 * DelayedAction implementation which simply visits the specified element
 * via the current visitor returned from TonicFormatter.getDomVisitor().
 */
public class SimpleDelayedAction<T extends Element> implements DelayedAction
{
    /**
     * START calls startVisit, END calls endVisit and ACCEPT visits the whole element in one step.
     */
    public enum VisitType
    {
        START, END, ACCEPT
    }

    private final T mElement;
    private final Map mUserData;
    private final VisitType mType;
    /**
     * Instance path to use while running; when it is null, the formatter keeps its current path.
     */
    private final PartInstancePath.Backup mCurrentInstance;

    public SimpleDelayedAction(T element, Map userData, VisitType type, PartInstancePath.Backup currentInstance)
    {
        mElement = element;
        mUserData = userData;
        mType = type;
        mCurrentInstance = currentInstance;
    }

    public SimpleDelayedAction(T element, Map userData, VisitType type)
    {
        this(element, userData, type, null);
    }
    
    public T getTargetElement()
    {
        return mElement;
    }
    
    public void run(TonicFormatter target, BreakContainerOptions options, Stack<DelayedAction> actions)
        throws DOMVisitorException
    {
        Map userData = mUserData;
        userData = BreakContainerOptions.toFormatterData(userData, options);
        InstancePathOperator pathOperator = null;
        if (mCurrentInstance != null)
        {
        	pathOperator = new InstancePathOperator(target.getCurrentInstancePath(), mCurrentInstance);
        	// The original path is restored in the finally block, so an exception from the visit
        	// does not leave the backup path active.
        	pathOperator.useNewInstancePath();
        }
        try
        {
        	switch (mType)
        	{
        	case START:
        		DOMVisitorResult result = mElement.startVisit(target.getDomVisitor(), userData);
        		// If children are skipped, we must call corresponding actions which are assumed to skip too
        		if (result == DOMVisitorResult.SKIP_CHILDREN)
        		{
        			// Actions popped before the match are discarded. If no END action for this
        			// exact element (compared by identity) is found, the stack is emptied.
        			while (!actions.isEmpty())
        			{
        				DelayedAction action = actions.pop();
        				SimpleDelayedAction<?> simpleAction = null;
        				if (action instanceof AbstractPartialFormatter.WrappedAction)
        				{
        					// A wrapped action is unwrapped only to inspect its delegate; the
        					// wrapper itself is what gets run.
        					DelayedAction inner = ((AbstractPartialFormatter.WrappedAction)action).getDelegate();
        					if (inner instanceof SimpleDelayedAction)
        						simpleAction = (SimpleDelayedAction<?>)inner;
        				}
        				if (action instanceof SimpleDelayedAction)
        				{
        					simpleAction = (SimpleDelayedAction<?>)action;
        				}
        				if (simpleAction != null)
        				{
        					if (simpleAction.mType == VisitType.END && simpleAction.mElement == mElement)
        					{
        						action.run(target, options, actions);
        						break;
        					}
        				}
        			}			
        		}
        		
        		break;
        	case END:
        		// The end visit always receives CONTINUE and uses none of the user data.
        		mElement.endVisit(target.getDomVisitor(), DOMVisitorResult.CONTINUE);
        		break;
        	case ACCEPT:
        		mElement.accept(target.getDomVisitor(), userData);
        	}
        } finally
        {
        	if (pathOperator != null)
        		pathOperator.useOriginalInstancePath();
        }
    }

    public String toString()
    {
        return mElement.getClass().getSimpleName() + " " + mType;
    }


	public VisitType getVisitType()
	{
		return mType;
	}
}
