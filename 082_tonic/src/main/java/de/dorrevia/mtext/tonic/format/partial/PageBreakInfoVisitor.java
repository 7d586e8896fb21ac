/*
 * Walks a formatted document and, at each page end and at each column end that has a later sibling
 * column, records the id and size of the last paragraph, image box or empty container seen, when
 * there is one. It also stores the position and size of each image box under its id. Page starts
 * and later-column starts reset the last-element state. The first element after such a reset is
 * compared with the previous last element to flag content that continues across the break. Header,
 * footer and repeated container content is kept out of recording by a nesting counter, while the
 * parent class's paragraph position lookup runs alongside.
 */
package de.dorrevia.mtext.tonic.format.partial;

import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.ColumnView;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.HeaderFooterView;
import de.dorrevia.mtext.tonic.view.ImageBoxView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.TableView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class PageBreakInfoVisitor extends ParViewPositionLookupVisitor {

	/**
	 * Break records in document order; getPageBreakInfo hands out this list itself.
	 */
	private final ArrayList<BreakInfo> mElementsBeforePageBreak;

	private String mLastElementId;

	private Point mLastElementSize;

	/**
	 * Last element of the page or column before the current one, used to detect an element that
	 * runs across the break.
	 */
	private String mPreviousLastElementId;

	/**
	 * Id of the outermost table being visited; nested tables don't replace it, because
	 * visitTableStart only sets it while it is null.
	 */
	private String mCurrentTable;

	/**
	 * Table that held the most recently recorded element, or null if that element was outside any
	 * table.
	 */
	private String mLastElementInTable;

	private boolean mDocumentStart = true;

	/**
	 * Set when visitPageEnd adds a record and cleared when it adds none or when a record is
	 * removed, so at most one removal follows each page end.
	 */
	private boolean mElementBeforePageBreakAdded;

	private final HashMap<String, DimensionsContainer> mImageDimensions = new HashMap<String, DimensionsContainer> ( );

	/**
	 * True from a page or later-column start until the first element on it is recorded.
	 */
	private boolean mIsFirstElementOnPageExpected;

	/**
	 * Nesting depth of headers, footers and repeated containers; elements are recorded only while
	 * it is zero.
	 */
	private int mLastElementIdRecording;

	public PageBreakInfoVisitor ( String searchedId )
	{
		super ( searchedId );
		mElementsBeforePageBreak = new ArrayList<BreakInfo> ( );
	}

	public Collection<BreakInfo> getPageBreakInfo ( )
	{
		return mElementsBeforePageBreak;
	}

	public HashMap<String, DimensionsContainer> getImageDimensions ( )
	{
		return mImageDimensions;
	}

	@Override
	public ViewVisitorResult visitPageStart (
	    PageView element, Map userData )
	{
		mIsFirstElementOnPageExpected = true;
		mPreviousLastElementId = mLastElementId;
		mLastElementId = null;
		mLastElementSize = null;
		// A new section that begins after the first page drops the record made at the previous
		// page end.
		if ( !mDocumentStart && ViewPropertiesHandler.isFirstSectionPage ( element ) )
		{
			removeLastPageBreakRecord ( );
		}

		mDocumentStart = false;

		return super.visitPageStart ( element, userData );
	}

	@Override
	public ViewVisitorResult visitParStart (
	    ParView element, Map userData )
	{
		updateLastVisitedIdIfEnabled ( element );

		return super.visitParStart ( element, userData );
	}

	@Override
	public ViewVisitorResult visitImageBoxStart (
	    ImageBoxView element, Map userData )
	{
		updateLastVisitedIdIfEnabled ( element );

		mImageDimensions.put (
		    element.getElementId ( ) ,
		    new DimensionsContainer (
		        element.getPosition ( ) , element.getSize ( ) ) );

		// Children of image boxes are not visited, and the parent's lookup is not called for them.
		return ViewVisitorResult.SKIP_CHILDREN;
	}

	private void updateLastVisitedIdIfEnabled ( ParentedView element )
	{
		if ( mLastElementIdRecording == 0 )
		{
			String viewId = element.getElementId ( );

			if ( mIsFirstElementOnPageExpected )
			{
				if ( viewId.equals ( mPreviousLastElementId ) )
				{
					// The element continues from the previous page, so mark
					// the last break record accordingly.
					mElementsBeforePageBreak.get (
					    mElementsBeforePageBreak.size ( ) - 1 )
					    .setElementExpectedOnNextPageToo ( true );
				}

				// If the previous recorded element lay in a different table than the current one,
				// the page-end record is replaced by a break-before record for this element. For
				// example, the last element was inside table "t1" and this element is outside any
				// table.
				if ( mLastElementInTable != null && !mLastElementInTable.equals ( mCurrentTable ) )
				{
					removeLastPageBreakRecord ( );
					BreakInfo breakInfo = new BreakInfo ( viewId, element.getSize ( ) );
					breakInfo.setBreakBefore ( true );
					mElementsBeforePageBreak.add ( breakInfo );
				}
			}
			mLastElementId = viewId;
			mLastElementSize = element.getSize ( );
			mIsFirstElementOnPageExpected = false;
			// Recorded even when it is null, so the next page's first element can tell whether the
			// table context changed.
			mLastElementInTable = mCurrentTable;
		}
	}

	@Override
	public ViewVisitorResult visitTableStart ( TableView element, Map userData )
	{
		if ( mCurrentTable == null )
		{
			mCurrentTable = element.getElementId ( );
		}
		return super.visitTableStart ( element, userData );
	}

	@Override
	public ViewVisitorResult visitTableEnd ( TableView element, ViewVisitorResult currentResult )
	{
		if ( mCurrentTable != null && mCurrentTable.equals ( element.getElementId ( ) ) )
		{
			mCurrentTable = null;
		}
		return super.visitTableEnd ( element, currentResult );
	}

	@Override
	public ViewVisitorResult visitPageEnd (
	    PageView element, ViewVisitorResult currentResult )
	{
		if ( mLastElementId != null )
		{
			mElementBeforePageBreakAdded = true;
			mElementsBeforePageBreak.add ( new BreakInfo ( mLastElementId ,
			    mLastElementSize ) );
		}
		else
		{
			mElementBeforePageBreakAdded = false;
		}

		return super.visitPageEnd ( element, currentResult );
	}

	@Override
	public ViewVisitorResult visitColumnEnd ( ColumnView element, ViewVisitorResult currentResult )
	{
		// Records are added only when a later sibling column follows. With three columns, indexes
		// 0 and 1 add records, and after index 2 the record is left to visitPageEnd.
		BoxView parent = ( BoxView ) element.getParent ( );
		int colIndex = parent.getChildIndex ( element );
		if ( colIndex < parent.getChildCount ( ) - 1 && mLastElementId != null )
		{
			mElementsBeforePageBreak.add ( new BreakInfo ( mLastElementId, mLastElementSize ) );
		}

		return super.visitColumnEnd ( element, currentResult );
	}

	@Override
	public ViewVisitorResult visitColumnStart ( ColumnView element, Map userData )
	{
		BoxView parent = ( BoxView ) element.getParent ( );
		int colIndex = parent.getChildIndex ( element );
		// From the second column on, state is reset as at a page start, so the previous column's
		// last element becomes the candidate for continuation.
		if ( colIndex > 0 )
		{
			mIsFirstElementOnPageExpected = true;
			mPreviousLastElementId = mLastElementId;
			mLastElementId = null;
			mLastElementSize = null;
		}
		return super.visitColumnStart ( element, userData );
	}

	@Override
	public ViewVisitorResult visitDocumentEnd (
	    DocumentView element, ViewVisitorResult currentResult )
	{
		// If any element was recorded since the last page or column start, the record added by the
		// final page end is dropped.
		if ( !mIsFirstElementOnPageExpected )
		{
			removeLastPageBreakRecord ( );
		}
		return super.visitDocumentEnd ( element, currentResult );
	}

	private void removeLastPageBreakRecord ( )
	{
		if ( mElementBeforePageBreakAdded && !mElementsBeforePageBreak.isEmpty ( ) )
		{
			mElementsBeforePageBreak.remove ( mElementsBeforePageBreak.size ( ) - 1 );
			mElementBeforePageBreakAdded = false;
		}
	}

	@Override
	public ViewVisitorResult visitHeaderFooterStart ( HeaderFooterView element, Map userData )
	{
		// Suspends recording until the matching end; the counter lets these regions nest.
		mLastElementIdRecording++;
		return ViewVisitorResult.CONTINUE;
	}

	@Override
	public ViewVisitorResult visitHeaderFooterEnd ( HeaderFooterView element, ViewVisitorResult currentResult )
	{
		mLastElementIdRecording--;
		return ViewVisitorResult.CONTINUE;
	}

	@Override
	public ViewVisitorResult visitContainerStart ( ContainerView element, Map userData )
	{
		// Repeated containers suspend recording like headers do. An empty non-repeated container
		// is recorded itself, since no paragraph inside it would be.
		if ( ViewPropertiesHandler.isRepeatedContainer ( element ) )
		{
			mLastElementIdRecording++;
			return ViewVisitorResult.CONTINUE;
		}
		if ( element.isEmpty ( ) )
		{
			updateLastVisitedIdIfEnabled ( element );
		}

		return ViewVisitorResult.CONTINUE;
	}

	@Override
	public ViewVisitorResult visitContainerEnd ( ContainerView element, ViewVisitorResult currentResult )
	{
		if ( ViewPropertiesHandler.isRepeatedContainer ( element ) )
		{
			mLastElementIdRecording--;
		}
		return ViewVisitorResult.CONTINUE;
	}
}
