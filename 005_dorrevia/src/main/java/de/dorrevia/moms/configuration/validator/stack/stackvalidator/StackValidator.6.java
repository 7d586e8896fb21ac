package de.dorrevia.moms.configuration.validator.stack.stackvalidator;

import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.api.stack.StackEventExtension;
import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.model.stack.Persist;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.model.stack.StackExtension;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.stack.PersistenceConfigurationInternal;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Messages are added to invalidConfigurationInfos and never stop the checks, so one configuration
 * can yield many errors.
 */
public class StackValidator extends StackExtensionInterdependencyValidator {

	/**
	 * Collects what is known about the extension that must run before the stack stores its data,
	 * together with the Persist that configures it.
	 */
	private static class ExtensionAndPersist {
		private StackExtension stackExtension;
		/**
		 * Must be set before the checks that query parameters and resources at the resolved event
		 * are reached.
		 */
		private StackExtensionConfigurationValidator validator;
		private Persist     persist;

		private List<StackExtension> extensionsWithUnknownEvents;
		private boolean     extensionToStoreBeforeExists;       // True, if a stack must store some data before calling an extension
		/**
		 * This is the shared immutable empty set. Assign a new set rather than adding to it.
		 */
		private Set<StackEvent>     eventsOfExtensionToStoreBefore = Collections.EMPTY_SET;
		private boolean     extensionToStoreBeforeRunsInLastPass;
		/**
		 * Keyed by event. A key that is present means some extension is called after the storing
		 * one at that event, and the list must not be empty.
		 */
		private Map<StackEvent, List<StackExtension>> eventsOfAllExtensionsAfterExtensionStoreBefore = new HashMap<>();

		/**
		 * Only the extension and the Persist are set here. All other fields keep their defaults
		 * until filled in elsewhere.
		 */
		public ExtensionAndPersist(StackExtension stackExtension, Persist persist) {
			this.stackExtension = stackExtension;
			this.persist = persist;
		}
	}

	/**
	 * Stores some data of extension
	 */
	public static class EventExtensionStruct {
		/**
		 * The per-event record of one extension that the outside-pass checks read. Null sets are
		 * treated as empty.
		 */
		private StackExtension stackExtension;
		private Set<String> momsParameterNames;
		private Set<String> persistentResourceNames;
		private boolean putsResourceStackMCJ;
		private boolean storesResourceStackMcj;

		public EventExtensionStruct(StackExtension stackExtension, Set<String> momsParameterNames, Set<String> persistentResourceNames, boolean putsResourceStackMCJ, boolean storesResourceStackMcj) {
			this.stackExtension = stackExtension;
			this.momsParameterNames = momsParameterNames;
			this.persistentResourceNames = persistentResourceNames;
			this.putsResourceStackMCJ = putsResourceStackMCJ;
			this.storesResourceStackMcj = storesResourceStackMcj;
		}
	}

