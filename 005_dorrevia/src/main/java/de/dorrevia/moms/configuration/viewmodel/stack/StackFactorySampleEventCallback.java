/*
 * Builds the view-model Stack from the callbacks of a StackSampleEventSequenzer run. Each nextPass
 * call appends a new Pass. Each nextEvent call records the current event type, plus the group name
 * for types 7 and 8. Each nextExtension call wraps the extension in a new ExtensionEvent and files
 * it into the stack-level or pass-level list chosen by that type. The resource setters then fill
 * the resource sets of that newest event. These steps share state through fields, so the order
 * matters: nextPass before pass-level events, nextEvent before nextExtension, and nextExtension
 * before the resource setters.
 */
package de.dorrevia.moms.configuration.viewmodel.stack;

import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.model.stack.StackExtension;
import de.dorrevia.moms.configuration.validator.stack.RequestedResourceType;
import de.dorrevia.moms.configuration.validator.stack.ResourceType;
import de.dorrevia.moms.configuration.validator.stack.stackvalidator.StackSampleEventSequenzer;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Optional;
import java.util.Set;

class StackFactorySampleEventCallback implements StackSampleEventSequenzer.Callback
{

	private Stack stack;
	/**
	 * Set only by nextPass, so a pass must be started before any pass-level event type or group
	 * event arrives.
	 */
	private Pass pass;
	private int eventType;
	/**
	 * Most recently created event; every resource setter writes into it, so those setters must
	 * follow the nextExtension call they belong to.
	 */
	private ExtensionEvent extensionEvent;
	private Extension extension;
	/**
	 * Group name from the latest type 7 or 8 event; it stays set until the next such event.
	 */
	private String groupName;

	StackFactorySampleEventCallback(Stack stack)
	{
		this.stack = stack;
	}

	@Override
	public void nextPass(boolean runParallel)
	{
		// Assigns and appends in one step, so every later pass-level extension goes to this newest
		// pass.
		this.stack.getPasses().add(this.pass = new Pass(runParallel));
	}

	private void setGroupName(String groupName)
	{
		this.groupName = groupName;
		// Keeps each group name once per pass, so a group with both start and end events is listed
		// a single time.
		if (!this.pass.getGroupNames().contains(groupName))
		{
			this.pass.getGroupNames().add(groupName);
		}
	}

	@Override
	public void nextEvent(StackEvent stackEvent)
	{
		// Remembered until the next event, so several nextExtension calls in a row all go to the
		// same target list.
		this.eventType = stackEvent.getEventType();

		// group start and group end events carry a group name
		if (this.eventType == 7 || this.eventType == 8)
		{
			setGroupName(stackEvent.getGroupName());
		}
	}

	@Override
	public void nextExtension(StackExtension stackExtension,
			StackExtensionConfigurationValidator stackExtensionConfigurationValidator)
	{
		// add the extension to the event list matching the current event type
		if (this.eventType == 6)
		{
			// Types 6, 3 and 9 target stack-level lists, and the other listed types target the
			// current pass. Both fields are overwritten so that the following resource setters
			// describe this new event.
			this.stack.getBdsExtensionEvents().add(this.extensionEvent = new ExtensionEvent(this.extension = new Extension(stackExtension)));
		}
		else if (this.eventType == 3)
		{
			this.stack.getCasExtensionEvents().add(this.extensionEvent = new ExtensionEvent(this.extension = new Extension(stackExtension)));
		}
		else if (this.eventType == 0)
		{
			this.pass.getStartExtensionEvents().add(this.extensionEvent = new ExtensionEvent(this.extension = new Extension(stackExtension)));
		}
		else if (this.eventType == 4)
		{
			this.pass.getDcStartExtensionEvents().add(this.extensionEvent = new ExtensionEvent(this.extension = new Extension(stackExtension)));
		}
		else if (this.eventType == 7)
		{
			// Uses the group name recorded by the preceding nextEvent; for example, type 7 with
			// group G files the extension under G's group start list.
			this.pass.getGroupStartExtensionEvents(this.groupName)
					.add(this.extensionEvent = new ExtensionEvent(this.extension = new Extension(stackExtension)));
		}
		else if (this.eventType == 2)
		{
			this.pass.getDocumentExtensionEvents().add(this.extensionEvent = new ExtensionEvent(this.extension = new Extension(stackExtension)));
		}
		else if (this.eventType == 8)
		{
			this.pass.getGroupEndExtensionEvents(this.groupName)
					.add(this.extensionEvent = new ExtensionEvent(this.extension = new Extension(stackExtension)));
		}
		else if (this.eventType == 5)
		{
			this.pass.getDcEndExtensionEvents().add(this.extensionEvent = new ExtensionEvent(this.extension = new Extension(stackExtension)));
		}
		else if (this.eventType == 1)
		{
			this.pass.getEndExtensionEvents().add(this.extensionEvent = new ExtensionEvent(this.extension = new Extension(stackExtension)));
		}
		else if (this.eventType == 9)
		{
			this.stack.getFeExtensionEvents().add(this.extensionEvent = new ExtensionEvent(this.extension = new Extension(stackExtension)));
		}
	}

