/*
 * Extends the input area contribution properties with a group ID and a child list of nested input
 * area contributions. Groups are the one input area type shown here that holds children.
 * getChildProperty routes any InputAreaContributionModel child to that list.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model;

import de.dorrevia.mtext.tonic.dom.ui.Group;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import java.util.List;

public class GroupProperties extends InputAreaContributionProperties
{
	public final static String IDENT = "GroupGroup";

	public final static Property<String> ID = new Property<String>("id", String.class);
	/**
	 * A raw Property on List.class, since a class literal cannot carry the element type.
	 */
	public final static Property<List<InputAreaContributionModel>> INPUTAREACONTRIBUTIONS =
			new Property("InputAreaContributions", List.class);

	/**
	 * Only ID is a plain property; the child list lives in CHILDREN_PROPERTY_NAMES.
	 */
	private final static Property[] PROPERTY_NAMES = { ID };

	@Override
	public Property[] getPropertyNames()
	{
		return merge(super.getPropertyNames(), GroupProperties.PROPERTY_NAMES);
	}

	/**
	 * Adds the nested contribution list to whatever child lists the parent level defines.
	 */
	private final static Property[] CHILDREN_PROPERTY_NAMES = new Property[] { INPUTAREACONTRIBUTIONS };

	@Override
	public Property[] getChildrenPropertyNames()
	{
		return merge(super.getChildrenPropertyNames(), GroupProperties.CHILDREN_PROPERTY_NAMES);
	}

	public static void copyProperties(Group source, BasicModel target)
	{
		InputAreaContributionProperties.copyProperties(source, target);

		target.set(ID, source.getId());
	}

	@Override
	public Property getChildProperty(BasicModel child)
	{
		// Input area contributions nest under INPUTAREACONTRIBUTIONS; any other child type is left
		// to the parent level.
		if (child instanceof InputAreaContributionModel)
		{
			return INPUTAREACONTRIBUTIONS;
		}

		return super.getChildProperty(child);
	}
}
