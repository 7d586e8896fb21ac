package de.dorrevia.moms.configuration.validator.stack.stackvalidator;

import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.api.stack.AlternativeResource;
import de.dorrevia.moms.configuration.extension.api.stack.AlternativeStackResources;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceProperties;
import de.dorrevia.moms.configuration.model.ExtensionPack;
import de.dorrevia.moms.configuration.model.stack.ExistingResource;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.model.stack.StackExtension;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.stack.RequestedResourceType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Collects the resources that extensions can see at each stack event, adds alternative resources,
// and checks required resources.
class StackExtensionInterdependencyValidator {
	/**
	 * One pass over the documents, holding the resources of each of its extensions. runParallel is
	 * only stored here.
	 */
	protected static class Pass {
		protected boolean runParallel;
		protected List<ExtensionResources> extensions = new ArrayList<ExtensionResources>();

		protected Pass(boolean runParallel) {
			this.runParallel = runParallel;
		}
	}

	protected List<InvalidConfigurationInfo> invalidConfigurationInfos;

	/**
	 * These fixed names are seen by every extension in and after the passes. Calculating passes
	 * get them only at DOCUMENT_CALCULATE_ADDITIONAL_SHEETS, other passes at the five pass events,
	 * and extensions after passes at FINAL_END.
	 */
	private void addPersistentResourcesAlwaysAvailable(StackValidatorExtensionContext stackValidatorExtensionContext) {
		Set<String> resources = new HashSet<String>();
		resources.add("ORIG_MCJ");
		resources.add("SPLITTER_MCJ");
		resources.add("ORIG_DOC");
		// copy to DOCUMENT_CALCULATE_ADDITIONAL_SHEETS of the passes calculating additional sheets
		for (int i = 0; i < stackValidatorExtensionContext.passesCas.size(); i++) {
			for (int j = 0; j < stackValidatorExtensionContext.passesCas.get(i).size(); j++) {
				copyResources(resources, stackValidatorExtensionContext.passesCas.get(i).get(j).availablePersistentResources,
					StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS);
			}
		}
		// copy to all events of the other passes
		for (int i = 0; i < stackValidatorExtensionContext.passes.size(); i++) {
			for (int j = 0; j < stackValidatorExtensionContext.passes.get(i).extensions.size(); j++) {
				copyResources(resources, stackValidatorExtensionContext.passes.get(i).extensions.get(j).availablePersistentResources,
					stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START,
					StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
			}
		}
		// copy to FINAL_END of the extensions after passes
		for (int i = 0; i < stackValidatorExtensionContext.extensionsAfterPasses.size(); i++) {
			copyResources(resources, stackValidatorExtensionContext.extensionsAfterPasses.get(i).availablePersistentResources,
				StackEvent.EVENT_TYPE_FINAL_END);
		}
	}

	/**
	 * Existing resources of the stack are spread to the same events as the fixed resources.
	 */
	private void addPersistentExistingResources(StackValidatorExtensionContext stackValidatorExtensionContext) {
		Set<String> resources = new HashSet<String>();
		for (ExistingResource existingResource : stackValidatorExtensionContext.stack.getExistingResources()) {
			resources.add(existingResource.getName());
		}
		// copy to DOCUMENT_CALCULATE_ADDITIONAL_SHEETS of the passes calculating additional sheets
		for (int i = 0; i < stackValidatorExtensionContext.passesCas.size(); i++) {
			for (int j = 0; j < stackValidatorExtensionContext.passesCas.get(i).size(); j++) {
				copyResources(resources, stackValidatorExtensionContext.passesCas.get(i).get(j).availablePersistentResources,
					StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS);
			}
		}
		// copy to all events of the other passes
		for (int i = 0; i < stackValidatorExtensionContext.passes.size(); i++) {
			for (int j = 0; j < stackValidatorExtensionContext.passes.get(i).extensions.size(); j++) {
				copyResources(resources, stackValidatorExtensionContext.passes.get(i).extensions.get(j).availablePersistentResources,
					stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START,
					StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
			}
		}
		// copy to FINAL_END of the extensions after passes
		for (int i = 0; i < stackValidatorExtensionContext.extensionsAfterPasses.size(); i++) {
			copyResources(resources, stackValidatorExtensionContext.extensionsAfterPasses.get(i).availablePersistentResources,
				StackEvent.EVENT_TYPE_FINAL_END);
		}
	}

	/**
	 * Makes the resources that the original stack of a reprint saw visible to this stack. It reads
	 * from the second context and writes only into the first.
	 */
	private void addPersistentResourcesOfReprintOriginalStack(StackValidatorExtensionContext stackValidatorExtensionContext, StackValidatorExtensionContext resourcesOfReprintOrigialStack) {
		Set<String> resources = new HashSet<String>();
		for (int i = 0; i < resourcesOfReprintOrigialStack.passesCas.size(); i++) {
			for (int j = 0; j < resourcesOfReprintOrigialStack.passesCas.get(i).size(); j++) {
				ExtensionResources extensionResources = resourcesOfReprintOrigialStack.passesCas.get(i).get(j);
				resources.addAll(extensionResources.availablePersistentResources.get(StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS));
			}
		}
		// Passes that do not calculate additional sheets contribute only what they saw at
		// DOCUMENT. Each extension in the original context must already have a set for the event
		// read here, since addAll rejects a null collection.
		for (int i = 0; i < resourcesOfReprintOrigialStack.passes.size(); i++) {
			for (int j = 0; j < resourcesOfReprintOrigialStack.passes.get(i).extensions.size(); j++) {
				ExtensionResources extensionResources = resourcesOfReprintOrigialStack.passes.get(i).extensions.get(j);
				resources.addAll(extensionResources.availablePersistentResources.get(StackEvent.EVENT_TYPE_DOCUMENT));
			}
		}
		// copy to DOCUMENT_CALCULATE_ADDITIONAL_SHEETS of the passes calculating additional sheets
		for (int i = 0; i < stackValidatorExtensionContext.passesCas.size(); i++) {
			for (int j = 0; j < stackValidatorExtensionContext.passesCas.get(i).size(); j++) {
				copyResources(resources, stackValidatorExtensionContext.passesCas.get(i).get(j).availablePersistentResources,
					StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS);
			}
		}
		// copy to all events of the other passes
		for (int i = 0; i < stackValidatorExtensionContext.passes.size(); i++) {
			for (int j = 0; j < stackValidatorExtensionContext.passes.get(i).extensions.size(); j++) {
				copyResources(resources, stackValidatorExtensionContext.passes.get(i).extensions.get(j).availablePersistentResources,
					stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START,
					StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
			}
		}
		// copy to FINAL_END of the extensions after passes
		for (int i = 0; i < stackValidatorExtensionContext.extensionsAfterPasses.size(); i++) {
			copyResources(resources, stackValidatorExtensionContext.extensionsAfterPasses.get(i).availablePersistentResources,
				StackEvent.EVENT_TYPE_FINAL_END);
		}
	}

	/**
	 * Transient resources get alternatives only in the non-calculating passes. Extensions before
	 * passes are left unchanged, matching the copy methods, which also never write to them.
	 */
	private void addAlternativeResources(
		StackValidatorExtensionContext stackValidatorExtensionContext) {
		Map<String, Set<String>> alternativeResourcesMap = createAlternativeResourcesMap();
		// DOCUMENT_CALCULATE_ADDITIONAL_SHEETS of the passes calculating additional sheets
		for (int i = 0; i < stackValidatorExtensionContext.passesCas.size(); i++) {
			for (int j = 0; j < stackValidatorExtensionContext.passesCas.get(i).size(); j++) {
				addAlternativeResources(stackValidatorExtensionContext.passesCas.get(i).get(j).availablePersistentResources,
					StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS, alternativeResourcesMap);
			}
		}
		// all events of the other passes, persistent and transient resources
		for (int i = 0; i < stackValidatorExtensionContext.passes.size(); i++) {
			for (int j = 0; j < stackValidatorExtensionContext.passes.get(i).extensions.size(); j++) {
				for (StackEvent event : stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_START,
					StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START, StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END,
					StackEvent.EVENT_TYPE_END)) {
					addAlternativeResources(stackValidatorExtensionContext.passes.get(i).extensions.get(j).availablePersistentResources, event,
						alternativeResourcesMap);
					addAlternativeResources(stackValidatorExtensionContext.passes.get(i).extensions.get(j).availableTransientResources, event,
						alternativeResourcesMap);
				}
			}
		}
		// FINAL_END of the extensions after passes
		for (int i = 0; i < stackValidatorExtensionContext.extensionsAfterPasses.size(); i++) {
			addAlternativeResources(stackValidatorExtensionContext.extensionsAfterPasses.get(i).availablePersistentResources,
				StackEvent.EVENT_TYPE_FINAL_END, alternativeResourcesMap);
		}
	}

	/**
	 * Alternatives are gathered in a list and added after the loop, because adding to the set
	 * while iterating it would throw ConcurrentModificationException. Only one step is applied: a
	 * resource added here is not itself looked up again in the same call.
	 */
	private void addAlternativeResources(Map<StackEvent, Set<String>> eventResources, StackEvent eventType, Map<String, Set<String>> alternativeResourcesMap) {
		List<String> alternativeResourcesToAdd = new ArrayList<String>();
		Set<String> resources = getOrCreateResourcesForEvent(eventType, eventResources);
		for (String resource : resources) {
			Set<String> alternativeResources = alternativeResourcesMap.get(resource);
			if (alternativeResources == null) continue;
			for (String alternativeResource : alternativeResources) {
				alternativeResourcesToAdd.add(alternativeResource);
			}
		}
		resources.addAll(alternativeResourcesToAdd);
	}

	/**
	 * Creates and stores an empty set when the event has none, so callers can add to the returned
	 * set directly.
	 */
	private Set<String> getOrCreateResourcesForEvent(StackEvent eventType, Map<StackEvent, Set<String>> eventResources) {
		Set<String> resources = eventResources.get(eventType);
		if (resources == null) {
			resources = new HashSet<String>();
			eventResources.put(eventType, resources);
		}
		return resources;
	}

	/**
	 * Inverts the alternative-resource list: the key is the alternative, the value holds the
	 * resources it can stand in for. Example: if resource R lists alternatives A and B, the map
	 * becomes A -> {R}, B -> {R}, so an extension that can see A is also treated as seeing R.
	 */
	private Map<String, Set<String>> createAlternativeResourcesMap() {
		ResourceProperties[] resourcePropertiesList = AlternativeStackResources.newResourcePropertiesList(false);
		Map<String, Set<String>> alternativeResourcesMap = new HashMap<String, Set<String>>();
		for (ResourceProperties resourceProperties : resourcePropertiesList) {
			for (AlternativeResource alternativeResource : resourceProperties.getAlternativeResources()) {
				Set<String> alternativeResources = alternativeResourcesMap.get(alternativeResource.getResourceName());
				if (alternativeResources == null) {
					alternativeResources = new HashSet<String>();
					alternativeResourcesMap.put(alternativeResource.getResourceName(), alternativeResources);
				}
				alternativeResources.add(resourceProperties.getResourceName());
			}
		}
		return alternativeResourcesMap;
	}

	private void copyResources(Set<String> src, Map<StackEvent, Set<String>> dest, StackEvent... eventTypes) {
		copyResources(src, dest, Arrays.asList(eventTypes));
	}

	/**
	 * A null source copies nothing. A missing event set is created first, so every listed event
	 * ends up with an entry even when src is empty. The elements are added into dest's own set, so
	 * later changes to that set do not touch src.
	 */
	private void copyResources(Set<String> src, Map<StackEvent, Set<String>> dest, List<StackEvent> eventTypes) {
		if (src == null) return;
		for (StackEvent eventType : eventTypes) {
			Set<String> destResources = dest.get(eventType);
			if (destResources == null) {
				destResources = new HashSet<String>();
				dest.put(eventType, destResources);
			}
			destResources.addAll(src);
		}
	}

	/**
	 * Extensions without a pack here get no pack name on their configuration errors.
	 */
	final Map<StackExtension, ExtensionPack> stackExtensionPackMap = new HashMap<StackExtension, ExtensionPack>();

	/**
	 * Only entries from startIndex onward get the pack name, so earlier extensions' entries keep
	 * their own. Example: size 3 before validation and 5 after tags entries 3 and 4. An extension
	 * with no entry in stackExtensionPackMap leaves them untagged.
	 */
	protected void setExtensionPackNameInInvalidConfigurationInfos(List<InvalidConfigurationInfo> invalidConfigurationInfos, int startIndex, StackExtension stackExtension) {
		ExtensionPack extensionPack = stackExtensionPackMap.get(stackExtension);
		if (extensionPack == null) return;
		for (int i = startIndex; i < invalidConfigurationInfos.size(); i++) {
			invalidConfigurationInfos.get(i).setExtensionPackName(extensionPack.getName());
		}
	}

	/**
	 * Each group is validated at the same events it received resources for. Extensions before
	 * passes are checked only at BEFORE_DOCUMENT_SELECT.
	 */
	private void validateRequiredResources(StackValidatorExtensionContext stackValidatorExtensionContext, RequestedResourceType resourceType, Stack reprintStackOriginalStack) {
		// validate configuration before passes
		for (ExtensionResources extensionResources : stackValidatorExtensionContext.extensionsBeforePasses) {
			// Size before validation marks where this extension's new entries begin.
			// invalidConfigurationInfos must be set before this method runs.
			int invalidConfigurationInfosSize = invalidConfigurationInfos.size();
			validateRequiredExtensionEventResources(extensionResources, resourceType,
				StackEvent.EVENT_TYPE_BEFORE_DOCUMENT_SELECT, reprintStackOriginalStack, stackValidatorExtensionContext.stack);
			setExtensionPackNameInInvalidConfigurationInfos(invalidConfigurationInfos, invalidConfigurationInfosSize, extensionResources.stackExtension);
		}
		// validate configuration of the passes calculating additional sheets
		for (List<ExtensionResources> extensionResourcesList : stackValidatorExtensionContext.passesCas) {
			for (ExtensionResources extensionResources : extensionResourcesList) {
				int invalidConfigurationInfosSize = invalidConfigurationInfos.size();
				validateRequiredExtensionEventResources(extensionResources, resourceType,
					StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS, reprintStackOriginalStack, stackValidatorExtensionContext.stack);
				setExtensionPackNameInInvalidConfigurationInfos(invalidConfigurationInfos, invalidConfigurationInfosSize, extensionResources.stackExtension);
			}
		}
		// validate configuration of other passes
		for (Pass pass : stackValidatorExtensionContext.passes) {
			for (ExtensionResources extensionResources : pass.extensions) {
				// The start index is taken once per extension, so entries from any of its events
				// get the pack name. Entries from earlier events are tagged again with the same
				// name.
				int invalidConfigurationInfosSize = invalidConfigurationInfos.size();
				for (StackEvent event : stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START,
					StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END)) {
					validateRequiredExtensionEventResources(extensionResources, resourceType, event, reprintStackOriginalStack, stackValidatorExtensionContext.stack);
					setExtensionPackNameInInvalidConfigurationInfos(invalidConfigurationInfos, invalidConfigurationInfosSize, extensionResources.stackExtension);
				}
			}
		}
		// validate configuration after passes
		for (ExtensionResources extensionResources : stackValidatorExtensionContext.extensionsAfterPasses) {
			int invalidConfigurationInfosSize = invalidConfigurationInfos.size();
			validateRequiredExtensionEventResources(extensionResources, resourceType, StackEvent.EVENT_TYPE_FINAL_END, reprintStackOriginalStack, stackValidatorExtensionContext.stack);
			setExtensionPackNameInInvalidConfigurationInfos(invalidConfigurationInfos, invalidConfigurationInfosSize, extensionResources.stackExtension);
		}
	}

}
