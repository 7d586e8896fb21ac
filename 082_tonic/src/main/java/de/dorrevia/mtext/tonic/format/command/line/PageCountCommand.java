package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.dom.marker.PageCount;
import de.dorrevia.mtext.tonic.dom.marker.PageNumberPosition;
import de.dorrevia.mtext.tonic.dom.style.propgroup.MarkerProperties;
import de.dorrevia.mtext.tonic.format.command.context.OffsetCommandContext;
import de.dorrevia.mtext.tonic.format.line.appender.CommandAllocationContext;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;

/**
 * LineCommand for page count elements. It uses the last page number position
 * of the page count scope.
 * 
 */
public class PageCountCommand	extends	AbstractPageNumberCommand 
		implements DeferredFormattingCommand<SpanOffsetContext>
{

	/**
	 * PageCount marker associated with this command.
	 */
	private PageCount	mPageCount;
	
	/**
	 * The changed line length as a result of runtime text insertion.
	 */
	private int mDefferedFormattingOffsetDifference = 0;

	/**
	 * PageCountCommand constructor.
	 * 
	 * @param pageCount the page count marker associated with the page count 
	 *        command
	 * @param contentContext the line context
	 * @param spanItemId the unique id of the span item this command belongs to
	 */
	PageCountCommand(PageCount pageCount, OffsetCommandContext contentContext,
			int spanItemId)
	{
		// Page count always uses the LAST page number position of its scope. PageNumberCommand
		// takes the position from its marker.
		super(contentContext, pageCount.getScope(),
			PageNumberPosition.LAST, spanItemId,
			MarkerProperties.PAGE_COUNT_PATTERN, MarkerProperties.PAGE_COUNT_FORMAT);
		this.mPageCount = pageCount;
	}

	/**
	 * Perform horizontal pre-allocation for the contained page count element.
	 * In deferred formatting the text length of the marker is updated and the
	 * resulting length difference is remembered.
	 */
	@Override
	public void linePreAllocation(CommandAllocationContext allocationContext)
	{
		// Outside deferred formatting the stored difference is not changed and keeps its last
		// value, 0 at first.
		if (allocationContext.isDferredFormatting())
		{
			// The length is read before super.linePreAllocation, so it reflects the marker before
			// the new page number text is applied.
			int originalLength = mPageCount.length(getSpanContext().
				getCurrentInstance(), null);
			super.linePreAllocation(allocationContext);
			// If no page number text exists, null is passed as the length.
			mPageCount.updateTextLength(getPageNumberText() == null ? null : 
				getPageNumberText().length(), getSpanContext().
				getCurrentInstance());
			// Example: 3 before the update and 5 after gives a difference of 2. Shorter text gives
			// a negative value.
			mDefferedFormattingOffsetDifference = mPageCount.length(
				getSpanContext().getCurrentInstance(), null) - originalLength;			
		} else
		{
			super.linePreAllocation(allocationContext);
		}
	}

	@Override
	public String 	getLogInfo()
	{
		return 	"Page count";
	}

	@Override
	public int getDeferredFormattingOffsetDifference()
	{
		return mDefferedFormattingOffsetDifference;
	}

	@Override
	public SpanOffsetContext getSpanContext()
	{
		return super.getSpanContext();
	}
}
