/*
 * Names the stack extension, the point at which it acts (document, group end, collection end or
 * end), and an optional group name.
 */
package de.dorrevia.moms.configuration.viewmodel.stack;

import de.dorrevia.moms.configuration.model.stack.StackExtension;

import java.util.Optional;

public record PersistEvent(StackExtension extension, PersistEvent.Event event, Optional<String> groupName)
{

	public enum Event
	{
		DOCUMENT, GROUP_END, COLLECTION_END, END
	}

}
