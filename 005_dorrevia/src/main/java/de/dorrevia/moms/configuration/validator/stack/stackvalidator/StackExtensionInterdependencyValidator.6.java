package de.dorrevia.moms.configuration.validator.stack.stackvalidator;

import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.model.stack.PassedRuntimeParameter;
import de.dorrevia.moms.configuration.model.stack.ReprintStackName;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.stack.RequestedResourceType;
import de.dorrevia.moms.configuration.validator.stack.ResourceType;
import de.dorrevia.moms.configuration.validator.stack.StackRuntimeParameterNames;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Checks that the resources and parameters an extension needs are provided at each stack event,
 * and that a stack's MCJ resource is stored in an earlier pass before it is needed.
 * It also pairs reprint stacks with their original stacks.
 */
class StackExtensionInterdependencyValidator {

    /**
     * One pass of a stack, holding its extensions in order. The list starts empty.
     */
    protected static class Pass {
        protected boolean runParallel;
        protected List<ExtensionResources> extensions;

        protected Pass(boolean runParallel) {
            this.runParallel = runParallel;
            this.extensions = new ArrayList<>();
        }
    }

    /** contexts with general information about the stack, its passes, groups, extensions and events */
    protected List<StackValidatorExtensionContext> stackValidatorExtensionContexts = new ArrayList<>();

    /** collected warnings and errors of found issues */
    protected List<InvalidConfigurationInfo> invalidConfigurationInfos;

    /**
     * Resolves the configuration node that each reported issue points to.
     */
    protected NodeResolver nodeResolver;

    private void validateRequiredExtensionEventResources(ExtensionResources extensionResources, RequestedResourceType resourceType,
                                                         StackEvent eventType, Stack reprintStackOriginalStack, Stack stack) {
        List<String> requiredResources = new ArrayList<>();
        Set<String> availableResources = new HashSet<>();
        List<String> requestedResources;

        // check whether event should be called for this extension to avoid warnings for events that will not be called anyway
        boolean callExtensionAtEvent = extensionResources.eventsToCall.contains(eventType);

        // The group name must be set before the requested names are queried below, so that the
        // answer for a group event refers to that group.
        if (eventType.isGroupEvent()) {
            extensionResources.validator.setGroupName(eventType.getGroupName());
        }
        switch (resourceType) {
            case PARAMETERS:
                // When the extension is not called at this event the list stays null. Nothing is
                // then required and no error is raised.
                requestedResources = callExtensionAtEvent ? extensionResources.validator.getParameterNamesOfRequestedParameters(eventType.getEventType()) : null;
                if (requestedResources != null) {
                    for (String resourceName : requestedResources) {
                        // don't add parameter that are provided by the stack in which the extension is used on
                        if (!StackRuntimeParameterNames.STACK_RUNTIME_PARAMETER_NAMES.contains(resourceName)) {
                            // Only non-optional runtime parameters of the stack satisfy a request.
                            // An optional one must still be provided by another extension.
                            if (!doesStackContainRuntimeParameter(resourceName, stack)) {
                                requiredResources.add(resourceName);
                            }
                        }
                    }
                    // At this event, "available" covers what is available to the extension as well
                    // as what it puts itself.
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
                    // For RESOURCES, persistent and transient resources count together. A name
                    // present in either set satisfies the request.
                    copyResources(availableResources, eventType, getAvailableResources(ResourceType.PERSISTENT_RESOURCES, extensionResources));
                    copyResources(availableResources, eventType, getPutResources(ResourceType.PERSISTENT_RESOURCES, extensionResources));
                    copyResources(availableResources, eventType, getAvailableResources(ResourceType.TRANSIENT_RESOURCES, extensionResources));
                    copyResources(availableResources, eventType, getPutResources(ResourceType.TRANSIENT_RESOURCES, extensionResources));
                }
                break;
            default:
                break;
        }
        // A name requested twice is reported once for each time it appears in the list.
        for (String requiredResource : requiredResources) {
            if (!availableResources.contains(requiredResource)) {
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
                // Besides the error message, the missing name is kept on the extension under the
                // event it was missing at.
                addMissingResourcesToExtension(resourceType, eventType, requiredResource, extensionResources);
            }
        }
    }

    /**
     * A null map or a missing entry for the event adds nothing, and the set is left as it was.
     */
    private void copyResources(Set<String> resources, StackEvent eventType, Map<StackEvent, Set<String>> eventResources) {
        if (eventResources != null) {
            Set<String> resourcesForEvent = eventResources.get(eventType);
            if (resourcesForEvent != null) {
                resources.addAll(resourcesForEvent);
            }
        }
    }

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

    private String getMessageStringForResourceType(RequestedResourceType resourceType) {
        switch (resourceType) {
            case PARAMETERS:
                return Messages.getString("StackValidator.requiredParameterNotAvailable");
            case RESOURCES:
                return Messages.getString("StackValidator.requiredResourceNotAvailable");
            // USER_DATA falls under the default branch. Missing resources of a reprint stack do
            // not reach this method.
            default:
                return Messages.getString("StackValidator.requiredUserDataNotAvailable");
        }
    }

