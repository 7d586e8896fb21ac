/*
 * Keeps a leaf element's parent and caches its start offset relative to that parent, so the
 * document offset is the parent's start plus the cached value. The cache is tagged with the
 * parent's last-change counter. getDocumentOffset reuses the cache while the tag matches, or at
 * any time while the document is loading. Otherwise it recomputes the offset by summing sibling
 * lengths and writing the results through updateOffset. setParent clears the cache when the
 * element leaves a parent, and fires the insert and removal hooks only when the parent changes to
 * or from null.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.util.debug.Debug;

/**
 * Abstract superclass with offset handling for all leaf element that have a
 * parent element.
 */
public abstract class ParentedLeafElement extends LeafElement implements
        SetableParentedElement, OffsetCache {
	AbstractDocumentPart mParent;

        // store the last starting offset and the corresponding state of the document part when this
        // value was computed:
	private int mStartOffset    = -1;
	private int mStoredOffsetState = -1;

        
	ParentedLeafElement(AbstractDocumentPart parent, FontData font)
	{
		super(font);
	}

        @Override
        public AbstractDocumentPart getParent() {
                return mParent;
        }

	final public void setParent(AbstractDocumentPart parent)
	{
		if(parent == mParent) return;
		// The hooks fire only on attach or detach; moving straight from one parent to another
		// fires neither, though the cache is still cleared below.
		boolean callEvents = mParent == null || parent == null;
		if(callEvents && mParent != null)
			beforeRemoval();
                if (mParent != null) {
			mStartOffset = -1;
			mStoredOffsetState = -1;
		}
		mParent = parent;
		if(callEvents && mParent != null)
			afterInsert();
	}

	void beforeRemoval()
	{
		// DEFAULT EMPTY IMPLEMENTATION
	}

	void afterInsert()
	{
		// DEFAULT EMPTY IMPLEMENTATION
	}

	public int getDocumentOffset()
	{
		if(mParent == null)
			return -1;

                Document document = mParent.getDocument();
                
                boolean loading = document.isLoading();
                
                synchronized(this)
		{
                    // While loading, any cached value is returned without checking the change
                    // counter.
                    if (mStartOffset > -1 && (loading 
                            || mStoredOffsetState == mParent.getLastChange()))
			{
                            // state stored is still valid
                            return mStartOffset + mParent.getStartOffset();
			}
		}
                
                int cnt = mParent.getChildCount();
		int storedState = mParent.getLastChange();
                // Example: with siblings of length 3 and 5 before this element, runningStart
                // reaches 8, and 8 becomes this element's cached offset.
                int runningStart = 0;
                        
                if (loading) // only this element is updated while loading
                {
                    Debug.message("Performance warning: problems in evaluating start offset.", 3);
                    // Stops at this element, so later siblings keep their caches untouched.
                    for(int i = 0; i < cnt; i++)
                    {
                            Element element = mParent.getChild(i);
                            if(element == this)
                            {
                                this.updateOffset(storedState, runningStart);
                                    break;
                            }
                            runningStart += element.getLength();
                    }
                }
                else
                {
                    // One pass refreshes every sibling that implements OffsetCache, so their next
                    // lookups hit the cache; siblings without a cache still add their length.
                    for (int i = 0; i < cnt; i++)
                    {
                        Element e = mParent.getChild(i);
                        if (e instanceof OffsetCache)
                                ((OffsetCache) e).updateOffset(storedState, runningStart);

                        runningStart += e.getLength();
                    }
                }

                // mStartOffset here is the value that updateOffset just wrote in one of the loops
                // above.
                return mParent.getStartOffset() + mStartOffset;
        }

	public void updateOffset(int storedState, int previousSiblingEnd)
	{
		synchronized(this)
		{
			mStoredOffsetState = storedState;
			mStartOffset = previousSiblingEnd;
		}
	}

        public int getCachedOffset() { return mStartOffset; }
        
	int getCachedOffsetState() { return mStoredOffsetState; }

	/**
	 * Replaces this element's font in place and returns null.
	 */
	ParentedLeafElement changeFont(AbstractDocumentPart parent, FontInformation change, int attribute)
	{
		FontData newFont = getFont().getModified(change, attribute);
		setFontData(newFont);
		return null;
	}
	ParentedLeafElement changeFont(AbstractDocumentPart parent, Color fgColor, Color bgColor)
	{
		FontData newFont = getFont().getModifiedColor(fgColor).getModifiedBgColor(bgColor);
		setFontData(newFont);
		return null;
	}
	public boolean isFromHeaderOrFooterOrWatermark()
	{
		AbstractDocumentPart parent = getParent();
		return parent == null ? false : parent.isFromHeaderOrFooterOrWatermark(); 
	}
	public boolean isHidden(ElementType type)
	{
            // A detached element counts as hidden.
            if(mParent == null)
                    return true;
            return mParent.getDocument().getVisibilityFilter().isHidden(type);
	}
}
