/*
 * Base view-tree visitor that collects the tree positions of views whose id matches a searched id.
 * Subclasses choose which view kinds to inspect and call the add helper for them. findPositions
 * starts a fresh result list, walks the document and returns that list, so positions from an
 * earlier walk are never mixed in.
 */
package de.dorrevia.mtext.tonic.format.partial;

import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;
import de.dorrevia.mtext.tonic.view.ViewVisitorAdapter;

import java.util.ArrayList;
import java.util.List;

public class AbstractPositionLookupVisitor extends ViewVisitorAdapter {

	private final String mSearchedId;

	private final boolean mPartial;

	private List<ViewTreePosition> mFoundPositions;

	public AbstractPositionLookupVisitor ( String searchedId )
	{
		if ( searchedId == null )
		{
			throw new IllegalArgumentException (
			    "Null is not accepted as given searched id." );
		}

		// An id without a dot becomes a prefix match: "p7" is stored as "p7." and matches "p7.1"
		// but not "p70" or "p7" itself. An id with a dot must match exactly.
		if ( searchedId.indexOf ( '.' ) > -1 )
		{
			mSearchedId = searchedId;
			mPartial = false;
		}
		else
		{
			mSearchedId = searchedId + ".";
			mPartial = true;
		}
	}

	public List<ViewTreePosition> findPositions ( ParentedView document )
	{
		renewFoundPositions ( );

		document.accept ( this, null );

		return mFoundPositions;
	}

	private void renewFoundPositions ( )
	{
		mFoundPositions = new ArrayList<ViewTreePosition> ( );
	}

	protected boolean addViewTreePositionIfSearchedIdEquals (
	    String viewId, ParentedView element )
	{

		boolean found = false;

		if ( mPartial ? viewId.startsWith ( mSearchedId ) : mSearchedId
		    .equals ( viewId ) )
		{

			// ArrayList.add returns true, so found is true whenever a position is added.
			found = mFoundPositions.add ( new ViewTreePosition ( element ) );
		}

		return found;
	}

}
