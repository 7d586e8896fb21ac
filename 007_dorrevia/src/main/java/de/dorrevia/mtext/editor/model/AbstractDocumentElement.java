package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.util.debug.Debug;

import java.util.List;

/**
 * Start offsets are cached relative to the parent. A cached offset is valid while its stored state
 * equals the parent's change counter, or at any time while the document is loading.
 */
public abstract class AbstractDocumentElement implements Element, OffsetCache {

	private int mLastChange = 0;
	/**
	 * -1 means the offset has not been computed.
	 */
	private int mStartOffset = -1;
	private int mStoredOffsetState;
	// this is used to implement a linked list of child elements
	// to speed up offset determination
	private AbstractDocumentElement mNext = null;
	
	public AbstractDocumentElement() {
	}

	public abstract Document getDocument();

	public abstract AbstractDocumentElement getParentElement();

	// change counter must be incremented at least for all
	// elements on the path up to the parent element for which
	// the offset should be reset
	public int getLastChange() {
		return mLastChange;
	}

	protected void incLastChange() {
		mLastChange += 1;
	}
	
	protected AbstractDocumentElement getNext() {
		return mNext;
	}

	private void setNext(AbstractDocumentElement next) {
		mNext = next;
	}
	
	/**
	 * Inserts element directly after this one in the sibling chain.
	 */
	private void linkNext(AbstractDocumentElement element) {
		element.setNext(getNext());
		setNext(element);
	}

	/**
	 * element must be the direct successor of this one.
	 */
	private void unlinkNext(AbstractDocumentElement element) {
		setNext(element.getNext());
		element.setNext(null);
	}

	/**
	 * While loading, offsets are pushed forward eagerly from fromIndex and along the sibling
	 * chain. Otherwise only the counter is raised, which invalidates the cached offsets of all
	 * children. The change always propagates up to the root.
	 */
	protected void sizeChanged(int fromIndex, int length) {
		AbstractDocumentElement parent = getParentElement();
		if (getDocument().isLoading()) {
			// when loading is finished all state objects (element start offsets and
			// data provider states) are set lazily when required.
			// (if fromIndex == -1 it is assumed that the caller has manually updated
			// the offsets)
			if (fromIndex >= 0) {
				int start = 0;
				int childCount = getChildCount();
				if (fromIndex < childCount) {
					Element firstChild = getChild(fromIndex);
					if (firstChild instanceof OffsetCache) {
						int cachedOffset = ((OffsetCache)firstChild).getCachedOffset();
						if (length < 0) {
							// for deletion the state must also be replaced to ensure, that 
							// it defaults to 0 for an empty element (from create / copy). 
							// Otherwise the previous offset may already be retrieved from
							// the child itself. 
							cachedOffset += length;
							((OffsetCache)firstChild).updateOffset(getLastChange(), cachedOffset);
						}
						start = cachedOffset;
						start += firstChild.getLength();
					} else {
						start = fromIndex + 1; 
					}
					updateChildOffsets(fromIndex + 1, start);
				}
			}
			if (parent != null) {
				// This element's end relative to the parent; a relative start of 10 with length 5
				// gives the next sibling 15.
				int start = getStartOffset() - parent.getStartOffset() + getLength();
				AbstractDocumentElement next = getNext();
				while (next != null) {
					next.updateOffset(parent.getLastChange(), start);
					start += next.getLength();
					next = next.getNext();
				}
			}
		} else {
			incLastChange();
		}
		if (parent != null) {
			// -1 tells the parent that its child offsets were already updated here.
			parent.sizeChanged(-1, length);
		}
	}

	protected boolean isManualSizeChangedNotification() {
		return false;
	}
	
	protected abstract List getChildren();

	// the length of the specified the child should be already added to the length
	// of the parents when containing child elements
	protected int addChild(int index, Element element) {
		int childCount = getChildCount();
		// A negative index appends the child.
		if (index < 0) {
			index = childCount;
		}
		getChildren().add(index, element);
		if (element instanceof OffsetCache) {
			updateOffsetCache(index, (OffsetCache)element);
		}
		if (!isManualSizeChangedNotification()) {
			sizeChanged(index, element.getLength());
		}
		return index;
	}
	
