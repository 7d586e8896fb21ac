/*
 * Works out which persistent resources, transient resources, runtime parameters and user data each
 * extension of a stack can read at each stack event, then reports requested names that are not
 * readable as InvalidConfigurationInfo entries. The one-argument
 * validateExtensionInterdependencies finds the original stacks of a reprint stack and calls the
 * three-argument version. That version fills the extensions' available maps through copyResources,
 * then checks resources, parameters and user data. Which writer comes before which reader follows
 * from phase (before passes, CAS passes, main passes, after passes), pass index and extension
 * index. invalidConfigurationInfos, nodeResolver and resourceScopeValidator have to be set before
 * validating.
 */
package de.dorrevia.moms.configuration.validator.stack.stackvalidator;

import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.model.stack.StackExtension;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.stack.ResourceType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import de.dorrevia.moms.configuration.extension.api.stack.AlternativeResource;
import de.dorrevia.moms.configuration.extension.api.stack.AlternativeStackResources;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceProperties;
import de.dorrevia.moms.configuration.model.ExtensionPack;
import de.dorrevia.moms.configuration.model.stack.ExistingResource;
import de.dorrevia.moms.configuration.validator.stack.RequestedResourceType;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import de.dorrevia.moms.configuration.model.stack.PassedRuntimeParameter;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.stack.StackRuntimeParameterNames;
import java.text.MessageFormat;
/**
 * The copy steps write into the ExtensionResources maps held by a StackValidatorExtensionContext,
 * and the checks read those maps back. So copyResources(context, original) has to run on a context
 * before validateRequiredResources is called for it. The copy code in this class only adds names
 * to those maps and never removes any.
 */
class StackExtensionInterdependencyValidator {

	/**
	 * One main pass. The index order of its extensions is treated as call order: the extension at
	 * index 2 runs after the one at index 1 at the same event. runParallel narrows which events of
	 * the same pass and of later passes receive names put at the collection start, group and
	 * collection end events.
	 */
	protected static class Pass {
		protected boolean runParallel;
		protected List<ExtensionResources> extensions = new ArrayList<>();

		protected Pass( final boolean aRunParallel ) {
			runParallel = aRunParallel;
		}

	}

	/**
	 * Maps a ResourceType to the extension's matching available map, which holds per event the
	 * names other extensions or the stack made readable to it. Every value not listed in the
	 * switch, USER_DATA among them, yields the user data map.
	 */
	static Map<StackEvent, Set<String>> getAvailableResources(
			final ResourceType aResourceType, final ExtensionResources aExtensionResources ) {
		switch ( aResourceType ) {
			case PARAMETERS:
				return aExtensionResources.avalableParameters;
			case PERSISTENT_RESOURCES:
				return aExtensionResources.availablePersistentResources;
			case TRANSIENT_RESOURCES:
				return aExtensionResources.availableTransientResources;
			default:
				return aExtensionResources.availableUserData;
		}
	}

	/**
	 * Same switch as getAvailableResources, but it returns the names the extension itself puts,
	 * per event. The copy methods pair the two for one resource type, so names put by one
	 * extension land in another extension's available map of the same kind.
	 */
	static Map<StackEvent, Set<String>> getPutResources(
			final ResourceType aResourceType, final ExtensionResources aExtensionResources ) {
		switch ( aResourceType ) {
			case PARAMETERS:
				return aExtensionResources.putParameters;
			case PERSISTENT_RESOURCES:
				return aExtensionResources.putPersistentResources;
			case TRANSIENT_RESOURCES:
				return aExtensionResources.putTransientResources;
			default:
				return aExtensionResources.putUserData;
		}
	}

	/**
	 * Contexts of all stacks. findOriginalStacksForReprintStack scans this list for the
	 * non-reprint stacks that name a given reprint stack.
	 */
	protected List<StackValidatorExtensionContext> stackValidatorExtensionContexts = new ArrayList<>();
	/**
	 * Output list that every check appends to. It has to be non-null before validation, because
	 * validateRequiredResources reads its size. For a reprint stack without an original it is
	 * replaced for a while and then restored.
	 */
	protected List<InvalidConfigurationInfo> invalidConfigurationInfos;
	/**
	 * Resolves the configuration node that each reported info points to: the stack extension for
	 * missing names, the stack for the STACK_MCJ rule.
	 */
	protected NodeResolver nodeResolver;
	/**
	 * Supplies the scope registrations for transient resources, user data and runtime parameters.
	 * It has to be initialized before copyResources runs, because the transient and parameter copy
	 * steps read its maps.
	 */
	protected ResourceScopeValidator resourceScopeValidator;

	/**
	 * Fills every available map of the context in a fixed order: persistent puts, transient puts,
	 * always-available names, the original stack's names, existing resources, alternatives,
	 * parameters, user data. addAlternativeResources only expands names already present, so it has
	 * to stay after all the persistent and transient steps. A name added after it gets no
	 * alternatives.
	 */
	private void copyResources(
			final StackValidatorExtensionContext aStackValidatorExtensionContext,
			final StackValidatorExtensionContext anResourcesOfReprintOrigialStack ) {
		// Runs before any name is added, so the backup sees the maps as they were before this
		// call.
		if ( aStackValidatorExtensionContext.stack.isReprintStack()) {
			// reprint stacks back up the resources so they can be restored
			aStackValidatorExtensionContext.extensionResourcesBackup.backupRestoreResources();
		}

		copyPersistentResourcesPutByExtensions( aStackValidatorExtensionContext );
		// Transient resources are filtered with resourceScopeValidator.resourcesScopesExtensions.
		// The same method runs again further down for USER_DATA, which uses
		// userDataScopesExtensions.
		copyTransientResourcesPutByExtensions( aStackValidatorExtensionContext, ResourceType.TRANSIENT_RESOURCES );

		addPersistentResourcesAlwaysAvailable( aStackValidatorExtensionContext );
		// add persistent resources of the original stack of a reprint
		if ( anResourcesOfReprintOrigialStack != null ) {
			// Records which original the names came from. When a reprint stack has several
			// originals, each call overwrites this field, so it holds the name of the last one
			// processed.
			aStackValidatorExtensionContext.reprintOriginalStackName = anResourcesOfReprintOrigialStack.stack.getName();
			addPersistentResourcesOfReprintOriginalStack(
					aStackValidatorExtensionContext, anResourcesOfReprintOrigialStack );
		}

		addPersistentExistingResources( aStackValidatorExtensionContext );
		// Must follow every step that adds persistent or transient names, because alternatives are
		// looked up only for names already in the sets.
		addAlternativeResources( aStackValidatorExtensionContext );

		copyParametersPutByExtensions( aStackValidatorExtensionContext );

		copyTransientResourcesPutByExtensions( aStackValidatorExtensionContext, ResourceType.USER_DATA );

		// Prints the filled context through its toString, so a maintainer can inspect the computed
		// resource tables for chosen stacks.
		if ( printResourceTable( aStackValidatorExtensionContext.stack.getName())) {
			System.out.println( aStackValidatorExtensionContext );
		}
	}

	/**
	 * Returns true when the system property printResourceTable is "*", or when it equals
	 * aStackName exactly. Example: -DprintResourceTable=Invoice prints only the stack named
	 * Invoice. An unset or empty property prints nothing.
	 */
	private boolean printResourceTable( final String aStackName ) {
		String propertyValue = System.getProperty( "printResourceTable" );

		if ( propertyValue == null || propertyValue.length() < 1 ) {
			return false;
		}

		if ( propertyValue.equals( "*" )) {
			return true;
		}

		boolean result = propertyValue.equals( aStackName );
		return result;
	}

	/**
	 * Decides whether a put name may cross a boundary: into later passes, from the CAS phase into
	 * the main passes, or into the final end. It decides from the scope registrations, a map from
	 * resource name to scope to the extensions that registered it.
	 */
	private interface ResourceAvailabilityByScopeFilter {
		boolean isAvailable(
				final String aResourceName,
				final Stack aStack,
				final Map<String, Map<ResourceScope, Set<StackExtension>>> aResourcesScopesExtensions );


		/**
		 * Returns null for a null input, which the copy helpers treat as nothing to copy.
		 * Otherwise it returns a new set of the names that isAvailable accepts. Example: for {A,
		 * B}, where only B has a DOCUMENT scope registered, the group/document filters give {A}.
		 */
		default Set<String> filterResourceNames(
				final Set<String> aResourceNames,
				final Stack aStack,
				final Map<String, Map<ResourceScope, Set<StackExtension>>> aResourcesScopesExtensions ) {
			if ( aResourceNames == null ) {
				return null;
			}

			Set<String> result = aResourceNames.stream()
					.filter( rn -> isAvailable( rn, aStack, aResourcesScopesExtensions ))
					.collect( Collectors.toSet());

			return result;
		}
	};

	/**
	 * Applied when CAS names flow into the main passes and the final end. It is stricter than the
	 * other two filters: a name with any registered scope is dropped, not only one with a group or
	 * document scope.
	 */
	private ResourceAvailabilityByScopeFilter transientResourceAndRuntimeParameterAvailabilityByScopeFilter_CAS_Passes =
			new ResourceAvailabilityByScopeFilter() {
				@Override
				public boolean isAvailable(
						final String aPutResourceName,
						final Stack aStack,
						final Map<String, Map<ResourceScope, Set<StackExtension>>> aResourcesScopesExtensions ) {
					// available only if no scope is registered for the resource
					return aResourcesScopesExtensions.get( aPutResourceName ) == null;
				}
			};

	/**
	 * Applied to copies into the final end event of after-pass extensions. A name is dropped if
	 * any of its registered scopes is GROUP or DOCUMENT. A name with no registration, or with only
	 * other scopes, is kept.
	 */
	private ResourceAvailabilityByScopeFilter transientResourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Fe =
			new ResourceAvailabilityByScopeFilter() {
				@Override
				public boolean isAvailable(
						final String aPutResourceName,
						final Stack aStack,
						final Map<String, Map<ResourceScope, Set<StackExtension>>> aResourcesScopesExtensions ) {
					Map<ResourceScope, Set<StackExtension>> scopesExtensions = aResourcesScopesExtensions.get( aPutResourceName );

					if ( scopesExtensions != null ) {
						// look for a group or document scope of the resource
						Optional<ResourceScope> availableScope = scopesExtensions.keySet().stream()
								.filter( scope -> scope.getScopeName() == ResourceScope.ScopeName.GROUP ||
										scope.getScopeName() == ResourceScope.ScopeName.DOCUMENT )
								.findAny();

						if ( availableScope.isPresent()) {
							// resources put in group or document scope are not available
							return false;
						}
					}

					return true;
				}
			};

	/**
	 * Applied to copies into extensions of later passes, including later CAS passes. It uses the
	 * same group/document test as the final end filter, held in a separate instance.
	 */
	private ResourceAvailabilityByScopeFilter resourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Passes =
			new ResourceAvailabilityByScopeFilter() {
				@Override
				public boolean isAvailable(
						final String aPutResourceName,
						final Stack aStack,
						final Map<String, Map<ResourceScope, Set<StackExtension>>> aResourcesScopesExtensions ) {
					Map<ResourceScope, Set<StackExtension>> scopesExtensions = aResourcesScopesExtensions.get( aPutResourceName );

					if ( scopesExtensions != null ) {
						// look for a group or document scope of the resource
						Optional<ResourceScope> availableScope = scopesExtensions.keySet().stream()
								.filter( scope -> scope.getScopeName() == ResourceScope.ScopeName.GROUP ||
										scope.getScopeName() == ResourceScope.ScopeName.DOCUMENT )
								.findAny();

						if ( availableScope.isPresent()) {
							// resources put in group or document scope are not available
							return false;
						}
					}

					return true;
				}
			};

