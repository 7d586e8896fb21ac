/*
 * Page-number command for marker page references. It takes the page scope and position from the
 * MarkerPageRef and uses the marker page-number pattern and format. The page number is resolved
 * once, in the constructor, from the page that holds the marker-related view, and that view is
 * also the view reported for evaluation.
 */
package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.dom.marker.MarkerPageRef;
import de.dorrevia.mtext.tonic.dom.style.propgroup.MarkerProperties;
import de.dorrevia.mtext.tonic.format.command.context.OffsetCommandContext;
import de.dorrevia.mtext.tonic.format.line.appender.CommandAllocationContext;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParentedView;

public class MarkerPageNumberCommand extends AbstractPageNumberCommand
{
	private ParentedView mMarkerRelatedView;

	MarkerPageNumberCommand(final OffsetCommandContext contentContext, final ParentedView markerRelatedView, final int spanItemId, final MarkerPageRef marker)
	{
		super(contentContext, marker.getPageScope(), marker.getPagePosition(), spanItemId, MarkerProperties.PAGE_NUMBER_PATTERN, MarkerProperties.PAGE_NUMBER_FORMAT);
		mMarkerRelatedView = markerRelatedView;
		// Runs during construction, so the marker-related view must already be set on the line
		// above.
		this.evaluatePageNumber();
	}

	private void evaluatePageNumber()
	{
		final PageView pageView = findPageView(mMarkerRelatedView);
		// The page view may be null when the related view is not under a page; the lookup receives
		// it as it is.
		final Integer pageNumber = getPageNumberFrom(this.getContext().getSpanContext().getSpan(), pageView, mScope, mPosition, true);
		this.setPageNumberText(pageNumber);
	}

	@Override
	protected ParentedView getEvaluatedView(final CommandAllocationContext allocationContext)
	{
		return mMarkerRelatedView;
	}

	@Override
	public String getLogInfo()
	{
		return "Marker page number reference";
	}

	@Override
	public void linePreAllocation(final CommandAllocationContext allocationContext)
	{
		// Recomputes the size from the page number text before the line is allocated.
		this.updateSize();
	}
}
