/*
 * Request to reformat one element, given by its generated id, with optional dimensions and a flag
 * telling whether it lies in a static container; ParReformatManager reads these in init.
 */
package de.dorrevia.mtext.tonic.format.partial;

import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;

public class ReformatOrder extends AbstractElementIdentifier {

	/**
	 * May be null, in which case the manager stores no dimensions for this order.
	 */
	private final DimensionsContainer mDimensions;

	private final boolean mInStaticContainer;

	public ReformatOrder ( String modifiedId , DimensionsContainer dimensions , boolean inStaticContainer )
	{
		super ( modifiedId );

		mDimensions = dimensions;

		mInStaticContainer = inStaticContainer;
	}

	public DimensionsContainer getDimensions ( )
	{
		return mDimensions;
	}

	public boolean isInStaticContainer ( )
	{
		return mInStaticContainer;
	}

	@Override
	public String toString ( )
	{
		return "ReformatOrder [getElementId()=" + this.getElementGeneratedId ( )
				+ ", mDimensions=" + mDimensions + "]";
	}

}
