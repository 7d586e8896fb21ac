/*
 * Finds the positions of span views that match the searched id, without descending into spans or
 * border boxes.
 */
package de.dorrevia.mtext.tonic.format.partial;

import de.dorrevia.mtext.tonic.view.BorderBoxView;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;

import java.util.Map;

public class SpanViewPositionLookupVisitor extends AbstractPositionLookupVisitor {

	public SpanViewPositionLookupVisitor ( String searchedId )
	{
		super ( searchedId );
	}

	@Override
	public ViewVisitorResult visitSpanStart (
	    SpanView element, Map userData )
	{
		final String viewId = element.getElementId ( );

		addViewTreePositionIfSearchedIdEquals ( viewId, element );

		// Spans are leaves for this search, so spans nested inside a span are not visited.
		return ViewVisitorResult.SKIP_CHILDREN;
	}

	@Override
	public ViewVisitorResult visitBorderBoxStart (
	    BorderBoxView vectorView, Map userData )
	{
		return ViewVisitorResult.SKIP_CHILDREN;
	}

}
