package de.dorrevia.moms.configuration.validator.stack.stackvalidator;
import de.dorrevia.moms.configuration.extension.api.ResourceNames;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionPack;
import de.dorrevia.moms.configuration.model.Parameter;
import de.dorrevia.moms.configuration.model.stack.CircularDependency;
import de.dorrevia.moms.configuration.model.stack.ExtensionPackReferenceBase;
import de.dorrevia.moms.configuration.model.stack.SortParameter;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.model.stack.StackExtension;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.stack.CollectExtensionValidator;
import de.dorrevia.moms.configuration.validator.stack.CollectPRNExtensionValidator;
import de.dorrevia.moms.configuration.validator.stack.GroupValuesSaverValidator;
import de.dorrevia.moms.configuration.validator.stack.PersistenceConfigurationInternal;
import de.dorrevia.moms.configuration.validator.stack.print.PrintDocumentExtensionValidator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Validates a {@link Stack} configuration, especially with regards to its
 * {@link StackExtension extensions}.
 */
public class StackValidator extends StackExtensionInterdependencyValidator {
    /**
     * Pairs a pack with the extension it overrides more than once, kept for the warning built
     * after resolution.
     */
    private static class ExtensionPackAndStackExtension {
        private ExtensionPack extensionPack;
        private StackExtension stackExtension;

        private ExtensionPackAndStackExtension(ExtensionPack extensionPack, StackExtension stackExtension) {
            this.extensionPack = extensionPack;
            this.stackExtension = stackExtension;
        }
    }

    // ///////////////////////////////////////////////////////
    // configuration

    /**
     * Configuration as base for extensionPacks.
     */
    private Configuration configuration;

    /**
     * ParameterValidator that may be used to check resolved parameter names.
     */
    private ParameterValidator parameterValidator;

    // ///////////////////////////////////////////////////////
    // Methods dealing with StackExtensionValidator directly

