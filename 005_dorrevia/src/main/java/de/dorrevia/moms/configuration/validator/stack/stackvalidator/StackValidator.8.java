package de.dorrevia.moms.configuration.validator.stack.stackvalidator;
import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.Parameter;
import de.dorrevia.moms.configuration.model.stack.NewPass;
import de.dorrevia.moms.configuration.model.stack.Persist;
import de.dorrevia.moms.configuration.model.stack.ReprintStackName;
import de.dorrevia.moms.configuration.model.stack.SortParameter;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.model.stack.StackBase;
import de.dorrevia.moms.configuration.model.stack.StackExtension;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo.Severity;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.stack.PersistenceConfigurationInternal;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Validates stacks and reprint stacks. Findings go to invalidConfigurationInfos, and one extension
 * context per validated stack is kept for the interdependency checks.
 */
public class StackValidator extends StackExtensionInterdependencyValidator
{
    private Configuration configuration;

    private ParameterValidator parameterValidator;

    /**
     * Holds the Persist element of a stack and the first extension configured after it.
     */
    private static class ExtensionAndPersist
    {
        private StackExtension stackExtension;

        private StackExtensionConfigurationValidator validator;

        private Persist persist;

        private List<StackExtension> extensionsWithUnknownEvents;

        private boolean extensionToStoreBeforeExists;

        private Set<StackEvent> eventsOfExtensionToStoreBefore = Collections.emptySet();

        private boolean extensionToStoreBeforeRunsInLastPass;

        private Map<StackEvent, List<StackExtension>> eventsOfAllExtensionsAfterExtensionStoreBefore = new HashMap<>();

        public ExtensionAndPersist(StackExtension stackExtension, Persist persist)
        {
            this.stackExtension = stackExtension;
            this.persist = persist;
        }
    }

    /**
     * Validates a non reprint stack
     *
     * @param stack Stack to be validated
     * @return List of Validators which were created for the extensions in the stack
     * @throws IllegalArgumentException If a reprint stack was passed
     */
    public List<StackExtensionConfigurationValidator> validateNonReprintStack(Stack stack) throws IllegalArgumentException
    {
        if (stack.isReprintStack())
            throw new IllegalArgumentException(
                    "Validating reprint stack is not supported by this method because resources of the original stack are unknown.");

        // The cast selects the Configuration overload, since a bare null would be ambiguous. With
        // no configuration, no original stack is looked up.
        return this.validateStackOrReprintStack(stack, (Configuration)null);
    }

    /**
     * Validates a stack or a reprint stack
     *
     * @param stack         Stack or reprint stack to be validated
     * @param configuration Configuration used to find the original stack of a reprint stack, may be null
     * @return List of Validators which were created for the extensions in the stack
     */
    public List<StackExtensionConfigurationValidator> validateStackOrReprintStack(Stack stack, Configuration configuration)
    {
        Stack reprintStackOriginalStack = null;
        // Without a configuration, a reprint stack is validated alone, without its original.
        if (stack.isReprintStack() && configuration != null)
        {
            reprintStackOriginalStack = this.findFirstOriginalStackForReprintStack(stack.getName(), configuration);
        }

        return this.validateStackOrReprintStack(stack, reprintStackOriginalStack);
    }

    /**
     * Validates a stack or a reprint stack
     *
     * @param stack                  Stack or reprint stack to be validated
     * @param reprintOriginalStack original stack for reprint stack, validated first if not null
     * @return List of Validators which were created for the extensions in the stack
     */
    public List<StackExtensionConfigurationValidator> validateStackOrReprintStack(Stack stack, Stack reprintOriginalStack)
    {
        // The original is validated first, so its context and findings come before those of the
        // reprint stack. That call runs its own interdependency check and never recurses, because
        // it passes no configuration.
        if (stack.isReprintStack() && reprintOriginalStack != null)
        {
            this.validateNonReprintStack(reprintOriginalStack);
        }

        List<StackExtensionConfigurationValidator> validators = this._validateStack(stack);

        // Only the first context with an equal, case-sensitive name is checked. Contexts
        // accumulate across calls, so a stack validated twice is checked against the context added
        // first.
        for(StackValidatorExtensionContext stackValidatorExtensionContext : this.stackValidatorExtensionContexts)
        {
            if(stackValidatorExtensionContext.stack.getName().equals(stack.getName()))
            {
                this.validateExtensionInterdependencies(stackValidatorExtensionContext);
                break;
            }
        }

        return validators;
    }

