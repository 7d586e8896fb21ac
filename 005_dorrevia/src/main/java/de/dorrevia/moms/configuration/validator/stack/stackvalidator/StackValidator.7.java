package de.dorrevia.moms.configuration.validator.stack.stackvalidator;
import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.model.stack.Persist;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.model.stack.StackExtension;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class validates a {@link Stack}.
 */
public class StackValidator extends StackExtensionInterdependencyValidator {

    /**
     * Holds the persistence settings of one stack extension together with facts about the
     * extension that must run before storing. The fields after stackExtension and persist are
     * filled separately from the constructor. They are only read when extensionToStoreBeforeExists
     * is true.
     */
    private static class ExtensionAndPersist {

        private StackExtension stackExtension;

        private StackExtensionConfigurationValidator validator;

        private Persist persist;

        private List<StackExtension> extensionsWithUnknownEvents;

        private boolean extensionToStoreBeforeExists;

        /**
         * Defaults to an empty set so that the contains check below never sees null. If it is
         * never filled, every end event is reported as not covered.
         */
        private Set<StackEvent> eventsOfExtensionToStoreBefore = Collections.emptySet();

        private boolean extensionToStoreBeforeRunsInLastPass;

        /**
         * Maps each event to the extensions called after the store-before extension. Only the
         * presence of the end event as a key and the first list entry are read.
         */
        private Map<StackEvent, List<StackExtension>> eventsOfAllExtensionsAfterExtensionStoreBefore = new HashMap<>();

        public ExtensionAndPersist(StackExtension stackExtension, Persist persist) {
            this.stackExtension = stackExtension;
            this.persist = persist;
        }

    }

    /**
     * Per-event summary of what an extension writes. A null or empty name set means it writes
     * nothing of that kind. The putsResourceStackMCJ flag marks a transient put of STACK_MCJ.
     */
    public static class EventExtensionStruct {

        private StackExtension stackExtension;

        private Set<String> momsParameterNames;

        private Set<String> persistentResourceNames;

        private boolean putsResourceStackMCJ;

        private boolean storesResourceStackMcj;

        public EventExtensionStruct(StackExtension stackExtension, Set<String> momsParameterNames,
                                    Set<String> persistentResourceNames, boolean putsResourceStackMCJ,
                                    boolean storesResourceStackMcj) {
            this.stackExtension = stackExtension;
            this.momsParameterNames = momsParameterNames;
            this.persistentResourceNames = persistentResourceNames;
            this.putsResourceStackMCJ = putsResourceStackMCJ;
            this.storesResourceStackMcj = storesResourceStackMcj;
        }

    }

