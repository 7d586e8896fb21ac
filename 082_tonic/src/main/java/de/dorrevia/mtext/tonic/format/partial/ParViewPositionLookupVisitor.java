/*
 * Finds the positions of paragraph views that match the searched id. It does not descend into
 * paragraphs or border boxes, so paragraphs nested in either are never matched.
 */
package de.dorrevia.mtext.tonic.format.partial;

import de.dorrevia.mtext.tonic.view.BorderBoxView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;

import java.util.Map;

public class ParViewPositionLookupVisitor extends AbstractPositionLookupVisitor {

	public ParViewPositionLookupVisitor ( String searchedId )
	{
		super ( searchedId );
	}

	@Override
	public ViewVisitorResult visitParStart (
	    ParView element, Map userData )
	{
		ViewVisitorResult result = ViewVisitorResult.SKIP_CHILDREN;

		final String viewId = element.getElementId ( );

		// Paragraphs without an id are skipped before matching.
		if ( viewId == null )
		{
			return result;
		}

		addViewTreePositionIfSearchedIdEquals ( viewId, element );

		return result;
	}

	@Override
	public ViewVisitorResult visitBorderBoxStart (
	    BorderBoxView vectorView, Map userData )
	{
		return ViewVisitorResult.SKIP_CHILDREN;
	}

}