    /**
     * Returns the first non-reprint stack whose reprint stack names contain the name exactly,
     * compared case-sensitively, or null if none does.
     */
    private Stack findFirstOriginalStackForReprintStack(String name, Configuration configuration)
    {
        for(Stack stack : configuration.getStacks())
        {
            // Find original stack for a reprint stack
            if (!stack.isReprintStack() && stack.getReprintStackNames() != null && stack.getReprintStackNames().size() >= 1)
            {
                for (ReprintStackName reprintStackName : stack.getReprintStackNames())
                {
                    if (name.equals(reprintStackName.getName()))
                    {
                        return stack;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Every sort parameter must name a known parameter, and that parameter must be indexed. A null
     * sort list means nothing to check.
     */
    private void checkSortParameters(Stack stack)
    {
        if (stack.getSortParameters() == null)
        {
            return;
        }

        for (SortParameter sortParameter : stack.getSortParameters())
        {
            Parameter parameter = this.parameterValidator.getParameter(sortParameter.getName());
            if (parameter == null)
            {
                this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()),
                        Severity.ERROR, Messages.getString("StackValidator.invalidSortParameterName"),
                        nodeResolver.resolveNode(sortParameter, "name")));
            } else if (!parameter.getIndexed())
            {
                this.invalidConfigurationInfos.add(
                        new InvalidConfigurationInfo(
                                MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()),
                                Severity.ERROR,
                                MessageFormat.format(Messages.getString("StackValidator.sortParameterNotIndexed"),
                                                     parameter.getName()),
                                nodeResolver.resolveNode(sortParameter, "name")));
            }
        }
    }

    /**
     * Names are compared case-insensitively by upper-casing with the default locale. The
     * 40-character limit is measured on the upper-cased name, and messages show that upper-cased
     * form. A null or empty name gets the empty-name error.
     */
    private void checkUniqueStackNames(List<? extends StackBase> stacks)
    {
        Set<String> names = new HashSet<>();
        for (StackBase stack : stacks)
        {
            String name = (stack.getName() == null) ? null : stack.getName().toUpperCase();
            if (name != null && !name.equals(""))
            {
                if (name.length() <= 40)
                {
                    // A duplicate points at itself and at the first stack in the configuration
                    // with that upper-cased name. The names are looked up in the configuration,
                    // not in the list passed in.
                    if (names.contains(name))
                    {
                        this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                null,
                                Severity.ERROR,
                                MessageFormat.format(Messages.getString("StackValidator.duplicateStackName"), name),
                                Arrays.asList(nodeResolver.resolveNode(stack, "name"),
                                              nodeResolver.resolveNode(this.getStackByName(name), "name"))
                        ));
                    }
                    else
                    {
                        // Only the first occurrence is stored, so every later duplicate raises its
                        // own error.
                        names.add(name);
                    }
                }
                else
                {
                    this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            null,
                            Severity.ERROR,
                            MessageFormat.format(Messages.getString("StackValidator.stackNameExceedsMaxLength"), name,
                                                 40),
                            Arrays.asList(nodeResolver.resolveNode(stack, "name"))
                    ));
                }
            }
            else
            {
                this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        null,
                        Severity.ERROR,
                        Messages.getString("StackValidator.emptyStackName"),
                        nodeResolver.resolveNode(stack, "name")
                ));
            }
        }
    }

    /**
     * Gets a stack by its upper case name
     *
     * @param name name of the stack to find
     * @return stack, or null if not found
     */

    private Stack getStackByName(String name)
    {
        for (Stack stack : this.configuration.getStacks())
        {
            if (stack.getName().toUpperCase().equals(name))
            {
                return stack;
            }
        }
        return null;
    }

    /**
     * Order matters. The context is registered before anything else so validateStackOrReprintStack
     * can find it for the interdependency check. The sequence list and pass infos are built only
     * after validators are assigned to passes. resourceScopeValidator is replaced on every call,
     * so it always reflects the last validated stack.
     */
    private ExtensionAndPersist validateExtensions(Stack stack, List<StackExtensionConfigurationValidator> validators,
                                                   PersistenceConfigurationInternal persistenceConfigurationInternal,
                                                   Map<String, ExistingResourceAndScope> existingResourcesAndScopes)
    {
        StackValidatorExtensionContext stackValidatorExtensionContext = new StackValidatorExtensionContext(stack, nodeResolver, invalidConfigurationInfos);
        stackValidatorExtensionContexts.add(stackValidatorExtensionContext);

        List<StackExtension> stackExtensions = this.getStackExtensionsFromConfiguration(stack);
        List<ExtensionAndValidator> extensionAndValidators = this.createValidatorsAndAssignToPasses(stack, validators, stackValidatorExtensionContext, stackExtensions);
        this.setStackExtensionSequenceList(extensionAndValidators, stackValidatorExtensionContext);

        this.createPassInfos(stack, stackValidatorExtensionContext);

        for (ExtensionAndValidator extensionAndValidator : extensionAndValidators)
        {
            this.checkExtensionsMomsParametersToSelect(extensionAndValidator, stack.getName());
            this.checkExtensionsMomsParametersToUpdate(extensionAndValidator, stack, persistenceConfigurationInternal);
            this.checkExtensionsStackRunParametersToUpdate(extensionAndValidator, stack.getName());
            this.checkExtensionsGroupingSortParameters(extensionAndValidator, stack);
            this.checkExtensionPersistResources(extensionAndValidator, stack, persistenceConfigurationInternal);
        }

        this.checkExtensionsCollectFileParametersToUpdate(extensionAndValidators, stack.getName());

        ExtensionAndPersist extensionAndPersist = this.checkAndGetExtensionAndPersist(stackExtensions, stack);
        if (null != extensionAndPersist)
        {
            // The unknown-events list is built only when a Persist was found, because it is stored
            // on that result.
            extensionAndPersist.extensionsWithUnknownEvents = this.getExtensionsWithUnknownEvents(stackExtensions, extensionAndValidators, validators);
        }

        this.resourceScopeValidator = new ResourceScopeValidator(invalidConfigurationInfos, stackValidatorExtensionContext,
                                                                              nodeResolver, extensionAndValidators, Optional.of(existingResourcesAndScopes));
        this.resourceScopeValidator.validate();

        return extensionAndPersist;
    }

    /**
     * The validators list runs in parallel with stackExtensions by index. A null validator at
     * index i marks stackExtensions[i]. Extensions whose eventsToCall is empty are added after
     * those.
     */
    private List<StackExtension> getExtensionsWithUnknownEvents(List<StackExtension> stackExtensions,
                                                                List<ExtensionAndValidator> extensionAndValidators,
                                                                List<StackExtensionConfigurationValidator> validators)
    {
        List<StackExtension> extensionsWithUnknownEvents = new ArrayList<>();

        for (int i = 0; i < validators.size(); ++i)
        {
            if (null == validators.get(i))
            {
                extensionsWithUnknownEvents.add(stackExtensions.get(i));
            }
        }

        for (ExtensionAndValidator extensionAndValidator : extensionAndValidators)
        {
            if (extensionAndValidator.eventsToCall.length == 0)
            {
                extensionsWithUnknownEvents.add(extensionAndValidator.stackExtension);
            }
        }

        return extensionsWithUnknownEvents;
    }

    /**
     * Finds the first Persist and the first extension after it that is neither NewPass nor
     * Persist. Because NewPass is skipped, the extension may sit in a later pass. Example: [A,
     * Persist, NewPass, B] reports Persist-before-NewPass and still returns (B, Persist). The
     * result is null when there is no Persist, when nothing follows it, or when a second Persist
     * appears.
     */
    private ExtensionAndPersist checkAndGetExtensionAndPersist(List<StackExtension> stackExtensions, Stack stack)
    {
        Persist persist = null;
        StackExtension stackExtension = null;

        boolean extensionWithUnknownEventsExists = false;
        for (int i = 0; i < stackExtensions.size(); ++i)
        {
            StackExtension currentStackExtension = stackExtensions.get(i);
            if (currentStackExtension instanceof NewPass)
            {
                // Make sure that no Persist is before NewPass
                if (i > 0 && stackExtensions.get(i - 1) instanceof Persist)
                {
                    this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()),
                            Severity.ERROR, Messages.getString(
                            "StackValidator.PersistenceConfig.persistBeforeNewPassNotAllowed"),
                            nodeResolver.resolveNode(currentStackExtension, null))
                    );
                }
                continue;
            } else if (currentStackExtension instanceof Persist)
            {
                // Use first Persist
                if (persist != null)
                {
                    // Show error if multiple Persist are configured
                    this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()),
                            Severity.ERROR,
                            Messages.getString(
                                    "StackValidator.PersistenceConfig.multiplePersistElementsNotAllowed"),
                            nodeResolver.resolveNode(currentStackExtension, null)));
                    // Returns at once on a second Persist, so later NewPass ordering errors and
                    // the no-extension-after-Persist check are not reported.
                    return null;
                } else
                {
                    persist = (Persist)currentStackExtension;
                }
            } else if (persist != null && stackExtension == null)
            {
                stackExtension = currentStackExtension;
            }
        }

        if (persist != null && stackExtension == null)
        {
            // Show error if no extension follows the Persist
            this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()),
                    Severity.ERROR,
                    Messages.getString("StackValidator.PersistenceConfig.noExtensionExistsAfterPersist"),
                    nodeResolver.resolveNode(persist, null)));
            return null;
        }

        if (persist == null)
        {
            return null;
        }

        return new ExtensionAndPersist(stackExtension, persist);
    }

    /**
     * The sequence list follows the order of extensionAndValidators, not of the raw configuration
     * list.
     */
    private void setStackExtensionSequenceList(List<ExtensionAndValidator> extensionAndValidators, StackValidatorExtensionContext stackValidatorExtensionContext)
    {
        List<StackExtension> stackExtensions = new ArrayList<>();
        for (ExtensionAndValidator extensionAndValidator : extensionAndValidators)
        {
            stackExtensions.add(extensionAndValidator.stackExtension);
        }

        stackValidatorExtensionContext.setStackExtensionSequenceList(stackExtensions);
    }

    /**
     * Adds one INFO line that lists the stack's extensions by section. Before-pass extensions are
     * shown only if called for event type 6, CAS extensions only for 3, and after-pass extensions
     * only for 9. A section header is written only when at least one extension matches. Every pass
     * is numbered from 1, with "p" added for parallel passes. Example: "<name> BDS: A, CAS: B, 1:
     * C,D, 2p: E, FE: F".
     */
    private void createPassInfos(Stack stack, StackValidatorExtensionContext stackValidatorExtensionContext)
    {
        StringBuilder info = new StringBuilder(
                MessageFormat.format(Messages.getString("StackValidator.createPassInfos.stackName"), stack.getName()));
        boolean addComma = false;

        if (stackValidatorExtensionContext.extensionsBeforePasses.size() > 0)
        {
            boolean first = true;
            for (ExtensionResources extensionResources : stackValidatorExtensionContext.extensionsBeforePasses)
            {
                if (!this.conatinsEventType(extensionResources.validator.getEventsToCall(), 6))
                {
                    continue;
                }

                if (first)
                {
                    info.append(" BDS:");
                }

                first = false;

                info.append((addComma ? ",":" ") + this.createPassInfoExtensionName(extensionResources.stackExtension));
                addComma = true;
            }
        }

        List<ExtensionResources> allCasExtensions = new ArrayList<>();
        // CAS extensions of all CAS groups are flattened into one section, keeping group order.
        stackValidatorExtensionContext.passesCas.forEach(extensions -> allCasExtensions.addAll(extensions));

        if (allCasExtensions.size() > 0)
        {
            boolean first = true;
            for (ExtensionResources extensionResources : allCasExtensions)
            {
                if (!this.conatinsEventType(extensionResources.validator.getEventsToCall(), 3))
                {
                    continue;
                }

                if (first)
                {
                    // A section header resets addComma, so its first entry is joined with a space,
                    // not a comma.
                    info.append((addComma ? "," : " ") + " CAS:");
                    addComma = false;
                }

                first = false;

                info.append((addComma ? "," : " ") + this.createPassInfoExtensionName(extensionResources.stackExtension));
                addComma = true;
            }
        }

        for (int i = 0; i < stackValidatorExtensionContext.passes.size(); ++i)
        {
            StackExtensionInterdependencyValidator.Pass pass = stackValidatorExtensionContext.passes.get(i);

            // Each pass is listed even when it has no extensions.
            info.append((addComma ? ", " : " ") + (i + 1) + (pass.runParallel ? "p" : "") + ":");
            addComma = false;
            for (ExtensionResources extensionResources : pass.extensions)
            {
                info.append((addComma ? "," : " ") + this.createPassInfoExtensionName(extensionResources.stackExtension));
                addComma = true;
            }
        }

        if (stackValidatorExtensionContext.extensionsAfterPasses.size() > 0)
        {
            boolean first = true;
            for (ExtensionResources extensionResources : stackValidatorExtensionContext.extensionsAfterPasses)
            {
                if (!this.conatinsEventType(extensionResources.validator.getEventsToCall(), 9))
                {
                    continue;
                }

                if (first)
                {
                    info.append((addComma ? ",":" ") + " FE:");
                    addComma = false;
                }

                first = false;

                info.append((addComma ? ",":" ") + this.createPassInfoExtensionName(extensionResources.stackExtension));
                addComma = true;
            }
        }

        invalidConfigurationInfos.add(new InvalidConfigurationInfo(null, Severity.INFO, info.toString(),
                                                                   nodeResolver.resolveNode(stack)));
    }

    /**
     * Linear scan; returns true on the first match.
     */
    private boolean conatinsEventType(int[] eventTypes, int eventType)
    {
        for (int _eventType : eventTypes)
        {
            if (_eventType == eventType)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * The display is "name(SimpleClassName)" only when a name is set and differs from the simple
     * class name, ignoring case. Example: "Sorter(SortExtension)"; a name equal to "sortextension"
     * shows just "SortExtension".
     */
    private String createPassInfoExtensionName(StackExtension stackExtension)
    {
        if (stackExtension._getName() != null && !"".equals(stackExtension._getName()) && !stackExtension.getSimpleClassName()
                .equalsIgnoreCase(stackExtension._getName()))
        {
            return stackExtension._getName() + "(" + stackExtension.getSimpleClassName() + ")";
        } else
        {
            return stackExtension.getSimpleClassName();
        }
    }

    /**
     * Checks if parameters to update for collect file are known parameters
     * @param extensionAndValidators All extension and Validators
     * @param stackName Name of stack to be checked
     */
    private void checkExtensionsCollectFileParametersToUpdate(List<ExtensionAndValidator> extensionAndValidators, String stackName)
    {
        // Positions count every entry in extensionAndValidators. The later check needs the last
        // extension that sets collect-file parameters to be at or before the last Collect or
        // CollectPRN extension. Example: setter at 2 and collect at 4 passes; setter at 5 fails.
        // With no collect extension the position stays -1, so any setter fails.
        int positionOfCollectExtension = -1;
        int positionOfLastExtensionSettingCollectFileParameter = -1;
        int i = 0;
        ExtensionAndValidator extensionAndValidatorOfLastExtensionSettingCollectFileParameter = null;
        for (ExtensionAndValidator extensionAndValidator : extensionAndValidators)
        {
            if (extensionAndValidator.stackExtension.getClassName().equals("de.dorrevia.moms.server.stack.extension.extensions.CollectExtension") ||
                extensionAndValidator.stackExtension.getClassName().equals("de.dorrevia.moms.server.stack.extension.extensions.CollectPRNExtension"))
            {
                positionOfCollectExtension = i;
            }

            for (int eventType : extensionAndValidator.eventsToCall)
            {
                // A null or empty list means the extension sets no collect-file parameters for
                // that event.
                List<String> parameterNames = extensionAndValidator.validator.getCollectFileParametersToUpdate(eventType);
                if (parameterNames != null && parameterNames.size() >= 1)
                {
                    positionOfLastExtensionSettingCollectFileParameter = i;
                    extensionAndValidatorOfLastExtensionSettingCollectFileParameter = extensionAndValidator;

                    // Setting collect-file parameters at event type 6 or 1 is an error, reported
                    // once for each such event the extension is called for.
                    if (eventType == 6 || eventType == 1)
                    {
                        this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                MessageFormat.format(
                                        Messages.getString("StackValidator.stackAndExtensionName"),
                                        extensionAndValidator.stackExtension.getName(), stackName), Severity.ERROR,
                                MessageFormat.format(
                                        Messages.getString("StackValidator.stackExtSetsCollectFileParameterAtWrongEvent"),
                                        StackEvent.getEventTypeString(eventType)),
                                nodeResolver.resolveNode(extensionAndValidator.stackExtension, null)));
                    }

                    // Each name must be a persistent parameter of the collect-file parameter
                    // validator. A name listed for several events is reported once per event.
                    for (String parameterName : parameterNames)
                    {
                        if (this.parameterValidator.getCollectFileParameterValidator()
                                .getPersistentParameter(parameterName) == null)
                        {
                            // Parameter does not exist
                            this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                    MessageFormat.format(
                                            Messages.getString("StackValidator.stackAndExtensionName"),
                                            extensionAndValidator.stackExtension.getName(), stackName),
                                    Severity.ERROR, MessageFormat.format(
                                    Messages.getString(
                                            "StackValidator.stackExtNeedsUnknownCollectFileParameter"),
                                    parameterName),
                                    nodeResolver.resolveNode(extensionAndValidator.stackExtension, null)));
                        }
                    }
                }
            }
            i++;
        }

        // Only the last setter is reported, not every setter placed after the collect extension.
        // An extension that is itself the collect extension and also sets parameters has equal
        // positions and passes.
        if (extensionAndValidatorOfLastExtensionSettingCollectFileParameter != null &&
            positionOfLastExtensionSettingCollectFileParameter > positionOfCollectExtension)
        {
            // show error : extension sets collectfile parameters but collect extension is not configured or configured after extension
            this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                                         extensionAndValidatorOfLastExtensionSettingCollectFileParameter.stackExtension.getName(), stackName), Severity.ERROR,
                    Messages.getString("StackValidator.stackExtSetsCollectFileParameterButNoCollectExtension"),
                    nodeResolver.resolveNode(extensionAndValidatorOfLastExtensionSettingCollectFileParameter.stackExtension, null)));
        }
    }

}
