/*
 * Turns a tree of Node objects into a depth-first sequence of START and END events for a
 * DataSource reader. Each Entry is one node with a link to its parent and its index among its
 * siblings. A small state machine decides whether the next step descends to the first child, ends
 * the node, or moves to the next sibling or back up. The current entry supplies name, value and
 * description, and reset() restarts at the root.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.NoSuchElementException;

public class NodeDataSource implements DataSource
{
	public interface Node
	{
		public String getName();

		public String getValue();

		public Localizable getValueDescription();

		public Node[] getChildren();
	}

	public NodeDataSource(Node rootNode)
	{
		mRootNode = rootNode;
		mEntry = new Entry(mRootNode);
	}

	protected static class Entry
	{
		private final Node mNode;

		private final Entry mParent;

		private final int mIndex;

		/**
		 * START and CHILDREN report a start event; END and FINISHED report an end event.
		 */
		private State mState = State.START;

		Entry(Node rootNode)
		{
			this(rootNode, null, 0);
		}

		Entry(Node node, Entry parent, int index)
		{
			mNode = node;
			mParent = parent;
			mIndex = index;
		}

		Node getNode()
		{
			return mNode;
		}

		public Entry next()
		{
			return next(true);
		}

		public boolean hasNext()
		{
			// Dry run with shiftState false, so checking never advances any state.
			if (next(false) != null)
				return true;
			return false;
		}

		/**
		 * Example for a root with one leaf child: successive calls return the child in START (a
		 * start event), then the same child in END (an end event), then the root in END (an end
		 * event), then null.
		 */
		private Entry next(boolean shiftState)
		{
			switch (mState)
			{
				case START:
					if (getNode().getChildren().length > 0)
					{
						shiftState(State.CHILDREN, shiftState);
						return new Entry(getNode().getChildren()[0], this, 0);
					}
					shiftState(State.END, shiftState);
					return this;
				case CHILDREN:
					shiftState(State.END, shiftState);
					return this;
				case END:
					shiftState(State.FINISHED, shiftState);
					if (mParent != null)
					{
						// If this is not the last sibling, step to the next one; otherwise the
						// parent continues, which yields the parent's end.
						if (mIndex < mParent.getNode().getChildren().length - 1)
						{
							int index = mIndex + 1;
							return new Entry(mParent.getNode().getChildren()[index], mParent, index);
						}
						else
							return mParent.next(shiftState);
					}
					else
						return null;
				default:
					return null;
			}
		}

		private void shiftState(State nextState, boolean shiftState)
		{
			if (shiftState)
				mState = nextState;
		}

		Event getEvent()
		{
			switch (mState)
			{
				case START:
				case CHILDREN:
					return Event.START;
				case END:
				case FINISHED:
					return Event.END;
				default:
					return null;
			}
		}

		private enum State
		{
			START, CHILDREN, END, FINISHED
		}
	}

	protected Entry mEntry;

	private Node mRootNode;

	@Override
	public Event next() throws NoSuchElementException, SerializationException
	{
		// The current entry advances before the event is read, so getName, getValue and
		// getValueDescription then describe the node of the returned event.
		Entry currentEntry = mEntry = mEntry.next();
		if (currentEntry == null)
			throw new NoSuchElementException();
		return mEntry.getEvent();
	}

	@Override
	public boolean hasNext() throws SerializationException
	{
		return mEntry.hasNext();
	}

	@Override
	public String getName()
	{
		return mEntry.getNode().getName();
	}

	@Override
	public String getValue()
	{
		return mEntry.getNode().getValue();
	}

	@Override
	public Localizable getValueDescription()
	{
		return mEntry.getNode().getValueDescription();
	}

	@Override
	public void reset()
	{
		mEntry = new Entry(mRootNode);
	}
}
