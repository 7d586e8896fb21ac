package de.dorrevia.mtext.util.source;

import java.util.EventObject;

/**
 * This event is fired when a syntax element like a command, a formula, a
 * variable is changed in its structure.
 *
 */
public class SyntaxTreeEvent extends EventObject
{
	/**
	 * A child was added to the parent
	 */
	public static final int CHILD_ADDED = 0;

	/**
	 * A child was removed from the parent
	 */
	public static final int CHILD_REMOVED = 1;

	/**
	 * A child has been repositioned
	 */
	public static final int CHILD_MOVED = 2;

	private final ISyntaxElement mParent;
	private final ISyntaxElement mChild;
	private final int mEventType;

	/**
	 * eventType is one of CHILD_ADDED, CHILD_REMOVED or CHILD_MOVED and is stored without
	 * checking. child is the element added to, removed from or moved within parent.
	 */
	public SyntaxTreeEvent(Object source, int eventType, ISyntaxElement parent,
			ISyntaxElement child)
	{
		super(source);
		mEventType = eventType;
		mParent = parent;
		mChild = child;
	}

	public ISyntaxElement getParent()
	{
		return mParent;
	}

	public ISyntaxElement getChild()
	{
		return mChild;
	}

	public int getEventType()
	{
		return mEventType;
	}
}
