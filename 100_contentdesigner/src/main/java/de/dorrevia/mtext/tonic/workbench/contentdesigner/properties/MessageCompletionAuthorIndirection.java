package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.core.property.Property;

/**
 * Reaches the author who completed a message, by the author's id.
 */
public class MessageCompletionAuthorIndirection extends PropertySheetIndirection
{
	@Override
	public Property getProperty()
	{
		return PropertyDescriptors.MESSAGE_COMPLETION_AUTHOR_ID_PROPERTY;
	}
}
