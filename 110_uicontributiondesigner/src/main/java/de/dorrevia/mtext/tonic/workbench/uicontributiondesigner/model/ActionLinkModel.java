/*
 * Model for an action link that reports every property change to its listeners.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model;

import de.dorrevia.mtext.tonic.workbench.core.property.Property;

public class ActionLinkModel extends GuideContributionModel<ActionLinkModel>
{
	public ActionLinkModel()
	{
		super(new ActionLinkProperties());
	}

	@Override
	public <T> void set(Property<T> property, T value)
	{
		super.set(property, value);

		// The flag is true only when the changed property equals GroupProperties.TITLE.
		firePropertiesChanged(GroupProperties.TITLE.equals(property));
	}

	@Override
	public ActionLinkModel clone()
	{
		ActionLinkModel result = new ActionLinkModel();
		return fireClone(result);
	}
}
