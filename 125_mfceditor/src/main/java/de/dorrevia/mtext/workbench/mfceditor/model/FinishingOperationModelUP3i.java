/*
 * Read-only model for a UP3I finishing operation triplet: it has no setters and shows the triplet
 * only as its toString text.
 */
package de.dorrevia.mtext.workbench.mfceditor.model;

import de.dorrevia.mtext.afpbox.triplets.parsed.UP3IFinishingOperationTriplet;

public class FinishingOperationModelUP3i extends AbstractFinishingOperationModel
{
	public FinishingOperationModelUP3i(UP3IFinishingOperationTriplet triplet, MFCModel mfcModel)
	{
		super(triplet, mfcModel);
		mAbstractTriplet = triplet;
	}

	public String getTripletString()
	{
		return mAbstractTriplet.toString();
	}
}
