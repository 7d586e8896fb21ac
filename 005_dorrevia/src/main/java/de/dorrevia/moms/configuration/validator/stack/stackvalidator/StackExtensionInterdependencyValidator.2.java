package de.dorrevia.moms.configuration.validator.stack.stackvalidator;

import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.validator.stack.ResourceType;
import java.util.Set;

/**
 * Works out, for each extension and event, which resources put by other extensions can already be
 * read there. Each put is copied into the available set of every extension/event combination that
 * the stack runs after the put.
 */
class StackExtensionInterdependencyValidator {

	/**
	 * Covers beforePasses, then passesCas, then main passes, then afterPasses. For each putting
	 * extension it copies the puts of one event into the available sets of every reader that runs
	 * later. Every put, whatever its event, ends up in FINAL_END of every afterPasses extension.
	 */
	private void copyPersistentResourcesPutByExtensions(
			StackValidatorExtensionContext stackValidatorExtensionContext)
			throws IllegalArgumentException {
		// All put and available lookups below use this resource type.
		final ResourceType resourceType = ResourceType.PERSISTENT_RESOURCES;
		if (resourceType != ResourceType.PERSISTENT_RESOURCES && resourceType != ResourceType.PARAMETERS) {
			throw new IllegalArgumentException("Logic of this method can only be applied to persistent resources and parameters.");
		}
		
		// copy resources that are put by beforePasses
		for (int putExtIdx=0; putExtIdx<stackValidatorExtensionContext.extensionsBeforePasses.size(); putExtIdx++) {
			ExtensionResources putExtResources = stackValidatorExtensionContext.extensionsBeforePasses.get(putExtIdx);
			// beforePasses extensions put only under BEFORE_DOCUMENT_SELECT. Everything outside
			// beforePasses runs later, so it gets these resources unconditionally.
			Set<String> putResources = getPutResources(resourceType, putExtResources)
				.get(StackEvent.EVENT_TYPE_BEFORE_DOCUMENT_SELECT);
			// all those resources can be read by later beforePasses all the time
			for (int getExtIdx=putExtIdx+1; getExtIdx<stackValidatorExtensionContext.extensionsBeforePasses.size(); getExtIdx++) {
				// Same-event readers start at putExtIdx+1. So an extension never gets its own put
				// for the event it put in, and earlier extensions never get it in that event. This
				// index rule repeats for every event kind below.
				copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsBeforePasses.get(getExtIdx)),
						StackEvent.EVENT_TYPE_BEFORE_DOCUMENT_SELECT);
			}
			// also put resources can be read all the time by the cas extensions
			for (int passIndex=0; passIndex < stackValidatorExtensionContext.passesCas.size(); passIndex++) {
				for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.passesCas.get(passIndex).size(); getExtIdx++) {
					// CAS extensions read only under DOCUMENT_CALCULATE_ADDITIONAL_SHEETS, so that
					// is the only target event for them.
					copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passesCas.get(passIndex).get(getExtIdx)),
							StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS);
				}
			}
			// also by the extensions of the main passes for all their events
			for (int passIndex=0; passIndex < stackValidatorExtensionContext.passes.size(); passIndex++) {
				for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.passes.get(passIndex).extensions.size(); getExtIdx++) {
					// The passes do not change this event list, so every main pass extension gets
					// these puts in every main event, groups included.
					copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(passIndex).extensions.get(getExtIdx)),
							stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START, StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
				}
			}
			// also by all afterPasses extensions
			for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
				// afterPasses extensions read only under FINAL_END.
				copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)),
						StackEvent.EVENT_TYPE_FINAL_END);
			}
		}
		// copy resources that are put by passesCas
		for (int putPassIndex=0; putPassIndex < stackValidatorExtensionContext.passesCas.size(); putPassIndex++) {
			for (int putExtIdx=0; putExtIdx<stackValidatorExtensionContext.passesCas.get(putPassIndex).size(); putExtIdx++) {
				ExtensionResources putExtResources = stackValidatorExtensionContext.passesCas.get(putPassIndex).get(putExtIdx);
				// CAS extensions put only under DOCUMENT_CALCULATE_ADDITIONAL_SHEETS. Later
				// extensions of the same CAS pass and every extension of later CAS passes get
				// them.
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
				ExtensionResources putExtResources = stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(putExtIdx);
				// putResources is reassigned for each event of this extension in turn: START,
				// collection start, group starts, document, group ends, collection end, END. Each
				// event has its own reader rules.
				Set<String> putResources = getPutResources(resourceType, putExtResources)
					.get(StackEvent.EVENT_TYPE_START);
				// all those resources can be read by later start events
				for (int getExtIdx=putExtIdx+1; getExtIdx<stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
					// Example: in 2 passes of 3 extensions, a START put by extension 1 of pass 0
					// reaches START of pass 0 extension 2 and of all of pass 1. The next two loops
					// add collection start onward in both passes and FINAL_END.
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
						// This starts at putPassIndex and extension 0, so even extensions ordered
						// before the putter read START puts from collection start onward. START
						// itself is left out for them; for this pass only later extensions get it,
						// in the loop above.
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
					// Collection start puts reach later extensions of the same pass and every
					// extension of later passes at collection start. The parallel flag below
					// decides the rest.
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
							// For a parallel pass, collection start puts reach every main event of
							// every later pass, START included. The putting pass itself gets only
							// the collection start of its later extensions, which the loop above
							// covers.
							copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
									stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START, StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
						}
					}
				} else {
					// if the pass is not run in parallel, this can be even run by later main passes extensions (other start events, document, collection end)
					for (int getPassIdx=putPassIndex; getPassIdx<stackValidatorExtensionContext.passes.size(); getPassIdx++) {
						for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
							// In a sequential pass, every extension's collection start is over
							// before any group start runs. So this and later passes can read from
							// the first group start onward. The loop starts at putPassIndex and
							// extension 0, so extensions ordered before the putter get the
							// resources too. If getFirstGroupStartEventOrNull returns null, that
							// null goes to getEventsWithGroups unchanged.
							copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
									stackValidatorExtensionContext.getEventsWithGroups(stackValidatorExtensionContext.getFirstGroupStartEventOrNull(), StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
						}
					}	
					// also all other start events of later passes
					for (int getPassIdx=putPassIndex+1; getPassIdx<stackValidatorExtensionContext.passes.size(); getPassIdx++) {
						for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
							// Later passes also get START here, so together with the loop above a
							// sequential pass ends up with the same later-pass coverage as the
							// parallel branch.
							copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
									StackEvent.EVENT_TYPE_START);
						}
					}	
				}
				// also for afterPass extensions
				for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
					// Collection start puts reach FINAL_END of every afterPasses extension,
					// whatever the parallel setting.
					copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)),
							StackEvent.EVENT_TYPE_FINAL_END);
				}

				// copy resources that are put by main passes group start events
				for (String groupName : stackValidatorExtensionContext.getGroupNames()) {
					// The puts are looked up per group under this group's start event key. The
					// same key is then the target event for readers that run the same group start
					// later.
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
							// When group events are not called separately, this extension and
							// later ones in the same pass can read in the group starts that
							// getEventsWithGroupsBeforeGroup returns. The index starts at
							// putExtIdx, not putExtIdx+1, so the putter is included.
							copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes
									.get(putPassIndex).extensions.get(getExtIdx)), stackValidatorExtensionContext.getEventsWithGroupsBeforeGroup(groupEvent));
						}
						// and for later extensions all other group events if the group is not processed parallel
						if (!stackValidatorExtensionContext.isGroupProcessedParallel(groupName)) {
							// This applies only to groups not processed in parallel. The same
							// extensions also get the group starts after this group.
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
							for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
								// Only when both the pass and the group run in parallel do later
								// passes get every event. Otherwise the else branch limits them to
								// events before or after this group.
								copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
										stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START, StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
							}
						}
					} else {
						// also for later passes the group events before this group, the start and the collection start events
						for (int getPassIdx = putPassIndex + 1; getPassIdx<stackValidatorExtensionContext.passes.size(); getPassIdx++) {
							for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
								// In later passes, group events before this group, START and
								// collection start always run after the putting pass. They are all
								// fed, whatever the group-events-separately setting.
								copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
										stackValidatorExtensionContext.getEventsWithGroupsBeforeGroup(groupEvent, StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START));
							}
						}
						// and for the extensions of this and later passes the following group, document, collection end and end events, if each group event is called separately
						if (stackValidatorExtensionContext.stack.isCallExtensionGroupEventsSeparately()) {
							// When group events are called separately, this pass and later passes
							// get the group events after this group, plus document, collection end
							// and END. The loop starts at putPassIndex and extension 0, so earlier
							// extensions of the putting pass are included.
							for (int getPassIdx = putPassIndex; getPassIdx<stackValidatorExtensionContext.passes.size(); getPassIdx++) {
								for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
									copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
											stackValidatorExtensionContext.getEventsWithGroupsAfterGroup(groupEvent, StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
								}
							}
						} else {
							// Also for the extensions of the same pass the document, collection end and end events, and for later passes the following group, document, collection end and end events.
							for (int getExtIdx = 0; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
								// When group events are not called separately, every extension of
								// the same pass gets only document, collection end and END. Later
								// passes also get the group events after this group, in the loop
								// below.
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
						// Group start puts reach every afterPasses extension at FINAL_END.
						copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)),
								StackEvent.EVENT_TYPE_FINAL_END);
					}
				}
				
				// copy resources that are put by main passes document event
				putResources = getPutResources(resourceType, putExtResources).get(StackEvent.EVENT_TYPE_DOCUMENT);
				
				// all those resources can be read by later main pass extensions document events of the same pass
				for (int getExtIdx=putExtIdx+1; getExtIdx<stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
					// Only later extensions of the same pass get document puts at document. Every
					// extension of later passes also gets them there.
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
						// Document puts become readable from the first group end onward, in this
						// pass and all later passes, for every extension. Document itself is fed
						// only to later readers, in the two loops above. If
						// getFirstGroupEndEventOrNull returns null, that null is passed on as is.
						copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
								stackValidatorExtensionContext.getEventsWithGroups(stackValidatorExtensionContext.getFirstGroupEndEventOrNull(), StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
					}
				}	
				// also for all later passes start and collection start event
				for (int getPassIdx=putPassIndex+1; getPassIdx<stackValidatorExtensionContext.passes.size(); getPassIdx++) {
					for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
						// In later passes, START, collection start and the group starts (per
						// getEventsWithGroupStarts) run after this document event.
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
					// This is the same per-group lookup as for group starts, but it uses this
					// group's end event key. Each group name is handled on its own.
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
							// When group events are not called separately, this and later
							// extensions get the group ends after this one. The non-parallel case
							// below adds the ones before it.
							copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
									stackValidatorExtensionContext.getGroupEndEventsAfterEvent(groupEvent));
						}
						// and for later extensions all other group events if the group is not processed parallel
						if (!stackValidatorExtensionContext.isGroupProcessedParallel(groupName)) {
							// This applies only to groups not processed in parallel. The same
							// extensions also get the group ends before this group.
							for (int getExtIdx=putExtIdx; getExtIdx<stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
								copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
										stackValidatorExtensionContext.getGroupEndEventsBeforeEvent(groupEvent));
							}
						}
					}
					// also for all later passes all events
					for (int getPassIdx=putPassIndex+1; getPassIdx<stackValidatorExtensionContext.passes.size(); getPassIdx++) {
						// Group end puts reach every main event of every later pass, whether or
						// not the pass or group runs in parallel.
						for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
							copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
									stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START, StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
						}
					}
					// if the pass is run in parallel
					if (stackValidatorExtensionContext.passes.get(putPassIndex).runParallel) {
						// The putter itself can read its own group end put here. These loops start
						// at 0, so every extension of the pass is included.
						if (stackValidatorExtensionContext.stack.isCallExtensionGroupEventsSeparately()) {
							// also for all the extensions of the same pass the following group end and collection end events if the group is processed parallel
							if (stackValidatorExtensionContext.isGroupProcessedParallel(groupName)) {
								// For a parallel pass with a parallel group, same-pass readers get
								// only the following group ends and collection end, never END.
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
									// Extensions before the putter only get collection end.
									// Example: putExtIdx=2 in a pass of 4 extensions. Indexes 2
									// and 3 get the following group ends plus collection end, and
									// indexes 0 and 1 get collection end only.
									copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes
											.get(putPassIndex).extensions.get(getExtIdx)), StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END);
								}
							} else {
								// if the group is not processed parallel, also the later extensions of the same pass can only run the same event after that
								for (int getExtIdx = putExtIdx; getExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
									// Unlike the parallel-group branch, END is included here. The
									// start index putExtIdx means the putter itself can read its
									// own put in later group ends.
									copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes
											.get(putPassIndex).extensions.get(getExtIdx)),
											stackValidatorExtensionContext.getEventsWithGroupsAfterGroup(groupEvent,
													StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
								}
								// and also all extensions before that
								for (int getExtIdx = 0; getExtIdx < putExtIdx; getExtIdx++) {
									// This is the non-parallel group variant of the rule above.
									// Extensions before the putter also get END, because the code
									// treats the pass as sequential here.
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
								// In a sequential pass with separate group calls, all extensions
								// of the pass read from the following group ends through END,
								// including those before the putter.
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
								// Extensions before the putter have already run the following
								// group ends for this pass. They get only collection end and END.
								copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes
										.get(putPassIndex).extensions.get(getExtIdx)),
										StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END);
							}
						}
					}
					// apply for afterPass extensions
					for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
						// Group end puts reach every afterPasses extension at FINAL_END.
						copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)),
								StackEvent.EVENT_TYPE_FINAL_END);
					}
				}

				// copy resources that are put by main passes collection end event
				putResources = getPutResources(resourceType, putExtResources).get(StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END);
				
				// all those resources can be read by later main pass extensions collection end
				for (int getExtIdx=putExtIdx+1; getExtIdx<stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); getExtIdx++) {
					// Only later extensions of the same pass get collection end puts at collection
					// end.
					copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(getExtIdx)),
							StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END);
				}
				// also for all later passes starts, document and collection end
				for (int getPassIdx=putPassIndex+1; getPassIdx<stackValidatorExtensionContext.passes.size(); getPassIdx++) {
					for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.passes.get(getPassIdx).extensions.size(); getExtIdx++) {
						// Collection end puts reach every main event of every later pass.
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
					// Collection end puts reach every afterPasses extension at FINAL_END, whether
					// or not the pass is parallel.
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
						// END puts likewise reach every main event of every later pass. In the
						// same pass, only later extensions' END gets them.
						copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.passes.get(getPassIdx).extensions.get(getExtIdx)),
								stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START, StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END));
					}
				}
				// apply for afterPass extensions
				for (int getExtIdx=0; getExtIdx<stackValidatorExtensionContext.extensionsAfterPasses.size(); getExtIdx++) {
					// END puts reach every afterPasses extension at FINAL_END.
					copyResources(putResources, getAvailableResources(resourceType, stackValidatorExtensionContext.extensionsAfterPasses.get(getExtIdx)),
							StackEvent.EVENT_TYPE_FINAL_END);
				}
			}
		}
	}

}
