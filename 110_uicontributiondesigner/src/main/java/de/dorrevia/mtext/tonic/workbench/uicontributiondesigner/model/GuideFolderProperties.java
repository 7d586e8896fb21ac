/*
 * Guide folders add no properties or child lists of their own. The empty arrays merge into the
 * inherited ones, and copyProperties only runs the guide contribution copy.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model;

import de.dorrevia.mtext.tonic.dom.ui.GuideFolder;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

public class GuideFolderProperties extends GuideContributionProperties
{
	public final static String IDENT = "GuideFolderGroup";

	/**
	 * Empty, so getPropertyNames yields just the inherited guide contribution properties.
	 */
	private final static Property[] PROPERTY_NAMES = new Property[] {};

	@Override
	public Property[] getPropertyNames()
	{
		return merge(super.getPropertyNames(), GuideFolderProperties.PROPERTY_NAMES);
	}

	private final static Property[] CHILDREN_PROPERTY_NAMES = new Property[] {};

	@Override
	public Property[] getChildrenPropertyNames()
	{
		return merge(super.getChildrenPropertyNames(), GuideFolderProperties.CHILDREN_PROPERTY_NAMES);
	}

	/**
	 * Folder data comes entirely from the GuideContribution fields.
	 */
	public static void copyProperties(GuideFolder source, BasicModel target)
	{
		GuideContributionProperties.copyProperties(source, target);
	}

	@Override
	public Property getChildProperty(BasicModel child)
	{
		return super.getChildProperty(child);
	}
}
