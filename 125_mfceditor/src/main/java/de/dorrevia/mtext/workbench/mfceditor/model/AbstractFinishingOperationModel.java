/*
 * Holds one finishing operation triplet and the MFCModel it belongs to; MFCModel reads the triplet
 * through getTriplet to keep its triplet list in step with its list of models.
 */
package de.dorrevia.mtext.workbench.mfceditor.model;

import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractFinishingOperationTriplet;

/**
 * Abstract superclass for modeling finishing operation triplets.
 *
 */
public abstract class AbstractFinishingOperationModel
{
	protected AbstractFinishingOperationTriplet mAbstractTriplet;
	protected MFCModel mParentModel;

	protected AbstractFinishingOperationModel(AbstractFinishingOperationTriplet triplet, MFCModel model)
	{
		mAbstractTriplet = triplet;
		mParentModel = model;
	}

	public MFCModel getParentModel()
	{
		return mParentModel;
	}

	public AbstractFinishingOperationTriplet getTriplet()
	{
		return mAbstractTriplet;
	}
}