	public void updateOffsetCache(int index, OffsetCache element) {
		// Links the new child after its predecessor and, while loading, seeds its offset from it.
		// A first child gets offset 0 and is linked to the former first child.
		if (index > 0) {
			Element prev = getChild(index - 1);
			if ((prev instanceof AbstractDocumentElement) && (element instanceof AbstractDocumentElement)) {
				((AbstractDocumentElement)prev).linkNext((AbstractDocumentElement)element);
			}
			if (getDocument().isLoading()) {
				if (prev instanceof OffsetCache) {
					element.updateOffset(getLastChange(), ((OffsetCache)prev).getCachedOffset() + prev.getLength());
				}
			}
		} else {
			element.updateOffset(getLastChange(), 0);
			if (index < getChildCount() - 1) {
				Element next = getChild(index + 1);
				if ((next instanceof AbstractDocumentElement) && (element instanceof AbstractDocumentElement)) {
					((AbstractDocumentElement)element).linkNext((AbstractDocumentElement)next);
				}
			}
		}
	}

	protected Element removeChild(int index) {
		Element element = getChild(index);
		getChildren().remove(index);
		if ((index > 0) && (element instanceof AbstractDocumentElement)) {
			Element prev = getChild(index - 1);
			if (prev instanceof AbstractDocumentElement) {
				((AbstractDocumentElement)prev).unlinkNext((AbstractDocumentElement)element);
			}
		}
		if (!isManualSizeChangedNotification()) {
			sizeChanged(index, -element.getLength());
		}
		return element;
	}

	protected void removeChild(Element element) {
		removeChild(getChildren().indexOf(element));
	}
	
	public int getStartOffset() {
		AbstractDocumentElement parent = getParentElement();
		boolean loading = getDocument().isLoading();
		synchronized (this) {
			// Requires a parent element. The fast path returns the cached relative offset plus the
			// parent's absolute start.
			if ( (mStartOffset > -1) && (loading ||(mStoredOffsetState == parent.getLastChange())) ) {
				return mStartOffset + parent.getStartOffset(); 
			}
		}
		
		int cnt = parent.getChildCount();
		int start = 0;
		int state = parent.getLastChange();
		
		if (loading) {
			// problem may be that state is not yet set because operation / calculation
			// needs direct access to child element (before loading is finished)
			Debug.message("Performance warning: problems in evaluating start offset.", 3);
			// not the most efficient implementation
			for (int i = 0; i < cnt; i++) {
				Element element = parent.getChild(i);
				if (element == this) {
					updateOffset(state, start);
					break;
				}
				start += element.getLength();
			}
		} else {
			// Recomputes all siblings in one pass with the parent's current counter, so they take
			// the fast path afterwards. Every child must be an AbstractDocumentElement.
			for (int i = 0; i < cnt; i++) {
				AbstractDocumentElement element = (AbstractDocumentElement)parent.getChild(i);
				element.updateOffset(state, start);
				start += element.getLength();
			}
		}
		
		return mStartOffset + parent.getStartOffset();
	}

	@Override
	public void updateOffset(int storedState, int previousSiblingEnd) {
		synchronized (this) {
			mStoredOffsetState = storedState;
			mStartOffset = previousSiblingEnd;
		}
	}
	
	public int getEndOffset() {
		return getStartOffset() + getLength();
	}

	/**
	 * Forces recomputation on the next getStartOffset call.
	 */
	protected void resetOffset() {
		synchronized (this) {
			mStartOffset = -1;
		}
	}
	
	@Override
	public int getCachedOffset() {
		return mStartOffset;
	}
	
	int getCachedOffsetState() {
		return mStoredOffsetState;
	}

	/**
	 * Writes relative offsets with the current counter so that they count as valid.
	 */
	protected void updateChildOffsets(int startIndex, int startOffset) {
		// start offset of parent is not set during loading because
		// offsets will be derived directly
		int lastChange = getLastChange();
		int ofs = startOffset;
		int childCount = getChildCount();
		for (int i = startIndex; i < childCount; i++) {
			Element e = getChild(i);
			if (e instanceof OffsetCache) {
				((OffsetCache)e).updateOffset(lastChange, ofs);
			}
			ofs += e.getLength();
		}
	}
	
	@Override
	public ElementPosition requiredPosition() {
		return ElementPosition.ANY;
	}
}
