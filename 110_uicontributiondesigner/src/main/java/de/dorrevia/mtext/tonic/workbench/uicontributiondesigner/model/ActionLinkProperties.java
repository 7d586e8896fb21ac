/*
 * Extends the link properties with four values read from an ActionLink: a close-time execution
 * strategy, a toolbar label, an input area group ID and a script. copyProperties first applies the
 * link and guide contribution values through AbstractLinkProperties, then sets these four on the
 * target model.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model;

import de.dorrevia.mtext.tonic.dom.ui.ActionLink;
import de.dorrevia.mtext.tonic.dom.ui.ExecutionStrategy;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

public class ActionLinkProperties extends AbstractLinkProperties
{
	public final static String IDENT = "ActionLinkGroup";

	public final static Property<ExecutionStrategy> RUNONCLOSE = new Property<ExecutionStrategy>("runOnClose",
			ExecutionStrategy.class);
	public final static Property<String> SHOWINTOOLBARAS = new Property<String>("showInToolbarAs", String.class);
	public final static Property<String> INPUTAREAGROUPID = new Property<String>("inputAreaGroupID", String.class);
	public final static Property<String> SCRIPT = new Property<String>("Script", String.class);

	/**
	 * This level's four properties, combined with all inherited names by merge in
	 * getPropertyNames.
	 */
	private final static Property[] PROPERTY_NAMES = { RUNONCLOSE, SHOWINTOOLBARAS, INPUTAREAGROUPID, SCRIPT };

	@Override
	public Property[] getPropertyNames()
	{
		return merge(super.getPropertyNames(), ActionLinkProperties.PROPERTY_NAMES);
	}

	/**
	 * Action links add no child list of their own.
	 */
	private final static Property[] CHILDREN_PROPERTY_NAMES = new Property[] {};

	@Override
	public Property[] getChildrenPropertyNames()
	{
		return merge(super.getChildrenPropertyNames(), ActionLinkProperties.CHILDREN_PROPERTY_NAMES);
	}

	public static void copyProperties(ActionLink source, BasicModel target)
	{
		// Fills the inherited link and guide contribution values before the action-link ones.
		AbstractLinkProperties.copyProperties(source, target);

		target.set(RUNONCLOSE, source.getRunOnClose());
		target.set(SHOWINTOOLBARAS, source.getShowInToolbarAs());
		target.set(INPUTAREAGROUPID, source.getInputAreaGroupID());
		target.set(SCRIPT, source.getScript());
	}

	@Override
	public Property getChildProperty(BasicModel child)
	{
		// Delegates unchanged, so a GuideContributionModel child maps to GUIDECONTRIBUTIONS and
		// any other child to null.
		return super.getChildProperty(child);
	}
}
