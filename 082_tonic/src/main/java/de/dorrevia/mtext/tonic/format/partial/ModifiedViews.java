/*
 * Collects modified views in two parallel lists. Each call to addModifiedView appends one original
 * view info and one reformat position, so the two iterators yield entries in matching order.
 */
package de.dorrevia.mtext.tonic.format.partial;

import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ModifiedViews {

	private final List<ModifiedViewInfo> mModifiedViews = new ArrayList<ModifiedViewInfo> ( );

	private final List<ViewTreePosition> mReformatPositions = new ArrayList<ViewTreePosition> ( );

	public ModifiedViews ( )
	{
	}

	public void addModifiedView ( ParentedView originalView ,
	    ViewTreePosition originalPosition , ViewTreePosition reformatPosition )
	{
		mModifiedViews.add ( new ModifiedViewInfo (
		    originalView , originalPosition ) );

		// Appending in the same call keeps each reformat position at the same index as its view
		// info.
		mReformatPositions.add ( reformatPosition );
	}

	public Iterator<ModifiedViewInfo> getModifiedViews ( )
	{
		return mModifiedViews.iterator ( );
	}

	public Iterator<ViewTreePosition> getReformatPositions ( )
	{
		return mReformatPositions.iterator ( );
	}
}
