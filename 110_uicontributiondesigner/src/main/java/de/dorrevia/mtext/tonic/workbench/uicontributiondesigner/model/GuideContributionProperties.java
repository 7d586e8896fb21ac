/*
 * Root of the guide contribution property hierarchy, holding id, parent id, title, hint,
 * visibility condition and the nested GUIDECONTRIBUTIONS list. Subclasses merge their own arrays
 * onto these, and their copyProperties calls start with this class's copy from a
 * GuideContribution. getChildProperty tells which child list a model belongs in.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.ui.GuideContribution;
import de.dorrevia.mtext.tonic.workbench.core.property.AbstractProperties;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import java.util.List;

public class GuideContributionProperties extends AbstractProperties
{
	public final static String IDENT = "GuideContributionGroup";

	public final static Property<String> ID = new Property<String>("id", String.class);
	public final static Property<String> PARENTID = new Property<String>("parentId", String.class);
	public final static Property<Localizable> TITLE = new Property<Localizable>("Title", Localizable.class);
	public final static Property<Localizable> HINT = new Property<Localizable>("Hint", Localizable.class);
	public final static Property<String> VISIBLEIF = new Property<String>("VisibleIf", String.class);
	public final static Property<List<GuideContributionModel>> GUIDECONTRIBUTIONS =
			new Property("GuideContributions", List.class);

	/**
	 * The base plain properties every guide contribution subclass inherits through merge.
	 */
	private final static Property[] PROPERTY_NAMES = new Property[] { ID, PARENTID, TITLE, HINT, VISIBLEIF };

	public Property[] getPropertyNames()
	{
		return PROPERTY_NAMES;
	}

	/**
	 * Nested guide contributions are the only child list at this level.
	 */
	private final static Property[] CHILDREN_PROPERTY_NAMES = new Property[] { GUIDECONTRIBUTIONS };

	public Property[] getChildrenPropertyNames()
	{
		return CHILDREN_PROPERTY_NAMES;
	}

	/**
	 * Copies the five plain values only; the child list is not filled here.
	 */
	public static void copyProperties(GuideContribution source, BasicModel target)
	{
		target.set(ID, source.getId());
		target.set(PARENTID, source.getParentId());
		target.set(TITLE, source.getTitle());
		target.set(HINT, source.getHint());
		target.set(VISIBLEIF, source.getVisibleIf());
	}

	/**
	 * Guide contribution children go into GUIDECONTRIBUTIONS; any other model gets null, meaning
	 * no list at this level.
	 */
	public Property getChildProperty(BasicModel child)
	{
		if (child instanceof GuideContributionModel)
		{
			return GUIDECONTRIBUTIONS;
		}

		return null;
	}
}
