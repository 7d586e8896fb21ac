/*
 * Replays the event sequence of a named stack and reports through a Callback, for each event and
 * each extension called at it, which resources it provides, has available, requests and misses.
 * run looks up the StackValidatorExtensionContext built by a StackValidator and walks a fixed
 * order: the extensions before passes, the additional-sheets event on each passesCas list, then
 * each pass's events with group starts in list order and group ends in reverse, and finally the
 * extensions after passes. Resource names come from the maps stored in each ExtensionResources,
 * except requested names, which are asked of the extension's validator during the replay.
 */
package de.dorrevia.moms.configuration.validator.stack.stackvalidator;

import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.model.stack.StackExtension;
import de.dorrevia.moms.configuration.validator.stack.RequestedResourceType;
import de.dorrevia.moms.configuration.validator.stack.ResourceType;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Use case: Gibt an jedem Event an, welche Resources geliefert und welche erwartet werden
 *
 */
public class StackSampleEventSequenzer {

    /**
     * Callback calls arrive as setExtensionOrder, then setPersistEvent if the context has one,
     * then per event nextEvent followed, for each extension that handles it, by nextExtension and
     * the resource setters; nextPass precedes each pass's events.
     */
    public void run(StackValidator stackValidator,
                    String stackName,
                    Callback callback) throws IllegalArgumentException {

        StackValidatorExtensionContext stackValidatorExtensionContext = findStackValidatorExtensionContext(stackValidator, stackName);
        callback.setExtensionOrder(stackValidatorExtensionContext.getStackExtensionSequenceList());
        // setPersistEvent is not called at all when the Optional is empty.
        stackValidatorExtensionContext.getPersistEvent().ifPresent(callback::setPersistEvent);
        // Step 1: EVENT_TYPE_BEFORE_DOCUMENT_SELECT on particular event list
        List<String> groupNames = stackValidatorExtensionContext.getGroupNames();
        performEvent(stackValidatorExtensionContext.extensionsBeforePasses, callback,
                StackEvent.EVENT_TYPE_BEFORE_DOCUMENT_SELECT);
        // Step 2: EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS on particular event list

        for (List<ExtensionResources> extensionResources : stackValidatorExtensionContext.passesCas) {
            // nextEvent is sent once per passesCas list, so the additional-sheets event appears
            // several times when there are several lists, even for an empty list.
            performEvent(extensionResources, callback,
                    StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS);
        }
            // Step 3: perform normal events for each pass
            for (StackExtensionInterdependencyValidator.Pass pass : stackValidatorExtensionContext.passes) {
                callback.nextPass(pass.runParallel);
                performEvent(pass.extensions, callback, StackEvent.EVENT_TYPE_START);
                performEvent(pass.extensions, callback, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START);
                // Group events are built here from the context's group names; an extension
                // receives one only if its eventsToCall holds an equal event.
                for (String groupName : groupNames) {
                    // 7: group start event
                    performEvent(pass.extensions, callback, new StackEvent(7, groupName));
                }
                performEvent(pass.extensions, callback, StackEvent.EVENT_TYPE_DOCUMENT);
                // Example: groups [A, B] give group starts A, B before the document event and
                // group ends B, A after it, so the groups nest.
                for (int i = groupNames.size() - 1; i >= 0; i--) {
                    // 8: group end event, groups are closed in reverse order
                    String groupName = groupNames.get(i);
                    performEvent(pass.extensions, callback, new StackEvent(8, groupName));
                }
                performEvent(pass.extensions, callback, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END);
                performEvent(pass.extensions, callback, StackEvent.EVENT_TYPE_END);
            }
            // Step 4:  EVENT_TYPE_FINAL_END on particular event list
            performEvent(stackValidatorExtensionContext.extensionsAfterPasses, callback,
                    StackEvent.EVENT_TYPE_FINAL_END);
    }

    /**
     * Stack names match ignoring case, and the first matching context wins; with no match an
     * IllegalArgumentException is thrown.
     */
    private StackValidatorExtensionContext findStackValidatorExtensionContext(StackValidator stackValidator, String stackName) {
        for (StackValidatorExtensionContext stackValidatorExtensionContext : stackValidator.stackValidatorExtensionContexts) {
            if (stackValidatorExtensionContext.stack.getName().equalsIgnoreCase(stackName)) {
                return stackValidatorExtensionContext;
            }
        }
        throw new IllegalArgumentException("Stack " + stackName + " not found.");
    }

    /**
     * nextEvent is sent even when no extension in the list handles the event, so the callback sees
     * every step; extensions are reported in list order.
     */
    private void performEvent(
            List<ExtensionResources> extensions,
            Callback callback,
            StackEvent eventType) {

        callback.nextEvent(eventType);
        for (ExtensionResources extension : extensions) {
            // Membership uses the set's contains, so a group event built in run matches only if it
            // equals the one ExtensionResources built for that group name.
            if (extension.eventsToCall.contains(eventType)) {
                callback.nextExtension(extension.stackExtension, extension.validator);
                setResources(extension, callback, eventType);
            }
        }
    }

