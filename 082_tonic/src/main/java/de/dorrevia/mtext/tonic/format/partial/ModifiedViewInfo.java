/*
 * Pairs a view from an earlier layout with the tree position it held there; both values are set in
 * the constructor and only read afterwards.
 */
package de.dorrevia.mtext.tonic.format.partial;

import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;

public class ModifiedViewInfo {

	private ParentedView mOriginalView;

	private ViewTreePosition mOriginalPosition;

	public ModifiedViewInfo ( ParentedView originalView ,
	    ViewTreePosition originalPosition )
	{
		mOriginalView = originalView;
		mOriginalPosition = originalPosition;
	}

	public ParentedView getOriginalView ( )
	{
		return mOriginalView;
	}

	public ViewTreePosition getPosition ( )
	{
		return mOriginalPosition;
	}
}
