/*
 * Holds the state of one partial reformat of paragraphs: the ids to reformat, stored dimensions
 * per id, pending break records and the earlier formatted document. init enables the manager and
 * loads the orders, break records and image dimensions. The formatter then asks for dimensions and
 * break info per element and confirms each processed id until isAllProcessed holds.
 * cleanAfterReformat clears this state for the next run.
 */
package de.dorrevia.mtext.tonic.format.partial;

import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.PageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParReformatManager implements ReformatManager<Par> {

	private boolean mIsEnabled;

	/**
	 * Ordered id list without duplicates, because addReformatElement skips ids already present.
	 */
	private List<String> mReformatElementId = new ArrayList<> ( );

	private int mProcessedCounter;

	private boolean mInStaticContainer;

	private int mRequestCounter;

	private Map<String, DimensionsContainer> mDimensions;

	private List<BreakInfo> mPageBreak = new ArrayList<> ( );

	private DocumentView mOriginalFormattedDoc;

	private boolean mOptionalContainers;

	public ParReformatManager ( )
	{
	}

	@Override
	public void init ( List<ReformatOrder> reformatOrders, Collection<BreakInfo> pageBreaks , Map<String, DimensionsContainer> images, DocumentView originalFormattedDoc )
	{
		this.enable ( );

		// The expected count is the number of orders, not of distinct ids, so two orders with one
		// id need that id confirmed twice.
		mRequestCounter = reformatOrders.size ( );

		if ( pageBreaks != null )
		{
			mPageBreak.addAll ( pageBreaks );
		}

		for ( ReformatOrder order : reformatOrders )
		{
			addReformatOrder ( order );
		}

		// Image dimensions are written after the orders and overwrite any order dimensions stored
		// under the same id.
		for ( Map.Entry<String, DimensionsContainer> image : images.entrySet ( ) )
		{
			getDimensions ( ).put ( image.getKey ( ), image.getValue ( ) );
		}

		mOriginalFormattedDoc = originalFormattedDoc;
	}

	@Override
	public void enable ( )
	{
		mIsEnabled = true;
	}

	@Override
	public void disable ( )
	{
		mIsEnabled = false;
	}

	@Override
	public boolean isEnabled ( )
	{
		return mIsEnabled;
	}

	@Override
	public Collection<String> getReformatIds ( )
	{
		return mReformatElementId;
	}

	public void addReformatElement ( String elementId )
	{
		if ( !mReformatElementId.contains ( elementId ) )
		{
			mReformatElementId.add ( elementId );
		}
	}

	@Override
	public boolean containsElement ( String elementGeneratedId )
	{
		return mReformatElementId.contains ( elementGeneratedId );
	}

	@Override
	public boolean confirmElementProcessed ( String elementId )
	{
		boolean processed = false;

		if ( mReformatElementId.contains ( elementId ) )
		{
			processed = true;
			// Counts each call, so confirming the same id twice counts twice toward
			// isAllProcessed.
			mProcessedCounter++;
		}

		return processed;
	}

	@Override
	public boolean isAllProcessed ( )
	{
		return mProcessedCounter == mRequestCounter;
	}

	private void addReformatOrder ( ReformatOrder order )
	{
		String elementId = order.getElementGeneratedId ( );
		this.addReformatElement ( elementId );

		// Once any order lies in a static container, the flag stays true until cleanAfterReformat.
		mInStaticContainer |= order.isInStaticContainer ( );

		DimensionsContainer orderDimensions = order.getDimensions ( );
		if ( orderDimensions != null )
		{
			Map<String, DimensionsContainer> dimensions = getDimensions ( );
			// The first order's dimensions for an id are kept; later orders with the same id don't
			// replace them.
			if ( !dimensions.containsKey ( elementId ) )
			{
				dimensions.put ( elementId, orderDimensions );
			}
		}
	}

	@Override
	public DimensionsContainer getDimensionsFor ( String elementGeneratedId )
	{
		// Returns null while disabled, even when dimensions are stored.
		if ( mIsEnabled )
		{
			return getDimensions ( ).get ( elementGeneratedId );
		}
		return null;
	}

	@Override
	public BreakInfo popPageBreakInfoFor ( String elementGeneratedId )
	{
		// Only the first record with the id is removed and returned, so an element with several
		// records gets them one per call in list order. Returning right after the removal ends the
		// loop before the iterator is used again.
		for ( BreakInfo breakInfo : mPageBreak )
		{
			if ( breakInfo.getElementGeneratedId ( ).equals ( elementGeneratedId ) )
			{
				mPageBreak.remove ( breakInfo );
				return breakInfo;
			}
		}

		return null;
	}

	private Map<String, DimensionsContainer> getDimensions ( )
	{
		if ( mDimensions == null )
		{
			mDimensions = new HashMap<> ( );
		}
		return mDimensions;
	}

	@Override
	public void cleanAfterReformat ( )
	{
		// The enabled flag, the original document and the optional containers flag are kept.
		getDimensions ( ).clear ( );
		mReformatElementId.clear ( );
		mProcessedCounter = 0;
		mRequestCounter = 0;
		mPageBreak.clear ( );
		mInStaticContainer = false;
	}

	@Override
	public PageView getOriginalPageViewAtIndex ( int index )
	{
		return mOriginalFormattedDoc.getChild ( index );
	}

	@Override
	public boolean isInStaticContainer ( )
	{
		return mInStaticContainer;
	}

	@Override
	public boolean hasOptionalContainers ( )
	{
		return mOptionalContainers;
	}

	public void setOptionalContainers ( boolean optionalContainers )
	{
		mOptionalContainers = optionalContainers;
	}
}
