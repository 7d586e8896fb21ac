package de.dorrevia.mtext.editor.model;

import java.util.Arrays;

/**
 * A walker across all nodes of the document model tree in document order.
 */
public class DocumentTreeWalker
{
    private final Document mDocument;
    
    /**
     * The current character position in the document.
     */
    private int mDocumentPosition = 0;
    
    /**
     * The position/stack of the current element inside the tree. mTreePosition[0..mTreeLevel] indicates the path from the
     * root node of the document model tree to the currently visited element.
     */
    private int[] mTreePosition;
    
    /**
     * The depth of the currently visited element in the document model tree, i.e. the index of its entry in
     * mTreePosition.
     */
    private int mTreeLevel;

    /**
     * The current {@link Element} in the document model corresponding to the current position in the document.
     */
    private Element mElement;
    
    /**
     * <code>true</code>, if the current position denotes the position after the elements enclosed in the current element.
     */
    private boolean mAtElementEnd = false;
    
    public DocumentTreeWalker(Document document)
    {
        mDocument = document;
        // The path holds at most 30 levels; a deeper descent throws
        // ArrayIndexOutOfBoundsException.
        mTreePosition = new int[30];
        
        // -1 marks unused levels; levelUp restores it when a level is left.
        Arrays.fill(mTreePosition, -1);
        
        // Starts one before the first position, so the first next() moves to 0.
        mDocumentPosition = -1;
        mTreeLevel = 1;
        mTreePosition[0] = 0;
        mElement = mDocument.getChild(0);

        // Descends along first children until it reaches a Paragraph or a child that is not a
        // ParentedElement.
        while (mElement.getChildCount() > 0 && !(mElement instanceof Paragraph))
        {
            Element e = mElement.getChild(0);
            
            if (e instanceof ParentedElement)
            {
                mTreePosition[mTreeLevel] = 0;
                mTreeLevel++;
                mElement = e;
            }
            else
            {
                break;
            }
        }
    }

    private boolean levelUp()
    {
        // Resets the entry of the level being left so stale indices do not remain in the path.
        mTreePosition[mTreeLevel] = -1;
        mTreeLevel--;
        
        if (mTreeLevel > 0)
        {
            mElement = ((ParentedElement)mElement).getParent();
            return true;
        }
        else if (mTreeLevel == 0)
        {
            mElement = mDocument;
            return true;
        }
        else
        {
            // Climbing above the document ends the walk; mElement is null from then on.
            mElement = null;
            return false;
        }
    }
    
    /**
     * With checkNext true, this tests whether advancing would pass the last child. In that case it
     * climbs one level and marks the position as an element end.
     */
    private boolean checkElementEnd(boolean checkNext)
    {
        int next = checkNext ? 1 : 0;
        
        if (mTreePosition[mTreeLevel]+next >= mElement.getChildCount() && levelUp())
        {
            mAtElementEnd = true;
            return true;
        }
        else
            return false;        
    }
    
    public boolean next()
    {
        // Don't advance if we are at document end
        if (mDocumentPosition == mDocument.getLength()-1)
            return false;
          
        if (mElement == null)
            return false;
        
        // The position is advanced before the tree state, so an element end takes up a document
        // position of its own.
        mDocumentPosition++;
        
        if (checkElementEnd(true))
            return true;
        
        // checkElementEnd may have climbed past the document and left mElement null.
        if (mElement == null)
            return false;

        mTreePosition[mTreeLevel]++;

        // Only after leaving an element does the walker descend into the newly reached child,
        // stopping at a Paragraph or a non-parented child.
        if (mAtElementEnd)
        {
            while (mElement.getChildCount() > 0)
            {
                if (mElement instanceof Paragraph)
                {
                    mAtElementEnd = false;
                    break;
                }
                
                Element e = mElement.getChild(mTreePosition[mTreeLevel]);
                
                if (e instanceof ParentedElement)
                {
                    mTreeLevel++;
                    mTreePosition[mTreeLevel] = 0;
                    mElement = e;
                }
                else
                {
                    mAtElementEnd = false;
                    break;
                }
            }

            // Climbs out again if the descent landed past the last child; true is returned either
            // way.
            if (checkElementEnd(false))
                return true;
            else
                return true;
        }
        else
        {
            return true;
        }
    }

    /**
     * Returns the current document position; -1 before the first call to {@link #next()}.
     */
    public int getDocumentPosition()
    {
        return mDocumentPosition;
    }

    public Element getCurrentParent()
    {
        // Once the walk is exhausted, the document stands in as the parent.
        return mElement == null ? mDocument : mElement;
    }

    public Element getCurrentChild()
    {
        if (mElement == null)
            return null;

        // At an element end the index lies past the last child, so there is no current child.
        if (mTreePosition[mTreeLevel] < mElement.getChildCount())
        {
            return mElement.getChild(mTreePosition[mTreeLevel]);
        }
        else
        {
            return null;
        }
    }

    /**
     * Changes the position in the document to the specified one. No verifications are made; this is a low-level method
     * that may have temporarily unpredictable effects.
     * @param position  the document position to be set
     */
    void updateDocumentPosition(int position)
    {
        mDocumentPosition = position;
    }

    /**
     * Returns a DocumentTreeWalker that can be moved independently of this DocumentTreeWalker and is initially at the 
     * same position as this one.
     * @return the new DocumentTreeWalker instance
     */
    public DocumentTreeWalker createCopy()
    {
        // The constructor's initial descent is overwritten by the fields copied below.
        DocumentTreeWalker result = new DocumentTreeWalker(mDocument);

        result.mDocumentPosition = mDocumentPosition;
        // The path array is copied, so the copy moves independently; the elements themselves are
        // shared.
        System.arraycopy(mTreePosition, 0, result.mTreePosition, 0, mTreePosition.length);
        result.mTreeLevel = mTreeLevel;
        result.mElement = mElement;
        result.mAtElementEnd = mAtElementEnd;

        return result;
    }
}
