/*
 * Extends the input area contribution properties with a spellchecking flag and a data node path,
 * both read from a Field. copyProperties first runs the InputAreaContributionProperties copy, then
 * sets these two values on the target.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model;

import de.dorrevia.mtext.tonic.dom.ui.Field;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

public class FieldProperties extends InputAreaContributionProperties
{
	public final static String IDENT = "FieldGroup";

	public final static Property<Boolean> SPELLCHECKING = new Property<Boolean>("spellchecking", Boolean.class);
	public final static Property<String> DATANODE = new Property<String>("DataNode", String.class);

	/**
	 * Only this level's two properties; getPropertyNames merges them with the inherited list.
	 */
	private final static Property[] PROPERTY_NAMES = { SPELLCHECKING, DATANODE };

	@Override
	public Property[] getPropertyNames()
	{
		return merge(super.getPropertyNames(), FieldProperties.PROPERTY_NAMES);
	}

	/**
	 * Fields add no child list of their own.
	 */
	private final static Property[] CHILDREN_PROPERTY_NAMES = new Property[] {};

	@Override
	public Property[] getChildrenPropertyNames()
	{
		return merge(super.getChildrenPropertyNames(), FieldProperties.CHILDREN_PROPERTY_NAMES);
	}

	public static void copyProperties(Field source, BasicModel target)
	{
		// Fills the inherited input area values before the field-specific ones.
		InputAreaContributionProperties.copyProperties(source, target);

		target.set(SPELLCHECKING, source.isSpellchecking());
		target.set(DATANODE, source.getDataNode());
	}

	@Override
	public Property getChildProperty(BasicModel child)
	{
		return super.getChildProperty(child);
	}
}
