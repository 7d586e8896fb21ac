/*
 * Wraps a model stack with the view data built for it: the event lists placed before and after the
 * passes (bds, cas, fe), the passes, a document group for each grouping configuration, the
 * extension order, an optional persist event and the validation infos. Getters return the live
 * lists, which other code fills. Name, description and the parallel flags are read from the model
 * on every call. toString prints bds, then cas, then the passes numbered from 1, then fe.
 */
package de.dorrevia.moms.configuration.viewmodel.stack;

import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.stack.GroupingExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.ExtensionPackReference;
import de.dorrevia.moms.configuration.model.stack.StackExtensionOrReferenceBase;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class Stack
{
	/**
	 * The model stack is referenced by its qualified name because this view class has the same
	 * simple name.
	 */
	private de.dorrevia.moms.configuration.model.stack.Stack stack;
	private List<ExtensionEvent> bdsExtensionEvents = new ArrayList<ExtensionEvent>();
	private List<ExtensionEvent> casExtensionEvents = new ArrayList<ExtensionEvent>();
	private List<ExtensionEvent> feExtensionEvents = new ArrayList<ExtensionEvent>();
	private List<Pass> passes = new ArrayList<Pass>();
	private List<DocumentGroup> documentGroups = new ArrayList<>();
	private List<Extension> extensionOrder = new ArrayList<>();
	private Optional<PersistEvent> persistEvent = Optional.empty();
	private List<InvalidConfigurationInfo> invalidConfigurationInfos;
	/**
	 * Maps each extension-pack reference to the extensions it contains; getExtensionPackNameFor
	 * searches it in reverse, from extension to pack.
	 */
	private final Map<ExtensionPackReference, List<StackExtensionOrReferenceBase>> extensionsToContainingExtensionPacksNames;

	Stack(de.dorrevia.moms.configuration.model.stack.Stack stack, List<InvalidConfigurationInfo> invalidConfigurationInfos, 
			Map<ExtensionPackReference, List<StackExtensionOrReferenceBase>> extensionsToContainingExtensionPacksNames)
    {
		this.stack = stack;
		this.invalidConfigurationInfos = invalidConfigurationInfos;
		this.extensionsToContainingExtensionPacksNames = extensionsToContainingExtensionPacksNames;
		// Adds one group per model grouping, in model order; a group runs in parallel exactly when
		// it is not processed in one pstack.
		for (GroupingExtensionConfiguration groupingExtensionConfiguration : stack.getGroups())
			documentGroups.add(new DocumentGroup(groupingExtensionConfiguration.getGroupName(), !groupingExtensionConfiguration.isProcessInOnePstack()));
    }

	@Override
	public String toString()
	{
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("Stack ").append(getName()).append(", runParallel: ").append(isRunParallel()).append(", extensions events: \n");
		stringBuilder.append(StackEvent.getEventTypeString(6)).append(": ").append(getBdsExtensionEvents()).append("\n");
		stringBuilder.append(StackEvent.getEventTypeString(3)).append(": ").append(getCasExtensionEvents()).append("\n");
		for (int i =0; i < passes.size(); i++)
			stringBuilder.append("Pass ").append(i+1).append(" ").append(passes.get(i)).append("\n");
		stringBuilder.append(StackEvent.getEventTypeString(9)).append(": ").append(getFeExtensionEvents()).append("\n");
		return stringBuilder.toString();
	}

	public List<ExtensionEvent> getBdsExtensionEvents() {
		return bdsExtensionEvents;
	}

	public List<ExtensionEvent> getCasExtensionEvents() {
		return casExtensionEvents;
	}

	public List<ExtensionEvent> getFeExtensionEvents() {
		return feExtensionEvents;
	}

	public List<Pass> getPasses() {
		return passes;
	}
	
	public String getName() {
		return stack.getName();
	}
	
	public String getDescription() {
		return stack.getDescription();
	}

	public List<Extension> getExtensionOrder() {
		return extensionOrder;
	}

	public boolean isRunParallel()
	{
		return stack.startsParallelStacks();
	}

	public boolean isProcessDocumentCollectionsParallel() {
		// Both conditions must hold: maxParallelStacks 1 with the collection-parallel flag set
		// still gives false, while 2 with the flag set gives true.
		return stack.getMaxParallelStacks() > 1 && stack.getProcessDocCollectionParallel();
	}

	public List<DocumentGroup> getDocumentGroups() {
		return documentGroups;
	}

	public List<InvalidConfigurationInfo> getInvalidConfigurationInfos() {
		// A null list is replaced once by an immutable empty list and stored, so callers cannot
		// add to it. containsErrors and getErrors read the field directly and do not go through
		// this replacement.
		return invalidConfigurationInfos == null ? invalidConfigurationInfos = Collections.emptyList() : invalidConfigurationInfos;
	}

	public boolean containsErrors()
	{
		return InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos);
	}

	public List<InvalidConfigurationInfo> getErrors()
	{
		return InvalidConfigurationInfo.getErrors(invalidConfigurationInfos);
	}

	public Optional<String> getExtensionPackNameFor(final Extension extension)
	{
		// Tests every pack entry for whether its list contains the extension's configuration,
		// using equals. It returns empty when no pack matches; if several packs match, findAny
		// does not fix which name is returned.
		return extensionsToContainingExtensionPacksNames.entrySet().stream()
			.filter(e -> e.getValue().contains(extension.getExtensionConfiguration())).map(e -> e.getKey().getExtensionPackName()).findAny();
	}

	public Optional<PersistEvent> getPersistEvent()
	{
		return persistEvent;
	}

	/**
	 * Replaces the persist event; passing Optional.empty() clears it.
	 */
	public void setPersistEvent(Optional<PersistEvent> persistEvent)
	{
		this.persistEvent = persistEvent;
	}
}