	/**
	 * Spreads persistent resources. For each writer extension and each event it puts at, the put
	 * names are appended to the available persistent maps of the extensions and events that run
	 * later. No scope filter applies here, unlike the transient and parameter variants. At the put
	 * event itself the check later merges an extension's own put set with its available set, so
	 * these copies target other readers and later events.
	 */
	private void copyPersistentResourcesPutByExtensions(
			StackValidatorExtensionContext stackValidatorExtensionContext)
			throws IllegalArgumentException {
		// The type is fixed to persistent resources. getPutResources and getAvailableResources
		// select the persistent maps from it in every copy below.
		final ResourceType resourceType = ResourceType.PERSISTENT_RESOURCES;
		if (resourceType != ResourceType.PERSISTENT_RESOURCES && resourceType != ResourceType.PARAMETERS) {
			throw new IllegalArgumentException("Logic of this method can only be applied to persistent resources and parameters.");
		}
		
		// copy resources that are put by beforePasses
		for (int putExtIdx=0; putExtIdx<stackValidatorExtensionContext.extensionsBeforePasses.size(); putExtIdx++) {
			// Example: with before-pass extensions [E0, E1, E2], a name put by E0 becomes
			// available to E1 and E2 at BEFORE_DOCUMENT_SELECT, while a name put by E2 reaches no
			// other before-pass extension.
			ExtensionResources putExtResources = stackValidatorExtensionContext.extensionsBeforePasses.get(putExtIdx);
			// This is null when the extension puts nothing at that event. The copy helpers return
			// at once for a null source, so no entry is created for the reader.
			Set<String> putResources = getPutResources(resourceType, putExtResources)
				.get(StackEvent.EVENT_TYPE_BEFORE_DOCUMENT_SELECT);
			// all those resources can be read by later beforePasses all the time
			for (int getExtIdx=putExtIdx+1; getExtIdx<stackValidatorExtensionContext.extensionsBeforePasses.size(); getExtIdx++) {
				copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsBeforePasses.get(getExtIdx)),
						StackEvent.EVENT_TYPE_BEFORE_DOCUMENT_SELECT);
			}
			// also put resources can be read all the time by the cas extensions
			for (int passIndex=0; passIndex < stackValidatorExtensionContext.passesCas.size(); passIndex++) {
				for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.passesCas.get(passIndex).size(); getExtIdx++) {
					copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passesCas.get(passIndex).get(getExtIdx)),
							StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS);
				}
			}
			// also by the extensions of the main passes for all their events
			for (int passIndex=0; passIndex < stackValidatorExtensionContext.passes.size(); passIndex++) {
				for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.passes.get(passIndex).extensions.size(); getExtIdx++) {
					// getEventsWithGroups builds the reader's event list from these five event
					// kinds. The same list appears wherever a reader may use a name at every one
					// of its main pass events.
					copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(passIndex).extensions.get(getExtIdx)),
							stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START, StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
				}
			}
			// also by all afterPasses extensions
			for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
				copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)),
						StackEvent.EVENT_TYPE_FINAL_END);
			}
		}
		// copy resources that are put by passesCas
		for (int putPassIndex=0; putPassIndex < stackValidatorExtensionContext.passesCas.size(); putPassIndex++) {
			for (int putExtIdx=0; putExtIdx<stackValidatorExtensionContext.passesCas.get(putPassIndex).size(); putExtIdx++) {
				// CAS writers put only at DOCUMENT_CALCULATE_ADDITIONAL_SHEETS. Later extensions
				// of the same CAS pass and every extension of later CAS passes read the names
				// there, followed by all main pass and after-pass extensions.
				ExtensionResources putExtResources = stackValidatorExtensionContext.passesCas.get(putPassIndex).get(putExtIdx);
				Set<String> putResources = getPutResources(resourceType, putExtResources)
					.get(StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS);
				// all those resources can be read by later cas extensions
				for (int getExtIdx=putExtIdx+1; getExtIdx<stackValidatorExtensionContext.passesCas.get(putPassIndex).size(); getExtIdx++) {
					copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passesCas.get(putPassIndex).get(getExtIdx)),
							StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS);
				}
				// also for all the later passesCas extensions
				for (int passIndex=putPassIndex+1; passIndex < stackValidatorExtensionContext.passesCas.size(); passIndex++) {
					for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.passesCas.get(passIndex).size(); getExtIdx++) {
						copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passesCas.get(passIndex).get(getExtIdx)),
								StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS);
					}
				}
				// also for all the main passes extensions
				for (int passIndex=0; passIndex < stackValidatorExtensionContext.passes.size(); passIndex++) {
					for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.passes.get(passIndex).extensions.size(); getExtIdx++) {
						copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(passIndex).extensions.get(getExtIdx)),
								stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START, StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
					}
				}
				// also for all the afterPasses extensions
				for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
					copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)),
							StackEvent.EVENT_TYPE_FINAL_END);
				}
			}
		}
		// copy resources that are put by main passes start event
		for (int putPassIndex=0; putPassIndex < stackValidatorExtensionContext.passes.size(); putPassIndex++) {
			for (int putExtIdx=0; putExtIdx<stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); putExtIdx++) {
				// Each main pass writer is handled event by event in call order: START, collection
				// start, each group start, DOCUMENT, each group end, collection end, END.
				// putResources is reused for these event kinds, so each block first reassigns it
				// from the writer's put map.
				ExtensionResources putExtResources = stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(putExtIdx);
				Set<String> putResources = getPutResources(resourceType, putExtResources)
					.get(StackEvent.EVENT_TYPE_START);
				// all those resources can be read by later start events
				for (int getExtIdx=putExtIdx+1; getExtIdx<stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
					copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
							StackEvent.EVENT_TYPE_START);
				}
				// also for all the start events of later passes
				for (int getPassIdx=putPassIndex+1; getPassIdx<stackValidatorExtensionContext.passes.size(); getPassIdx++) {
					for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
						copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
								StackEvent.EVENT_TYPE_START);
					}
				}
				// also for all other main pass extensions
				for (int getPassIdx=putPassIndex; getPassIdx<stackValidatorExtensionContext.passes.size(); getPassIdx++) {
					for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
						copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
								stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START, StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
					}
				}
				// also for afterPass extensions
				for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
					copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)),
							StackEvent.EVENT_TYPE_FINAL_END);
				}
				
				// copy resources that are put by main passes collection start event
				putResources = getPutResources(resourceType, putExtResources)
					.get(StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START);
				// all those resources can be read by later main pass collection start events of the same pass
				for (int getExtIdx=putExtIdx+1; getExtIdx<stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
					copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
							StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START);
				}
				// also for all later passes collection start events
				for (int getPassIdx=putPassIndex+1; getPassIdx<stackValidatorExtensionContext.passes.size(); getPassIdx++) {
					for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
						copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
								StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START);
					}
				}
				// if the pass is run in parallel
				if (stackValidatorExtensionContext.passes.get(putPassIndex).runParallel) {
					// also for later pass extensions all the other events
					for (int getPassIdx=putPassIndex+1; getPassIdx<stackValidatorExtensionContext.passes.size(); getPassIdx++) {
						for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
							copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
									stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START, StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
						}
					}
				} else {
					// if the pass is not run in parallel, this can be even run by later main passes extensions (other start events, document, collection end)
					for (int getPassIdx=putPassIndex; getPassIdx<stackValidatorExtensionContext.passes.size(); getPassIdx++) {
						for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
							copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
									stackValidatorExtensionContext.getEventsWithGroups(stackValidatorExtensionContext.getFirstGroupStartEventOrNull(), StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
						}
					}	
					// also all other start events of later passes
					for (int getPassIdx=putPassIndex+1; getPassIdx<stackValidatorExtensionContext.passes.size(); getPassIdx++) {
						for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
							copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
									StackEvent.EVENT_TYPE_START);
						}
					}	
				}
				// also for afterPass extensions
				for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
					copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)),
							StackEvent.EVENT_TYPE_FINAL_END);
				}

				// copy resources that are put by main passes group start events
				for (String groupName : stackValidatorExtensionContext.getGroupNames()) {
					// The group event is rebuilt for each group name and used as a map key.
					// Map.get matches it by StackEvent equality with the keys under which the put
					// maps were filled.
					StackEvent groupEvent = new StackEvent(7, groupName);
					putResources = getPutResources(resourceType, putExtResources).get(groupEvent);
					
					// all those resources can be read by later main pass extensions group start events of the same pass
					for (int getExtIdx = putExtIdx + 1; getExtIdx < stackValidatorExtensionContext.passes
							.get(putPassIndex).extensions.size(); getExtIdx++) {
						copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes
								.get(putPassIndex).extensions.get(getExtIdx)), groupEvent);
					}
					// if not calling multiple events separately for the later main passes extensions
					if (!stackValidatorExtensionContext.stack.isCallExtensionGroupEventsSeparately()) {
						// also all the other group events of the same pass for extensions of the same pass
						for (int getExtIdx = putExtIdx; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
							copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes
									.get(putPassIndex).extensions.get(getExtIdx)), stackValidatorExtensionContext.getEventsWithGroupsBeforeGroup(groupEvent));
						}
						// and for later extensions all other group events if the group is not processed parallel
						if (!stackValidatorExtensionContext.isGroupProcessedParallel(groupName)) {
							for (int getExtIdx = putExtIdx; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
								copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes
										.get(putPassIndex).extensions.get(getExtIdx)), stackValidatorExtensionContext.getGroupStartEventsAfterEvent(groupEvent));
							}
						}
					}
					// also for all later passes group start events
					for (int getPassIdx = putPassIndex + 1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
						for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
							copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
									groupEvent);
						}
					}
					// also for the non-group start events of later passes
					for (int getPassIdx = putPassIndex + 1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
						for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
							copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
									StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START);
						}
					}
					// if the pass and group are run in parallel
					if (stackValidatorExtensionContext.passes.get(putPassIndex).runParallel && stackValidatorExtensionContext.isGroupProcessedParallel(groupName)) {
						// also for later passes all events
						for (int getPassIdx = putPassIndex + 1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
							// Both conditions must hold. If either the pass or the group runs
							// sequentially, the else branch limits later passes to the events
							// before or after this group.
							for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
								copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
										stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START, StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
							}
						}
					} else {
						// also for later passes the group events before this group, the start and the collection start events
						for (int getPassIdx = putPassIndex + 1; getPassIdx<stackValidatorExtensionContext.passes.size(); getPassIdx++) {
							for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
								copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
										stackValidatorExtensionContext.getEventsWithGroupsBeforeGroup(groupEvent, StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START));
							}
						}
						// and for the extensions of this and later passes the following group, document, collection end and end events, if each group event is called separately
						if (stackValidatorExtensionContext.stack.isCallExtensionGroupEventsSeparately()) {
							// The loop starts at the writer's pass with extension 0, so earlier
							// extensions of that pass read these after-group events as well.
							for (int getPassIdx = putPassIndex; getPassIdx<stackValidatorExtensionContext.passes.size(); getPassIdx++) {
								for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
									copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
											stackValidatorExtensionContext.getEventsWithGroupsAfterGroup(groupEvent, StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
								}
							}
						} else {
							// Also for the extensions of the same pass the document, collection end and end events, and for later passes the following group, document, collection end and end events.
							for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
								copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes
										.get(putPassIndex).extensions.get(getExtIdx)), stackValidatorExtensionContext.getEventsWithGroups(
												StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
							}
							for (int getPassIdx = putPassIndex + 1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
								for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
									copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
											stackValidatorExtensionContext.getEventsWithGroupsAfterGroup(groupEvent, StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
								}
							}
						}
					}
					// apply for afterPass extensions
					for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
						copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)),
								StackEvent.EVENT_TYPE_FINAL_END);
					}
				}
				
				// copy resources that are put by main passes document event
				putResources = getPutResources(resourceType, putExtResources).get(StackEvent.EVENT_TYPE_DOCUMENT);
				
				// all those resources can be read by later main pass extensions document events of the same pass
				for (int getExtIdx=putExtIdx+1; getExtIdx<stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
					copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
							StackEvent.EVENT_TYPE_DOCUMENT);
				}
				// also for all later passes document events
				for (int getPassIdx=putPassIndex+1; getPassIdx<stackValidatorExtensionContext.passes.size(); getPassIdx++) {
					for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
						copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
								StackEvent.EVENT_TYPE_DOCUMENT);
					}
				}
				// also for all other main pass extensions group end, collection end and end events
				for (int getPassIdx=putPassIndex; getPassIdx<stackValidatorExtensionContext.passes.size(); getPassIdx++) {
					for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
						copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
								stackValidatorExtensionContext.getEventsWithGroups(stackValidatorExtensionContext.getFirstGroupEndEventOrNull(), StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
					}
				}	
				// also for all later passes start and collection start event
				for (int getPassIdx=putPassIndex+1; getPassIdx<stackValidatorExtensionContext.passes.size(); getPassIdx++) {
					for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
						copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
								stackValidatorExtensionContext.getEventsWithGroupStarts(StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START));
					}
				}
				// apply for afterPass extensions
				for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
					copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)),
							StackEvent.EVENT_TYPE_FINAL_END);
				}

				// copy resources that are put by main passes group end events
				for (String groupName : stackValidatorExtensionContext.getGroupNames()) {
					// Same lookup pattern as the group start loop, but with the group end event
					// built for groupName.
					StackEvent groupEvent = new StackEvent(8, groupName);
					putResources = getPutResources(resourceType, putExtResources).get(groupEvent);
					
					// all those resources can be read by later main pass extensions group end events of the same pass
					for (int getExtIdx=putExtIdx+1; getExtIdx<stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
						copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
								groupEvent);
					}
					// if not calling multiple events separately for the later main passes extensions
					if (!stackValidatorExtensionContext.stack.isCallExtensionGroupEventsSeparately()) {
						// also all the other group events of the same pass for extensions of the same pass
						for (int getExtIdx=putExtIdx; getExtIdx<stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
							copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
									stackValidatorExtensionContext.getGroupEndEventsAfterEvent(groupEvent));
						}
						// and for later extensions all other group events if the group is not processed parallel
						if (!stackValidatorExtensionContext.isGroupProcessedParallel(groupName)) {
							for (int getExtIdx=putExtIdx; getExtIdx<stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
								copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
										stackValidatorExtensionContext.getGroupEndEventsBeforeEvent(groupEvent));
							}
						}
					}
					// also for all later passes all events
					for (int getPassIdx=putPassIndex+1; getPassIdx<stackValidatorExtensionContext.passes.size(); getPassIdx++) {
						for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
							copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
									stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START, StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
						}
					}
					// if the pass is run in parallel
					if (stackValidatorExtensionContext.passes.get(putPassIndex).runParallel) {
						// The cases below split on runParallel,
						// isCallExtensionGroupEventsSeparately and isGroupProcessedParallel.
						// Within a parallel pass, a parallel group leaves END out of the copies.
						// In every other combination END is included.
						if (stackValidatorExtensionContext.stack.isCallExtensionGroupEventsSeparately()) {
							// also for all the extensions of the same pass the following group end and collection end events if the group is processed parallel
							if (stackValidatorExtensionContext.isGroupProcessedParallel(groupName)) {
								for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
									copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
											stackValidatorExtensionContext.getEventsWithGroupsAfterGroup(groupEvent, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END));
								}
							// and otherwise other group end events and collection end and end
							} else {
								for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
									copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
											stackValidatorExtensionContext.getEventsWithGroupsAfterGroup(groupEvent, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
								}
							}
						} else {
							// if the group is processed parallel also the later extensions of the same pass can run at that time the same event before
							if (stackValidatorExtensionContext.isGroupProcessedParallel(groupName)) {
								for (int getExtIdx = putExtIdx; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
									copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes
											.get(putPassIndex).extensions.get(getExtIdx)),
											stackValidatorExtensionContext.getEventsWithGroupsAfterGroup(groupEvent,
													StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END));
								}
								// but extensions before that not
								for (int getExtIdx = 0; getExtIdx < putExtIdx; getExtIdx++) {
									copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes
											.get(putPassIndex).extensions.get(getExtIdx)), StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END);
								}
							} else {
								// if the group is not processed parallel, also the later extensions of the same pass can only run the same event after that
								for (int getExtIdx = putExtIdx; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
									copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes
											.get(putPassIndex).extensions.get(getExtIdx)),
											stackValidatorExtensionContext.getEventsWithGroupsAfterGroup(groupEvent,
													StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
								}
								// and also all extensions before that
								for (int getExtIdx = 0; getExtIdx < putExtIdx; getExtIdx++) {
									copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes
											.get(putPassIndex).extensions.get(getExtIdx)), StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END);
								}
								
							}
						}
					} else {
						// the pass is not run in parallel
						if (stackValidatorExtensionContext.stack.isCallExtensionGroupEventsSeparately()) {
							// all extensions of the same pass can read them in the following group ends, the collection end and the end
							for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
								copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
										stackValidatorExtensionContext.getEventsWithGroupsAfterGroup(groupEvent, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
							}
						} else {
							// this and later extensions of the same pass can read them in the following group ends, the collection end and the end
							for (int getExtIdx = putExtIdx; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
								copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes
										.get(putPassIndex).extensions.get(getExtIdx)),
										stackValidatorExtensionContext.getEventsWithGroupsAfterGroup(groupEvent,
												StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
							}
							// but extensions before the current extension only in the collection end and the end
							for (int getExtIdx = 0; getExtIdx < putExtIdx; getExtIdx++) {
								copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes
										.get(putPassIndex).extensions.get(getExtIdx)),
										StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END);
							}
						}
					}
					// apply for afterPass extensions
					for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
						copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)),
								StackEvent.EVENT_TYPE_FINAL_END);
					}
				}

				// copy resources that are put by main passes collection end event
				putResources = getPutResources(resourceType, putExtResources).get(StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END);
				
				// all those resources can be read by later main pass extensions collection end
				for (int getExtIdx=putExtIdx+1; getExtIdx<stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
					copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
							StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END);
				}
				// also for all later passes starts, document and collection end
				for (int getPassIdx=putPassIndex+1; getPassIdx<stackValidatorExtensionContext.passes.size(); getPassIdx++) {
					for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
						copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
								stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START, StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
					}
				}
				// if not running the pass in parallel, also the end event comes after the collection end of the pass
				if (!stackValidatorExtensionContext.passes.get(putPassIndex).runParallel) {
					// also for all main pass extensions of the same pass the end events
					for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
						copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes
								.get(putPassIndex).extensions.get(getExtIdx)), StackEvent.EVENT_TYPE_END);
					}
				}
				// apply for afterPass extensions
				for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
					copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)),
							StackEvent.EVENT_TYPE_FINAL_END);
				}
				
				// copy resources that are put by main passes end event
				putResources = getPutResources(resourceType, putExtResources).get(StackEvent.EVENT_TYPE_END);
				
				// all those resources can be read by later main pass extensions end events of the same pass
				for (int getExtIdx=putExtIdx+1; getExtIdx<stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
					copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
							StackEvent.EVENT_TYPE_END);
				}
				// also for all later passes starts, document and collection end and end
				for (int getPassIdx=putPassIndex+1; getPassIdx<stackValidatorExtensionContext.passes.size(); getPassIdx++) {
					for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
						copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
								stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START, StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
					}
				}
				// apply for afterPass extensions
				for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
					copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)),
							StackEvent.EVENT_TYPE_FINAL_END);
				}
			}
		}
	}

	/**
	 * Succeeding extensions can read resources that were put into a transient
	 * resource or the user data of the stack by preceding extensions. The information
	 * how long put resources can be read by succeeding extensions depends on the stack
	 * events, i.e. peer groups and scopes. This method adds the put resources of the given resource type
	 * to the sets of resources available to reading extensions as specified by the stack event sets as well
	 * as the resource scopes.
	 *
	 * The protected field {@link #resourceScopeValidator} needs to be set with an initialized resource scope validator.
	 *
	 * @param stackValidatorExtensionContext The context in which extensions of the extended stack run
	 * @param resourceType The resource type for which resources need to be copied
	 *
	 * @throws IllegalArgumentException If the resource type is neither transient resources nor user data
	 */
	private void copyTransientResourcesPutByExtensions(StackValidatorExtensionContext stackValidatorExtensionContext, ResourceType resourceType)
		throws IllegalArgumentException
	{
		// Scope registrations chosen by resource type, as a map from name to scope to extensions.
		// The three filters use it to decide which names may cross pass boundaries.
		Map<String, Map<ResourceScope, Set<StackExtension>>> resourcesScopesExtensions;

		if (resourceType == ResourceType.TRANSIENT_RESOURCES) {
			resourcesScopesExtensions = resourceScopeValidator.resourcesScopesExtensions;
		}
		else if (resourceType == ResourceType.USER_DATA) {
			resourcesScopesExtensions = resourceScopeValidator.userDataScopesExtensions;
		}
		else {
			throw new IllegalArgumentException("Logic of this method can only be applied to transient resources and user data.");
		}

		// True only when more than one stack may run in parallel and document collections are
		// processed in parallel. Example: maxParallelStacks 4 with parallel collection processing
		// gives true, while maxParallelStacks 1 gives false. When true, before-pass and CAS names
		// skip the main passes. START, collection start, document, collection end and END names
		// then stay within the writer's pass, and no main pass name reaches the final end. The
		// group blocks use the pass's own flag instead.
		boolean runParallel = stackValidatorExtensionContext.stack.getMaxParallelStacks() > 1 && stackValidatorExtensionContext.stack.isProcessDocCollectionParallel();

		// First copy all resources in before passes extension to all following extensions
		// of the before passes, all extensions of all passes and the final end event
		for (int putExtIdx = 0; putExtIdx < stackValidatorExtensionContext.extensionsBeforePasses.size(); putExtIdx++) {
			ExtensionResources putExtResources = stackValidatorExtensionContext.extensionsBeforePasses.get(putExtIdx);
			// Before-pass names go to the CAS and after-pass readers without filtering. The scope
			// filters apply only from the CAS phase on.
			Set<String> putResources = getPutResources(resourceType, putExtResources).get(StackEvent.EVENT_TYPE_BEFORE_DOCUMENT_SELECT);

			// To all extension that follow the current extension in the before passes
			// phase, copy the resource names from the extension that put the resources
			for (int getExtIdx = putExtIdx + 1; getExtIdx < stackValidatorExtensionContext.extensionsBeforePasses.size(); getExtIdx++) {
				copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsBeforePasses.get(getExtIdx)),
						StackEvent.EVENT_TYPE_BEFORE_DOCUMENT_SELECT);
			}

			// To all extension in the passes CAS
			for (int passIndex = 0; passIndex < stackValidatorExtensionContext.passesCas.size(); passIndex++) {
				for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passesCas.get(passIndex).size(); getExtIdx++) {
					copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passesCas.get(passIndex).get(getExtIdx)),
							StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS);
				}
			}

			// To all extension of all passes
			if (!runParallel) {
				for (int passIndex = 0; passIndex < stackValidatorExtensionContext.passes.size(); passIndex++) {
					for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(passIndex).extensions.size(); getExtIdx++) {
						copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(passIndex).extensions.get(getExtIdx)),
								stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START,
										StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
					}
				}
			}

			// They may be available in the final end event
			for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
				copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)),
						StackEvent.EVENT_TYPE_FINAL_END);
			}
		}

		// Second copy all resources in passes CAS extensions to all following extensions
		for (int putPassIndex = 0; putPassIndex < stackValidatorExtensionContext.passesCas.size(); putPassIndex++) {
			for (int putExtIdx = 0; putExtIdx < stackValidatorExtensionContext.passesCas.get(putPassIndex).size(); putExtIdx++) {
				ExtensionResources putExtResources = stackValidatorExtensionContext.passesCas.get(putPassIndex).get(putExtIdx);
				Set<String> putResources = getPutResources(resourceType, putExtResources).get(StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS);
				// Filtered with the group/document test for copies into later CAS passes. Readers
				// in the same CAS pass get the unfiltered set.
				Set<String> putResourcesScopeFiltered = resourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Passes.filterResourceNames(
						putResources, stackValidatorExtensionContext.stack, resourcesScopesExtensions);

				// To all passes CAS extension that follow the current extension in the passes CAS phase
				for (int getExtIdx = putExtIdx + 1; getExtIdx < stackValidatorExtensionContext.passesCas.get(putPassIndex).size(); getExtIdx++) {
					copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passesCas.get(putPassIndex).get(getExtIdx)),
							StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS);
				}

				// To all passes CAS extension of all following passes
				for (int passIndex = putPassIndex + 1; passIndex < stackValidatorExtensionContext.passesCas.size(); passIndex++) {
					for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passesCas.get(passIndex).size(); getExtIdx++) {
						copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passesCas.get(passIndex).get(getExtIdx)),
								StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS);
					}
				}

				// Reassigned with the strictest filter for the main passes and the final end.
				// Example: a CAS name registered with any scope still reaches later extensions of
				// its own CAS pass, but no main pass or after-pass reader.
				putResourcesScopeFiltered = transientResourceAndRuntimeParameterAvailabilityByScopeFilter_CAS_Passes.filterResourceNames(putResources,
						stackValidatorExtensionContext.stack, resourcesScopesExtensions);

				// To all extension of all passes (that may not run parallel)
				if (!runParallel) {
					for (int passIndex = 0; passIndex < stackValidatorExtensionContext.passes.size(); passIndex++) {
						for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(passIndex).extensions.size(); getExtIdx++) {
							copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(passIndex).extensions.get(getExtIdx)),
									stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START,
											StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
						}
					}
				}

				// They may be available in final end
				for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
					copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)),
							StackEvent.EVENT_TYPE_FINAL_END);
				}
			}
		}

		// Third copy all resources in passes extensions to all following extensions for different event types
		for (int putPassIndex = 0; putPassIndex < stackValidatorExtensionContext.passes.size(); putPassIndex++) {
			for (int putExtIdx = 0; putExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); putExtIdx++) {
				// Each block below handles one put event kind for this writer. Each declares its
				// own putResources and filtered set, so names from one event kind never flow into
				// another block's copies.
				ExtensionResources putExtResources = stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(putExtIdx);

				// Transient resources that are put in start event
				{
					Set<String> putResources = getPutResources(resourceType, putExtResources).get(StackEvent.EVENT_TYPE_START);
					// The filtered set serves readers in later passes. Readers in the writer's own
					// pass get the unfiltered set, because scopes restrict only what crosses a
					// pass.
					Set<String> putResourcesScopeFiltered = resourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Passes.filterResourceNames(
							putResources, stackValidatorExtensionContext.stack, resourcesScopesExtensions);

					// To all extensions of the same pass that follow the current extension
					for (int getExtIdx = putExtIdx + 1; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
						copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)), StackEvent.EVENT_TYPE_START);
					}

					if (!runParallel) {
						// To all extensions of following passes (that may not run parallel)
						for (int getPassIdx = putPassIndex + 1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
							for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
								copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
										StackEvent.EVENT_TYPE_START);
							}
						}
					}

					// Resources put in start event are available for all following document events
					for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
						copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
								stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START,
										StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
					}

					if (!runParallel) {
						// Copy start to all following document collection start events and extensions
						for (int getPassIdx = putPassIndex + 1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
							for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
								copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
										stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START, StackEvent.EVENT_TYPE_DOCUMENT,
												StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
							}
						}

						// Switches to the final end filter, so names with a group or document
						// scope stay out of the after-pass readers. Example: a name with a
						// DOCUMENT scope put at START is readable within the writer's pass, but
						// not by later passes or at final end.
						putResourcesScopeFiltered = transientResourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Fe.filterResourceNames(
								putResources, stackValidatorExtensionContext.stack, resourcesScopesExtensions);

						// Resources put in start event are available for the final end event
						for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
							copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)),
									StackEvent.EVENT_TYPE_FINAL_END);
						}
					}
				}

				// Transient resources that are put in document collection start event
				{
					Set<String> putResources = getPutResources(resourceType, putExtResources).get(StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START);
					Set<String> putResourcesScopeFiltered = resourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Passes.filterResourceNames(
							putResources, stackValidatorExtensionContext.stack, resourcesScopesExtensions);

					// To all extensions of the same pass that follow the current extension
					for (int getExtIdx = putExtIdx + 1; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
						copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
								StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START);
					}

					if (!runParallel) {
						// To all extensions of following passes (that may not run parallel)
						for (int getPassIdx = putPassIndex + 1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
							for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
								copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
										StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START);
							}
						}

						// Resources put in document collection start are available for all following document collection events
						for (int getPassIdx = putPassIndex; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
							for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
								// getPassIdx > putPassIndex picks the set per reader pass: the
								// writer's own pass gets the unfiltered names, later passes the
								// filtered ones.
								copyResources(getPassIdx > putPassIndex ? putResourcesScopeFiltered : putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
										stackValidatorExtensionContext.getEventsWithGroups(stackValidatorExtensionContext.getFirstGroupStartEventOrNull(),
												StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
							}
						}
						// Later passes also read collection start names at their own START,
						// because that event of a later pass runs after this pass.
						for (int getPassIdx = putPassIndex + 1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
							for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
								copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
										StackEvent.EVENT_TYPE_START);
							}
						}
						putResourcesScopeFiltered = transientResourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Fe.filterResourceNames(
								putResources, stackValidatorExtensionContext.stack, resourcesScopesExtensions);

						// Resources put in document collection start are available for the final end event
						for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
							copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)),
									StackEvent.EVENT_TYPE_FINAL_END);
						}
					}
				}

				// Transient resources that are put in plain (group name) event types
				for (String groupName : stackValidatorExtensionContext.getGroupNames()) {
					StackEvent event = new StackEvent(7, groupName);
					// Same equality-based lookup as in the persistent variant, here for the
					// transient or user data put map.
					Set<String> putResources = getPutResources(resourceType, putExtResources).get(event);
					Set<String> putResourcesScopeFiltered = resourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Passes.filterResourceNames(
							putResources, stackValidatorExtensionContext.stack, resourcesScopesExtensions);

					// To all extensions of the same pass that follow the current extension
					for (int getExtIdx = putExtIdx + 1; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
						copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)), event);
					}

					// Resources put in plain transient resource are available for all following event types
					if (!stackValidatorExtensionContext.stack.isCallExtensionGroupEventsSeparately()) {
						// for all following extensions in the same pass (with respect to the parallel runs)
						for (int getExtIdx = putExtIdx; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
							copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
									stackValidatorExtensionContext.getEventsWithGroupsBeforeGroup(event));
						}

						// The names are also copied to the group start events after this one only
						// when the group is not processed in parallel.
						if (!stackValidatorExtensionContext.isGroupProcessedParallel(groupName)) {
							for (int getExtIdx = putExtIdx; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
								copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
										stackValidatorExtensionContext.getGroupStartEventsAfterEvent(event));
							}
						}
					}

					// This check uses the writer pass's own runParallel flag, not the stack-level
					// runParallel that gates the START, collection start, document, collection end
					// and END blocks.
					if (!stackValidatorExtensionContext.passes.get(putPassIndex).runParallel) {
						// for all following extensions in all following passes
						for (int getPassIdx = putPassIndex + 1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
							for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
								copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)), event);
							}
						}
						for (int getPassIdx = putPassIndex + 1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
							for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
								copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
										StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START);
							}
						}

						// for all others extensions
						if (stackValidatorExtensionContext.stack.isCallExtensionGroupEventsSeparately()) {
							// Starts at the writer's pass. The ternary gives that pass the
							// unfiltered names and later passes the filtered ones.
							for (int getPassIdx = putPassIndex; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
								for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
									copyResources(getPassIdx > putPassIndex ? putResourcesScopeFiltered : putResources,
											getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
											stackValidatorExtensionContext.getEventsWithGroupsAfterGroup(event, StackEvent.EVENT_TYPE_DOCUMENT,
													StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
								}
							}
						}
						else {
							// for all following extensions in the same pass
							for (int getExtIdx = putExtIdx; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
								copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
										stackValidatorExtensionContext.getEventsWithGroupsAfterGroup(event, StackEvent.EVENT_TYPE_DOCUMENT,
												StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
							}

							// for all preceding extensions in the same pass
							for (int getExtIdx = 0; getExtIdx < putExtIdx; getExtIdx++) {
								copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
										stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
							}

							// for all extensions in all following passes
							for (int getPassIdx = putPassIndex + 1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
								for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
									copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
											stackValidatorExtensionContext.getEventsWithGroupsAfterGroup(event, StackEvent.EVENT_TYPE_DOCUMENT,
													StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
								}
							}
						}

						// for all extensions in all following passes
						for (int getPassIdx = putPassIndex + 1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
							for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
								copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
										stackValidatorExtensionContext.getEventsWithGroupsBeforeGroup(event, StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START));
							}
						}
					}
					else {
						// Parallel pass: no later pass receives group start names. The writer's
						// pass receives them at later events only when the group is processed
						// sequentially.
						if (!stackValidatorExtensionContext.isGroupProcessedParallel(groupName)) {
							if (stackValidatorExtensionContext.stack.isCallExtensionGroupEventsSeparately()) {
								// for all extensions in the same pass
								for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
									copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
											stackValidatorExtensionContext.getEventsWithGroupsAfterGroup(event, StackEvent.EVENT_TYPE_DOCUMENT,
													StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
								}
							}
							else {
								// for all following extensions in the same pass
								for (int getExtIdx = putExtIdx; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
									copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
											stackValidatorExtensionContext.getEventsWithGroupsAfterGroup(event, StackEvent.EVENT_TYPE_DOCUMENT,
													StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
								}

								// for all preceding extensions in the same pass
								for (int getExtIdx = 0; getExtIdx < putExtIdx; getExtIdx++) {
									copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
											stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
								}
							}
						}
					}

					// The final end gets group start names only when runParallel is false,
					// filtered with the group/document test.
					if (!runParallel) {
						putResourcesScopeFiltered = transientResourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Fe.filterResourceNames(
								putResources, stackValidatorExtensionContext.stack, resourcesScopesExtensions);

						// Resources put in plain transient resource are available for the final end event
						for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
							copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)),
									StackEvent.EVENT_TYPE_FINAL_END);
						}
					}
				}

				// Transient resources that are put in document event
				{
					Set<String> putResources = getPutResources(resourceType, putExtResources).get(StackEvent.EVENT_TYPE_DOCUMENT);
					Set<String> putResourcesScopeFiltered = resourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Passes.filterResourceNames(
							putResources, stackValidatorExtensionContext.stack, resourcesScopesExtensions);

					// To all extensions of the same pass that follow the current extension
					for (int getExtIdx = putExtIdx + 1; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
						copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
								StackEvent.EVENT_TYPE_DOCUMENT);
					}

					if (!runParallel) {
						// To all following extensions (if it may not run parallel)
						for (int getPassIdx = putPassIndex + 1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
							for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
								copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
										StackEvent.EVENT_TYPE_DOCUMENT);
							}
						}
					}

					// Resources put in document event are available for all following document end events
					for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
						copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
								stackValidatorExtensionContext.getEventsWithGroups(stackValidatorExtensionContext.getFirstGroupEndEventOrNull(),
										StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
					}

					if (!runParallel) {
						// Resources put in document event are available for all following document end events
						for (int getPassIdx = putPassIndex + 1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
							for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
								copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
										stackValidatorExtensionContext.getEventsWithGroups(stackValidatorExtensionContext.getFirstGroupEndEventOrNull(),
												StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
							}
						}

						// Later passes also read document names at their START and collection
						// start.
						for (int getPassIdx = putPassIndex + 1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
							for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
								copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
										stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START));
							}
						}

						putResourcesScopeFiltered = transientResourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Fe.filterResourceNames(
								putResources, stackValidatorExtensionContext.stack, resourcesScopesExtensions);

						// Resources put in document event are available for the final end event
						for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
							copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)),
									StackEvent.EVENT_TYPE_FINAL_END);
						}
					}
				}

				// Transient resources that are put in plain (group name) end event
				for (String groupName : stackValidatorExtensionContext.getGroupNames()) {
					StackEvent event = new StackEvent(8, groupName);
					Set<String> putResources = getPutResources(resourceType, putExtResources).get(event);
					Set<String> putResourcesScopeFiltered = resourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Passes.filterResourceNames(
							putResources, stackValidatorExtensionContext.stack, resourcesScopesExtensions);

					// To all extensions of the same pass that follow the current extension
					for (int getExtIdx = putExtIdx + 1; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
						copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
								event);
					}

					// Resources put in plain transient resource are available for all following event types
					if (!stackValidatorExtensionContext.stack.isCallExtensionGroupEventsSeparately()) {
						// for all following extensions in the same pass (with respect to the parallel runs)
						for (int getExtIdx = putExtIdx; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
							copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
									stackValidatorExtensionContext.getGroupEndEventsAfterEvent(event));
						}

						if (!stackValidatorExtensionContext.isGroupProcessedParallel(groupName)) {
							for (int getExtIdx = putExtIdx; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
								copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
										stackValidatorExtensionContext.getGroupEndEventsBeforeEvent(event));
							}
						}

						// Without separate group calls, every extension of the writer's pass reads
						// group end names at collection end, earlier extensions included.
						for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
							copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
									StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END);
						}
					}
					else {
						// With separate group calls, every extension of the writer's pass reads
						// them at the events after this group and at collection end.
						for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
							copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
									stackValidatorExtensionContext.getEventsWithGroupsAfterGroup(event, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END));
						}
					}

					if (!stackValidatorExtensionContext.passes.get(putPassIndex).runParallel) {
						// for all following extensions in all following passes
						for (int getPassIdx = putPassIndex + 1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
							for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
								copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)), event);
							}
						}

						// for all others extensions
						if (stackValidatorExtensionContext.stack.isCallExtensionGroupEventsSeparately()) {
							for (int getPassIdx = putPassIndex; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
								for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
									copyResources(getPassIdx > putPassIndex ? putResourcesScopeFiltered : putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
											stackValidatorExtensionContext.getEventsWithGroupsAfterGroup(event, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
								}
							}
						}
						else {
							// for all following extensions in the same pass
							for (int getExtIdx = putExtIdx; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
								copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
										stackValidatorExtensionContext.getEventsWithGroupsAfterGroup(event, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
							}

							// for all preceding extensions in the same pass
							for (int getExtIdx = 0; getExtIdx < putExtIdx; getExtIdx++) {
								copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
										stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
							}

							for (int getPassIdx = putPassIndex + 1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
								for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
									copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
											stackValidatorExtensionContext.getEventsWithGroupsAfterGroup(event, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
								}
							}
						}

						// for all extensions in all following passes
						for (int getPassIdx = putPassIndex + 1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
							for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
								copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
										stackValidatorExtensionContext.getEventsWithGroupsBeforeGroup(event, StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START, StackEvent.EVENT_TYPE_DOCUMENT));
							}
						}
					}
					else {
						// Parallel pass with a sequential group: the writer's pass additionally
						// reads group end names at END. A parallel group in a parallel pass gets
						// no copy here.
						if (!stackValidatorExtensionContext.isGroupProcessedParallel(groupName)) {
							// for all extensions in the same pass
							for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
								copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
										StackEvent.EVENT_TYPE_END);
							}
						}
					}

					if (!runParallel) {
						putResourcesScopeFiltered = transientResourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Fe.filterResourceNames(
								putResources, stackValidatorExtensionContext.stack, resourcesScopesExtensions);

						// Resources put in plain transient resource are available for the final end event
						for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
							copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)),
									StackEvent.EVENT_TYPE_FINAL_END);
						}
					}
				}

				// Transient resources that are put in document collection end event
				{
					Set<String> putResources = getPutResources(resourceType, putExtResources).get(StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END);
					Set<String> putResourcesScopeFiltered = resourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Passes.filterResourceNames(
							putResources, stackValidatorExtensionContext.stack, resourcesScopesExtensions);

					// To all extensions of the same pass that follow the current extension
					for (int getExtIdx = putExtIdx + 1; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
						copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
								StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END);
					}

					if (!runParallel) {
						// To all following extensions (if it may not run parallel)
						for (int getPassIdx = putPassIndex + 1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
							for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
								copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
										StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END);
							}
						}

						// Resources put in document collection end are available for the end event
						for (int getPassIdx = putPassIndex; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
							// The writer's pass reads collection end names at END unfiltered, and
							// later passes read them filtered.
							for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
								copyResources(getPassIdx > putPassIndex ? putResourcesScopeFiltered : putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
										StackEvent.EVENT_TYPE_END);
							}
						}

						// Resources put in document collection end are available for the other events of following passes
						for (int getPassIdx = putPassIndex + 1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
							for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
								copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
										stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START, StackEvent.EVENT_TYPE_DOCUMENT));
							}
						}

						putResourcesScopeFiltered = transientResourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Fe.filterResourceNames(
								putResources, stackValidatorExtensionContext.stack, resourcesScopesExtensions);

						// Resources put in document collection end are available for the final end event
						for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
							copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)),
									StackEvent.EVENT_TYPE_FINAL_END);
						}
					}
				}

				// Transient resources that are put in end event
				{
					Set<String> putResources = getPutResources(resourceType, putExtResources).get(StackEvent.EVENT_TYPE_END);
					Set<String> putResourcesScopeFiltered = resourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Passes.filterResourceNames(
							putResources, stackValidatorExtensionContext.stack, resourcesScopesExtensions);

					// To all extensions of the same pass that follow the current extension
					for (int getExtIdx = putExtIdx + 1; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
						copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
								StackEvent.EVENT_TYPE_END);
					}

					if (!runParallel) {
						// To all following extensions (if it may not run parallel)
						for (int getPassIdx = putPassIndex + 1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
							for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
								// Later passes read END names at their own END and, in the next
								// loop, at their other events, because a whole later pass runs
								// after this one.
								copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
										StackEvent.EVENT_TYPE_END);
							}
						}

						// Resources put in end event are available for all other events of following passes
						for (int getPassIdx = putPassIndex + 1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
							for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
								copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
										stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START,
												StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END));
							}
						}

						putResourcesScopeFiltered = transientResourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Fe.filterResourceNames(
								putResources, stackValidatorExtensionContext.stack, resourcesScopesExtensions);

						// Resources put in end event are available for the final end event
						for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
							copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)),
									StackEvent.EVENT_TYPE_FINAL_END);
						}
					}
				}
			}
		}

		// Fourth copy all resources in after passes extension to all following extensions
		for (int putExtIdx = 0; putExtIdx < stackValidatorExtensionContext.extensionsAfterPasses.size(); putExtIdx++) {
			ExtensionResources putExtResources = stackValidatorExtensionContext.extensionsAfterPasses.get(putExtIdx);
			// After-pass names are passed only along the after-pass list at FINAL_END, without any
			// scope filter.
			Set<String> putResources = getPutResources(resourceType, putExtResources).get(StackEvent.EVENT_TYPE_FINAL_END);

			// To all extension of the after passes phase
			for (int getExtIdx = putExtIdx + 1; getExtIdx < stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
				copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)),
						StackEvent.EVENT_TYPE_FINAL_END);
			}
		}
	}

	/**
     * Transfers the parameters that were put by all extensions to the extensions each of them can read.
     * 
     * @param stackValidatorExtensionContext Context containing all extensions as well as information about the stack
     * @throws IllegalArgumentException If resourceType is not PERSISTENT_RESOURCES or PARAMETERS
     */
	private void copyParametersPutByExtensions(StackValidatorExtensionContext stackValidatorExtensionContext) throws IllegalArgumentException {
		// The type is fixed to parameters, and the scope filters below read
		// resourceScopeValidator.runtimeParametersScopesExtensions. Unlike the transient variant
		// there is no stack-level parallel gate: only each pass's runParallel flag narrows the
		// copies.
		ResourceType resourceType = ResourceType.PARAMETERS;
		if(resourceType != ResourceType.PERSISTENT_RESOURCES && resourceType != ResourceType.PARAMETERS) {
			throw new IllegalArgumentException("Logic of this method can only be applied to persistent resources and parameters.");
		}

		// Copy extensions before selection
		for(int putExtIdx=0; putExtIdx < stackValidatorExtensionContext.extensionsBeforePasses.size(); putExtIdx++) {
			ExtensionResources putExtResources = stackValidatorExtensionContext.extensionsBeforePasses.get(putExtIdx);
			
			// Before-pass parameters go unfiltered to later before-pass extensions and to all CAS,
			// main pass and after-pass extensions, just as persistent resources do.
			Set<String> putResources = getPutResources(resourceType, putExtResources).get(StackEvent.EVENT_TYPE_BEFORE_DOCUMENT_SELECT);
			
			// Copy the resources THIS EXTENSION has put also to other extensions before-selections...
			for(int getExtIdx=putExtIdx+1; getExtIdx < stackValidatorExtensionContext.extensionsBeforePasses.size(); getExtIdx++) {
				copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsBeforePasses.get(getExtIdx)), StackEvent.EVENT_TYPE_BEFORE_DOCUMENT_SELECT);
			}
			
			// Copy the resources THIS EXTENSION has put to the calculate-additional-sheets-events...
			for(int passIndex=0; passIndex < stackValidatorExtensionContext.passesCas.size(); passIndex++) {
				for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.passesCas.get(passIndex).size(); getExtIdx++) {
					copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passesCas.get(passIndex).get(getExtIdx)), StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS);
				}
			}
			
			// Copy the resources THIS EXTENSION has put to the pass-extensions...
			for(int passIndex=0; passIndex < stackValidatorExtensionContext.passes.size(); passIndex++) {
				for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.passes.get(passIndex).extensions.size(); getExtIdx++) {
					copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(passIndex).extensions.get(getExtIdx)), stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START, StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
				}
			}
			
			// Copy the resources THIS EXTENSION has put to the after-pass-extensions...
			for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
				copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)), StackEvent.EVENT_TYPE_FINAL_END);
			}
		}

		// Copy extensions in 'calculate-additional-sheets'
		for(int putPassIndex=0; putPassIndex < stackValidatorExtensionContext.passesCas.size(); putPassIndex++) {
			for(int putExtIdx=0; putExtIdx < stackValidatorExtensionContext.passesCas.get(putPassIndex).size(); putExtIdx++) {
				ExtensionResources putExtResources = stackValidatorExtensionContext.passesCas.get(putPassIndex).get(putExtIdx);
				
				Set<String> putResources = getPutResources(resourceType, putExtResources).get(StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS);
				// Pass_Passes filter for later CAS passes. The same CAS pass gets the unfiltered
				// set.
				Set<String> putResourcesScopeFiltered = resourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Passes.filterResourceNames(putResources, stackValidatorExtensionContext.stack, resourceScopeValidator.runtimeParametersScopesExtensions);
				
				for(int getExtIdx=putExtIdx+1; getExtIdx < stackValidatorExtensionContext.passesCas.get(putPassIndex).size(); getExtIdx++) {
					copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passesCas.get(putPassIndex).get(getExtIdx)), StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS);
				}
				
				for(int passIndex=putPassIndex+1; passIndex < stackValidatorExtensionContext.passesCas.size(); passIndex++) {
					for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.passesCas.get(passIndex).size(); getExtIdx++) {
						copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passesCas.get(passIndex).get(getExtIdx)), StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS);
					}
				}

				// CAS parameters reach the main passes and the final end only if no scope at all
				// is registered for them.
				putResourcesScopeFiltered = transientResourceAndRuntimeParameterAvailabilityByScopeFilter_CAS_Passes.filterResourceNames(putResources, stackValidatorExtensionContext.stack, resourceScopeValidator.runtimeParametersScopesExtensions);
				for(int passIndex=0; passIndex < stackValidatorExtensionContext.passes.size(); passIndex++) {
					for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.passes.get(passIndex).extensions.size(); getExtIdx++) {
						copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(passIndex).extensions.get(getExtIdx)), stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START, StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
					}
				}
				for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
					copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)), StackEvent.EVENT_TYPE_FINAL_END);
				}
			}
		}

		// Copy extensions in passes
		for(int putPassIndex=0; putPassIndex < stackValidatorExtensionContext.passes.size(); putPassIndex++) {
			for(int putExtIdx=0; putExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); putExtIdx++) {
				ExtensionResources putExtResources = stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(putExtIdx);
				
				Set<String> putResources = getPutResources(resourceType, putExtResources).get(StackEvent.EVENT_TYPE_START);
				// START parameters: later extensions of the writer's pass read them unfiltered,
				// and later passes read the Pass_Passes-filtered set.
				Set<String> putResourcesScopeFiltered = resourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Passes.filterResourceNames(putResources, stackValidatorExtensionContext.stack, resourceScopeValidator.runtimeParametersScopesExtensions);

				// Copy the resources THIS EXTENSION has put within THIS PASS...
				for(int getExtIdx=putExtIdx+1; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
					copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)), StackEvent.EVENT_TYPE_START);
				}

				// Copy the resources THIS EXTENSION has put to other passes...
				for(int getPassIdx=putPassIndex+1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
					for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
						copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)), StackEvent.EVENT_TYPE_START);
					}
				}

				// Collection start through END go to the writer's pass unfiltered, earlier
				// extensions included, and to later passes filtered.
				for(int getPassIdx=putPassIndex; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
					for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
						copyResources(getPassIdx > putPassIndex ? putResourcesScopeFiltered : putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)), stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START, StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
					}
				}
				
				// Example: a parameter P registered only with a GROUP scope and put at START is
				// readable by the writer's pass from collection start on. It is not readable by
				// later passes or by after-pass extensions.
				putResourcesScopeFiltered = transientResourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Fe.filterResourceNames(putResources, stackValidatorExtensionContext.stack, resourceScopeValidator.runtimeParametersScopesExtensions);
				for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
					copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)), StackEvent.EVENT_TYPE_FINAL_END);
				}
				
				putResources = getPutResources(resourceType, putExtResources).get(StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START);
				putResourcesScopeFiltered = resourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Passes.filterResourceNames(putResources, stackValidatorExtensionContext.stack, resourceScopeValidator.runtimeParametersScopesExtensions);

				// Copy the resources THIS EXTENSION has put within THIS PASS...
				for(int getExtIdx=putExtIdx+1; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
					copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)), StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START);
				}

				// Copy the resources THIS EXTENSION has put to other passes...
				for(int getPassIdx=putPassIndex+1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
					for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
						copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)), StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START);
					}
				}

				// Parallel pass: only later passes read collection start parameters, from the
				// first group start on. The writer's own pass gets no document-level copy from
				// this branch.
				if(stackValidatorExtensionContext.passes.get(putPassIndex).runParallel) {
					// Copy the resources THIS EXTENSION has put to the extensions of the following passes...
					for(int getPassIdx=putPassIndex+1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
						for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
							copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)), stackValidatorExtensionContext.getEventsWithGroups(stackValidatorExtensionContext.getFirstGroupStartEventOrNull(), StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
						}
					}
				}
				else {
					for(int getPassIdx=putPassIndex; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
						for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
							copyResources(getPassIdx > putPassIndex ? putResourcesScopeFiltered : putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)), stackValidatorExtensionContext.getEventsWithGroups(stackValidatorExtensionContext.getFirstGroupStartEventOrNull(), StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
						}
					}
				}

				// Later passes also read collection start parameters at their START.
				for(int getPassIdx=putPassIndex+1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
					for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
						copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)), StackEvent.EVENT_TYPE_START);
					}
				}
				
				putResourcesScopeFiltered = transientResourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Fe.filterResourceNames(putResources, stackValidatorExtensionContext.stack, resourceScopeValidator.runtimeParametersScopesExtensions);
				for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
					copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)), StackEvent.EVENT_TYPE_FINAL_END);
				}

				for(String groupName : stackValidatorExtensionContext.getGroupNames()) {
					// Group start event of this group
					StackEvent event = new StackEvent(7, groupName);

					// putResources and putResourcesScopeFiltered are reassigned for each group and
					// each event kind, so the copies for one group use only that group's start
					// names.
					putResources = getPutResources(resourceType, putExtResources).get(event);
					putResourcesScopeFiltered = resourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Passes.filterResourceNames(putResources, stackValidatorExtensionContext.stack, resourceScopeValidator.runtimeParametersScopesExtensions);

					// Copy the resources THIS EXTENSION has put within THIS PASS...
					for(int getExtIdx=putExtIdx+1; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
						copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)), event);
					}

					// Without separate group calls, same-pass extensions from the writer on read
					// at the events before this group. For sequential groups they also read at the
					// following group starts.
					if(stackValidatorExtensionContext.stack.isCallExtensionGroupEventsSeparately() == false) {
						for(int getExtIdx = putExtIdx; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
							copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)), stackValidatorExtensionContext.getEventsWithGroupsBeforeGroup(event));
						}

						if(! stackValidatorExtensionContext.isGroupProcessedParallel(groupName)) {
							for(int getExtIdx = putExtIdx; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
								copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)), stackValidatorExtensionContext.getGroupStartEventsAfterEvent(event));
							}
						}
					}

					// Copy the resources THIS EXTENSION has put to other passes...
					for(int getPassIdx=putPassIndex+1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
						for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
							copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)), event);
						}
					}

					// Later passes read group start parameters at all their events, whatever the
					// parallel settings.
					for(int getPassIdx=putPassIndex+1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
						for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
							copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)), stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START, StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
						}
					}

					// If either the pass or the group is sequential, the writer's pass reads group
					// start parameters at its later events. When both are parallel, this step
					// makes no copy for the writer's pass.
					if(!stackValidatorExtensionContext.passes.get(putPassIndex).runParallel || !stackValidatorExtensionContext.isGroupProcessedParallel(groupName)) {
						if(stackValidatorExtensionContext.stack.isCallExtensionGroupEventsSeparately()) {
							for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
								copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)), stackValidatorExtensionContext.getEventsWithGroupsAfterGroup(event, StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
							}
						}
						else {
							for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
								copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)), stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END,	StackEvent.EVENT_TYPE_END));
							}
						}
					}

					putResourcesScopeFiltered = transientResourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Fe.filterResourceNames(putResources, stackValidatorExtensionContext.stack, resourceScopeValidator.runtimeParametersScopesExtensions);
					for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
						copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)), StackEvent.EVENT_TYPE_FINAL_END);
					}
				}
				
				putResources = getPutResources(resourceType, putExtResources).get(StackEvent.EVENT_TYPE_DOCUMENT);
				putResourcesScopeFiltered = resourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Passes.filterResourceNames(putResources, stackValidatorExtensionContext.stack, resourceScopeValidator.runtimeParametersScopesExtensions);

				// Copy the resources THIS EXTENSION has put within THIS PASS...
				for(int getExtIdx=putExtIdx+1; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
					copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)), StackEvent.EVENT_TYPE_DOCUMENT);
				}

				// Copy the resources THIS EXTENSION has put to other passes...
				for(int getPassIdx=putPassIndex+1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
					for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
						copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)), StackEvent.EVENT_TYPE_DOCUMENT);
					}
				}

				for(int getPassIdx=putPassIndex; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
					for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
						copyResources(getPassIdx > putPassIndex ? putResourcesScopeFiltered : putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)), stackValidatorExtensionContext.getEventsWithGroups(stackValidatorExtensionContext.getFirstGroupEndEventOrNull(), StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
					}
				}

				for(int getPassIdx=putPassIndex+1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
					for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
						copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)), stackValidatorExtensionContext.getEventsWithGroupStarts(StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START));
					}
				}
				
				putResourcesScopeFiltered = transientResourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Fe.filterResourceNames(putResources, stackValidatorExtensionContext.stack, resourceScopeValidator.runtimeParametersScopesExtensions);
				for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
					copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)), StackEvent.EVENT_TYPE_FINAL_END);
				}

				for(String groupName : stackValidatorExtensionContext.getGroupNames()) {
					// Group end event of this group
					StackEvent event = new StackEvent(8, groupName);

					putResources = getPutResources(resourceType, putExtResources).get(event);
					// Group end parameters follow the same pattern as group starts, using the
					// group end event of groupName.
					putResourcesScopeFiltered = resourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Passes.filterResourceNames(putResources, stackValidatorExtensionContext.stack, resourceScopeValidator.runtimeParametersScopesExtensions);

					// Copy the resources THIS EXTENSION has put within THIS PASS...
					for(int getExtIdx=putExtIdx+1; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
						copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)), event);
					}

					if(stackValidatorExtensionContext.stack.isCallExtensionGroupEventsSeparately() == false) {
						for(int getExtIdx = putExtIdx; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
							copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)), stackValidatorExtensionContext.getGroupEndEventsAfterEvent(event));
						}

						if(! stackValidatorExtensionContext.isGroupProcessedParallel(groupName)) {
							for(int getExtIdx = putExtIdx; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
								copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)), stackValidatorExtensionContext.getGroupEndEventsBeforeEvent(event));
							}
						}
					}

					// Copy the resources THIS EXTENSION has put to other passes...
					for(int getPassIdx=putPassIndex+1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
						for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
							copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)), event);
						}
					}

					for(int getPassIdx=putPassIndex+1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
						for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
							copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)), stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START, StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
						}
					}

					// Pass and group both parallel: the writer's pass reads group end parameters
					// at collection end, and with separate calls also at the after-group events.
					// It does not read them at END.
					if(stackValidatorExtensionContext.passes.get(putPassIndex).runParallel && stackValidatorExtensionContext.isGroupProcessedParallel(groupName)) {
						if(stackValidatorExtensionContext.stack.isCallExtensionGroupEventsSeparately()) {
							for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
								copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)), stackValidatorExtensionContext.getEventsWithGroupsAfterGroup(event, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END));
							}
						}
						else {
							for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
								copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)), StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END);
							}
						}
					}
					else {
						// Otherwise END is added to the writer's pass reading events, with or
						// without separate group calls.
						if(stackValidatorExtensionContext.stack.isCallExtensionGroupEventsSeparately()) {
							for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
								copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)), stackValidatorExtensionContext.getEventsWithGroupsAfterGroup(event, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
							}
						}
						else {
							for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
								copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)), StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END);
							}
						}
					}

					putResourcesScopeFiltered = transientResourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Fe.filterResourceNames(putResources, stackValidatorExtensionContext.stack, resourceScopeValidator.runtimeParametersScopesExtensions);
					for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
						copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)), StackEvent.EVENT_TYPE_FINAL_END);
					}
				}
				
				putResources = getPutResources(resourceType, putExtResources).get(StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END);
				// Collection end parameters: later same-pass extensions read them at collection
				// end, and later passes at their other events.
				putResourcesScopeFiltered = resourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Passes.filterResourceNames(putResources, stackValidatorExtensionContext.stack, resourceScopeValidator.runtimeParametersScopesExtensions);

				// Copy the resources THIS EXTENSION has put within THIS PASS...
				for(int getExtIdx=putExtIdx+1; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
					copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)), StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END);
				}

				// Copy the resources THIS EXTENSION has put to other passes...
				for(int getPassIdx=putPassIndex+1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
					for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
						copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)), StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END);
					}
				}

				// Copy the resources THIS EXTENSION has put within THIS PASS only if this pass is NOT executed in parallel...
				if(stackValidatorExtensionContext.passes.get(putPassIndex).runParallel == false) {
					for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
						copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)), StackEvent.EVENT_TYPE_END);
					}
				}

				// Copy the resources THIS EXTENSION has put to other passes...
				for(int getPassIdx=putPassIndex+1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
					for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
						copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)), stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START, StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_END));
					}
				}
				
				putResourcesScopeFiltered = transientResourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Fe.filterResourceNames(putResources, stackValidatorExtensionContext.stack, resourceScopeValidator.runtimeParametersScopesExtensions);
				for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
					copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)), StackEvent.EVENT_TYPE_FINAL_END);
				}
				
				putResources = getPutResources(resourceType, putExtResources).get(StackEvent.EVENT_TYPE_END);
				putResourcesScopeFiltered = resourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Passes.filterResourceNames(putResources, stackValidatorExtensionContext.stack, resourceScopeValidator.runtimeParametersScopesExtensions);

				// Copy the resources THIS EXTENSION has put within THIS PASS...
				for(int getExtIdx=putExtIdx+1; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
					copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)), StackEvent.EVENT_TYPE_END);
				}

				// Copy the resources THIS EXTENSION has put to other passes...
				for(int getPassIdx=putPassIndex+1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
					for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
						copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)), StackEvent.EVENT_TYPE_END);
					}
				}

				// Later passes read END parameters at their other events, because those events run
				// after this pass ends.
				for(int getPassIdx=putPassIndex+1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
					for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
						copyResources(getPassIdx > putPassIndex ? putResourcesScopeFiltered : putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)), stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START, StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END));
					}
				}
				
				putResourcesScopeFiltered = transientResourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Fe.filterResourceNames(putResources, stackValidatorExtensionContext.stack, resourceScopeValidator.runtimeParametersScopesExtensions);
				for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
					copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)), StackEvent.EVENT_TYPE_FINAL_END);
				}
			}
		}

		// Copy extensions after passes
		for(int putExtIdx=0; putExtIdx < stackValidatorExtensionContext.extensionsAfterPasses.size(); putExtIdx++) {
			ExtensionResources putExtResources = stackValidatorExtensionContext.extensionsAfterPasses.get(putExtIdx);
			
			// After-pass parameters are passed only along the after-pass list at FINAL_END.
			Set<String> putResources = getPutResources(resourceType, putExtResources).get(StackEvent.EVENT_TYPE_FINAL_END);
			
			// Copy the resources THIS EXTENSION has put also to other extensions after-passes...
			for(int getExtIdx=putExtIdx+1; getExtIdx < stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
				copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)), StackEvent.EVENT_TYPE_FINAL_END);
			}
		}
		
	}

	/**
	 * Three fixed names are made readable in the persistent maps of every reader outside the
	 * before-pass phase: CAS extensions at the CAS event, main pass extensions at all events,
	 * after-pass extensions at final end.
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

	private void addPersistentExistingResources(StackValidatorExtensionContext stackValidatorExtensionContext) {
		Set<String> resources = new HashSet<String>();
		// A stack without existing resources leaves the set empty. The copies below then still
		// create empty sets for each reader event.
		if (stackValidatorExtensionContext.stack.getExistingResources() != null) {
			for (ExistingResource existingResource : stackValidatorExtensionContext.stack.getExistingResources()) {
				resources.add(existingResource.getName());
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
	 * Inherits, for a reprint stack, the persistent names that were available in its original
	 * stack. The collected set is copied to all CAS, main pass and after-pass readers of the
	 * reprint context.
	 */
	private void addPersistentResourcesOfReprintOriginalStack(StackValidatorExtensionContext stackValidatorExtensionContext, StackValidatorExtensionContext resourcesOfReprintOrigialStack) {
		Set<String> resources = new HashSet<String>();
		// Collects the original's available names at the CAS event and at DOCUMENT only. Names
		// available to the original only at other events are not inherited.
		for (int i = 0; i < resourcesOfReprintOrigialStack.passesCas.size(); i++) {
			for (int j = 0; j < resourcesOfReprintOrigialStack.passesCas.get(i).size(); j++) {
				ExtensionResources extensionResources = resourcesOfReprintOrigialStack.passesCas.get(i).get(j);
				// addAll receives the map value directly, so the original's map needs a set at
				// this event. addPersistentResourcesAlwaysAvailable creates such sets when the
				// original goes through copyResources.
				resources.addAll(extensionResources.availablePersistentResources.get(StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS));
			}
		}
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
	 * Expands the available sets with alternatives. CAS extensions at the CAS event and after-pass
	 * extensions at final end are expanded in their persistent maps only. Main pass extensions are
	 * expanded at all events in both persistent and transient maps. Before-pass extensions are not
	 * expanded. The lookup map is rebuilt on every call.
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
					// Each map is expanded on its own: an alternative found in the transient set
					// is added to the transient set only.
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
	 * Creates the event's set if it is missing, so the event gets an empty entry even when nothing
	 * is added. Example: with the map {Y: {X}} and resources {Y}, the set becomes {Y, X}. The
	 * expansion is one step: an added name is not looked up again.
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
		// Names are gathered in a list and added after the loop, because adding to resources while
		// iterating over it would throw ConcurrentModificationException.
		resources.addAll(alternativeResourcesToAdd);
	}

	/**
	 * Returns the event's set, creating and storing an empty one if it is absent, so callers can
	 * add to the returned set directly.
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
	 * Inverts the alternative declarations: the key is the alternative's name, the value is the
	 * set of resource names that list it. Example: if resource X lists alternatives Y and Z, the
	 * map holds Y to {X} and Z to {X}, so an extension that has Y available also counts X as
	 * available.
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

	/**
	 * Varargs form of the list overload below.
	 */
	private void copyResources(Set<String> src, Map<StackEvent, Set<String>> dest, StackEvent... eventTypes) {
		copyResources(src, dest, Arrays.asList(eventTypes));
	}

	/**
	 * Adds every name of src to dest's set for each listed event, creating the set when it is
	 * missing. Example: src {A, B}, an empty dest and events [START, END] give START {A, B} and
	 * END {A, B}; a second call with {C} for START makes it {A, B, C}. A null src returns before
	 * any entry is created, but an empty src still creates empty sets.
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
	 * Lookup from stack extension to its extension pack, used to tag infos. This class only reads
	 * it.
	 */
	final Map<StackExtension, ExtensionPack> stackExtensionPackMap = new HashMap<StackExtension, ExtensionPack>();

	/**
	 * Tags the infos appended since startIndex with the pack name of stackExtension. Example: size
	 * 5 before the check and 7 after it tag entries 5 and 6. An extension with no entry in
	 * stackExtensionPackMap leaves the infos untagged.
	 */
	protected void setExtensionPackNameInInvalidConfigurationInfos(List<InvalidConfigurationInfo> invalidConfigurationInfos, int startIndex, StackExtension stackExtension) {
		ExtensionPack extensionPack = stackExtensionPackMap.get(stackExtension);
		if (extensionPack == null) return;
		for (int i = startIndex; i < invalidConfigurationInfos.size(); i++) {
			invalidConfigurationInfos.get(i).setExtensionPackName(extensionPack.getName());
		}
	}

	/**
	 * Runs the check for one request type over every extension in phase order, each with its phase
	 * events: BEFORE_DOCUMENT_SELECT, the CAS event, every main pass event from
	 * getEventsWithGroups, FINAL_END. The list size taken before each extension lets only that
	 * extension's new infos be tagged.
	 */
	private void validateRequiredResources(StackValidatorExtensionContext stackValidatorExtensionContext, RequestedResourceType resourceType, Stack reprintStackOriginalStack) {
		// validate configuration before passes
		for (ExtensionResources extensionResources : stackValidatorExtensionContext.extensionsBeforePasses) {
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
				int invalidConfigurationInfosSize = invalidConfigurationInfos.size();
				// The size is taken once per extension, before its first event, so the tag call
				// after each event tags all infos of this extension so far again. The result is
				// the same.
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

    /**
     * Compares the requested names with the union of the extension's available set and its own put
     * set at eventType. Each requested name missing from that union yields an ERROR info and an
     * entry in the extension's missing map. An event the extension is not called at yields no
     * request list, so nothing is checked for it.
     */
    private void validateRequiredExtensionEventResources(ExtensionResources extensionResources, RequestedResourceType resourceType,
                                                         StackEvent eventType, Stack reprintStackOriginalStack, Stack stack) {
        List<String> requiredResources = new ArrayList<>();
        Set<String> availableResources = new HashSet<>();
        List<String> requestedResources;

        // check whether event should be called for this extension to avoid warnings for events that will not be called anyway
        boolean callExtensionAtEvent = extensionResources.eventsToCall.contains(eventType);

        // For group events the group name is set on the extension's validator before the validator
        // is asked for its requested names.
        if (eventType.isGroupEvent()) {
            extensionResources.validator.setGroupName(eventType.getGroupName());
        }
        switch (resourceType) {
            case PARAMETERS:
                requestedResources = callExtensionAtEvent ? extensionResources.validator.getParameterNamesOfRequestedParameters(eventType.getEventType()) : null;
                if (requestedResources != null) {
                    for (String resourceName : requestedResources) {
                        // don't add parameter that are provided by the stack in which the extension is used on
                        if (!StackRuntimeParameterNames.STACK_RUNTIME_PARAMETER_NAMES.contains(resourceName)) {
                            // A non-optional runtime parameter passed by the stack also counts as
                            // provided; optional ones still have to be put by an extension.
                            // Example: if the stack passes P as non-optional and Q as optional, a
                            // request for P is dropped and a request for Q is checked.
                            if (!doesStackContainRuntimeParameter(resourceName, stack)) {
                                requiredResources.add(resourceName);
                            }
                        }
                    }
                    // Only the sets stored at eventType are merged. A name this extension puts at
                    // another event counts only if a copy step already placed it in the available
                    // map for eventType.
                    copyResources(availableResources, eventType, getAvailableResources(ResourceType.PARAMETERS, extensionResources));
                    copyResources(availableResources, eventType, getPutResources(ResourceType.PARAMETERS, extensionResources));
                }
                break;
            case USER_DATA:
                requestedResources = callExtensionAtEvent ? extensionResources.validator.getKeyNamesOfRequestedUserData(eventType.getEventType()) : null;
                if (requestedResources != null) {
                    requiredResources.addAll(requestedResources);
                    copyResources(availableResources, eventType, getAvailableResources(ResourceType.USER_DATA, extensionResources));
                    copyResources(availableResources, eventType, getPutResources(ResourceType.USER_DATA, extensionResources));
                }
                break;
            case RESOURCES:
                requestedResources = callExtensionAtEvent ? extensionResources.validator.getResourceNamesOfRequestedResources(eventType
                        .getEventType()) : null;
                if (requestedResources != null) {
                    requiredResources.addAll(requestedResources);
                    // Resource requests are matched against persistent and transient names
                    // together, so either kind meets a request.
                    copyResources(availableResources, eventType, getAvailableResources(ResourceType.PERSISTENT_RESOURCES, extensionResources));
                    copyResources(availableResources, eventType, getPutResources(ResourceType.PERSISTENT_RESOURCES, extensionResources));
                    copyResources(availableResources, eventType, getAvailableResources(ResourceType.TRANSIENT_RESOURCES, extensionResources));
                    copyResources(availableResources, eventType, getPutResources(ResourceType.TRANSIENT_RESOURCES, extensionResources));
                }
                break;
            default:
                break;
        }
        // Every required name absent from availableResources yields one ERROR info and then a
        // missing-map entry for this event.
        for (String requiredResource : requiredResources) {
            if (!availableResources.contains(requiredResource)) {
                // Parameters and user data always get the plain message, because the caller passes
                // null as the original for those request types.
                if (resourceType == RequestedResourceType.RESOURCES && reprintStackOriginalStack != null) {
                    // a resource missing for the extension of a reprint stack gets its own message naming the original stack
                    this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionResources.stackExtension.getName(),
                                    extensionResources.stackName), InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("StackValidator.requiredResourceNotAvailableForReprintStack"), eventType,
                                    requiredResource, reprintStackOriginalStack.getName()),
                            this.nodeResolver.resolveNode(extensionResources.stackExtension, null)));
                } else {
                    this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionResources.stackExtension.getName(),
                                    extensionResources.stackName), InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(getMessageStringForResourceType(resourceType), eventType, requiredResource),
                            this.nodeResolver.resolveNode(extensionResources.stackExtension, null)));
                }
                // Recorded even while the info list is swapped out for a reprint stack without an
                // original. The missing maps still receive the names while those infos are
                // dropped.
                addMissingResourcesToExtension(resourceType, eventType, requiredResource, extensionResources);
            }
        }
    }

    /**
     * Copies in the opposite direction to the other copyResources overloads: the event's set is
     * read out of the map into resources. A null map or an absent event adds nothing.
     */
    private void copyResources(Set<String> resources, StackEvent eventType, Map<StackEvent, Set<String>> eventResources) {
        if (eventResources != null) {
            Set<String> resourcesForEvent = eventResources.get(eventType);
            if (resourcesForEvent != null) {
                resources.addAll(resourcesForEvent);
            }
        }
    }

    /**
     * Records a missing name per event in the map that matches the request type. Any other type
     * records nothing.
     */
    private void addMissingResourcesToExtension(RequestedResourceType resourceType, StackEvent eventType, String requiredResourceName,
                                                ExtensionResources extensionResources) {
        switch (resourceType) {
            case PARAMETERS:
                getOrCreateResourcesForEvent(eventType, extensionResources.missingParameters).add(requiredResourceName);
                break;
            case USER_DATA:
                getOrCreateResourcesForEvent(eventType, extensionResources.missingUserData).add(requiredResourceName);
                break;
            case RESOURCES:
                getOrCreateResourcesForEvent(eventType, extensionResources.missingResources).add(requiredResourceName);
                break;
            default:
                break;
        }
    }

    /**
     * Every request type other than PARAMETERS and RESOURCES gets the user data message.
     */
    private String getMessageStringForResourceType(RequestedResourceType resourceType) {
        switch (resourceType) {
            case PARAMETERS:
                return Messages.getString("StackValidator.requiredParameterNotAvailable");
            case RESOURCES:
                return Messages.getString("StackValidator.requiredResourceNotAvailable");
            default:
                return Messages.getString("StackValidator.requiredUserDataNotAvailable");
        }
    }

    /**
     * Returns true only for a passed runtime parameter with the same name that is not optional.
     * Optional parameters are skipped, so a request for one still needs an extension to put it.
     */
    private boolean doesStackContainRuntimeParameter(String runtimeParameterName, Stack stack) {
        for (PassedRuntimeParameter passedRuntimeParameter : stack.getRuntimeParameters()) {
            if (!passedRuntimeParameter.isOptional()) {
                if (runtimeParameterName.equals(passedRuntimeParameter.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fills the available maps, then checks resources, parameters and user data, then the
     * STACK_MCJ rule unless the stack persists its control job. Only the resource check receives
     * the original stack. With isReprintStack true and no original, resource infos go to a
     * temporary list and are dropped, while parameter and user data infos are kept.
     */
    protected void validateExtensionInterdependencies(StackValidatorExtensionContext stackValidatorExtensionContext,
                                                      StackValidatorExtensionContext resourcesOfReprintOrigialStack, boolean isReprintStack) {
        copyResources(stackValidatorExtensionContext, resourcesOfReprintOrigialStack);

        List<InvalidConfigurationInfo> invalidConfigurationInfosBackup = null;
        if (isReprintStack && resourcesOfReprintOrigialStack == null) {
            // if no original stack was found for the reprint stack, the infos about missing resources are discarded:
            // the list is saved here and restored after validateRequiredResources()
            invalidConfigurationInfosBackup = new ArrayList<>(this.invalidConfigurationInfos);
            this.invalidConfigurationInfos = new ArrayList<>();
        }

        // The original is passed only for a reprint stack that has one, which selects the reprint
        // wording for missing resources.
        validateRequiredResources(stackValidatorExtensionContext, RequestedResourceType.RESOURCES,
                (isReprintStack && resourcesOfReprintOrigialStack != null) ? resourcesOfReprintOrigialStack.stack : null);

        // Restores the saved list, discarding the resource infos gathered in the temporary one.
        if (invalidConfigurationInfosBackup != null) {
            this.invalidConfigurationInfos = invalidConfigurationInfosBackup;
        }

        validateRequiredResources(stackValidatorExtensionContext, RequestedResourceType.PARAMETERS, null);

        validateRequiredResources(stackValidatorExtensionContext, RequestedResourceType.USER_DATA, null);

        if (!stackValidatorExtensionContext.stack.isPersistControlJob()) {
            validateStackMcjStoredInSomePassIsAvailableInNextPass(stackValidatorExtensionContext);
        }
    }

    /**
     * Validate whether the extensions that request the stack's MCJ in some pass or at final-end can get it,
     * i.e. it was not only put transiently in a previous pass.
     * @param stackValidatorExtensionContext context of the stack including all validated extensions
     */
    private void validateStackMcjStoredInSomePassIsAvailableInNextPass(StackValidatorExtensionContext stackValidatorExtensionContext) {
        // Holds the names of extensions that request the stack MCJ. It is cleared before each pass
        // and before the final end check, so each message names only that section's requesters.
        List<String> extensionNames = new ArrayList<>();
        boolean stackMcjPutOnlyInPreviousPass = false;
        // check the pass pre-event cycle (pass calculations)
        for (List<ExtensionResources> extensionResources : stackValidatorExtensionContext.passesCas) {
            // The names collected for CAS passes are cleared before the first main pass, so only
            // the flag carries over. With |= the flag stays true once any CAS pass returns true.
            stackMcjPutOnlyInPreviousPass |= checkExtensionPutStackMcj(Arrays.asList(new StackEvent[]{StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS}),
                    extensionResources, extensionNames);
        }
        // check the pass event cycles (pass 1, pass 2, ...)
        int passNo = 0;
        for (Pass pass : stackValidatorExtensionContext.passes) {
            passNo++;
            extensionNames.clear();
            // Example: pass 1 puts STACK_MCJ only as a transient resource, and pass 2 has an
            // extension that requests PREV_OR_CURR_STACK_MCJ. The flag is set after pass 1 has
            // been checked, so pass 2 reports an error with passNo 2 and pass 1 does not.
            boolean stackMcjPutOnlyInCurrentPass = checkExtensionPutStackMcj(stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START, StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END), pass.extensions, extensionNames);
            if (extensionNames.size() > 0) {
                // some extension wants to get the stack's MCJ in a pass but it was only put transiently in a previous pass
                if (stackMcjPutOnlyInPreviousPass) {
                    this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("StackValidator.stackName"), stackValidatorExtensionContext.stack.getName()),
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("StackValidator.stackMcjNotStoredInPreviousPass"), extensionNames, passNo),
                            this.nodeResolver.resolveNode(stackValidatorExtensionContext.stack, null)));
                }
            }
            // if in this pass the stack-MCJ was only produced but not stored, then only for the following pass this will cause an error
            if (stackMcjPutOnlyInCurrentPass) {
                // The flag is never reset. Once any pass has put the MCJ only transiently, every
                // later pass with a requester, and the final end, is reported.
                stackMcjPutOnlyInPreviousPass = true;
            }
        }

        // check the final end-event
        extensionNames.clear();
        // Final end requesters are reported with the final end message if the flag was set. The
        // return value is not needed here.
        checkExtensionPutStackMcj(Arrays.asList(new StackEvent[]{StackEvent.EVENT_TYPE_FINAL_END}), stackValidatorExtensionContext.extensionsAfterPasses, extensionNames);
        if (extensionNames.size() > 0) {
            if (stackMcjPutOnlyInPreviousPass) {
                this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        MessageFormat.format(Messages.getString("StackValidator.stackName"), stackValidatorExtensionContext.stack.getName()),
                        InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages.getString("StackValidator.stackMcjNotStoredInPreviousPassBeforeFE"),
                        extensionNames), this.nodeResolver.resolveNode(stackValidatorExtensionContext.stack, null)));
            }
        }
    }

    /**
     * Returns the state left by the last STACK_MCJ put seen in iteration order, extensions first,
     * then events: a persistent put sets false, a transient put sets true. Within one event the
     * transient check comes second, so putting both gives true. Example: A puts it transiently at
     * DOCUMENT and a later B persistently at END, giving false. It also appends the requesters'
     * names.
     */
    private boolean checkExtensionPutStackMcj(List<StackEvent> stackEvents, List<ExtensionResources> extensionResourcesList, List<String> extensionNames) {
        boolean stackMcjPutOnlyInCurrentPass = false;
        // iterate all extensions
        for (ExtensionResources extensionResources : extensionResourcesList) {
            // iterate all relevant events
            for (StackEvent eventType : stackEvents) {
                // Only events the extension is called at count, both for its requests and for its
                // puts.
                boolean callExtensionAtEvent = extensionResources.eventsToCall.contains(eventType);
                if (!callExtensionAtEvent) {
                    continue;
                }
                List<String> requiredResources = extensionResources.validator.getResourceNamesOfRequestedResources(eventType.getEventType());
                if (requiredResources != null) {
                    if (requiredResources.contains("STACK_MCJ") || (requiredResources.contains("PREV_OR_CURR_STACK_MCJ"))) {
                        extensionNames.add(extensionResources.stackExtension.getName());
                    }
                }
                // a STACK_MCJ put as persistent resource does not count as put only in the current pass
                Set<String> resourceNames = extensionResources.putPersistentResources.get(eventType);
                if (resourceNames != null && resourceNames.contains("STACK_MCJ")) {
                    stackMcjPutOnlyInCurrentPass = false;
                }
                // only when put as transient resource to a task the restriction applies
                resourceNames = extensionResources.putTransientResources.get(eventType);
                if (resourceNames != null && resourceNames.contains("STACK_MCJ")) {
                    stackMcjPutOnlyInCurrentPass = true;
                }
            }
        }
        return stackMcjPutOnlyInCurrentPass;
    }

    /**
     * Validate the interdependency of extensions of a stack using putted resources and parameters against requested resources,
     * parameters and userData of other extensions.
     * @param stackValidatorExtensionContext contexts with general information about the stack, its passes, groups, extensions and events
     */
    protected void validateExtensionInterdependencies(StackValidatorExtensionContext stackValidatorExtensionContext) {
        // Reprint stacks are checked once for each original stack found. Without any original they
        // get a WARNING and a check whose missing-resource errors are discarded.
        if (stackValidatorExtensionContext.stack.isReprintStack()) {
            List<StackValidatorExtensionContext> resourcesOfReprintOriginalStacksList = findOriginalStacksForReprintStack(
                    stackValidatorExtensionContext.stack.getName());
            if (resourcesOfReprintOriginalStacksList.size() == 0) {
                // warn that no original stack could be found for this reprint stack
                this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        MessageFormat.format(Messages.getString("StackValidator.stackName"), stackValidatorExtensionContext.stack.getName()),
                        InvalidConfigurationInfo.Severity.WARNING,
                        MessageFormat.format(Messages.getString("StackValidator.noOriginalStackForReprintStack"), stackValidatorExtensionContext.stack.getName()),
                        this.nodeResolver.resolveNode(stackValidatorExtensionContext.stack, null)));
                validateExtensionInterdependencies(stackValidatorExtensionContext, null, true);
            } else {
                // every found original stack for this reprint stack is checked
                for (StackValidatorExtensionContext resourcesOfReprintOriginalStacksToValidate : resourcesOfReprintOriginalStacksList) {
                    // Each original triggers a full copy and check on the same reprint context, so
                    // the infos from all originals accumulate in invalidConfigurationInfos.
                    validateExtensionInterdependencies(stackValidatorExtensionContext, resourcesOfReprintOriginalStacksToValidate, true);
                }
            }
        } else {
            validateExtensionInterdependencies(stackValidatorExtensionContext, null, false);
        }
    }

    /**
     * Returns the contexts of the non-reprint stacks whose reprint stack names include
     * reprintStackName, in the order of stackValidatorExtensionContexts. A stack that lists the
     * name twice appears twice. An empty list means no original was found.
     */
    private List<StackValidatorExtensionContext> findOriginalStacksForReprintStack(String reprintStackName) {
        List<StackValidatorExtensionContext> resourcesOfOriginalStacks = new ArrayList<>();
        for (StackValidatorExtensionContext contextsOfStack : this.stackValidatorExtensionContexts) {
            Stack stack = contextsOfStack.stack;
            // Reprint stacks never count as originals. Stacks without a reprint name list are
            // skipped before the list is read.
            if (stack.isReprintStack() || stack.getReprintStackNames() == null) {
                continue;
            }
            for (int j = 0; j < stack.getReprintStackNames().size(); j++) {
                if (stack.getReprintStackNames().get(j).getName().equals(reprintStackName)) {
                    resourcesOfOriginalStacks.add(contextsOfStack);
                }
            }
        }
        return resourcesOfOriginalStacks;
    }
}
