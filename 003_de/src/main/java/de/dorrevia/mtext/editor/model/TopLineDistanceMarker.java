package de.dorrevia.mtext.editor.model;

/**
 * Text marker that modifies the line distance between the current line and the following text.<br>
 * Syntax: <lin &lt;topLineDistance&gt;>
 */
public class TopLineDistanceMarker extends Letter
{
	/**
	 * The top line distance.
	 */
	private final int mTopLineDistance;

	/**
	 * A marker letter that carries a line distance; two markers are equal only if their distances
	 * match as well.
	 */
	public TopLineDistanceMarker(FontData font, int topLineDistance)
	{
		super('\uf025', font);
		mTopLineDistance = topLineDistance;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		// Combines the base hash with the distance so equal markers hash alike.
		result = prime * result + mTopLineDistance;
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		
		if (!super.equals(obj))
			return false;
		
		// The exact class is required, so subclasses are never equal to this one.
		if (getClass() != obj.getClass())
			return false;
		
		TopLineDistanceMarker other = (TopLineDistanceMarker) obj;
		if (mTopLineDistance != other.mTopLineDistance)
			return false;
		
		return true;
	}

	public int getTopLineDistance()
	{
		return mTopLineDistance;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return "<lin " + mTopLineDistance
			+ ">";
	}
	
	@Override
	public UndoRedoOperation newUndoDeleteOperation(int position)
	{
		// Undoing a delete reinserts a marker with the same font and distance.
		return new UndoInsertTopLineDistanceMarker(true, position,
				getFont(), mTopLineDistance);
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.editor.model.Letter#isMarker()
	 */
	@Override
	public boolean isMarker()
	{
		return true;
	}
}
