/*
 * Walks the extension events of a view-model Stack and reports each resource name to a
 * ResourceVisitor as a type, mode and name triple. The stack-level BDS and CAS events come first.
 * Each pass follows in list order, running through start, collection start, every group start,
 * document, every group end, collection end and end events.
 */
package de.dorrevia.moms.configuration.viewmodel.stack;

import java.util.Collection;

public class StackResourceIterator {

	/**
	 * Receives every visit call; the iterator keeps no other state, so one instance can walk
	 * several stacks.
	 */
	private ResourceVisitor visitor;
	
	public StackResourceIterator(ResourceVisitor visitor)
	{
		this.visitor = visitor;
	}
	
	/**
	 * visits all resources for a stack. The {@link ResourceVisitor} gets injected as visitor to the iterator.
	 * @param stack the stack to visit.
	 */
	public void visitAllResources(Stack stack)
	{
		visitAllExtensionEvents(stack.getBdsExtensionEvents());
		visitAllExtensionEvents(stack.getCasExtensionEvents());
		for (Pass pass: stack.getPasses())
		{
			visitAllExtensionEvents(pass.getStartExtensionEvents());
			visitAllExtensionEvents(pass.getDcStartExtensionEvents());
			// Only group names recorded on the pass are visited, in the order the pass returns
			// them.
			for (String groupName : pass.getGroupNames())
			{
				visitAllExtensionEvents(pass.getGroupStartExtensionEvents(groupName));
			}
			visitAllExtensionEvents(pass.getDocumentExtensionEvents());
			for (String groupName : pass.getGroupNames())
			{
				visitAllExtensionEvents(pass.getGroupEndExtensionEvents(groupName));
			}
			visitAllExtensionEvents(pass.getDcEndExtensionEvents());
			visitAllExtensionEvents(pass.getEndExtensionEvents());
		}
	}
	
	private void visitAllExtensionEvents(Collection<ExtensionEvent> extensionEvents)
	{
		for (ExtensionEvent event: extensionEvents)
		{
			// Each event covers three categories with four availability modes each, giving up to
			// twelve visits of name collections per event.
			visitAllExtensionEventResources(event.getResources(), ResourceVisitor.ResourceType.Resource);
			visitAllExtensionEventResources(event.getRuntimeParameters(), ResourceVisitor.ResourceType.Parameter);
			visitAllExtensionEventResources(event.getUserData(), ResourceVisitor.ResourceType.UserData);
		}
	}
	
	private void visitAllExtensionEventResources(ExtensionEventResources extensionEventResources, ResourceVisitor.ResourceType type)
	{
		visitAllResourceNames(extensionEventResources.getAvailableResources(), type, ResourceVisitor.AvailabilityMode.Available);
		visitAllResourceNames(extensionEventResources.getProvidedResources(), type, ResourceVisitor.AvailabilityMode.Provided);
		visitAllResourceNames(extensionEventResources.getRequestedResources(), type, ResourceVisitor.AvailabilityMode.Requested);
		visitAllResourceNames(extensionEventResources.getMissingResources(), type, ResourceVisitor.AvailabilityMode.Missing);
	}
	
	private void visitAllResourceNames(Collection<String> names, ResourceVisitor.ResourceType type, ResourceVisitor.AvailabilityMode mode)
	{
		for(String name: names)
		{
			visitor.visit(type, mode, name);
		}
	}
}
