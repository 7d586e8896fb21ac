package de.dorrevia.moms.configuration.validator.stack.stackvalidator;

import de.dorrevia.moms.configuration.AnyNodeToElement;
import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.ValidatorCache;
import de.dorrevia.moms.configuration.extension.api.stack.StackEventExtension;
import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.ExtensionPack;
import de.dorrevia.moms.configuration.model.stack.CommonStackExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.NewPass;
import de.dorrevia.moms.configuration.model.stack.Persist;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.model.stack.StackExtension;
import de.dorrevia.moms.configuration.validator.ConfigurationValidator;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;
import de.dorrevia.moms.customerclassloader.CustomerClassLoader;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.URIResolver;

import org.w3c.dom.Element;

/**
 * Validates the stack extensions, the common stack extension configurations and the extension pack
 * names. Problems are collected in invalidConfigurationInfos, and the extensions of each stack are
 * grouped into passes.
 */
public class StackValidator extends StackExtensionInterdependencyValidator
{
    private Configuration configuration;
    private ParameterValidator parameterValidator;
    private PrintingParameterValidator printingParameterValidator;
    private URIResolver uriResolver;
    private ValidatorCache validatorCache;

    /**
     * Creates validators for all the stack extensions of the stack.
     * 
     * @param stack the stack
     * @param validators for returning the validators for the later steps
     * @param stackValidatorExtensionContext object for collecting the information about the different passes, used later for
     *            the validation of the interdependencies of the stack extensions
     * @param stackExtensions all the stack extensions of the stack
     * @return the list with the information of all the stack extensions of the stack
     */
    private List<ExtensionAndValidator> createValidatorsAndAssignToPasses(Stack stack,
            List<StackExtensionConfigurationValidator> validators,
            StackValidatorExtensionContext stackValidatorExtensionContext, List<StackExtension> stackExtensions)
    {
        List<ExtensionAndValidator> extensionAndValidators = new ArrayList<ExtensionAndValidator>();
        boolean previousExtensionCanRunParallel = true;
        boolean executeNextExtensionInNewPass = false;
        Pass currentPass = null;
        List<ExtensionResources> currentPassCreateAdditionalSheets = null;

        for (StackExtension stackExtension : stackExtensions)
        {
            if ((Object) stackExtension instanceof NewPass)
            {
                // A NewPass element is only a marker. It never gets a validator itself, and it
                // forces the next extension with pass events to open a new pass.
                executeNextExtensionInNewPass = true;
                continue;
            }
            else if ((Object) stackExtension instanceof Persist) // for the later steps ignore Persist elements
            {
                continue;
            }

            StackExtensionConfigurationValidator validator = loadStackExtensionConfigurationValidator(stackExtension,
                    stack.getName());
            // Null is added too, so the list holds one entry per extension that is not a NewPass
            // or Persist element, even when its validator could not be loaded.
            validators.add(validator);

            if (validator == null)
            {
                continue;
            }

            // The resolver and the cache are set only when they are present. Otherwise the
            // validator keeps its own defaults.
            if (uriResolver != null)
            {
                validator.setURIResolver(uriResolver);
            }

            if (validatorCache != null)
            {
                validator.setValidatorCache(validatorCache);
            }

            validator.setName(stackExtension.getName());

            // The same common extension configurations are handed to every stack extension
            // validator.
            List<CommonStackExtensionConfiguration> commonStackExtensionConfigurations = this.configuration
                    .getCommonStackExtensionConfigurations();
            if (commonStackExtensionConfigurations != null)
            {
                validator.setCommonStackExtensionConfigurations(commonStackExtensionConfigurations);
            }

            Element extensionConfiguration = getElementFromExtensionConfiguration(stackExtension, stack.getName());
            // The list size is recorded before this extension is validated. The error check and
            // the stack and pack name tagging in the finally block then touch only the messages
            // added for this extension, not those from earlier extensions or stacks.
            int invalidConfigurationInfosSize = invalidConfigurationInfos.size();

            try
            {
                validator.validateConfiguration(extensionConfiguration, nodeResolver, stackExtension, parameterValidator,
                        printingParameterValidator, invalidConfigurationInfos, stack, configuration);

                // An extension whose own validation produced an error is skipped for pass
                // assignment. The finally block still tags its messages.
                if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos,
                        invalidConfigurationInfosSize))
                {
                    continue;
                }

                ExtensionAndValidator extensionAndValidator = new ExtensionAndValidator(stackExtension, validator);
                // The extension is added to the result before its event types are checked. An
                // extension with invalid events is still returned, but it is placed in no pass and
                // no before or after list.
                extensionAndValidators.add(extensionAndValidator);

                //validate event types
                if (!validateEventTypes(stackExtension, validator, stack.getName(), extensionAndValidator.eventsToCall))
                {
                    continue;
                }

                int[] events = extensionAndValidator.eventsToCall;

                if (containsBeforePassEvents(events))
                {
                    stackValidatorExtensionContext.extensionsBeforePasses.add(//
                            new ExtensionResources(validator, false, stackExtension, stack.getName(), nodeResolver,
                                    invalidConfigurationInfos, stack.isReprintStack(), true,
                                    extensionAndValidator.eventsToCall));
                }

                boolean newPassStarted = false;
                if (containsPassEvents(events))
                {
                    // create new parallel pass if needed
                    if (isStartNewPass(currentPass == null, stack, validator, previousExtensionCanRunParallel,
                            executeNextExtensionInNewPass))
                    {
                        newPassStarted = true;
                        // A pass is marked parallel only if all three hold: maxParallelStacks is
                        // above 1, the validator can run in parallel, and the stack processes doc
                        // collections in parallel.
                        currentPass = new Pass(stack.getMaxParallelStacks() > 1 && validator.canRunParallel()
                                && stack.isProcessDocCollectionParallel());
                        stackValidatorExtensionContext.passes.add(currentPass);
                    }

                    ExtensionResources extensionResources = new ExtensionResources(validator, true, stackExtension,
                            stack.getName(), nodeResolver, invalidConfigurationInfos, stack.isReprintStack(), true,
                            extensionAndValidator.eventsToCall);
                    // currentPass cannot be null here. The first extension with pass events always
                    // sees currentPass == null, so isStartNewPass returns true and a pass is
                    // created.
                    currentPass.extensions.add(extensionResources);
                    // These carry-over values are updated only by extensions with pass events.
                    // Before-pass, after-pass and sheet-only extensions do not affect how passes
                    // are grouped.
                    previousExtensionCanRunParallel = validator.canRunParallel();
                    executeNextExtensionInNewPass = validator.executeNextExtensionInNewPass();
                }
                else
                {
                    // An extension with no pass events starts no pass. It still inherits a pending
                    // new-pass request, so its createAdditionalSheet group is split as if a pass
                    // had started. The flag is not reset here and stays pending for the next pass
                    // extension.
                    newPassStarted = executeNextExtensionInNewPass;
                }

                // put all the ci_createAdditionalSheet extensions to a new pass
                if (containsCreateAdditionalSheetEvent(events))
                {
                    // CreateAdditionalSheet groups follow the pass boundaries. A new group is
                    // opened for the first such extension and whenever a pass was started for the
                    // current one. For example, A(pass, sheet) and B(pass, sheet) in one pass
                    // share one group. If B starts a new pass, there are two groups.
                    if (newPassStarted || currentPassCreateAdditionalSheets == null)
                    {
                        currentPassCreateAdditionalSheets = new ArrayList<ExtensionResources>();
                        stackValidatorExtensionContext.passesCas.add(currentPassCreateAdditionalSheets);
                    }

                    ExtensionResources extensionResources = new ExtensionResources(validator, false, stackExtension,
                            stack.getName(), nodeResolver, invalidConfigurationInfos, stack.isReprintStack(), true,
                            extensionAndValidator.eventsToCall);
                    currentPassCreateAdditionalSheets.add(extensionResources);
                }

                if (containsAfterPassEvents(events))
                {
                    stackValidatorExtensionContext.extensionsAfterPasses.add(//
                            new ExtensionResources(validator, false, stackExtension, stack.getName(), nodeResolver,
                                    invalidConfigurationInfos, stack.isReprintStack(), true,
                                    extensionAndValidator.eventsToCall));
                }

                // Group names are checked only for extensions whose event types passed validation.
                if (containsGroupEvents(events))
                {
                    validateDocumentGroups(stackExtension, validator, stack);
                }
            }
            finally
            {
                // This runs on every continue and on exceptions too. Every message added while
                // handling this extension therefore gets the stack name and extension pack name,
                // including messages from event and group checks.
                setStackNameInInvalidConfigurationInfos(invalidConfigurationInfos, invalidConfigurationInfosSize,
                        stack.getName());
                setExtensionPackNameInInvalidConfigurationInfos(invalidConfigurationInfos,
                        invalidConfigurationInfosSize, stackExtension);
            }
        }

        return extensionAndValidators;
    }

    /**
     * Check if a new pass should be created for the current extension
     * 
     * @param firstPass true means this is the first pass
     * @param stack the current stack
     * @param stackEventExtension the stack extension
     * @param previousExtensionCanRunParallel value from the previous extension
     * @param executeNextExtensionInNewPass value from the previous extension
     * @return true means a new pass must be created for the current extension, else the current extension can be added
     *         to the current pass
     */
    public static boolean isStartNewPass(boolean firstPass, Stack stack, StackEventExtension stackEventExtension,
            boolean previousExtensionCanRunParallel, boolean executeNextExtensionInNewPass)
    {
        // A new pass starts in four cases: it is the first pass, the extension demands its own
        // pass, the previous pass extension or a NewPass marker asked for it, or parallel
        // processing is on and the extension's canRunParallel differs from the previous one. For
        // example, with maxParallelStacks 4 and parallel doc collection, extensions that are
        // parallel, parallel, then non-parallel give two passes. With maxParallelStacks 1 they
        // share one pass unless another case applies.
        return firstPass
                || (stack.getMaxParallelStacks() > 1 && stack.isProcessDocCollectionParallel() && stackEventExtension
                        .canRunParallel() != previousExtensionCanRunParallel) || stackEventExtension
                .executeInNewPass() || executeNextExtensionInNewPass;
    }

    private void setStackNameInInvalidConfigurationInfos(List<InvalidConfigurationInfo> invalidConfigurationInfos,
            int startIndex, String stackName)
    {
        // Only the messages from startIndex to the end are changed, so earlier messages keep their
        // own stack name.
        for (int i = startIndex; i < invalidConfigurationInfos.size(); i++)
        {
            invalidConfigurationInfos.get(i).setStackName(stackName);
        }
    }

    /**
     * Validate the group names. At least one group name must be specified for at least one of the group events. The group
     * names must be existing group names of the stack.
     * 
     * @param stackExtension the stack extension from the configuration
     * @param validator the validator for the stack extension
     * @param stack the stack
     */
    private void validateDocumentGroups(StackExtension stackExtension, StackExtensionConfigurationValidator validator,
            Stack stack)
    {
        Set<String> documentGroupNames = new HashSet<String>();

        // first from the document group names for the document group events
        Collection<String> groupNames = validator.getGroupNamesForGroupStartEvents();
        if (groupNames != null)
        {
            documentGroupNames.addAll(groupNames);
        }

        // Group names from the start and end events are merged without duplicates. getGroupNames
        // is used only when both sets are empty.
        groupNames = validator.getGroupNamesForGroupEndEvents();
        if (groupNames != null)
        {
            for (String groupName : groupNames)
            {
                if (!documentGroupNames.contains(groupName))
                {
                    documentGroupNames.add(groupName);
                }
            }
        }

        // fallback if no group names specified for at least one of the document group events
        if (documentGroupNames.size() < 1)
        {
            groupNames = validator.getGroupNames();
            if (groupNames != null && groupNames.size() > 0)
            {
                documentGroupNames.addAll(groupNames);
            }
        }

        if (documentGroupNames.size() < 1)
        {
            this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(//
                    Messages.getString("StackValidator.stackAndExtensionName"), stackExtension.getName(), stack //$NON-NLS-1$
                            .getName()), InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(Messages.getString("StackValidator.stackExtConfigValidatorNoGroups"), //$NON-NLS-1$
                            stackExtension.getValidatorClassName()), this.nodeResolver.resolveNode(stackExtension,
                            "validatorClassName"))); //$NON-NLS-1$
            return;
        }

        // Every unknown group name is reported separately. Because the names are held in a
        // HashSet, these messages come out in no fixed order.
        for (String groupName : documentGroupNames)
        {
            if (stack.getGroupByName(groupName) == null)
            {
                this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(//
                        Messages.getString("StackValidator.stackAndExtensionName"), stackExtension.getName(), stack //$NON-NLS-1$
                                .getName()), InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages.getString("StackValidator.stackExtConfigValidatorInvalidGroup"), //$NON-NLS-1$
                                stackExtension.getValidatorClassName(), groupName), this.nodeResolver.resolveNode(
                                stackExtension, "validatorClassName"))); //$NON-NLS-1$
            }
        }
    }

    /** Check if any of the document group events is contained in the events. */
    private boolean containsGroupEvents(int[] events)
    {
        for (int event : events)
        {
            if (event == 7)
                return true;
            else if (event == 8)
                return true;
        }

        return false;
    }

    private void validateCommonStackExtensions()
    {
        if (this.configuration.getCommonStackExtensionConfigurations() == null)
        {
            return;
        }

        Map<String, List<String>> extensionNames = new HashMap<String, List<String>>();

        for (CommonStackExtensionConfiguration commonStackExtensionConfiguration : this.configuration
                .getCommonStackExtensionConfigurations())
        {
            String extensionClassName = commonStackExtensionConfiguration.getClassName();
            String extensionName = commonStackExtensionConfiguration.getName();

            List<String> names = extensionNames.get(extensionClassName);
            if (names == null)
            {
                extensionNames.put(extensionClassName, names = new ArrayList<String>());
            }

            // Common extension names must be unique per class name. The same name under two
            // different classes is allowed. A duplicate is reported and its configuration is not
            // validated.
            if (names.contains(extensionName))
            {
                this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(//
                        null,
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages.getString("StackValidator.commonExtensionNameNoUnique"), //$NON-NLS-1$
                                extensionClassName, extensionName), this.nodeResolver.resolveNode(
                                commonStackExtensionConfiguration, null)));
                continue;
            }

            names.add(extensionName);

            StackExtensionConfigurationValidator validator = loadStackExtensionConfigurationValidator(
                    commonStackExtensionConfiguration,
                    Messages.getString("StackValidator.commonStackExtensionConfiguration")); //$NON-NLS-1$
            if (validator == null)
            {
                continue;
            }

            Element extensionConfiguration = getElementFromExtensionConfiguration(commonStackExtensionConfiguration,
                    Messages.getString("StackValidator.commonStackExtensionConfiguration")); //$NON-NLS-1$
            // Common configurations belong to no stack, so null is passed as the stack.
            validator.validateConfiguration(extensionConfiguration, this.nodeResolver,
                    commonStackExtensionConfiguration, this.parameterValidator, this.printingParameterValidator,
                    this.invalidConfigurationInfos, null, this.configuration);
        }

    }

    /**
     * Get for a stack or common stack extension the configuration as a DOM {@link Element}.
     * 
     * @param extensionConfiguration the stack or common stack extension configuration
     * @param stackName the name of the stack
     * @return the DOM {@link Element} or <code>null</code> if no configuration exists or the configuration cannot be
     *         converted
     */
    private Element getElementFromExtensionConfiguration(ExtensionConfiguration extensionConfiguration, String stackName)
    {
        Object configurationNode = extensionConfiguration.getExtensionConfiguration();
        // A missing configuration returns null without a message. In that case, and on a
        // conversion failure, the validator receives a null element.
        if (configurationNode == null)
        {
            return null;
        }

        try
        {
            return AnyNodeToElement.getElement(configurationNode);
        }
        catch (ConfigurationException e)
        {
            this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(//
                    Messages.getString("StackValidator.stackAndExtensionName"), extensionConfiguration.getName(), //$NON-NLS-1$
                    stackName), InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(Messages.getString("StackValidator.stackExtInvalidConfiguration"), //$NON-NLS-1$
                            extensionConfiguration.getName(), e.getClass().getName(),
                            e.getMessage() == null ? Messages.getString("notAvailable") : e.getMessage()),
                    this.nodeResolver.resolveNode(extensionConfiguration, null)));
            return null;
        }

    }

    /**
     * Check if all the event types specified by the stack extension are valid.
     * 
     * @param stackExtension the stack extension from the configuration
     * @param validator the validator for the stack extension
     * @param stackName for using in a message
     * @param events the types of the events specified by the stack extension
     * @return <code>true</code> if the events are OK, otherwise <code>false</code>
     */
    private boolean validateEventTypes(StackExtension stackExtension, StackExtensionConfigurationValidator validator,
            String stackName, int[] events)
    {
        // Either a null or an empty event array is reported as an error.
        if (events == null || events.length == 0)
        {
            this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(//
                    Messages.getString("StackValidator.stackAndExtensionName"), stackExtension.getName(), stackName), //$NON-NLS-1$
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(Messages.getString("StackValidator.stackExtConfigValidatorNoEvents"), //$NON-NLS-1$
                            stackExtension.getValidatorClassName()), this.nodeResolver.resolveNode(stackExtension,
                            "validatorClassName"))); //$NON-NLS-1$
            return false;
        }

        // Only types 0 to 9 are accepted. The check stops at the first unknown type, so only one
        // unknown type is reported per extension.
        for (int eventType : events)
        {
            switch (eventType)
            {
                // known stack event types
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    break;
                default:
                    this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(//
                            Messages.getString("StackValidator.stackAndExtensionName"), stackExtension.getName(), //$NON-NLS-1$
                            stackName), InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("StackValidator.stackExtConfigValidatorEventTypeUnknown"), //$NON-NLS-1$
                                    stackExtension.getValidatorClassName(), eventType), this.nodeResolver.resolveNode(
                                    stackExtension, "validatorClassName"))); //$NON-NLS-1$
                    return false;
            }
        }

        return true;
    }

    /**
     * Load the {@link StackExtensionConfigurationValidator} for the stack extension. If the
     * {@link StackExtensionConfigurationValidator} cannot be loaded then corresponding messages are added to
     * {@link #invalidConfigurationInfos}.
     * 
     * @param extensionConfiguration the stack extension from the configuration
     * @param stackName for using in a message
     * @return the validator for the stack extension
     */
    private StackExtensionConfigurationValidator loadStackExtensionConfigurationValidator(
            ExtensionConfiguration extensionConfiguration, String stackName)
    {
        // A missing class name is reported with only the stack name, because no validator exists
        // yet to name in the message.
        if (extensionConfiguration.getClassName() == null || extensionConfiguration.getClassName().equals("")) //$NON-NLS-1$
        {
            this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(//
                    Messages.getString("StackValidator.stackName"), stackName), InvalidConfigurationInfo.Severity.ERROR, //$NON-NLS-1$
                    Messages.getString("StackValidator.stackExtConfigExtensionClassNameEmpty"), //$NON-NLS-1$
                    this.nodeResolver.resolveNode(extensionConfiguration, "validatorClassName"))); //$NON-NLS-1$
            return null;
        }

        String validatorClassName = extensionConfiguration.getValidatorClassName();
        // The validator class is resolved in this order: the configured name, then the name
        // registered for the extension class, then the extension class name plus "Validator". For
        // example, a.b.Foo gives a.b.FooValidator. If that derived class cannot be loaded, null is
        // returned and no message is added.
        if (validatorClassName == null || validatorClassName.equals("")) //$NON-NLS-1$
        {
            // get the validator name registered for the extension class
            validatorClassName = ConfigurationValidator
                    .getExtensionValidatorClassNameByExtensionClassName(extensionConfiguration.getClassName());

            // if not found, calculate the validator class name from the extension class name
            if (validatorClassName == null || validatorClassName.equals("")) //$NON-NLS-1$
            {
                try
                {
                    validatorClassName = extensionConfiguration.getClassName() + "Validator"; //$NON-NLS-1$
                    CustomerClassLoader.get().loadClass(validatorClassName);
                }
                catch (Exception e)
                {
                    return null;
                }
            }

            // The resolved name is written back into the configuration. Later messages and
            // resolveNode calls then refer to it, and later lookups use it directly.
            extensionConfiguration.setValidatorClassName(validatorClassName);
        }

        try
        {
            return (StackExtensionConfigurationValidator) CustomerClassLoader.get().createClassInstance(
                    validatorClassName);
        }
        catch (Exception | NoClassDefFoundError e)
        {
            this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(//
                    Messages.getString("StackValidator.stackAndExtensionName"), extensionConfiguration.getName(), //$NON-NLS-1$
                    stackName), InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(Messages.getString("StackValidator.stackExtConfigValidatorLoadFailed"), //$NON-NLS-1$
                            validatorClassName, e.getClass().getName(),
                            e.getMessage() == null ? Messages.getString("notAvailable") : e.getMessage()), //$NON-NLS-1$
                    this.nodeResolver.resolveNode(extensionConfiguration, "validatorClassName"))); //$NON-NLS-1$
            return null;
        }
    }

    /**
     * Check if the validator declares one or more OnBeforePass events.
     * 
     * @param events the event types declared by the validator
     * @return <code>true</code> if one or more OnBeforePass events are present
     */
    private boolean containsBeforePassEvents(int[] events)
    {
        for (int event : events)
        {
            if (event == 6)
                return true;
        }
        return false;
    }

    /**
     * Check if the validator declares the <code>ci_createAdditionalSheet</code> event type.
     * 
     * @param events the event types declared by the validator
     * @return <code>true</code> if the event is present
     */
    private boolean containsCreateAdditionalSheetEvent(int[] events)
    {
        for (int event : events)
        {
            if (event == 3)
                return true;
        }
        return false;
    }

    /**
     * Check if the validator declares one or more OnAfterPass events.
     * 
     * @param events the event types declared by the validator
     * @return <code>true</code> if one or more OnAfterPass events are present
     */
    private boolean containsAfterPassEvents(int[] events)
    {
        for (int event : events)
        {
            if (event == 9)
                return true;
        }
        return false;
    }

    /**
     * Check if the validator declares one or more events for a document pass.
     * 
     * @param events the event types declared by the validator
     * @return <code>true</code> if one or more events for a document pass are present
     */
    private boolean containsPassEvents(int[] events)
    {
        for (int event : events)
        {
            // Every event type other than 6, 3 and 9 counts as a pass event, including the group
            // events 7 and 8.
            if (event != 6
                    && event != 3
                    && event != 9)
                return true;
        }
        return false;
    }

    /**
     * Put the reprint stacks to the end of the list.
     * 
     * @param stacks the current list (e.g. from the configuration)
     * @return the new list with the reprint stacks as the last items of the list
     */
    private List<Stack> putReprintStacksToTheEnd(List<Stack> stacks)
    {
        // The original order is kept within each group. For example, [A, R1, B, R2] becomes [A, B,
        // R1, R2], where R1 and R2 are reprint stacks.
        List<Stack> sortedStacks = new ArrayList<Stack>(stacks.size());
        List<Stack> reprintStacks = new ArrayList<Stack>();

        for (Stack stack : stacks)
        {
            if (stack.isReprintStack())
            {
                reprintStacks.add(stack);
                continue;
            }

            sortedStacks.add(stack);
        }

        sortedStacks.addAll(reprintStacks);

        return sortedStacks;
    }

    private final String XML_ATTR_NAME_EXTENSIONPACK_NAME = "name";

    private void checkExtensionPackNames()
    {
        final List<ExtensionPack> extensionPacks = this.configuration.getExtensionPacks();
        final Set<String> names = new HashSet<String>();

        if (extensionPacks == null)
        {
            return;
        }

        for (final ExtensionPack extensionPack : extensionPacks)
        {
            final String name = extensionPack.getName();

            // A pack with a missing name is reported and is not used for the uniqueness check.
            if (name == null || name.isEmpty())
            {
                this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(//
                        null,
                        InvalidConfigurationInfo.Severity.ERROR,
                        Messages.getString("StackValidator.ExtensionPack.nameNotSet"), //$NON-NLS-1$
                        this.nodeResolver.resolveNode(extensionPack, XML_ATTR_NAME_EXTENSIONPACK_NAME)));

                continue;
            }

            // The first pack with a given name is accepted. Each later pack with the same name
            // gets its own error.
            if (names.contains(name))
            {
                this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(//
                        null,
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages.getString("StackValidator.ExtensionPack.nameNotUnique"), //$NON-NLS-1$
                                name), this.nodeResolver.resolveNode(extensionPack, XML_ATTR_NAME_EXTENSIONPACK_NAME)));

                continue;
            }

            names.add(name);
        }
    }
}
