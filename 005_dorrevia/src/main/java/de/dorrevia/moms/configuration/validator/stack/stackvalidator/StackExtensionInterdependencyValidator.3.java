package de.dorrevia.moms.configuration.validator.stack.stackvalidator;

import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.model.stack.StackExtension;
import de.dorrevia.moms.configuration.validator.stack.ResourceType;
import java.util.Map;
import java.util.Set;

/**
 * Works out which put resource names each extension may read and in which events. It walks the
 * phases in order: before passes, passes CAS, passes and after passes.
 */
class StackExtensionInterdependencyValidator
{
	protected ResourceScopeValidator resourceScopeValidator;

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
		// The map chosen here is the only scope information given to every filter call below.
		// Selecting the wrong one would filter by the wrong resource kind.
		Map<String, Map<ResourceScope, Set<StackExtension>>> resourcesScopesExtensions;

		if (resourceType == ResourceType.TRANSIENT_RESOURCES) {
			// If resourceScopeValidator is null, this line throws a NullPointerException before
			// any copying happens.
			resourcesScopesExtensions = resourceScopeValidator.resourcesScopesExtensions;
		}
		else if (resourceType == ResourceType.USER_DATA) {
			resourcesScopesExtensions = resourceScopeValidator.userDataScopesExtensions;
		}
		else {
			// This throws before any set has been changed, so a rejected resource type leaves
			// every extension untouched.
			throw new IllegalArgumentException("Logic of this method can only be applied to transient resources and user data.");
		}

		// Cross-phase copying is switched off only when both conditions hold. For example,
		// maxParallelStacks 4 with parallel document collection processing gives true, and
		// maxParallelStacks 1 gives false whatever the other flag says. When true, nothing put in
		// before passes or in the passes reaches the passes' events, and nothing put in the passes
		// reaches following passes or the final end event.
		boolean runParallel = stackValidatorExtensionContext.stack.getMaxParallelStacks() > 1 && stackValidatorExtensionContext.stack.isProcessDocCollectionParallel();

