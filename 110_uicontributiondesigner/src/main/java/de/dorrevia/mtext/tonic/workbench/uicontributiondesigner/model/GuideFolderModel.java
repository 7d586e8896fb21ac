/*
 * Model for a guide folder, built on GuideFolderProperties. It reports title changes and copies
 * itself through fireClone.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model;

import de.dorrevia.mtext.tonic.workbench.core.property.Property;

public class GuideFolderModel extends GuideContributionModel<GuideFolderModel>
{
	public GuideFolderModel()
	{
		super(new GuideFolderProperties());
	}

	@Override
	public <T> void set(Property<T> property, T value)
	{
		super.set(property, value);

		// True only when TITLE changed.
		firePropertiesChanged(GuideFolderProperties.TITLE.equals(property));
	}

	@Override
	public GuideFolderModel clone()
	{
		GuideFolderModel result = new GuideFolderModel();
		return fireClone(result);
	}
}
