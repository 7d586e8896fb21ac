package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.dom.marker.PageNumber;
import de.dorrevia.mtext.tonic.dom.style.propgroup.MarkerProperties;
import de.dorrevia.mtext.tonic.format.command.context.OffsetCommandContext;
import de.dorrevia.mtext.tonic.format.line.appender.CommandAllocationContext;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;

/**
 * LineCommand for page number elements.
 * 
 */
public class PageNumberCommand	extends	AbstractPageNumberCommand
		implements DeferredFormattingCommand<SpanOffsetContext>
{
	/**
	 * PageNumber marker associated with this command.
	 */
	private PageNumber	mPageNumber;
	
	/**
	 * The changed line length as a result of runtime text insertion.
	 */
	private int mDefferedFormattingOffsetDifference = 0;

	/**
	 * PageNumberCommand constructor.
	 * 
	 * @param pageNumber the page number marker associated with the page number 
	 *        command
	 * @param contentContext the line context
	 * @param spanItemId the unique id of the span item this command belongs to
	 */
	PageNumberCommand(PageNumber pageNumber, OffsetCommandContext contentContext,
			int spanItemId)
	{
		super(contentContext, pageNumber.getScope(),
			pageNumber.getPosition(), spanItemId, 
			MarkerProperties.PAGE_NUMBER_PATTERN, MarkerProperties.PAGE_NUMBER_FORMAT);
		this.mPageNumber = pageNumber;
	}

	/**
	 * Perform horizontal pre-allocation for the contained page number
	 * element. In deferred formatting the text length of the marker is
	 * updated and the resulting length difference is remembered.
	 */
	@Override
	public void linePreAllocation(CommandAllocationContext allocationContext)
	{
		// Outside deferred formatting the stored difference is not changed and keeps its last
		// value, 0 at first.
		if (allocationContext.isDferredFormatting())
		{
			// Measured before super.linePreAllocation, so it is the length before the new page
			// number text is applied.
			int originalLength = mPageNumber.length(getSpanContext().
				getCurrentInstance(), null);
			super.linePreAllocation(allocationContext);
			// If no page number text exists, null is passed as the length.
			mPageNumber.updateTextLength(getPageNumberText() == null ? null : 
				getPageNumberText().length(), getSpanContext().
				getCurrentInstance());
			// Example: 1 before the update and 3 after gives a difference of 2. Shorter text gives
			// a negative value.
			mDefferedFormattingOffsetDifference = mPageNumber.length(
				getSpanContext().getCurrentInstance(), null) - originalLength;			
		} else
		{
			super.linePreAllocation(allocationContext);
		}
	}

	@Override
	public String	getLogInfo()
	{
		return	"Page number";
	}

	@Override
	public SpanOffsetContext getSpanContext()
	{
		return super.getSpanContext();
	}

	@Override
	public int getDeferredFormattingOffsetDifference()
	{
		return mDefferedFormattingOffsetDifference;
	}
}
