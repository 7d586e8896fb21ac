/*
 * Presents a tree of Node objects as a depth-first stream of START and END events, reading name,
 * value and description from the node at the cursor. Each Entry is a cursor on one node with its
 * own state; next() moves to the following Entry and reset() starts again at the root. The root's
 * START is the position before the first next(), so a root R with one leaf C yields START C, END
 * C, END R, then NoSuchElementException.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.NoSuchElementException;

public class NodeDataSource implements DataSource {

	protected Entry mEntry;
	private Node mRootNode;
	
	public static interface Node {
		
		public String getName();
		public String getValue();
		public Localizable getValueDescription();
		public Node[] getChildren();
		
	}
	
	protected static class Entry {
		
		private enum State {
			START, CHILDREN, END, FINISHED;
		}
		
		private final Node mNode;
		private final Entry mParent;
		private final int mIndex;
		private State mState;
		
		Entry(Node rootNode) {
			this(rootNode, null, 0);
		}
		
		Entry(Node node, Entry parent, int index) {
			super();
			mState = State.START;
			mNode = node;
			mParent = parent;
			mIndex = index;
		}
		
		Node getNode() {
			return mNode;
		}
		
		public Entry next() {
			return next(true);
		}
		
		public boolean hasNext() {
			return next(false) != null;
		}
		
		/**
		 * With shiftState false no state changes, which lets hasNext() look ahead. A node's
		 * children array must not be null.
		 */
		private Entry next(boolean shiftState) {
			switch (mState) {
				case START:
					if (getNode().getChildren().length > 0) {
						shiftState(State.CHILDREN, shiftState);
						return new Entry(getNode().getChildren()[0], this, 0);
					} else {
						shiftState(State.END, shiftState);
						return this;
					}
				case CHILDREN:
					shiftState(State.END, shiftState);
					return this;
				// After a node ends, its next sibling starts, or the last child hands control back
				// to the parent, whose CHILDREN state turns into its own END.
				case END:
					shiftState(State.FINISHED, shiftState);
					if (mParent != null) {
						if (mIndex < mParent.getNode().getChildren().length - 1) {
							int index = mIndex + 1;
							return new Entry(mParent.getNode().getChildren()[index], mParent, index);
						} else {
							return mParent.next(shiftState);
						}
					} 
					return null;
			}
			return null;
		}
		
		private void shiftState(State nextState, boolean shiftState) {
			if (shiftState) {
				mState = nextState;
			}
		}
		
		Event getEvent() {
			switch (mState) {
				case START:
				case CHILDREN:
					return Event.START;
				case END:
				case FINISHED:
					return Event.END;
			}
			return null;
		}
	
	}
	
	public NodeDataSource(Node node) {
		mRootNode = node;
		mEntry = new Entry(node);
	}

	public Event next() throws NoSuchElementException,
			SerializationException {
		mEntry = mEntry.next();
		if (mEntry == null) {
			throw new NoSuchElementException();
		}
		return mEntry.getEvent();
	}

	public boolean hasNext() throws SerializationException {
		return mEntry.hasNext();
	}

	public String getName() {
		return mEntry.getNode().getName();
	}

	public String getValue() {
		return mEntry.getNode().getValue();
	}

	public Localizable getValueDescription() {
		return mEntry.getNode().getValueDescription();
	}

	@Override
	public void reset() {
		mEntry = new Entry(mRootNode);
	}
	
}
