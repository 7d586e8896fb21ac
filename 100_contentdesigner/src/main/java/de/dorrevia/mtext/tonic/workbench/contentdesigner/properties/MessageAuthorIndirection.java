package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.core.property.Property;

/**
 * Reaches the author of a message, by the author's id.
 */
public class MessageAuthorIndirection extends PropertySheetIndirection
{
	@Override
	public Property getProperty()
	{
		return PropertyDescriptors.MESSAGE_AUTHOR_ID_PROPERTY;
	}
}
