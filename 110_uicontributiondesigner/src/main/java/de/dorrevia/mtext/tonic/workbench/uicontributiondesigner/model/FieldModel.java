/*
 * Model for an input field, built on FieldProperties. It reports each change and exposes its data
 * node as its name.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model;

import de.dorrevia.mtext.tonic.workbench.core.property.Property;

public class FieldModel extends InputAreaContributionModel<FieldModel>
{
	public FieldModel()
	{
		super(new FieldProperties());
	}

	public String getName()
	{
		// The name is the data node path, not the title, and is null until DATANODE is set.
		return get(FieldProperties.DATANODE);
	}

	@Override
	public <T> void set(Property<T> property, T value)
	{
		super.set(property, value);

		// True only when the data node or the title changed.
		firePropertiesChanged(FieldProperties.DATANODE.equals(property) || FieldProperties.TITLE.equals(property));
	}

	public FieldModel clone()
	{
		FieldModel result = new FieldModel();
		return fireClone(result);
	}
}
