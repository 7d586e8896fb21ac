/*
 * Takes back and replays joining a source section into a target section. The constructor records
 * the target's tree path, inner width and child count, and the source's index in its parent, all
 * before the join changes them. Redo finds the target by its path and joins the source into it.
 * Undo moves the children added since construction out of the target into a fresh copy of the
 * source, placed back at the recorded index.
 */
package de.dorrevia.mtext.editor.model;

public class UndoJoin extends AbstractUndoOperation implements UndoRedoOperation
{
    //-----------------------------------------------------------------------
	private AbstractDocumentSection mSource;
	private final int mSourceIndex;
     
    //-----------------------------------------------------------------------
    private final int mTargetChildCount;
	private final int mSectionWidth;
	private final IntArray mTargetTree;

    //-----------------------------------------------------------------------
	UndoJoin(boolean inverse, AbstractDocumentSection target, AbstractDocumentSection source)
	{
		super(inverse);
		// A path instead of a reference, so the target is located again in whatever tree the
		// document holds at undo or redo time.
		mTargetTree = IntArray.buildTreePath(target);
		mSource = source;
		mSectionWidth = target.getInnerWidth();
		// The source must still have a parent here; a null parent would throw.
		mSourceIndex = mSource.getParent().getChildIndex(mSource);
		mTargetChildCount = target.getChildCount();
	}

    //-----------------------------------------------------------------------
   private AbstractDocumentSection getTarget(Document document, IntArray target)
    {
        // Resolves the path, then climbs from that element (itself included) to the nearest
        // AbstractDocumentSection; returns null when there is none.
        final Element result = document.getElementAt(target);
	    AbstractDocumentPart parent = (AbstractDocumentPart) result;
        while(parent != null)
        {
		    if(parent instanceof AbstractDocumentSection)
		        return (AbstractDocumentSection) parent;
            parent = parent.getParent();
        }
        return null;
    }
    
	//-----------------------------------------------------------------------
	// executeRedo method
	@Override
	public void executeRedo(Document document)
	{      
		getTarget(document, mTargetTree).joinWith(mSource, Integer.MAX_VALUE, false);
	}

    //-----------------------------------------------------------------------
    // executeUndo method
    @Override
    public void executeUndo(Document document)
    {
		// undo join: move the joined children back into a copy of the source section
		final AbstractDocumentSection target = getTarget(document, mTargetTree);
        final AbstractDocumentSection parent = (AbstractDocumentSection) target.getParent();
		// Counts the children added by the join: a target that had 3 children and now has 7 gives
		// 4.
		final int cnt = target.getChildCount() - mTargetChildCount;
		// Read from the old source object before mSource is replaced by its copy below.
		final int offset = mSource.getEndOffset() - 1;

		// neuer Abschnitt wieder an richtiger Position einfuegen
		mSource = (AbstractDocumentSection) parent.addCopyOf(mSourceIndex, mSource);
		for(int i = 0; i < cnt; i++)
		{
			// Element umhaengen
            final Element part = target.getChild(mTargetChildCount);
            target.removeSectionChild(mTargetChildCount);
			mSource.internalAdd(i, part);
		}

        // reset width
		target.setInnerWidth(mSectionWidth);
		mSource.fireElementsInserted(offset, cnt);
		mSource.firePartChanged();
	}
		
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int internalGetUndoGroup()
	{
		return 0;
	}
}