	@Override
	public void setAvailableResources(RequestedResourceType resourceType, Set<String> resourceNames)
	{
		switch (resourceType)
		{
		case PARAMETERS:
			this.extensionEvent.getRuntimeParameters().getAvailableResources().addAll(resourceNames);
			break;
		case RESOURCES:
			this.extensionEvent.getResources().getAvailableResources().addAll(resourceNames);
			break;
		case USER_DATA:
			this.extensionEvent.getUserData().getAvailableResources().addAll(resourceNames);
			break;
		}
	}

	@Override
	public void setProvidedResources(ResourceType resourceType, Set<String> resourceNames)
	{
		switch (resourceType)
		{
		case PARAMETERS:
			this.extensionEvent.getRuntimeParameters().getProvidedResources().addAll(resourceNames);
			break;
		// Persistent and transient resources both end up in the same provided set, so the view
		// model keeps no distinction between them.
		case PERSISTENT_RESOURCES:
			this.extensionEvent.getResources().getProvidedResources().addAll(resourceNames);
			break;
		case TRANSIENT_RESOURCES:
			this.extensionEvent.getResources().getProvidedResources().addAll(resourceNames);
			break;
		case USER_DATA:
			this.extensionEvent.getUserData().getProvidedResources().addAll(resourceNames);
			break;
		}
	}

	@Override
	public void setRequestedResources(RequestedResourceType resourceType, Set<String> resourceNames)
	{
		switch (resourceType)
		{
		case PARAMETERS:
			this.extensionEvent.getRuntimeParameters().getRequestedResources().addAll(resourceNames);
			break;
		case RESOURCES:
			this.extensionEvent.getResources().getRequestedResources().addAll(resourceNames);
			break;
		case USER_DATA:
			this.extensionEvent.getUserData().getRequestedResources().addAll(resourceNames);
			break;
		}
	}

	@Override
	public void setMissingResources(RequestedResourceType resourceType, Set<String> resourceNames)
	{
		switch (resourceType)
		{
		case PARAMETERS:
			this.extensionEvent.getRuntimeParameters().getMissingResources().addAll(resourceNames);
			break;
		case RESOURCES:
			this.extensionEvent.getResources().getMissingResources().addAll(resourceNames);
			break;
		case USER_DATA:
			this.extensionEvent.getUserData().getMissingResources().addAll(resourceNames);
			break;
		}
	}
	
	@Override
	public void setExtensionOrder(List<StackExtension> stackExtensions)
	{
		List<Extension> extensions = this.stack.getExtensionOrder();
		for (StackExtension stackExtension : stackExtensions)
		{
			// Each configured extension gets a fresh Extension wrapper, separate from the objects
			// created in nextExtension, appended after any entries already in the order list.
			extensions.add(new Extension(stackExtension));
		}
	}

	@Override
	public void setPersistEvent(@Nonnull de.dorrevia.moms.configuration.validator.stack.stackvalidator.PersistEvent persistEvent)
	{
		PersistEvent.Event event;
		// Only codes 5, 2, 8 and 1 map to a view persist event; any other code returns early and
		// leaves the stack's persist event unchanged.
		switch (persistEvent.event())
		{
		case 5:
			event = PersistEvent.Event.COLLECTION_END;
			break;
		case 2:
			event = PersistEvent.Event.DOCUMENT;
			break;
		case 8:
			event = PersistEvent.Event.GROUP_END;
			break;
		case 1:
			event = PersistEvent.Event.END;
			break;
		default:
			event = null;
		}
		if (event == null)
		{
			return;
		}

		// Replaces any earlier persist event, so the last mapped call wins.
		this.stack.setPersistEvent(Optional.of(new PersistEvent(persistEvent.extension(), event, persistEvent.groupName())));
	}

}