		// First copy all resources in before passes extension to all following extensions
		// of the before passes, all extensions of all passes and the final end event
		for (int putExtIdx = 0; putExtIdx < stackValidatorExtensionContext.extensionsBeforePasses.size(); putExtIdx++) {
			ExtensionResources putExtResources = stackValidatorExtensionContext.extensionsBeforePasses.get(putExtIdx);
			Set<String> putResources = getPutResources(resourceType, putExtResources).get(StackEvent.EVENT_TYPE_BEFORE_DOCUMENT_SELECT);

			// To all extension that follow the current extension in the before passes
			// phase, copy the resource names from the extension that put the resources
			for (int getExtIdx = putExtIdx + 1; getExtIdx < stackValidatorExtensionContext.extensionsBeforePasses.size(); getExtIdx++) {
				// Starting at putExtIdx + 1 keeps an extension from reading its own put in the
				// same event, and earlier extensions never see it. With three extensions and the
				// putter at index 1, only index 2 receives the resources.
				copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsBeforePasses.get(getExtIdx)),
						StackEvent.EVENT_TYPE_BEFORE_DOCUMENT_SELECT);
			}

			// To all extension in the passes CAS
			for (int passIndex = 0; passIndex < stackValidatorExtensionContext.passesCas.size(); passIndex++) {
				// Every CAS extension of every pass gets before-pass resources unfiltered, since
				// the whole CAS phase follows the before-passes phase.
				for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passesCas.get(passIndex).size(); getExtIdx++) {
					copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passesCas.get(passIndex).get(getExtIdx)),
							StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS);
				}
			}

			// To all extension of all passes
			if (!runParallel) {
				// Before-pass resources reach the passes only when the stack does not run
				// parallel. They do reach the CAS extensions and the final end event either way.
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
				// Before-pass resources always reach the final end event, with no scope filter
				// applied.
				copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)),
						StackEvent.EVENT_TYPE_FINAL_END);
			}
		}

		// Second copy all resources in passes CAS extensions to all following extensions
		for (int putPassIndex = 0; putPassIndex < stackValidatorExtensionContext.passesCas.size(); putPassIndex++) {
			for (int putExtIdx = 0; putExtIdx < stackValidatorExtensionContext.passesCas.get(putPassIndex).size(); putExtIdx++) {
				ExtensionResources putExtResources = stackValidatorExtensionContext.passesCas.get(putPassIndex).get(putExtIdx);
				Set<String> putResources = getPutResources(resourceType, putExtResources).get(StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS);
				// Two sets are kept on purpose. The unfiltered putResources is used within the
				// same pass, while only this scope-filtered subset crosses into following passes.
				// Swapping them would widen or narrow what later passes may read.
				Set<String> putResourcesScopeFiltered = resourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Passes.filterResourceNames(
						putResources, stackValidatorExtensionContext.stack, resourcesScopesExtensions);

				// To all passes CAS extension that follow the current extension in the passes CAS phase
				for (int getExtIdx = putExtIdx + 1; getExtIdx < stackValidatorExtensionContext.passesCas.get(putPassIndex).size(); getExtIdx++) {
					// Within the same CAS pass the resources are copied unfiltered, and only to
					// extensions after the putter.
					copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passesCas.get(putPassIndex).get(getExtIdx)),
							StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS);
				}

				// To all passes CAS extension of all following passes
				for (int passIndex = putPassIndex + 1; passIndex < stackValidatorExtensionContext.passesCas.size(); passIndex++) {
					for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passesCas.get(passIndex).size(); getExtIdx++) {
						// Following CAS passes receive only the Pass_Passes scope-filtered subset.
						copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passesCas.get(passIndex).get(getExtIdx)),
								StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS);
					}
				}

				// The filtered set is replaced with the result of a different filter. It must come
				// after the copy into the following CAS passes above, which still needs the
				// previous subset.
				putResourcesScopeFiltered = transientResourceAndRuntimeParameterAvailabilityByScopeFilter_CAS_Passes.filterResourceNames(putResources,
						stackValidatorExtensionContext.stack, resourcesScopesExtensions);

				// To all extension of all passes (that may not run parallel)
				if (!runParallel) {
					// CAS resources reach the passes only when the stack does not run parallel,
					// and then only the CAS_Passes-filtered subset.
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
					// This set is the same CAS_Passes subset given to the passes. Unlike the
					// passes phase, the copy to the final end event here is not guarded by
					// runParallel.
					copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)),
							StackEvent.EVENT_TYPE_FINAL_END);
				}
			}
		}

		// Third copy all resources in passes extensions to all following extensions for different event types
		for (int putPassIndex = 0; putPassIndex < stackValidatorExtensionContext.passes.size(); putPassIndex++) {
			for (int putExtIdx = 0; putExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); putExtIdx++) {
				ExtensionResources putExtResources = stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(putExtIdx);

				// Transient resources that are put in start event
				{
					// Every event block starts from the putter's own put set for that event, so
					// events are processed independently of each other.
					Set<String> putResources = getPutResources(resourceType, putExtResources).get(StackEvent.EVENT_TYPE_START);
					Set<String> putResourcesScopeFiltered = resourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Passes.filterResourceNames(
							putResources, stackValidatorExtensionContext.stack, resourcesScopesExtensions);

					// To all extensions of the same pass that follow the current extension
					for (int getExtIdx = putExtIdx + 1; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
						copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)), StackEvent.EVENT_TYPE_START);
					}

					// Start-put resources cross into following passes only when the stack does not
					// run parallel.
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

					// When the stack runs parallel, start-put resources never reach following
					// passes or the final end event.
					if (!runParallel) {
						// Copy start to all following document collection start events and extensions
						for (int getPassIdx = putPassIndex + 1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
							for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
								copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
										stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START, StackEvent.EVENT_TYPE_DOCUMENT,
												StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
							}
						}

						// This reassignment has to stay after the copies into following passes
						// above, because those use the Pass_Passes subset. Moving it earlier would
						// hand the Pass_Fe subset to the passes as well.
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
								// The loop starts at the put pass itself and at extension 0, so
								// the putter and the extensions before it in its own pass also see
								// the resources in these later events. Only passes after the put
								// pass get the scope-filtered subset.
								copyResources(getPassIdx > putPassIndex ? putResourcesScopeFiltered : putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
										stackValidatorExtensionContext.getEventsWithGroups(stackValidatorExtensionContext.getFirstGroupStartEventOrNull(),
												StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
							}
						}
						// Resources put in document collection start also become readable in the
						// start event of every following pass, in filtered form.
						for (int getPassIdx = putPassIndex + 1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
							for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
								copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
										StackEvent.EVENT_TYPE_START);
							}
						}
						// This must stay after the copies to the following passes above, which use
						// the Pass_Passes subset.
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
					// One event is built per group name, and the put resources are looked up under
					// it. Each group is handled independently of the others.
					StackEvent event = new StackEvent(7, groupName);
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

						// For a group that is not processed parallel, the same extensions
						// additionally get the resources for the group start events after this
						// event.
						if (!stackValidatorExtensionContext.isGroupProcessedParallel(groupName)) {
							for (int getExtIdx = putExtIdx; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
								copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
										stackValidatorExtensionContext.getGroupStartEventsAfterEvent(event));
							}
						}
					}

					// This checks the put pass's own runParallel flag, not the stack-wide
					// runParallel computed above. Group-event resources therefore cross into
					// following passes whenever this pass does not run parallel, even if the stack
					// as a whole does.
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
							// This starts at the put pass with extension 0. The put pass gets the
							// unfiltered set and following passes get the filtered one.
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
							// Following passes also get the filtered resources for the start,
							// document collection start and group events before this group.
							for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
								copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
										stackValidatorExtensionContext.getEventsWithGroupsBeforeGroup(event, StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START));
							}
						}
					}
					else {
						// In a pass that runs parallel, group-event resources never leave the
						// pass. Inside it they are copied only when the group itself is not
						// processed parallel.
						if (!stackValidatorExtensionContext.isGroupProcessedParallel(groupName)) {
							// When group events are called separately, every extension of the
							// pass, including those before the putter, gets the events after this
							// group.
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

					// Group-put resources reach the final end event only when the stack does not
					// run parallel, and then filtered with Pass_Fe.
					if (!runParallel) {
						// This reassignment follows every use of the Pass_Passes subset for this
						// group. Moving it earlier would change what following passes receive.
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
						// All extensions of the put pass, from index 0, get document-put resources
						// for the first group end event and the events after it.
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

						// Following passes also receive document-put resources for their own start
						// and document collection start events.
						for (int getPassIdx = putPassIndex + 1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
							for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
								copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
										stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START));
							}
						}

						// This must follow the copies to following passes, which still use the
						// Pass_Passes subset.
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
					// This is built like the group event above but with a different type. Its
					// resources are handled by the separate rules below.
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

						// Every extension of the put pass, from index 0, gets group-end resources
						// for the document collection end event, regardless of its position
						// relative to the putter.
						for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
							copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
									StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END);
						}
					}
					else {
						// When group events are called separately, the whole pass instead gets the
						// events after this group together with document collection end.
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
								// Following passes also get group-end resources for the events and
								// groups before this group, including document events.
								copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
										stackValidatorExtensionContext.getEventsWithGroupsBeforeGroup(event, StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START, StackEvent.EVENT_TYPE_DOCUMENT));
							}
						}
					}
					else {
						// In a parallel pass with a non-parallel group, group-end resources reach
						// only the end event of the pass's extensions.
						if (!stackValidatorExtensionContext.isGroupProcessedParallel(groupName)) {
							// for all extensions in the same pass
							for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
								copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
										StackEvent.EVENT_TYPE_END);
							}
						}
					}

					if (!runParallel) {
						// This is kept after every use of the Pass_Passes subset for this group.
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
							// The end event of the put pass itself is included, with the
							// unfiltered set. Following passes get the filtered subset.
							for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
								copyResources(getPassIdx > putPassIndex ? putResourcesScopeFiltered : putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
										StackEvent.EVENT_TYPE_END);
							}
						}

						// Resources put in document collection end are available for the other events of following passes
						for (int getPassIdx = putPassIndex + 1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
							for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
								// Following passes get document-collection-end resources for their
								// start, document collection start and document events.
								copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
										stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START, StackEvent.EVENT_TYPE_DOCUMENT));
							}
						}

						// This must follow the copies into following passes above.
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

					// End-put resources cross into following passes only when the stack does not
					// run parallel.
					if (!runParallel) {
						// To all following extensions (if it may not run parallel)
						for (int getPassIdx = putPassIndex + 1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
							for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
								copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
										StackEvent.EVENT_TYPE_END);
							}
						}

						// Resources put in end event are available for all other events of following passes
						for (int getPassIdx = putPassIndex + 1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
							for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
								// The end event of following passes is handled by the loop above.
								// This covers their other events.
								copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
										stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START,
												StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END));
							}
						}

						// This must follow the copies into following passes above.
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
			Set<String> putResources = getPutResources(resourceType, putExtResources).get(StackEvent.EVENT_TYPE_FINAL_END);

			// To all extension of the after passes phase
			for (int getExtIdx = putExtIdx + 1; getExtIdx < stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
				copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)),
						StackEvent.EVENT_TYPE_FINAL_END);
			}
		}
	}
}
