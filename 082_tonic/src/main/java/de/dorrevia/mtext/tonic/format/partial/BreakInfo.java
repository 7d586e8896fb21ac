/*
 * Records an element that ends a page or column, as built by the page break visitor. It holds the
 * element id and the view size of that element. Two flags tell whether the element continues on
 * the next page and whether the break falls before the element instead of after it.
 */
package de.dorrevia.mtext.tonic.format.partial;

import de.dorrevia.mtext.tonic.view.proptypes.Point;

public class BreakInfo extends AbstractElementIdentifier {

	/**
	 * Set by the visitor when the first element of the following page or column has the same id.
	 */
	private boolean mIsElementExpectedOnNextPageToo;

	private boolean mBreakBefore;

	private final Point mViewSize;

	public BreakInfo ( String elementId , Point viewSize )
	{
		super ( elementId );

		mViewSize = viewSize;
	}

	public boolean isElementExpectedOnNextPageToo ( )
	{
		return mIsElementExpectedOnNextPageToo;
	}

	public void setElementExpectedOnNextPageToo (
	    boolean isElementExpectedOnNextPageToo )
	{
		mIsElementExpectedOnNextPageToo = isElementExpectedOnNextPageToo;
	}

	public boolean isBreakBefore ( )
	{
		return mBreakBefore;
	}

	public void setBreakBefore ( boolean breakBefore )
	{
		mBreakBefore = breakBefore;
	}

	public Point getViewSize ( )
	{
		return mViewSize;
	}

	/**
	 * Only the id and the continuation flag are printed; the size and the break-before flag are
	 * left out.
	 */
	@Override
	public String toString ( )
	{
		return "BreakInfo [getElementId()=" + this.getElementGeneratedId ( )
		    + ", isElementExpectedOnNextPageToo="
		    + mIsElementExpectedOnNextPageToo + "]";
	}

}
