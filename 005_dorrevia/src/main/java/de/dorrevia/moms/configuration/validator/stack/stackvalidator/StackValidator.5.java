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
import java.util.Optional;
import java.util.Set;

/**
 * Each check adds to invalidConfigurationInfos and never stops early, so one stack can collect
 * several errors at once.
 */
public class StackValidator extends StackExtensionInterdependencyValidator
{
    private static final String STATUS_SETTER_EXTENSION = "de.dorrevia.moms.server.stack.extension.extensions.StatusSetterExtension"; // do not access this extension directly - only name string is used

    private static class ExtensionAndPersist
    {
        private StackExtension stackExtension;
        private StackExtensionConfigurationValidator validator;
        private Persist persist;
        private List<StackExtension> extensionsWithUnknownEvents;
        private boolean extensionToStoreBeforeExists;
        /**
         * Starts as the shared immutable empty set so readers never see null; it must be replaced,
         * not added to.
         */
        private Set<StackEvent> eventsOfExtensionToStoreBefore = Collections.EMPTY_SET;
        private boolean extensionToStoreBeforeRunsInLastPass;
        /**
         * One list of extensions per event, for the extensions that follow the extension to store
         * before.
         */
        private Map<StackEvent, List<StackExtension>> eventsOfAllExtensionsAfterExtensionStoreBefore = new HashMap<>();

        public ExtensionAndPersist(final StackExtension stackExtension, final Persist persist)
        {
            this.stackExtension = stackExtension;
            this.persist = persist;
        }
    }

    /**
     * Per event, what one extension sets or stores: moms parameter names, persistent resource
     * names and STACK_MCJ flags.
     */
    public static class EventExtensionStruct
    {
        private StackExtension stackExtension;
        private Set<String> momsParameterNames;
        private Set<String> persistentResourceNames;
        private boolean putsResourceStackMCJ;
        private boolean storesResourceStackMcj;

        public EventExtensionStruct(final StackExtension stackExtension, final Set<String> momsParameterNames, final Set<String> persistentResourceNames, final boolean putsResourceStackMCJ, final boolean storesResourceStackMcj)
        {
            this.stackExtension = stackExtension;
            this.momsParameterNames = momsParameterNames;
            this.persistentResourceNames = persistentResourceNames;
            this.putsResourceStackMCJ = putsResourceStackMCJ;
            this.storesResourceStackMcj = storesResourceStackMcj;
        }
    }

    /**
     * Builds the event after which the extension's data is stored, or empty when no type or
     * required group name can be found.
     */
    private Optional<PersistEvent> createPersistEvent(final PersistenceConfigurationInternal.PersistenceMode persistenceMode, final ExtensionAndPersist extensionAndPersist)
    {
        final List<StackEvent> extensionEvents = getEventCandidatesToStoreBeforeExtension(extensionAndPersist);
        // No candidate events means there is nothing to store before, so no persist event is
        // built.
        if (extensionEvents.isEmpty())
            return Optional.empty();

        final boolean multipleExtensionEvents = extensionEvents.size() > 1;
        final Integer eventType;
        switch (persistenceMode)
        {
            case DOCUMENT:
                eventType = 2;
                break;
            case COLLECTION:
                eventType = 5;
                break;
            case PERFORMANCE:
            case DEFAULT:
                // With several candidate events, the type comes from the event named in the
                // persist configuration; with exactly one, that event's own type is used.
                eventType = multipleExtensionEvents ? StackEventExtension.types.getT(extensionAndPersist.persist.getEvent())
                        : extensionEvents.get(0).getEventType();
                break;
            case GROUP:
                eventType = 8;
                break;
            case STACK:
                eventType = 1;
                break;
            // Any mode not listed leaves the type null, which produces no persist event below.
            default:
                eventType = null;
                break;
        }
        final Integer persistEvent = eventType;
        if (persistEvent == null)
            return Optional.empty();

        // only group end events need a group name
        if (persistEvent.intValue() != 8)
            return Optional.of(new PersistEvent(extensionAndPersist.stackExtension, persistEvent, Optional.empty()));

        final String groupNameCandidate;
        switch (persistenceMode)
        {
            case PERFORMANCE:
            case DEFAULT:
                // Same split as for the type: several candidates defer to the persist
                // configuration's group name, a single one supplies its own.
                groupNameCandidate = multipleExtensionEvents ? extensionAndPersist.persist.getGroupName() : extensionEvents.get(0).getGroupName();
                break;
            case GROUP:
                // In group mode, the first group event in candidate order supplies the name, and
                // later group events are ignored.
                groupNameCandidate = extensionEvents.stream().filter(StackEvent::isGroupEvent).map(StackEvent::getGroupName).findFirst().orElse(null);
                break;
            default:
                groupNameCandidate = null;
                break;
        }

        final String groupName = groupNameCandidate;
        // A group end event without a resolvable group name yields no persist event at all rather
        // than one with an empty name.
        return groupName == null ? Optional.empty() : Optional.of(new PersistEvent(extensionAndPersist.stackExtension, persistEvent, Optional.of(groupName)));
    }

