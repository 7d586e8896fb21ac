package de.dorrevia.mtext.editor.model;

import java.util.NoSuchElementException;

/**
 * An iterator that iterates over the elements of the document tree in the order in which they appear in the document.
 */
public class DocumentTreeIterator implements ModelIterator
{
    /**
     * The element whose content is iterated. 
     */
    private final Element mRoot;

    /**
     * Iteration direction. Iterate from first child to last (<code>true</code>) or vice versa (<code>false</code>).
     */
    private final boolean mForward;
    
    /**
     * The index of the child of mRoot that was visited most recently, or whose subtree is currently processed by
     * mCurrentWalker. Initially -1, if mForward is <code>true</code>, and <code>mRoot.getChildCount() + 1</code> otherwise.
     */
    private int mCurrentIndex;

    /**
     * An iterator for the subtree of the child at mCurrentIndex, if that child is not a leaf element; otherwise
     * <code>null</code>.
     */
    DocumentTreeIterator mCurrentWalker;

    /**
     * Creates an iterator for the specified element.
     * @param root       the element whose subtree is to be walked over by this iterator
     * @param forward   <code>true</code>, if the iterator should iterate from lowest to highest document position and
     *                   <code>false</code> otherwise
     */
    public DocumentTreeIterator(Element root, boolean forward)
    {
        mRoot = root;
        mForward = forward;
        // Backward iteration starts one past the child count so that the first next() lands on
        // getChildCount() and returns mRoot. The root therefore comes before its children going
        // backward and after them going forward.
        mCurrentIndex = forward ? -1 : root.getChildCount()+1;
    }
    
    /**
     * @return  <code>true</code>, if {@link #next} will return an element. If this returns <code>false</code>,
     *          {@link #next} will throw an exception.
     */
    @Override
    public boolean hasNext()
    {
        // An unfinished subtree walker comes first. Otherwise, going forward, index childCount - 1
        // still leaves mRoot to return; going backward, index 0 means the first child was the last
        // one to visit.
        if (mCurrentWalker != null && mCurrentWalker.hasNext())
            return true;
        else
            return mForward ? mCurrentIndex < mRoot.getChildCount() : mCurrentIndex > 0;
    }
    
    /**
     * Returns the next tree node.
     * @throws NoSuchElementException if there is no further element
     */
    @Override
    public Object next()
    {
        if (mCurrentWalker != null && mCurrentWalker.hasNext())
            return mCurrentWalker.next();
        else
        {
            // Cleared before moving on so that getDocumentOffset no longer delegates to the
            // exhausted subtree walker.
            mCurrentWalker = null;
            
            if (mForward)
                mCurrentIndex++;
            else
                mCurrentIndex--;
                    
            // Reaching the child count means the root itself is the current element.
            if (mCurrentIndex == mRoot.getChildCount())
            {
                return mRoot;
            }
            else if (mCurrentIndex >= 0 && mCurrentIndex < mRoot.getChildCount())
            {
                Element current = mRoot.getChild(mCurrentIndex);

                if (current instanceof LeafElement)
                {
                    return current;
                }
                else
                {
                    // A non-leaf child is never returned here; its own iterator returns it
                    // together with its subtree. Even a child without children yields at least
                    // itself, so calling next() on it is always valid.
                    mCurrentWalker = new DocumentTreeIterator(current, mForward);
                    return mCurrentWalker.next();
                }
            }
            else
            {
                throw new NoSuchElementException("No such element");
            }
        }
    }

    /**
     * Not supported / expressly denied.
     */ 
    @Override
    public void remove()
    {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Returns the current document position.
     */
    @Override
    public int getDocumentOffset()
    {
        // The offset comes from the innermost iterator that is still active.
        if (mCurrentWalker != null)
        {
            return mCurrentWalker.getDocumentOffset();
        }
        else if (mCurrentIndex == mRoot.getChildCount())
        {
            if (mRoot instanceof Document)
            {
                return ((Document) mRoot).getLength();
            }
            else
            {
                // The end of a part is reported as its last offset, one before getEndOffset().
                return ((AbstractDocumentPart) mRoot).getEndOffset() - 1;
            }
        }
        else
        {
            if (mRoot instanceof Document)
            {
                return mCurrentIndex;
            }
            else
            {
                // The child index is added to the part's start offset, e.g. start 10 and index 3
                // give 13.
                return ((AbstractDocumentPart) mRoot).getStartOffset() + mCurrentIndex;
            }
        }
    }
}