    /**
     * Provided names go out per ResourceType first; then, for each RequestedResourceType, the
     * available, requested and missing sets follow in that order.
     */
    private void setResources(ExtensionResources extensionResources, Callback callback, StackEvent eventType) {
        for (ResourceType resourceType : ResourceType.values()) {
            setProvidedResources(extensionResources, callback, resourceType, eventType);
        }
        for (RequestedResourceType resourceType : RequestedResourceType.values()) {
            setAvailableResources(extensionResources, callback, resourceType, eventType);
            setRequestedResources(extensionResources, callback, resourceType, eventType);
            setMissingResources(extensionResources, callback, resourceType, eventType);
        }
    }

    private void setAvailableResources(ExtensionResources extensionResources, Callback callback, RequestedResourceType resourceType, StackEvent eventType) {

        Set<String> resourceNames = null;
        switch (resourceType) {
            case PARAMETERS:
                resourceNames = extensionResources.avalableParameters.get(eventType);
                break;
            case RESOURCES:
                resourceNames = extensionResources.availablePersistentResources.get(eventType);
                // RESOURCES merges persistent and transient names, and a new set is built only
                // when both exist, so the stored sets stay unchanged. Example: persistent {A} and
                // transient {B} give {A, B}; with no persistent entry the transient set itself is
                // passed.
                Set<String> _resourceNames = extensionResources.availableTransientResources.get(eventType);
                if (resourceNames == null) {
                    resourceNames = _resourceNames;
                } else if (_resourceNames != null) {
                    Set<String> __resourceNames = new HashSet<>(resourceNames);
                    __resourceNames.addAll(_resourceNames);
                    resourceNames = __resourceNames;
                }
                break;
            case USER_DATA:
                resourceNames = extensionResources.availableUserData.get(eventType);
                break;
        }
        callback.setAvailableResources(resourceType,
                resourceNames == null ? Collections.<String>emptySet() : resourceNames);
    }

    private void setProvidedResources(ExtensionResources extensionResources, Callback callback, ResourceType resourceType, StackEvent eventType) {

        Set<String> resourceNames = null;
        switch (resourceType) {
            case PARAMETERS:
                resourceNames = extensionResources.putParameters.get(eventType);
                break;
            case PERSISTENT_RESOURCES:
                resourceNames = extensionResources.putPersistentResources.get(eventType);
                break;
            case TRANSIENT_RESOURCES:
                resourceNames = extensionResources.putTransientResources.get(eventType);
                break;
            case USER_DATA:
                resourceNames = extensionResources.putUserData.get(eventType);
                break;
        }
        // A null entry becomes an empty set; a found set is the stored one itself, not a copy.
        callback.setProvidedResources(resourceType,
                resourceNames == null ? Collections.<String>emptySet() : resourceNames);
    }

    private void setRequestedResources(ExtensionResources extensionResources, Callback callback, RequestedResourceType resourceType, StackEvent eventType) {

        List<String> resourceNames = null;
        // The validator's queries take only the integer type, so the group name is set first; this
        // changes the validator's state for later calls too.
        if (eventType.isGroupEvent()) {
            extensionResources.validator.setGroupName(eventType.getGroupName());
        }
        switch (resourceType) {
            case PARAMETERS:
                resourceNames = extensionResources.validator.getParameterNamesOfRequestedParameters(eventType.getEventType());
                break;
            case RESOURCES:
                resourceNames = extensionResources.validator.getResourceNamesOfRequestedResources(eventType.getEventType());
                break;
            case USER_DATA:
                resourceNames = extensionResources.validator.getKeyNamesOfRequestedUserData(eventType.getEventType());
                break;
        }
        // The list is copied into a HashSet, so duplicate names collapse and the callback gets a
        // set separate from the validator's list.
        callback.setRequestedResources(resourceType,
                resourceNames == null ? Collections.<String>emptySet() : new HashSet<>(resourceNames));
    }

    private void setMissingResources(ExtensionResources extensionResources, Callback callback, RequestedResourceType resourceType, StackEvent eventType) {

        Set<String> resourceNames = null;
        switch (resourceType) {
            case PARAMETERS:
                resourceNames = extensionResources.missingParameters.get(eventType);
                break;
            case RESOURCES:
                resourceNames = extensionResources.missingResources.get(eventType);
                break;
            case USER_DATA:
                resourceNames = extensionResources.missingUserData.get(eventType);
                break;
        }
        // A null entry becomes an empty set, so the callback never receives null here.
        callback.setMissingResources(resourceType,
                resourceNames == null ? Collections.<String>emptySet() : resourceNames);
    }




    /**
     * The set methods describe the extension most recently passed to nextExtension, for the event
     * most recently passed to nextEvent.
     */
    public interface Callback {
        void nextPass(boolean runParallel);
        void nextEvent(StackEvent eventType);
        void nextExtension(StackExtension stackExtension, StackExtensionConfigurationValidator validator);
        void setAvailableResources(RequestedResourceType resourceType, Set<String> resourceNames);
        void setProvidedResources(ResourceType resourceType, Set<String> resourceNames);
        void setRequestedResources(RequestedResourceType resourceType, Set<String> resourceNames);
        void setMissingResources(RequestedResourceType resourceType, Set<String> resourceNames);

        void setExtensionOrder(List<StackExtension> extensionOrder);

        void setPersistEvent(PersistEvent persistEvent);
    }
}