    private void checkExtensionsStackRunParametersToUpdate(ExtensionAndValidator extensionAndValidator, String stackName) {
        // Each event is checked separately. A parameter listed for several events is reported once
        // per event.
        for (int eventType : extensionAndValidator.eventsToCall) {
            List<String> parameterNames = extensionAndValidator.validator.getStackRunParametersToUpdate(eventType);

            // A null or empty list means the event updates no stack run parameters.
            if (parameterNames == null || parameterNames.size() < 1) {
                continue;
            }

            // event gets checked, stack run parameters could be examined
            for (String parameterName : parameterNames) {
                // Names must be known to the persistent stack run parameter validator, not to the
                // document parameter lookup.
                if (parameterValidator.getStackRunParameterValidator().getPersistentParameter(parameterName) == null) {
                    // parameter is not found
                    invalidConfigurationInfos
                            .add(new InvalidConfigurationInfo(
                                    MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), //$NON-NLS-1$
                                            extensionAndValidator.stackExtension.getName(), stackName),
                                    InvalidConfigurationInfo.Severity.ERROR,
                                    MessageFormat.format(Messages.getString("StackValidator.stackExtNeedsUnknownStackRunParameter"), //$NON-NLS-1$
                                            parameterName),
                                    nodeResolver.resolveNode(extensionAndValidator.stackExtension, null)));
                }
            }
        }
    }

    private void checkExtensionPersistResources(ExtensionAndValidator extensionAndValidator, Stack stack,
            PersistenceConfigurationInternal persistenceConfigurationInternal) {
        // Names from all events are gathered without removing duplicates. A name returned for two
        // events is reported twice.
        List<String> allPersistedStoredResourceNames = new ArrayList<>();
        for (int eventType : extensionAndValidator.eventsToCall) {
            List<String> resourceNames = extensionAndValidator.validator
                    .getResourceNamesOfPersistentStoredResources(eventType);

            if (resourceNames == null || resourceNames.size() == 0) {
                continue;
            }

            // event gets checked, resource names could be examined
            allPersistedStoredResourceNames.addAll(resourceNames);
        }

        // use large max length only if stack gets update-only
        int resourceNameMaxLength = (stack.getPersistenceConfiguration() == null
                || (persistenceConfigurationInternal.getPersistenceMode() == PersistenceConfigurationInternal.PersistenceMode.DEFAULT_COMPATIBILITY
                        || persistenceConfigurationInternal.getPersistenceMode() == PersistenceConfigurationInternal.PersistenceMode.DEFAULT
                        || persistenceConfigurationInternal.getPersistenceMode() == PersistenceConfigurationInternal.PersistenceMode.NO_PERSISTING_COMPATIBILITY))
                                ? 40
                                : ResourceNames.MAX_UNCOMMITTED_RESOURCE_NAME_LENGTH;

        // The limit above is 40 when the stack has no persistence configuration or its mode is
        // DEFAULT, DEFAULT_COMPATIBILITY or NO_PERSISTING_COMPATIBILITY. Every other mode gets
        // ResourceNames.MAX_UNCOMMITTED_RESOURCE_NAME_LENGTH. The mode is read only when a
        // persistence configuration exists.
        for (String resourceName : allPersistedStoredResourceNames) {

            if (resourceName.length() > resourceNameMaxLength) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), //$NON-NLS-1$
                                extensionAndValidator.stackExtension.getName(), stack.getName()),
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages.getString("StackValidator.stackExtPersistResourceNameTooLong"),
                                resourceName, Integer.valueOf(resourceNameMaxLength)),
                        nodeResolver.resolveNode(extensionAndValidator.stackExtension, null)));
            }
            // This check is separate from the length check, so one name can get both errors. The
            // prefix is rejected whatever the name's length.
            if (resourceName.startsWith("UCR__")) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), //$NON-NLS-1$
                                extensionAndValidator.stackExtension.getName(), stack.getName()),
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages.getString("StackValidator.stackExtPersistResourceNameNotAllowed"),
                                resourceName, "UCR__"),
                        nodeResolver.resolveNode(extensionAndValidator.stackExtension, null)));
            }
        }
    }

    private void checkExtensionsMomsParametersToSelect(ExtensionAndValidator extensionAndValidator, String stackName) {
        // The selected document parameters do not depend on the event. Null means there is nothing
        // to check, and an empty list yields no errors.
        List<String> documentParametersToSelect = extensionAndValidator.validator.getDocumentParametersToSelect();
        if (documentParametersToSelect == null) {
            return;
        }

        for (String parameterName : documentParametersToSelect) {
            // Each selected name must resolve through the parameter validator. Duplicates in the
            // list produce one error each.
            if (parameterValidator.getParameter(parameterName) == null) {
                // parameter is not found
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), //$NON-NLS-1$
                                extensionAndValidator.stackExtension.getName(), stackName),
                        InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
                                Messages.getString("StackValidator.stackExtNeedsUnknownDokumentParameter"), //$NON-NLS-1$
                                parameterName),
                        nodeResolver.resolveNode(extensionAndValidator.stackExtension, null)));
            }
        }
    }

    private void checkExtensionsMomsParametersToUpdate(ExtensionAndValidator extensionAndValidator, Stack stack,
            PersistenceConfigurationInternal persistenceConfiguration) {
        // A null event array skips every MOMS parameter check, including the read-only warning.
        int[] eventTypes = extensionAndValidator.eventsToCall;
        if (eventTypes == null) {
            return; // eventsToCall not known => no checks on MOMS parameters
        }

        List<String> momsParametersToUpdateOfAllEvents = new ArrayList<>();
        for (int eventType : eventTypes) {
            List<String> momsParametersToUpdate = extensionAndValidator.validator.getMomsParametersToUpdate(eventType);

            if (momsParametersToUpdate == null || momsParametersToUpdate.size() < 1) {
                // no parameters are updated
                continue;
            }

            // event gets checked, moms parameters could be examined
            if (!persistenceConfiguration.isAllowedToUpdateSplitDocuments()) {
                // stack is completely read-only
                momsParametersToUpdateOfAllEvents.addAll(momsParametersToUpdate);
            }

            // The per-parameter errors are reported even when the stack cannot update split
            // documents. The read-only case only adds the warning below.
            for (String parameterName : momsParametersToUpdate) {

                Parameter parameter = parameterValidator.getParameter(parameterName);
                // A found parameter that is system and not editable may not be written, with these
                // exemptions: KW_COLLECTFILE_ID for CollectExtensionValidator, any parameter for
                // CollectPRNExtensionValidator, KW_SPOOLER_ID for PrintDocumentExtensionValidator,
                // and KW_GROUP_DOCS, KW_GROUP_SHEETS, KW_GROUP_POS and KW_GROUP_ID for
                // GroupValuesSaverValidator. The exemptions compare the exact runtime class name,
                // so a subclass of those validators is not exempt.
                if (parameter == null) {
                    // parameter is not found
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), //$NON-NLS-1$
                                    extensionAndValidator.stackExtension.getName(), stack.getName()),
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(
                                    Messages.getString("StackValidator.stackExtNeedsUnknownDokumentParameter"), //$NON-NLS-1$
                                    parameterName),
                            nodeResolver.resolveNode(extensionAndValidator.stackExtension, null)));
                } else {
                    // parameter is found
                    if (parameter.getSystem() && !parameter.isEditable() && 
                            !(
                                parameter.getName().equals("KW_COLLECTFILE_ID") && 
                                extensionAndValidator.validator.getClass().getName().equals(CollectExtensionValidator.class.getName())
                            ) && !extensionAndValidator.validator.getClass().getName().equals(CollectPRNExtensionValidator.class.getName()) &&
                                
                            !(parameter.getName().equals("KW_SPOOLER_ID") && 
                                extensionAndValidator.validator.getClass().getName().equals(PrintDocumentExtensionValidator.class.getName())
                            ) && 
                                
                            !((parameter.getName().equals("KW_GROUP_DOCS")  
                                    || parameter.getName().equals("KW_GROUP_SHEETS")  
                                    || parameter.getName().equals("KW_GROUP_POS") 
                                    || parameter.getName().equals("KW_GROUP_ID")) && 
                                    extensionAndValidator.validator.getClass().getName().equals(GroupValuesSaverValidator.class.getName())
                            )                                
                                
                        ) {
                        // a readonly system Parameter is written
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), //$NON-NLS-1$
                                        extensionAndValidator.stackExtension.getName(), stack.getName()),
                                InvalidConfigurationInfo.Severity.ERROR,
                                MessageFormat.format(
                                        Messages.getString("StackValidator.stackExtWritesReadonlyMomsParameter"), //$NON-NLS-1$
                                        parameterName),
                                nodeResolver.resolveNode(extensionAndValidator.stackExtension, null)));
                    }
                    // This runs whether or not the read-only error above fired, so one parameter
                    // can produce both errors.
                    if (isSortParameter(parameterName, stack)) {
                        // a Sort Parameter is written
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), //$NON-NLS-1$
                                        extensionAndValidator.stackExtension.getName(), stack.getName()),
                                InvalidConfigurationInfo.Severity.ERROR,
                                MessageFormat.format(
                                        Messages.getString("StackValidator.stackExtWritesSortParameter"), //$NON-NLS-1$
                                        parameterName),
                                nodeResolver.resolveNode(extensionAndValidator.stackExtension, null)));
                    }
                }
            }
        }
        // All parameters from all events go into a single warning. The list is formatted through
        // its toString, e.g. "[KW_A, KW_B]", and duplicates across events stay in it.
        if (momsParametersToUpdateOfAllEvents.size() > 0) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    // The MOMS Parameter is never written
                    MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), //$NON-NLS-1$
                            extensionAndValidator.stackExtension.getName(), stack.getName()),
                    InvalidConfigurationInfo.Severity.WARNING, MessageFormat.format(
                            Messages.getString("StackValidator.stackExtWritesMomsParamButStackIsReadonly"), //$NON-NLS-1$
                            momsParametersToUpdateOfAllEvents),
                    nodeResolver.resolveNode(extensionAndValidator.stackExtension, null)));
        }
    }

    private void checkExtensionsGroupingSortParameters(ExtensionAndValidator extensionAndValidator, Stack stack) {
        // These names must be sort parameters of this stack. A null list skips the check.
        List<String> sortParameters = extensionAndValidator.validator.getGroupChangeCausingSortParameterNames();
        if (sortParameters == null) {
            return; // no checks needed
        }

        for (String parameterName : sortParameters) {
            if (!isSortParameter(parameterName, stack)) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), //$NON-NLS-1$
                                extensionAndValidator.stackExtension.getName(), stack.getName()),
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages.getString("StackValidator.stackExtNeedsUnknownSortParameter"),
                                parameterName),
                        nodeResolver.resolveNode(extensionAndValidator.stackExtension, null)));
            }
        }
    }

    /**
     * Linear scan by exact, case-sensitive name. A stack without sort parameters always yields
     * false.
     */
    private boolean isSortParameter(String parameterName, Stack stack) {
        for (SortParameter sortParameter : stack.getSortParameters()) {
            if (sortParameter.getName().equals(parameterName)) {
                return true;
            }
        }
        return false;
    }

    // ///////////////////////////////////////////////////////
    // resolving extension packs

    /**
     * Returns the stack extensions of the given stack, resolved against the
     * extension packs of the configuration.
     *
     * Problems found while resolving are added to
     * {@code invalidConfigurationInfos} for this stack.
     */
    private List<StackExtension> getStackExtensionsFromConfiguration(Stack stack) {
        // These lists are filled by the listener during resolution and turned into messages
        // afterwards.
        final List<ExtensionPackReferenceBase> unresolvedExtensionPackReferences = new ArrayList<>();
        final List<StackExtension> unresolvedExtensionOverrides = new ArrayList<>();
        final List<StackExtension> overrideExtensionNameCollisions = new ArrayList<>();
        final List<ExtensionPackAndStackExtension> multipleOverrides = new ArrayList<>();
        final List<CircularDependency> circularDependencies = new ArrayList<>();

        Stack.ExtensionPackResolverListener extensionPackResolverListener = new Stack.ExtensionPackResolverListener() {

            @Override
            public void addUnresolvedExtensionPack(ExtensionPackReferenceBase extensionPackReference) {
                unresolvedExtensionPackReferences.add(extensionPackReference);
            }

            @Override
            public void setExtensionPackForExtension(StackExtension stackExtension, ExtensionPack extensionPack) {
                // This writes into the inherited stackExtensionPackMap rather than a local list,
                // so the extension-to-pack mapping outlives this call.
                stackExtensionPackMap.put(stackExtension, extensionPack);
            }

            @Override
            public void addUnresolvedExtensionOverride(StackExtension stackExtension) {
                unresolvedExtensionOverrides.add(stackExtension);
            }

            @Override
            public void addMultipleOverrides(ExtensionPack extensionPack, StackExtension stackExtensionOfReference) {
                multipleOverrides.add(new ExtensionPackAndStackExtension(extensionPack, stackExtensionOfReference));
            }

            @Override
            public void addExtensionOverrideNameCollision(StackExtension stackExtension) {
                overrideExtensionNameCollisions.add(stackExtension);
            }

            @Override
            public void addCircularDependency(ExtensionPack extensionPack, String dependencyChain) {
                circularDependencies.add(new CircularDependency(extensionPack, dependencyChain));

            }
        };
        // The collecting lists are read only after this returns, so only callbacks made during
        // resolution are reported. They are reported grouped by kind, not in callback order.
        List<StackExtension> stackExtensions = stack.getStackExtensions(configuration.getExtensionPacks(),
                extensionPackResolverListener);

        // An empty result is an error, but resolution problems are still reported below and the
        // empty list is still returned.
        if (stackExtensions.size() == 0) {
            // stack without extensions
            invalidConfigurationInfos
                    .add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), // //$NON-NLS-1$
                            InvalidConfigurationInfo.Severity.ERROR, Messages
                                    .getString("StackValidator.stackContainsNoExtensions"),
                            nodeResolver.resolveNode(stack, null)));
        }
        if (unresolvedExtensionPackReferences.size() > 0) {
            for (ExtensionPackReferenceBase extensionPackReference : unresolvedExtensionPackReferences) {
                // A null or empty pack name is reported as not set. Any other unresolved reference
                // is reported as not found. Both point at the extensionPackName attribute.
                if (extensionPackReference.getExtensionPackName() == null
                        || extensionPackReference.getExtensionPackName().length() < 1) {
                    // extension pack name not set
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), // //$NON-NLS-1$
                            InvalidConfigurationInfo.Severity.ERROR,
                            Messages.getString("StackValidator.extensionPackNameNotSet"), // //$NON-NLS-1$
                            nodeResolver.resolveNode(extensionPackReference, "extensionPackName"))); // //$NON-NLS-1$
                } else {
                    // extension pack not found in configuration
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), // //$NON-NLS-1$
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("StackValidator.extensionPackNotFound"), // //$NON-NLS-1$
                                    extensionPackReference.getExtensionPackName()),
                            nodeResolver.resolveNode(extensionPackReference, "extensionPackName"))); // //$NON-NLS-1$
                }
            }
        }

        if (unresolvedExtensionOverrides.size() > 0) {
            for (StackExtension stackExtension : unresolvedExtensionOverrides) {
                // The name is read through _getName(). A null or empty value is reported as not
                // set, anything else as an override without a matching extension.
                if (stackExtension._getName() == null || stackExtension._getName().length() <= 0) {
                    // extension name not set
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), // //$NON-NLS-1$
                            InvalidConfigurationInfo.Severity.ERROR,
                            Messages.getString("StackValidator.extensionNameNotSet"), // //$NON-NLS-1$
                            nodeResolver.resolveNode(stackExtension, "name"))); // //$NON-NLS-1$
                } else {
                    // extension not found in configuration
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), // //$NON-NLS-1$
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("StackValidator.extensionOverrideByNameNotFound"), // //$NON-NLS-1$
                                    stackExtension.getClassName(), stackExtension._getName()),
                            nodeResolver.resolveNode(stackExtension, "name"))); // //$NON-NLS-1$
                }
            }
        }

        if (overrideExtensionNameCollisions.size() > 0) {
            for (StackExtension stackExtension : overrideExtensionNameCollisions) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), // //$NON-NLS-1$
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages.getString("StackValidator.extensionOverrideNameCollision"), // //$NON-NLS-1$
                                stackExtension._getName()),
                        nodeResolver.resolveNode(stackExtension, "name"))); // //$NON-NLS-1$
            }
        }
        // Multiple overrides are only a warning. Every other resolution problem here is an error.
        if (multipleOverrides.size() > 0) {
            for (ExtensionPackAndStackExtension item : multipleOverrides) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), // //$NON-NLS-1$
                        InvalidConfigurationInfo.Severity.WARNING,
                        MessageFormat.format(Messages.getString("StackValidator.extensionOverrideMultipleExtensions"), // //$NON-NLS-1$
                                item.stackExtension._getName(), item.extensionPack.getName()),
                        nodeResolver.resolveNode(item.stackExtension, "name"))); // //$NON-NLS-1$
            }
        }
        if (circularDependencies.size() > 0) {
            for (CircularDependency circularDependency : circularDependencies) {
                // Circular dependencies point at the extension pack's node, not the stack's.
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), // //$NON-NLS-1$
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages.getString("StackValidator.extensionPackWithCircularDependency"), // //$NON-NLS-1$
                                circularDependency.getExtensionPack().getName(), circularDependency.getDependencyChain()),
                        nodeResolver.resolveNode(circularDependency.getExtensionPack(), null)));

            }

        }

        return stackExtensions;
    }

}
