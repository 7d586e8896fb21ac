/*
 * Extends the link properties with four values of a ContentLink: target ID, a show-referenced-only
 * flag, an input area group ID and a data node path. copyProperties applies the inherited link and
 * guide contribution values first, then these four. No child lists are added, and child mapping
 * falls through to GuideContributionProperties.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model;

import de.dorrevia.mtext.tonic.dom.ui.ContentLink;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

public class ContentLinkProperties extends AbstractLinkProperties
{
	public final static String IDENT = "ContentLinkGroup";

	public final static Property<String> TARGETID = new Property<String>("targetId", String.class);
	public final static Property<Boolean> SHOWREFERENCEDONLY = new Property<Boolean>("showReferencedOnly", Boolean.class);
	public final static Property<String> INPUTAREAGROUPID = new Property<String>("inputAreaGroupID", String.class);
	public final static Property<String> DATANODE = new Property<String>("DataNode", String.class);

	/**
	 * This level's properties; merge in getPropertyNames adds the inherited ones.
	 */
	private final static Property[] PROPERTY_NAMES = { TARGETID, SHOWREFERENCEDONLY, INPUTAREAGROUPID, DATANODE };

	@Override
	public Property[] getPropertyNames()
	{
		return merge(super.getPropertyNames(), ContentLinkProperties.PROPERTY_NAMES);
	}

	/**
	 * Content links add no child list of their own.
	 */
	private final static Property[] CHILDREN_PROPERTY_NAMES = new Property[] {};

	@Override
	public Property[] getChildrenPropertyNames()
	{
		return merge(super.getChildrenPropertyNames(), ContentLinkProperties.CHILDREN_PROPERTY_NAMES);
	}

	public static void copyProperties(ContentLink source, BasicModel target)
	{
		// Inherited values are filled before the content-link ones.
		AbstractLinkProperties.copyProperties(source, target);

		target.set(TARGETID, source.getTargetId());
		target.set(SHOWREFERENCEDONLY, source.isShowReferencedOnly());
		target.set(INPUTAREAGROUPID, source.getInputAreaGroupID());
		target.set(DATANODE, source.getDataNode());
	}

	@Override
	public Property getChildProperty(BasicModel child)
	{
		return super.getChildProperty(child);
	}
}