	/**
	 * In persistenceModeDefault and persistenceModePerformance if an extension exists which is called before
	 * the data is stored the extensions that need this data must be called at the event where the extension stores the data
	 *
	 * - DEFAULT and PERFORMANCE mode
	 *   If msgr or msgrd is called  before the data is stored all extensions later at this event must not access (write and read) this data.
	 *
	 * - DEFAULT, PERFORMANCE and DOC_COUNT mode
	 *   If an extension wants to store parameters or resources then this must be done in last pass
	 *   If an extension is called before the data is stored then all extensions called later at this event must not access (write and read) this data.
	 *
	 * @param stack Current stack
	 * @param extensionAndPersist Data of event and extension stored in a list
	 * @param persistenceMode Currently stored persistence mode for stack.
	 * @param passCount Pass count of stack
	 */
	private void checkPeristenceModeDefaultAndDocCount(Stack stack, ExtensionAndPersist extensionAndPersist, PersistenceConfigurationInternal.PersistenceMode persistenceMode, StackValidatorGroupManager stackValidatorGroupManager, int passCount, Map<StackEvent, List<StackExtension>> eventsOfAllExtensionsOfLastPass, Map<StackEvent, List<EventExtensionStruct>> eventsOfAllExtensionsOfStack) {
		// Skipped when there is no storing extension. The outside-pass checks further down still
		// run.
		if (extensionAndPersist != null && extensionAndPersist.extensionToStoreBeforeExists) {
			List<StackEvent> eventCandidatesToStoreBeforeExtension = getEventCandidatesToStoreBeforeExtension(extensionAndPersist);

			StackEvent stackEvent = null;
			// With no candidate event, stackEvent stays null, so only the last-pass check below
			// still runs for this extension.
			if (eventCandidatesToStoreBeforeExtension.size() < 1) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionAndPersist.stackExtension.getName(), stack.getName()),
						InvalidConfigurationInfo.Severity.ERROR,
						MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.extensionToCallBeforeStoringIsNotCalledAtOneOfRequiredEvents"), extensionAndPersist.stackExtension.getName()),
						nodeResolver.resolveNode(extensionAndPersist.stackExtension, null)));
			} else if (eventCandidatesToStoreBeforeExtension.size() > 1) {
				// With several candidate events the Persist event must pick one. With exactly one,
				// the Persist event is never read.
				String event = extensionAndPersist.persist.getEvent();
				if (event == null) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
							MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()),
							InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("StackValidator.PersistenceConfig.Persist.eventNotConfigured"),
							nodeResolver.resolveNode(extensionAndPersist.persist, "event")));
				} else {
					try {
						// An event name that types does not know throws IllegalArgumentException,
						// which the catch below turns into an invalid-event message.
						int _event = (Integer) StackEventExtension.types.getT(event);

						// Type 8 is only checked for a group name, which is then passed to
						// createEvent. A missing group name is reported instead of building an
						// event.
						if (_event == 8 && extensionAndPersist.persist.getGroupName() == null) {
							invalidConfigurationInfos.add(new InvalidConfigurationInfo(
									MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()),
									InvalidConfigurationInfo.Severity.ERROR,
									Messages.getString("StackValidator.PersistenceConfig.extensionToCallBeforeStoringGroupNameNotSet"),
									nodeResolver.resolveNode(extensionAndPersist.persist, "groupName")));
						} else {

							// createEvent may return null for this type and group name. That adds
							// no message and leaves stackEvent null, so every event-specific check
							// below is skipped.
							StackEvent _stackEvent = StackEvent.getEventFactory().createEvent(_event, extensionAndPersist.persist.getGroupName());
							if (_stackEvent != null) {
								// The configured event counts only if it equals one of the
								// candidates. Otherwise an error is added and stackEvent stays
								// null.
								if (!eventCandidatesToStoreBeforeExtension.contains(_stackEvent)) {
									invalidConfigurationInfos.add(new InvalidConfigurationInfo(
											MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionAndPersist.stackExtension.getName(), stack.getName()),
											InvalidConfigurationInfo.Severity.ERROR,
											MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.extensionToCallBeforeStoringIsNotCalledAtConfiguredEvent"), extensionAndPersist.stackExtension.getName(), _stackEvent),
											nodeResolver.resolveNode(extensionAndPersist.persist, "event")));
								} else {
									stackEvent = _stackEvent;
								}
							}
						}
					} catch (IllegalArgumentException e) {
						invalidConfigurationInfos.add(new InvalidConfigurationInfo(
								MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()),
								InvalidConfigurationInfo.Severity.ERROR,
								MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.Persist.invalidEvent"), event),
								nodeResolver.resolveNode(extensionAndPersist.persist, "event")));
					}
				}
			} else {
				// Exactly one candidate is used directly, whatever the Persist event says.
				stackEvent = eventCandidatesToStoreBeforeExtension.get(0);
			}

			// Only PERFORMANCE restricts the event by pass count. DEFAULT and DOC_COUNT accept any
			// resolved event here.
			if (persistenceMode == PersistenceConfigurationInternal.PersistenceMode.PERFORMANCE && stackEvent != null) {
				// Only valid if not document event or it's a document event and at least 2 passes exists
				int eventType = stackEvent.getEventType();
				if (eventType == 2 && passCount == 1) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
							MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionAndPersist.stackExtension.getName(), stack.getName()),
							InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.extensionToCallBeforeStoringDocCountEventDocumentNotSupportedForSinglePass"), extensionAndPersist.stackExtension.getName()),
							nodeResolver.resolveNode(extensionAndPersist.stackExtension, null)));
				}
			}
			// This check runs even when no event was resolved. The event-specific checks in the
			// else branch run only when the extension is in the last pass and an event is known.
			if (!extensionAndPersist.extensionToStoreBeforeRunsInLastPass) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionAndPersist.stackExtension.getName(), stack.getName()),
						InvalidConfigurationInfo.Severity.ERROR,
						MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.extensionToCallBeforeStoringDoesNotRunInLastPass"), extensionAndPersist.stackExtension.getName()),
						nodeResolver.resolveNode(extensionAndPersist.stackExtension, null)));
			} else if (stackEvent != null) {
				// Any extension after the storing one at the same event is an error. The message
				// points at the first such extension.
				if (extensionAndPersist.eventsOfAllExtensionsAfterExtensionStoreBefore.containsKey(stackEvent)) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
							MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionAndPersist.stackExtension.getName(), stack.getName()),
							InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.extensionToCallBeforeStoringSomeExtensionIsCalledAtSameEvent"), extensionAndPersist.stackExtension.getName(), stackEvent),
							nodeResolver.resolveNode(extensionAndPersist.eventsOfAllExtensionsAfterExtensionStoreBefore.get(stackEvent).get(0), null)));  // Click to first extension
				}

				// This also rejects an extension in the last pass that runs at an enclosing event
				// after the resolved one. The group manager decides which events enclose it.
				StackExtension someExtensionCalledAfterExtensionToStoreBefore = getSomeExtensionsCalledAfterEvent(stackEvent, eventsOfAllExtensionsOfLastPass, stackValidatorGroupManager);
				if (someExtensionCalledAfterExtensionToStoreBefore != null) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
							MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionAndPersist.stackExtension.getName(), stack.getName()),
							InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.extensionToCallBeforeStoringSomeExtensionIsCalledAtSuperEvent"), extensionAndPersist.stackExtension.getName()),
							nodeResolver.resolveNode(someExtensionCalledAfterExtensionToStoreBefore, null)));
				}

				// Check if stack extension stores some data until event where extension stores data
				List<String> list = extensionAndPersist.validator.getMomsParametersToUpdate(stackEvent.getEventType());
				// A null or empty list means the extension stores no parameters at that event.
				if (list != null && list.size() > 0) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
							MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionAndPersist.stackExtension.getName(), stack.getName()),
							InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.extensionToCallBeforeStoringStoresMomsParameters"), extensionAndPersist.stackExtension.getName(), list),
							nodeResolver.resolveNode(extensionAndPersist.stackExtension, null)));
				}
				list = extensionAndPersist.validator.getResourceNamesOfPersistentStoredResources(stackEvent.getEventType());
				if (list != null && list.size() > 0) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
							MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionAndPersist.stackExtension.getName(), stack.getName()),
							InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.extensionToCallBeforeStoringStoresResources"), extensionAndPersist.stackExtension.getName(), list),
							nodeResolver.resolveNode(extensionAndPersist.stackExtension, null)));
				}

				// Of the transient resources, only STACK_MCJ is rejected. Other put resources are
				// allowed.
				list = extensionAndPersist.validator.getResourceNamesOfTransientPutResources(stackEvent.getEventType());
				if (list != null && list.contains("STACK_MCJ")) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
							MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionAndPersist.stackExtension.getName(), stack.getName()),
							InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.extensionToCallBeforeStoringPutsResource"), extensionAndPersist.stackExtension.getName(), "STACK_MCJ"),
							nodeResolver.resolveNode(extensionAndPersist.stackExtension, null)));
				}
			}
		}

		// This part runs whether or not the first block ran. Any mode other than DEFAULT or
		// PERFORMANCE takes the else branch.
		if (persistenceMode == PersistenceConfigurationInternal.PersistenceMode.DEFAULT || persistenceMode == PersistenceConfigurationInternal.PersistenceMode.PERFORMANCE) {
			// Persistence mode default and performance: storing of parameters and resources outside the pass is not allowed
			StackEvent[] eventsToCheck = new StackEvent[] {
					StackEvent.EVENT_TYPE_BEFORE_DOCUMENT_SELECT,
					StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS,
					StackEvent.EVENT_TYPE_FINAL_END
			};

			// All three events are outside the pass. At each one, stored parameters, stored
			// resources and putting STACK_MCJ are each an error.
			for (StackEvent stackEvent: eventsToCheck) {
				// Events at which no extension is called have no map entry and are skipped.
				List<EventExtensionStruct> eventExtensions = eventsOfAllExtensionsOfStack.get(stackEvent);
				if (eventExtensions != null) {
					for (EventExtensionStruct eventExtension: eventExtensions) {
						// Null and empty name sets are both treated as storing nothing. One
						// extension can add up to three messages here.
						if (eventExtension.momsParameterNames != null && eventExtension.momsParameterNames.size() > 0) {
							invalidConfigurationInfos.add(new InvalidConfigurationInfo(
									MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), eventExtension.stackExtension.getName(), stack.getName()),
									InvalidConfigurationInfo.Severity.ERROR,
									MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.extensionStoresMomsParametersOutsidePass"), eventExtension.stackExtension.getName(), eventExtension.momsParameterNames, stackEvent),
									nodeResolver.resolveNode(eventExtension.stackExtension, null)));
						}
						if (eventExtension.persistentResourceNames != null && eventExtension.persistentResourceNames.size() > 0) {
							invalidConfigurationInfos.add(new InvalidConfigurationInfo(
									MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), eventExtension.stackExtension.getName(), stack.getName()),
									InvalidConfigurationInfo.Severity.ERROR,
									MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.extensionStoresResourcesOutsidePass"), eventExtension.stackExtension.getName(), eventExtension.persistentResourceNames, stackEvent),
									nodeResolver.resolveNode(eventExtension.stackExtension, null)));
						}
						if (eventExtension.putsResourceStackMCJ) {
							invalidConfigurationInfos.add(new InvalidConfigurationInfo(
									MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), eventExtension.stackExtension.getName(), stack.getName()),
									InvalidConfigurationInfo.Severity.ERROR,
									MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.extensionPutsResourceOutsidePass"), eventExtension.stackExtension.getName(), "STACK_MCJ", stackEvent),
									nodeResolver.resolveNode(eventExtension.stackExtension, null)));
						}
					}
				}
			}
		} else {
			// Analyze extensions called at the before document select event
			List<EventExtensionStruct> eventExtensions = eventsOfAllExtensionsOfStack.get(StackEvent.EVENT_TYPE_BEFORE_DOCUMENT_SELECT);
			// In other modes only two events are checked, and putting STACK_MCJ is allowed at
			// them. The calculate-additional-sheets event is not checked at all.
			if (eventExtensions != null) {
				for (EventExtensionStruct eventExtension: eventExtensions) {
					if (eventExtension.persistentResourceNames != null && eventExtension.persistentResourceNames.size() > 0) {
						invalidConfigurationInfos.add(new InvalidConfigurationInfo(
								MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), eventExtension.stackExtension.getName(), stack.getName()),
								InvalidConfigurationInfo.Severity.ERROR,
								MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.extensionStoresResourcesOutsidePass"), eventExtension.stackExtension.getName(), eventExtension.persistentResourceNames, StackEvent.EVENT_TYPE_BEFORE_DOCUMENT_SELECT),
								nodeResolver.resolveNode(eventExtension.stackExtension, null)));
					}

					if (eventExtension.momsParameterNames != null && eventExtension.momsParameterNames.size() > 0) {
						invalidConfigurationInfos.add(new InvalidConfigurationInfo(
								MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), eventExtension.stackExtension.getName(), stack.getName()),
								InvalidConfigurationInfo.Severity.ERROR,
								MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.extensionStoresMomsParametersOutsidePass"), eventExtension.stackExtension.getName(), eventExtension.momsParameterNames, StackEvent.EVENT_TYPE_BEFORE_DOCUMENT_SELECT),
								nodeResolver.resolveNode(eventExtension.stackExtension, null)));
					}
				}
			}

			// Analyze extensions called at the final end event
			eventExtensions = eventsOfAllExtensionsOfStack.get(StackEvent.EVENT_TYPE_FINAL_END);
			// At the final end event only stored resources are rejected. Stored parameters are
			// allowed there in these modes.
			if (eventExtensions != null) {
				for (EventExtensionStruct eventExtension: eventExtensions) {
					if (eventExtension.persistentResourceNames != null && eventExtension.persistentResourceNames.size() > 0) {
						invalidConfigurationInfos.add(new InvalidConfigurationInfo(
								MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), eventExtension.stackExtension.getName(), stack.getName()),
								InvalidConfigurationInfo.Severity.ERROR,
								MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.extensionStoresResourcesOutsidePass"), eventExtension.stackExtension.getName(), eventExtension.persistentResourceNames, StackEvent.EVENT_TYPE_FINAL_END),
								nodeResolver.resolveNode(eventExtension.stackExtension, null)));
					}
				}
			}

		}
	}

}
