/*
 * Model for a group of input area contributions. It keeps its children in an
 * INPUTAREACONTRIBUTIONS list and reports title changes.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model;

import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import java.util.ArrayList;
import java.util.List;

public class GroupModel extends InputAreaContributionModel<GroupModel>
{
	/**
	 * Starts the child list as an empty ArrayList, so getContributions and fireClone find a List
	 * rather than null.
	 */
	public GroupModel()
	{
		super(new GroupProperties());

		set(GroupProperties.INPUTAREACONTRIBUTIONS, new ArrayList());
	}

	public List<InputAreaContributionModel> getContributions()
	{
		return get(GroupProperties.INPUTAREACONTRIBUTIONS);
	}

	@Override
	public <T> void set(Property<T> property, T value)
	{
		super.set(property, value);

		// True only for a TITLE change.
		firePropertiesChanged(GroupProperties.TITLE.equals(property));
	}

	public GroupModel clone()
	{
		GroupModel result = new GroupModel();
		return fireClone(result);
	}
}
