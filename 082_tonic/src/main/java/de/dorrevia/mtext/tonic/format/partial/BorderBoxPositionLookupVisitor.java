/*
 * Finds the positions of border box views that match the searched id. Whole container subtrees are
 * skipped, so border boxes inside containers are never matched.
 */
package de.dorrevia.mtext.tonic.format.partial;

import de.dorrevia.mtext.tonic.view.BorderBoxView;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;

import java.util.Map;

public class BorderBoxPositionLookupVisitor extends AbstractPositionLookupVisitor {

	public BorderBoxPositionLookupVisitor ( String searchedId )
	{
		super ( searchedId );
	}

	@Override
	public ViewVisitorResult visitContainerStart (
	    ContainerView element, Map userData )
	{
		return ViewVisitorResult.SKIP_CHILDREN;
	}

	@Override
	public ViewVisitorResult visitBorderBoxStart (
	    BorderBoxView element, Map userData )
	{
		final String viewId = element.getElementId ( );
		// The match result is ignored, and the walk continues into the border box's children
		// either way.
		addViewTreePositionIfSearchedIdEquals ( viewId, element );

		return ViewVisitorResult.CONTINUE;
	}

}
