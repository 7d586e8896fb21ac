package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.model.Drift;

/**
 * A document position is a pointer to one position in the document,
 * together with its drift.
 * 
 * @see Drift
 */
public class DocumentPosition
{
	/**
	 * The document position.
	 */
	private int mPosition;
	
	/**
	 * The position used when inserting new text. It is reset whenever the
	 * position is set.
	 */
	private int mNextPosition;
	private Drift mDrift;
	
	/**
	 * Creates a new document position with bottom drift.
	 * 
	 * @param pos the offset of the document position.
	 */
    public DocumentPosition(int pos)
    {
    	this(pos, Drift.BOTTOM);
    }
	
    /**
     * Creates a new document position.
     * 
     * @param pos the offset of the document position.
     * @param drift the drift of this position.
     */
    public DocumentPosition(int pos, Drift drift)
    {
        mPosition = pos;
        // The insertion offset starts equal to the position.
        mNextPosition = pos;
        mDrift = drift;
    }
    
    /**
     * Returns the current drift of this document position.
     * 
     * @return the current drift.
     * 
     * @see Drift
     */
    public Drift getDrift()
    {
    	return mDrift;
    }
    
    /**
     * Sets a new drift for this document position.
     * 
     * @param drift the new drift.
     */
    public void setDrift(Drift drift)
    {
    	mDrift = drift;
    }
    
    /**
     * Returns the document offset of this position.
     * 
     * @return the document offset.
     */
    public int getPosition()
    {
    	return mPosition;
    }
    
    /**
     * Sets a new document offset.
     * 
     * @param position the new document offset.
     */
    public void setPosition(int position)
    {
        mPosition = position;
        // Setting the position also resets the insertion offset, so any separately advanced next
        // position is discarded.
        mNextPosition = position;
    }
    
    /**
     * Returns the current document offset used
     * for insertion when inserting a new text entry.
     * 
     * <p>
     * Unless it has been updated separately, it is equal to
     * <code>getPosition</code>.
     * 
     * @return the current document offset used for text insertion.
     */
    public int getNextPosition()
    {
        return mNextPosition;
    }

    /**
     * Update the current position of the document position.
     * 
     * @param nextPosition
     *            the new document position.
     */
    void setNextPosition(int nextPosition)
    {
        // This is the only way the insertion offset can move away from getPosition. The position
        // itself stays unchanged.
        mNextPosition = nextPosition;
    }


}
