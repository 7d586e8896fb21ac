package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.core.property.Property;

/**
 * Reaches the selection of a part selector, whose value is the selection's property source.
 */
public class PartSelectorSelectionIndirection extends PropertySheetIndirection
{
	@Override
	public Property getProperty()
	{
		return PropertyDescriptors.PART_SELECTOR_SELECTION_PROPERTY;
	}
}
