/*
 * Holds the properties that link-type guide contributions share: a mandatory flag and an on-open
 * execution strategy, added on top of the guide contribution properties. copyProperties fills a
 * model from an AbstractLink in two steps: it runs the guide contribution copy first, then sets
 * these two values. The name getters pass the inherited arrays and this level's arrays to merge.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model;

import de.dorrevia.mtext.tonic.dom.ui.AbstractLink;
import de.dorrevia.mtext.tonic.dom.ui.ExecutionStrategy;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

public class AbstractLinkProperties extends GuideContributionProperties
{
	public final static String IDENT = "AbstractLinkGroup";

	public final static Property<Boolean> MANDATORY = new Property<Boolean>("mandatory", Boolean.class);
	public final static Property<ExecutionStrategy> RUNONOPEN = new Property<ExecutionStrategy>("runOnOpen", ExecutionStrategy.class);

	/**
	 * Only this level's two properties; the inherited ones are added in getPropertyNames.
	 */
	private final static Property[] PROPERTY_NAMES = { MANDATORY, RUNONOPEN };

	@Override
	public Property[] getPropertyNames()
	{
		return merge(super.getPropertyNames(), AbstractLinkProperties.PROPERTY_NAMES);
	}

	/**
	 * Empty, so links expose only the inherited child list.
	 */
	private final static Property[] CHILDREN_PROPERTY_NAMES = new Property[] {};

	@Override
	public Property[] getChildrenPropertyNames()
	{
		return merge(super.getChildrenPropertyNames(), AbstractLinkProperties.CHILDREN_PROPERTY_NAMES);
	}

	public static void copyProperties(AbstractLink source, BasicModel target)
	{
		// Sets the shared guide contribution values before the link-specific ones.
		GuideContributionProperties.copyProperties(source, target);

		target.set(MANDATORY, source.isMandatory());
		target.set(RUNONOPEN, source.getRunOnOpen());
	}

	@Override
	public Property getChildProperty(BasicModel child)
	{
		return super.getChildProperty(child);
	}
}
