package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.core.property.Property;

/**
 * Reaches the selection membership of a part selector's child, whose value is the membership's property source.
 */
public class PartSelectorChildSelectionMembershipIndirection extends PropertySheetIndirection
{
	@Override
	public Property getProperty()
	{
		return PropertyDescriptors.PART_SELECTOR_CHILD_SELECTION_MEMBERSHIP_PROPERTY;
	}
}
