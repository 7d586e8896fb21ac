package de.dorrevia.moms.configuration.validator.stack.stackvalidator;

import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.validator.stack.ResourceType;
import java.util.Set;

/**
 * Propagates what each extension puts to every extension that runs after it in the stack order:
 * before-selection extensions, calculate-additional-sheets passes, passes, then after-pass
 * extensions. Copies only go forward in that order, so nothing an extension puts ever reaches an
 * extension or event that runs earlier.
 */
class StackExtensionInterdependencyValidator {
	/**
	 * Supplies runtimeParametersScopesExtensions to every scope filter. It must be set before any
	 * calculate-additional-sheets or pass extension exists, because each of those dereferences it.
	 */
	protected ResourceScopeValidator resourceScopeValidator;

	/**
     * Transfers the parameters that were put by all extensions to the extensions each of them can read.
     * 
     * @param stackValidatorExtensionContext Context containing all extensions as well as information about the stack
     * @throws IllegalArgumentException If resourceType is not PERSISTENT_RESOURCES or PARAMETERS
     */
	private void copyParametersPutByExtensions(StackValidatorExtensionContext stackValidatorExtensionContext) throws IllegalArgumentException {
		// With the type fixed here the guard below always passes; it only shows which types the
		// shared copy logic accepts.
		ResourceType resourceType = ResourceType.PARAMETERS;
		if(resourceType != ResourceType.PERSISTENT_RESOURCES && resourceType != ResourceType.PARAMETERS) {
			throw new IllegalArgumentException("Logic of this method can only be applied to persistent resources and parameters.");
		}

		// Copy extensions before selection
		for(int putExtIdx=0; putExtIdx < stackValidatorExtensionContext.extensionsBeforePasses.size(); putExtIdx++) {
			ExtensionResources putExtResources = stackValidatorExtensionContext.extensionsBeforePasses.get(putExtIdx);
			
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
					// Pass extensions receive these puts on all five pass events plus the group
					// events, since selection precedes the whole pass.
					copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(passIndex).extensions.get(getExtIdx)), stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START, StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
				}
			}
			
			// Copy the resources THIS EXTENSION has put to the after-pass-extensions...
			for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
				// After-pass extensions only read at FINAL_END.
				copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)), StackEvent.EVENT_TYPE_FINAL_END);
			}
		}

		// Copy extensions in 'calculate-additional-sheets'
		for(int putPassIndex=0; putPassIndex < stackValidatorExtensionContext.passesCas.size(); putPassIndex++) {
			for(int putExtIdx=0; putExtIdx < stackValidatorExtensionContext.passesCas.get(putPassIndex).size(); putExtIdx++) {
				ExtensionResources putExtResources = stackValidatorExtensionContext.passesCas.get(putPassIndex).get(putExtIdx);
				
				Set<String> putResources = getPutResources(resourceType, putExtResources).get(StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS);
				// Filtered with the pass-to-pass filter for later calculate-additional-sheets
				// passes. Line 72 replaces it with a different filter before passes and after-pass
				// extensions read it.
				Set<String> putResourcesScopeFiltered = resourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Passes.filterResourceNames(putResources, stackValidatorExtensionContext.stack, resourceScopeValidator.runtimeParametersScopesExtensions);
				
				// Same pass: only later extensions, unfiltered, at the same event.
				for(int getExtIdx=putExtIdx+1; getExtIdx < stackValidatorExtensionContext.passesCas.get(putPassIndex).size(); getExtIdx++) {
					copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passesCas.get(putPassIndex).get(getExtIdx)), StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS);
				}
				
				for(int passIndex=putPassIndex+1; passIndex < stackValidatorExtensionContext.passesCas.size(); passIndex++) {
					for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.passesCas.get(passIndex).size(); getExtIdx++) {
						copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passesCas.get(passIndex).get(getExtIdx)), StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS);
					}
				}

				// Reassigned here so the remaining copies use the transient
				// calculate-additional-sheets-to-passes filter, not the pass-to-pass filter from
				// line 60.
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
				// putResourcesScopeFiltered is recomputed for each event block. Every reassignment
				// must stay ahead of the loops that read it, or a block would copy the previous
				// event's filtered set.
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

				// Starts at putPassIndex, not +1, and getExtIdx starts at 0, so the putter and the
				// earlier extensions of its own pass also get START puts at the later events.
				// Example: pass A has e0 and e1, pass B has e2; if e1 puts X at START, e0 and e1
				// get X at collection start, document, collection end and end, while e2 gets the
				// filtered X.
				for(int getPassIdx=putPassIndex; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
					for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
						// Within the putting pass the unfiltered set is copied; later passes get
						// the scope-filtered one.
						copyResources(getPassIdx > putPassIndex ? putResourcesScopeFiltered : putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)), stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START, StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
					}
				}
				
				// After-pass extensions use the transient pass-to-final-end filter, not the
				// pass-to-pass one.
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

				// In a parallel pass, collection-start puts reach the pass's later events only for
				// the following passes, not for the extensions of the same pass. A sequential pass
				// also feeds every extension of its own pass, unfiltered.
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

				// putResourcesScopeFiltered still holds the pass-to-pass filtered collection-start
				// set from line 116 here. Line 152 must stay after this loop.
				for(int getPassIdx=putPassIndex+1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
					for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
						copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)), StackEvent.EVENT_TYPE_START);
					}
				}
				
				putResourcesScopeFiltered = transientResourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Fe.filterResourceNames(putResources, stackValidatorExtensionContext.stack, resourceScopeValidator.runtimeParametersScopesExtensions);
				for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
					copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)), StackEvent.EVENT_TYPE_FINAL_END);
				}

				// Group events are handled per group name. The put and available sets are keyed by
				// a StackEvent built from the group name.
				for(String groupName : stackValidatorExtensionContext.getGroupNames()) {
					// Group start event of this group
					StackEvent event = new StackEvent(7, groupName);

					putResources = getPutResources(resourceType, putExtResources).get(event);
					putResourcesScopeFiltered = resourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Passes.filterResourceNames(putResources, stackValidatorExtensionContext.stack, resourceScopeValidator.runtimeParametersScopesExtensions);

					// Copy the resources THIS EXTENSION has put within THIS PASS...
					for(int getExtIdx=putExtIdx+1; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
						copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)), event);
					}

					// When group events are not called separately, the putter and later extensions
					// of the same pass also get these puts at the events returned by
					// getEventsWithGroupsBeforeGroup. If the group is not processed in parallel,
					// they also get them at the start events of the groups after this one.
					if(stackValidatorExtensionContext.stack.isCallExtensionGroupEventsSeparately() == false) {
						// Starts at putExtIdx so the putter itself receives its own puts at those
						// other events.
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

					for(int getPassIdx=putPassIndex+1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
						for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
							copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)), stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START, StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
						}
					}

					// The own pass gets group-start puts at document, collection end and end
					// unless both the pass and the group run in parallel.
					if(!stackValidatorExtensionContext.passes.get(putPassIndex).runParallel || !stackValidatorExtensionContext.isGroupProcessedParallel(groupName)) {
						// With separate group calls only the events after this group are targeted;
						// otherwise the plain events without groups are targeted.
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
						// Own pass unfiltered, later passes filtered, from the first group end
						// event onward.
						copyResources(getPassIdx > putPassIndex ? putResourcesScopeFiltered : putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)), stackValidatorExtensionContext.getEventsWithGroups(stackValidatorExtensionContext.getFirstGroupEndEventOrNull(), StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
					}
				}

				for(int getPassIdx=putPassIndex+1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
					for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
						// Document puts reach later passes at start and collection start, and at
						// the group start events.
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
					putResourcesScopeFiltered = resourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Passes.filterResourceNames(putResources, stackValidatorExtensionContext.stack, resourceScopeValidator.runtimeParametersScopesExtensions);

					// Copy the resources THIS EXTENSION has put within THIS PASS...
					for(int getExtIdx=putExtIdx+1; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
						copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)), event);
					}

					// Mirrors the group-start block: the putter and later extensions of the same
					// pass get the puts at the end events of the other groups, and, for a
					// non-parallel group, at the end events of the groups before this one.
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

					// If both the pass and the group run in parallel, the own pass only gets
					// group-end puts at collection end. Otherwise it also gets them at END.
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
				putResourcesScopeFiltered = resourceAndRuntimeParameterAvailabilityByScopeFilter_Pass_Passes.filterResourceNames(putResources, stackValidatorExtensionContext.stack, resourceScopeValidator.runtimeParametersScopesExtensions);

				// Copy the resources THIS EXTENSION has put within THIS PASS...
				for(int getExtIdx=putExtIdx+1; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
					copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)), StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END);
				}

				// Copy the resources THIS EXTENSION has put to other passes...
				for(int getPassIdx=putPassIndex+1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
					for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
						// Later passes get collection-end puts at collection end here. That is why
						// the event list at line 338 leaves that event out.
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
						// START, collection start, document and END with groups; collection end
						// was already covered at line 324.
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
						// END is covered here for later passes, so the event list at line 364
						// leaves it out.
						copyResources(putResourcesScopeFiltered, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)), StackEvent.EVENT_TYPE_END);
					}
				}

				for(int getPassIdx=putPassIndex+1; getPassIdx < stackValidatorExtensionContext.passes.size(); getPassIdx++) {
					for(int getExtIdx=0; getExtIdx < stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
						// The loop starts at putPassIndex+1, so the condition always selects the
						// filtered set.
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
			
			Set<String> putResources = getPutResources(resourceType, putExtResources).get(StackEvent.EVENT_TYPE_FINAL_END);
			
			// Copy the resources THIS EXTENSION has put also to other extensions after-passes...
			for(int getExtIdx=putExtIdx+1; getExtIdx < stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
				copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)), StackEvent.EVENT_TYPE_FINAL_END);
			}
		}
		
	}

}