    /**
     * Names are matched exactly by equals, and the first non-optional match wins.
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

    protected void validateExtensionInterdependencies(StackValidatorExtensionContext stackValidatorExtensionContext,
                                                      StackValidatorExtensionContext resourcesOfReprintOrigialStack, boolean isReprintStack) {
        copyResources(stackValidatorExtensionContext, resourcesOfReprintOrigialStack);

        List<InvalidConfigurationInfo> invalidConfigurationInfosBackup = null;
        // The copy taken here already holds the no-original-stack warning added by the caller, so
        // only the resource errors from the next check are lost. addMissingResourcesToExtension
        // still records those resources on the extensions while the messages are discarded.
        if (isReprintStack && resourcesOfReprintOrigialStack == null) {
            // if no original stack was found for the reprint stack, the infos about missing resources are discarded:
            // the list is saved here and restored after validateRequiredResources()
            invalidConfigurationInfosBackup = new ArrayList<>(this.invalidConfigurationInfos);
            this.invalidConfigurationInfos = new ArrayList<>();
        }

        // The original stack is passed only when one was found, which selects the reprint-specific
        // message for missing resources. In every other case null gives the generic message.
        validateRequiredResources(stackValidatorExtensionContext, RequestedResourceType.RESOURCES,
                (isReprintStack && resourcesOfReprintOrigialStack != null) ? resourcesOfReprintOrigialStack.stack : null);

        if (invalidConfigurationInfosBackup != null) {
            // This restore has to run before the PARAMETERS and USER_DATA checks, or their errors
            // would be discarded along with the resource errors.
            this.invalidConfigurationInfos = invalidConfigurationInfosBackup;
        }

        validateRequiredResources(stackValidatorExtensionContext, RequestedResourceType.PARAMETERS, null);

        validateRequiredResources(stackValidatorExtensionContext, RequestedResourceType.USER_DATA, null);

        // Persist-control-job stacks skip the MCJ-across-passes check.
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
        List<String> extensionNames = new ArrayList<>();
        boolean stackMcjPutOnlyInPreviousPass = false;
        // check the pass pre-event cycle (pass calculations)
        for (List<ExtensionResources> extensionResources : stackValidatorExtensionContext.passesCas) {
            // The flag is ORed over all pass-calculation groups. The extension names collected
            // here are cleared before the first pass and are never reported.
            stackMcjPutOnlyInPreviousPass |= checkExtensionPutStackMcj(Arrays.asList(new StackEvent[]{StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS}),
                    extensionResources, extensionNames);
        }
        // check the pass event cycles (pass 1, pass 2, ...)
        int passNo = 0;
        for (Pass pass : stackValidatorExtensionContext.passes) {
            passNo++;
            extensionNames.clear();
            // This pass's requests are checked against the flag from earlier passes only. The flag
            // is updated after the check, so a transient put never flags a request in its own
            // pass.
            boolean stackMcjPutOnlyInCurrentPass = checkExtensionPutStackMcj(stackValidatorExtensionContext.getEventsWithGroups(StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START, StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END, StackEvent.EVENT_TYPE_END), pass.extensions, extensionNames);
            // passNo starts at 1, and that number appears in the message.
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
                // Once set, the flag stays set for every later pass and for the final end event,
                // because nothing resets it.
                stackMcjPutOnlyInPreviousPass = true;
            }
        }

        // check the final end-event
        extensionNames.clear();
        // The returned flag is ignored here because no pass follows the final end event.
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

    private boolean checkExtensionPutStackMcj(List<StackEvent> stackEvents, List<ExtensionResources> extensionResourcesList, List<String> extensionNames) {
        // The result depends on order. A persistent put clears the flag and a transient put sets
        // it, so the last matching extension and event decide the result. Within one event the
        // transient check runs second, so putting STACK_MCJ both ways at that event counts as
        // transient.
        boolean stackMcjPutOnlyInCurrentPass = false;
        // iterate all extensions
        for (ExtensionResources extensionResources : extensionResourcesList) {
            // iterate all relevant events
            for (StackEvent eventType : stackEvents) {
                boolean callExtensionAtEvent = extensionResources.eventsToCall.contains(eventType);
                if (!callExtensionAtEvent) {
                    continue;
                }
                List<String> requiredResources = extensionResources.validator.getResourceNamesOfRequestedResources(eventType.getEventType());
                if (requiredResources != null) {
                    // A request for either STACK_MCJ or PREV_OR_CURR_STACK_MCJ counts. An
                    // extension asking at several events is listed once per event.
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
                // The reprint stack is still validated, but its missing-resource errors are
                // suppressed because no original stack can supply them.
                validateExtensionInterdependencies(stackValidatorExtensionContext, null, true);
            } else {
                // every found original stack for this reprint stack is checked
                for (StackValidatorExtensionContext resourcesOfReprintOriginalStacksToValidate : resourcesOfReprintOriginalStacksList) {
                    // Each original stack triggers a full validation. Parameter, user-data and MCJ
                    // errors of the reprint stack are therefore added once per original stack
                    // found.
                    validateExtensionInterdependencies(stackValidatorExtensionContext, resourcesOfReprintOriginalStacksToValidate, true);
                }
            }
        } else {
            validateExtensionInterdependencies(stackValidatorExtensionContext, null, false);
        }
    }

    private List<StackValidatorExtensionContext> findOriginalStacksForReprintStack(String reprintStackName) {
        List<StackValidatorExtensionContext> resourcesOfOriginalStacks = new ArrayList<>();
        for (StackValidatorExtensionContext contextsOfStack : this.stackValidatorExtensionContexts) {
            Stack stack = contextsOfStack.stack;
            // Reprint stacks and stacks without reprint names can never be an original stack.
            if (stack.isReprintStack() || stack.getReprintStackNames() == null) {
                continue;
            }
            for (int j = 0; j < stack.getReprintStackNames().size(); j++) {
                // A stack that lists the same reprint name twice is added twice, and is then
                // validated twice.
                if (((ReprintStackName) stack.getReprintStackNames().get(j)).getName().equals(reprintStackName)) {
                    resourcesOfOriginalStacks.add(contextsOfStack);
                }
            }
        }
        return resourcesOfOriginalStacks;
    }
}