    private void checkPersistenceModeNoPersistingCompatibility(final Stack stack, final ExtensionAndPersist extensionAndPersist, final Map<StackEvent, List<EventExtensionStruct>> eventsOfAllExtensionsOfStack)
    {
        // Any persist entry on a stack that may not store is an error, reported at the persist
        // node rather than at the extension.
        if (extensionAndPersist != null)
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionAndPersist.stackExtension.getName(), stack.getName()), InvalidConfigurationInfo.Severity.ERROR,
                    Messages.getString("StackValidator.PersistenceConfig.storeDataNotAllowedIfStackIsNotAllowedToStore"), nodeResolver.resolveNode(extensionAndPersist.persist, null)
            ));

        StackExtension statusSetterExtension = null;
        for (final Map.Entry<StackEvent, List<EventExtensionStruct>> entry : eventsOfAllExtensionsOfStack.entrySet())
        {
            final StackEvent stackEvent = entry.getKey();
            for (final EventExtensionStruct eventExtensionStruct : entry.getValue())
            {
                // An extension registered for several events gets one error per event that lists
                // persistent resources.
                if (eventExtensionStruct.persistentResourceNames.size() > 0)
                {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), eventExtensionStruct.stackExtension.getName(), stack.getName()),
                            InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.storeResourcesNotAllowedIfStackIsNotAllowedToStore"),
                            eventExtensionStruct.stackExtension.getName(), eventExtensionStruct.persistentResourceNames, stackEvent),
                                                                  nodeResolver.resolveNode(eventExtensionStruct.stackExtension, null)
                    ));
                }
                // This variant restricts moms parameters only at the before document select event,
                // and it does not check stack resource puts.
                if (stackEvent.equals(StackEvent.EVENT_TYPE_BEFORE_DOCUMENT_SELECT) && eventExtensionStruct.momsParameterNames.size() > 0)
                {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), eventExtensionStruct.stackExtension.getName(), stack.getName()),
                            InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.setMomsParametersNotAllowedIfStackIsNotAllowedToStore"),
                            eventExtensionStruct.stackExtension.getName(), eventExtensionStruct.momsParameterNames, stackEvent),
                                                                  nodeResolver.resolveNode(eventExtensionStruct.stackExtension, null)
                    ));
                }
                // Matching is by exact class name string, so a renamed or subclassed status setter
                // is not detected.
                if (STATUS_SETTER_EXTENSION.equals(eventExtensionStruct.stackExtension.getClassName()))
                    statusSetterExtension = eventExtensionStruct.stackExtension;
            }
        }

        // At most one error is raised per stack, naming the last status setter met in the map's
        // iteration order, even if several are configured.
        if (statusSetterExtension != null)
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), statusSetterExtension.getName(), stack.getName()),
                                                                       InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
                    Messages.getString("StackValidator.PersistenceConfig.statusSetterExtensionNotAllowedIfStackIsNotAllowedToStore"), statusSetterExtension.getName()),
                                                                       nodeResolver.resolveNode(statusSetterExtension, null)
            ));
    }

    /**
     * Stricter variant of the compatibility check: it also rejects moms parameters and STACK_MCJ
     * puts at events outside a processing pass.
     */
    private void checkPersistenceModeNoPersisting(final Stack stack, final ExtensionAndPersist extensionAndPersist, final Map<StackEvent, List<EventExtensionStruct>> eventsOfAllExtensionsOfStack)
    {
        if (extensionAndPersist != null)
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionAndPersist.stackExtension.getName(), stack.getName()), InvalidConfigurationInfo.Severity.ERROR,
                    Messages.getString("StackValidator.PersistenceConfig.storeDataNotAllowedIfStackIsNotAllowedToStore"), nodeResolver.resolveNode(extensionAndPersist.persist, null)
            ));

        StackExtension statusSetterExtension = null;
        for (final Map.Entry<StackEvent, List<EventExtensionStruct>> entry : eventsOfAllExtensionsOfStack.entrySet())
        {
            final StackEvent stackEvent = entry.getKey();
            for (final EventExtensionStruct eventExtensionStruct : entry.getValue())
            {
                if (eventExtensionStruct.persistentResourceNames.size() > 0)
                {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), eventExtensionStruct.stackExtension.getName(), stack.getName()),
                            InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.storeResourcesNotAllowedIfStackIsNotAllowedToStore"),
                            eventExtensionStruct.stackExtension.getName(), eventExtensionStruct.persistentResourceNames, stackEvent),
                                                                  nodeResolver.resolveNode(eventExtensionStruct.stackExtension, null)
                    ));
                }
                if (STATUS_SETTER_EXTENSION.equals(eventExtensionStruct.stackExtension.getClassName()))
                    statusSetterExtension = eventExtensionStruct.stackExtension;
            }
        }

        // Same single error rule as in the compatibility check: only the last status setter found
        // is reported.
        if (statusSetterExtension != null)
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), statusSetterExtension.getName(), stack.getName()),
                                                                       InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
                    Messages.getString("StackValidator.PersistenceConfig.statusSetterExtensionNotAllowedIfStackIsNotAllowedToStore"), statusSetterExtension.getName()),
                                                                       nodeResolver.resolveNode(statusSetterExtension, null)
            ));

        // events outside a processing pass, where no moms parameters or stack resources may be set
        final StackEvent[] eventsToCheck = {
                StackEvent.EVENT_TYPE_BEFORE_DOCUMENT_SELECT,
                StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS,
                StackEvent.EVENT_TYPE_FINAL_END
        };

        for (final StackEvent stackEvent : eventsToCheck)
        {
            final List<EventExtensionStruct> eventExtensions = eventsOfAllExtensionsOfStack.get(stackEvent);
            if (eventExtensions != null)
                for (final EventExtensionStruct eventExtension : eventExtensions)
                {
                    // Moms parameters are checked here and in no other place in this method, so
                    // they are rejected only at these three events.
                    if (eventExtension.momsParameterNames != null && eventExtension.momsParameterNames.size() > 0)
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), eventExtension.stackExtension.getName(),
                                                                                                        stack.getName()),
                                                                                   InvalidConfigurationInfo.Severity.ERROR,
                                                                                   MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.extensionStoresMomsParametersOutsidePass"), eventExtension.stackExtension.getName(),
                                                                                                        eventExtension.momsParameterNames, stackEvent),
                                                                                   nodeResolver.resolveNode(eventExtension.stackExtension, null)
                        ));

                    // STACK_MCJ is passed to the message as a fixed name, because the struct
                    // carries only a flag and no resource name.
                    if (eventExtension.putsResourceStackMCJ)
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), eventExtension.stackExtension.getName(),
                                                                                                        stack.getName()),
                                                                                   InvalidConfigurationInfo.Severity.ERROR,
                                                                                   MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.extensionPutsResourceOutsidePass"), eventExtension.stackExtension.getName(), "STACK_MCJ",
                                                                                                        stackEvent),
                                                                                   nodeResolver.resolveNode(eventExtension.stackExtension, null)
                        ));
                }
        }
    }

}