    /**
     * Reports persistence configurations whose consistency set, spanning startEvent to endEvent,
     * cannot be stored consistently. Errors are appended to invalidConfigurationInfos and nothing
     * is thrown for invalid configurations. The last-pass map is consulted only for the
     * StatusSetterExtension check before storing. Events missing from either map are treated as
     * having no extensions.
     */
    private void checkPeristenceModeConsistencySet(Stack stack, ExtensionAndPersist extensionAndPersist,
            StackValidatorGroupManager stackValidatorGroupManager,
            Map<StackEvent, List<StackExtension>> eventsOfAllExtensionsOfLastPass,
            Map<StackEvent, List<EventExtensionStruct>> eventsOfAllExtensionsOfStack, StackEvent startEvent,
            StackEvent endEvent) {
        // This check runs for every stack passed in, independent of the extension holder. Any
        // split mode other than FIN_STAT is reported against the "mode" node of the persistence
        // configuration.
        if (stack._getSplitDocStatModAfterStackIR() != Stack.SplitDocStatModAfterStackIR.FIN_STAT) {

            invalidConfigurationInfos.add(
                    new InvalidConfigurationInfo(MessageFormat.format(Messages.getString("StackValidator.stackName"),
                            stack.getName()), InvalidConfigurationInfo.Severity.ERROR,
                            Messages.getString("StackValidator.PersistenceConfig.splitDocStatModAfterStackIRNoSupported"),
                            nodeResolver.resolveNode(stack.getPersistenceConfiguration(), "mode")));
        }

        // A null holder, or one without a configured store-before extension, skips every
        // store-before check. The split-document check above and the consistency-set range checks
        // below still run.
        if (extensionAndPersist != null && extensionAndPersist.extensionToStoreBeforeExists) {
            if (!extensionAndPersist.extensionToStoreBeforeRunsInLastPass) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                                extensionAndPersist.stackExtension.getName(), stack.getName()),
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages.getString(
                                "StackValidator.PersistenceConfig.extensionToCallBeforeStoringDoesNotRunInLastPass"),
                                extensionAndPersist.stackExtension.getName()),
                        nodeResolver.resolveNode(extensionAndPersist.stackExtension, null)));
            } else {
                // Another extension registered at the end event itself is reported, because the
                // store-before extension must be the last one called before storing. Only the
                // first extension listed for that event is used to locate the error in the
                // configuration.
                if (extensionAndPersist.eventsOfAllExtensionsAfterExtensionStoreBefore.containsKey(endEvent)) {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                                    extensionAndPersist.stackExtension.getName(), stack.getName()),
                            InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
                                    Messages.getString(
                                            "StackValidator.PersistenceConfig.extensionToCallBeforeStoringSomeExtensionIsCalledAtSameEvent"),
                                    extensionAndPersist.stackExtension.getName(), endEvent),
                            nodeResolver.resolveNode(extensionAndPersist.eventsOfAllExtensionsAfterExtensionStoreBefore
                                    .get(endEvent).get(0), null)));
                }
                // The validator is only dereferenced in this branch. It must be set whenever the
                // extension exists and runs in the last pass. Otherwise this line throws a
                // NullPointerException. A null list and an empty list both count as "stores
                // nothing".
                List<String> list = extensionAndPersist.validator.getMomsParametersToUpdate(endEvent.getEventType());
                if (list != null && list.size() > 0) {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                                    extensionAndPersist.stackExtension.getName(), stack.getName()),
                            InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
                                    Messages.getString(
                                            "StackValidator.PersistenceConfig.extensionToCallBeforeStoringStoresMomsParameters"),
                                    extensionAndPersist.stackExtension.getName(), list),
                            nodeResolver.resolveNode(extensionAndPersist.stackExtension, null)));
                }

                list = extensionAndPersist.validator.getResourceNamesOfPersistentStoredResources(endEvent.getEventType());
                if (list != null && list.size() > 0) {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                                    extensionAndPersist.stackExtension.getName(), stack.getName()),
                            InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
                                    Messages.getString(
                                            "StackValidator.PersistenceConfig.extensionToCallBeforeStoringStoresResources"),
                                    extensionAndPersist.stackExtension.getName(), list),
                            nodeResolver.resolveNode(extensionAndPersist.stackExtension, null)));
                }

                list = extensionAndPersist.validator.getResourceNamesOfTransientPutResources(endEvent.getEventType());
                // Only a transient put of the resource named STACK_MCJ is an error here. Any other
                // transiently put resource is accepted at the end event.
                if (list != null && list.contains("STACK_MCJ")) {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                                    extensionAndPersist.stackExtension.getName(), stack.getName()),
                            InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
                                    Messages.getString(
                                            "StackValidator.PersistenceConfig.extensionToCallBeforeStoringPutsResource"),
                                    extensionAndPersist.stackExtension.getName(), "STACK_MCJ"),
                            nodeResolver.resolveNode(extensionAndPersist.stackExtension, null)));
                }

                // This looks only at the last pass, unlike the stack-wide StatusSetterExtension
                // checks further down. It fires for any StatusSetterExtension called after the end
                // event in that pass.
                StackExtension statusSetterExtension =
                        getSpecificExtensionCalledAfterEvent("de.dorrevia.moms.server.stack.extension.extensions.StatusSetterExtension",
                                endEvent, eventsOfAllExtensionsOfLastPass, stackValidatorGroupManager);
                if (statusSetterExtension != null) {
                    invalidConfigurationInfos
                            .add(new InvalidConfigurationInfo(
                                    MessageFormat.format(
                                            Messages.getString("StackValidator.stackAndExtensionName"),
                                            statusSetterExtension.getName(), stack.getName()),
                                    InvalidConfigurationInfo.Severity.ERROR,
                                    MessageFormat.format(
                                            Messages.getString(
                                                    "StackValidator.PersistenceConfig.extensionToCallAfterStoringIsNotAllowed"),
                                            statusSetterExtension.getName()),
                                    nodeResolver.resolveNode(statusSetterExtension, null)));
                }
            }

            // This check sits outside the last-pass branch, so it also runs when the extension is
            // not in the last pass. With the default empty event set, every end event fails it.
            if (!extensionAndPersist.eventsOfExtensionToStoreBefore.contains(endEvent)) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                                extensionAndPersist.stackExtension.getName(), stack.getName()),
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages.getString(
                                "StackValidator.PersistenceConfig.extensionToCallBeforeStoringDoesIsNotCalledAtEvent"),
                                extensionAndPersist.stackExtension.getName(), endEvent),
                        nodeResolver.resolveNode(extensionAndPersist.stackExtension, null)));
            }
        }

        // Each extension that stores information to mom's and is called before the starter of the consistency set
        // is not allowed
        Set<StackEvent> eventsToCheck = new HashSet<>(stackValidatorGroupManager.getEventsBeforeEvent(startEvent));
        // Every offending extension is reported separately for each kind of write. One extension
        // can therefore produce up to three errors per event.
        for (StackEvent stackEvent : eventsToCheck) {
            List<EventExtensionStruct> eventExtensions = eventsOfAllExtensionsOfStack.get(stackEvent);

            // An event without extensions has no map entry and is skipped rather than treated as
            // an error.
            if (eventExtensions != null) {
                for (EventExtensionStruct eventExtension : eventExtensions) {
                    // The parameter names, start event and offending event are all passed into the
                    // message so that it can name them.
                    if (eventExtension.momsParameterNames != null && eventExtension.momsParameterNames.size() > 0) {
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                                        eventExtension.stackExtension.getName(), stack.getName()),
                                InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
                                        Messages.getString(
                                                "StackValidator.PersistenceConfig.extensionToCallBeforeConsistencySetStarterStoresMomsParameters"),
                                        eventExtension.stackExtension.getName(), eventExtension.momsParameterNames,
                                        startEvent, stackEvent),
                                nodeResolver.resolveNode(eventExtension.stackExtension, null)));
                    }
                    if (eventExtension.persistentResourceNames != null && eventExtension.persistentResourceNames.size() > 0) {
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                                        eventExtension.stackExtension.getName(), stack.getName()),
                                InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages.getString(
                                        "StackValidator.PersistenceConfig.extensionToCallBeforeConsistencySetStarterStoresResources"),
                                        eventExtension.stackExtension.getName(), eventExtension.persistentResourceNames,
                                        startEvent, stackEvent),
                                nodeResolver.resolveNode(eventExtension.stackExtension, null)));
                    }
                    if (eventExtension.putsResourceStackMCJ) {
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                                        eventExtension.stackExtension.getName(), stack.getName()),
                                InvalidConfigurationInfo.Severity.ERROR,
                                MessageFormat.format(Messages.getString(
                                        "StackValidator.PersistenceConfig.extensionToCallBeforeConsistencySetStarterPutsResource"),
                                        eventExtension.stackExtension.getName(), "STACK_MCJ", startEvent, stackEvent),
                                nodeResolver.resolveNode(eventExtension.stackExtension, null)));
                    }

                }
            }
        }

        // Each extension that stores information to mom's and is called after the end of the consistency set
        // is not allowed
        eventsToCheck = new HashSet<>(stackValidatorGroupManager.getEventsAfterEvent(endEvent));
        // The same three write checks as above, applied to every event after the end of the
        // consistency set.
        for (StackEvent stackEvent : eventsToCheck) {
            List<EventExtensionStruct> eventExtensions = eventsOfAllExtensionsOfStack.get(stackEvent);

            if (eventExtensions != null) {
                for (EventExtensionStruct eventExtension : eventExtensions) {
                    if (eventExtension.momsParameterNames != null && eventExtension.momsParameterNames.size() > 0) {
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                                        eventExtension.stackExtension.getName(), stack.getName()),
                                InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
                                        Messages.getString(
                                                "StackValidator.PersistenceConfig.extensionToCallAfterConsistencySetStarterStoresMomsParameters"),
                                        eventExtension.stackExtension.getName(), eventExtension.momsParameterNames,
                                        endEvent, stackEvent),
                                nodeResolver.resolveNode(eventExtension.stackExtension, null)));
                    }
                    if (eventExtension.persistentResourceNames != null && eventExtension.persistentResourceNames.size() > 0) {
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                                        eventExtension.stackExtension.getName(), stack.getName()),
                                InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages.getString(
                                        "StackValidator.PersistenceConfig.extensionToCallAfterConsistencySetStarterStoresResources"),
                                        eventExtension.stackExtension.getName(), eventExtension.persistentResourceNames,
                                        endEvent, stackEvent),
                                nodeResolver.resolveNode(eventExtension.stackExtension, null)));
                    }
                    if (eventExtension.putsResourceStackMCJ) {
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                                        eventExtension.stackExtension.getName(), stack.getName()),
                                InvalidConfigurationInfo.Severity.ERROR,
                                MessageFormat.format(Messages.getString(
                                        "StackValidator.PersistenceConfig.extensionToCallAfterConsistencySetStarterPutsResource"),
                                        eventExtension.stackExtension.getName(), "STACK_MCJ", startEvent, stackEvent),
                                nodeResolver.resolveNode(eventExtension.stackExtension, null)));
                    }

                }
            }
        }

        // The StatusSetterExtension is not allowed to be called before the consistency set started
        StackExtension statusSetterExtension =
                getSpecificExtensionCalledBeforeEvent2("de.dorrevia.moms.server.stack.extension.extensions.StatusSetterExtension",
                        startEvent, eventsOfAllExtensionsOfStack, stackValidatorGroupManager);
        // This searches the whole stack, not only the last pass. Only the first
        // StatusSetterExtension found is reported, even if several match.
        if (statusSetterExtension != null) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                            statusSetterExtension.getName(), stack.getName()),
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(Messages.getString(
                            "StackValidator.PersistenceConfig.extensionToCallBeforeConsistencySetStartedNotAllowed"),
                            statusSetterExtension.getName(), startEvent),
                    nodeResolver.resolveNode(statusSetterExtension, null)));
        }

        // The StatusSetterExtension is not allowed to be called after the consistency set is stored
        statusSetterExtension =
                getSpecificExtensionCalledAfterEvent2("de.dorrevia.moms.server.stack.extension.extensions.StatusSetterExtension",
                        endEvent, eventsOfAllExtensionsOfStack, stackValidatorGroupManager);
        // Only one StatusSetterExtension after the end event is reported, even if several are
        // configured there.
        if (statusSetterExtension != null) {
            invalidConfigurationInfos
                    .add(new InvalidConfigurationInfo(
                            MessageFormat.format(
                                    Messages.getString("StackValidator.stackAndExtensionName"),
                                    statusSetterExtension.getName(), stack.getName()),
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(
                                    Messages.getString(
                                            "StackValidator.PersistenceConfig.extensionToCallAfterConsistencySetStoredIsNotAllowed"),
                                    statusSetterExtension.getName()),
                            nodeResolver.resolveNode(statusSetterExtension, null)));
        }
    }

    /**
     * Returns one extension called at any event after the given one, or null when no later event
     * has extensions.
     */
    public static StackExtension getSomeExtensionsCalledAfterEvent(StackEvent event,
            Map<StackEvent, List<StackExtension>> allExtensionEvents,
            StackValidatorGroupManager stackValidatorGroupManager) {
        // The events are copied into a HashSet. This removes duplicates and leaves the manager's
        // collection untouched, but the iteration order is unspecified. When several events match,
        // which extension is returned is therefore not fixed.
        Set<StackEvent> eventsToCheck = new HashSet<>(stackValidatorGroupManager.getEventsAfterEvent(event));
        for (StackEvent eventToCheck : eventsToCheck) {
            if (allExtensionEvents.containsKey(eventToCheck)) {
                // The first matching event with an entry wins, and the first extension in its list
                // is returned. An event mapped to an empty list throws IndexOutOfBoundsException
                // instead of being skipped.
                return allExtensionEvents.get(eventToCheck).get(0);
            }
        }
        return null;
    }

    /**
     * Returns an extension with exactly the given class name that is called at any event after the
     * given one, or null if there is none. The class name is compared with equals, so subclasses
     * and other spellings do not match. The map's lists must not contain extensions whose class
     * name is null.
     */
    public static StackExtension getSpecificExtensionCalledAfterEvent(String extensionClassName, StackEvent event,
            Map<StackEvent, List<StackExtension>> allExtensionEvents,
            StackValidatorGroupManager stackValidatorGroupManager) {
        Set<StackEvent> eventsToCheck = new HashSet<>(stackValidatorGroupManager.getEventsAfterEvent(event));
        for (StackEvent eventToCheck : eventsToCheck) {
            if (allExtensionEvents.containsKey(eventToCheck)) {
                for (StackExtension stackExtension : allExtensionEvents.get(eventToCheck)) {
                    if (stackExtension.getClassName().equals(extensionClassName)) {
                        return stackExtension;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same search as getSpecificExtensionCalledAfterEvent, but over the per-stack event map of
     * EventExtensionStruct entries.
     */
    public static StackExtension getSpecificExtensionCalledAfterEvent2(String extensionClassName, StackEvent event,
            Map<StackEvent, List<EventExtensionStruct>> allExtensionEvents,
            StackValidatorGroupManager stackValidatorGroupManager) {
        Set<StackEvent> eventsToCheck = new HashSet<>(stackValidatorGroupManager.getEventsAfterEvent(event));
        for (StackEvent eventToCheck : eventsToCheck) {
            if (allExtensionEvents.containsKey(eventToCheck)) {
                for (EventExtensionStruct eventExtensionStruct : allExtensionEvents.get(eventToCheck)) {
                    if (eventExtensionStruct.stackExtension.getClassName().equals(extensionClassName)) {
                        return eventExtensionStruct.stackExtension;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Mirror of getSpecificExtensionCalledAfterEvent for events before the given one. The given
     * event itself is included only if the manager's set contains it.
     */
    public static StackExtension getSpecificExtensionCalledBeforeEvent(String extensionClassName, StackEvent event,
            Map<StackEvent, List<StackExtension>> allExtensionEvents,
            StackValidatorGroupManager stackValidatorGroupManager) {
        Set<StackEvent> eventsToCheck = new HashSet<>(stackValidatorGroupManager.getEventsBeforeEvent(event));
        for (StackEvent eventToCheck : eventsToCheck) {
            if (allExtensionEvents.containsKey(eventToCheck)) {
                for (StackExtension stackExtension : allExtensionEvents.get(eventToCheck)) {
                    if (stackExtension.getClassName().equals(extensionClassName)) {
                        return stackExtension;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same search as getSpecificExtensionCalledBeforeEvent, over EventExtensionStruct entries.
     */
    public static StackExtension getSpecificExtensionCalledBeforeEvent2(String extensionClassName, StackEvent event,
            Map<StackEvent, List<EventExtensionStruct>> allExtensionEvents,
            StackValidatorGroupManager stackValidatorGroupManager) {
        Set<StackEvent> eventsToCheck = new HashSet<>(stackValidatorGroupManager.getEventsBeforeEvent(event));
        for (StackEvent eventToCheck : eventsToCheck) {
            if (allExtensionEvents.containsKey(eventToCheck)) {
                for (EventExtensionStruct eventExtensionStruct : allExtensionEvents.get(eventToCheck)) {
                    if (eventExtensionStruct.stackExtension.getClassName().equals(extensionClassName)) {
                        return eventExtensionStruct.stackExtension;
                    }
                }
            }
        }
        return null;
    }

}
