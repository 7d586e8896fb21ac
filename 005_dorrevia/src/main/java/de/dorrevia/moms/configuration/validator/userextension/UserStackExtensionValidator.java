/*
 * Validates user-defined stack extensions. It follows the splitter pattern and adds three things:
 * a resource-scope validator built anew on each validation, three optional boolean execution
 * attributes, and a group name. configure labels errors with the class and stack names and throws
 * a ConfigurationException when validation yields an error. validateConfiguration rebuilds the
 * configuration and the scope validator, delegates to the shared user-extension validation, and
 * then reads the attributes. The overridden write hooks forward each written runtime parameter and
 * resource to the scope validator, whose collected scopes the getScopesOf methods return.
 * Event-code queries build a StackEvent from the code plus whatever groupName holds at call time,
 * so they depend on setGroupName and on a prior validation.
 */
package de.dorrevia.moms.configuration.validator.userextension;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.extension.api.dynval.Parameter;
import de.dorrevia.moms.configuration.extension.api.event.Event;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.extension.api.stack.StackEventExtension;
import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.userextension.UserStackExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.CommonStackExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.util.TwosidedMap;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;
import de.dorrevia.moms.configuration.validator.stack.StackRuntimeParameterNames;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class UserStackExtensionValidator extends UserExtensionValidator implements StackExtensionConfigurationValidator
{
    private String parentInfo;
    /**
     * Assigned only through setName, which subclasses cannot override.
     */
    protected String name; // the name of the extension

    private UserStackExtensionConfiguration userStackExtensionConfiguration;

    /**
     * Rebuilt on every validateConfiguration call with that call's error collection, element and
     * stack, so scope errors end up in the same list as all other validation errors.
     */
    private ResourceScopeExtensionConfigurationValidator resourceScopeExtensionConfigurationValidator;

    /**
     * Optional attributes; when one is absent, the matching configuration flag keeps its default.
     */
    private static final String XML_ATTR_CAN_RUN_PARALLEL = "canRunParallel"; //$NON-NLS-1$
    private static final String XML_ATTR_EXECUTE_IN_NEW_PASS = "executeInNewPass"; //$NON-NLS-1$
    private static final String XML_ATTR_EXECUTE_NEXT_EXTENSION_IN_NEW_PASS = "executeNextExtensionInNewPass"; //$NON-NLS-1$

    /**
     * Combined with the event code to build the StackEvent used by the parameter and resource
     * queries.
     */
    private String groupName; // the name of the group of the extension

    public void configure(Element configuration, ParameterValidator paramsValidator, Stack stack, String className) throws ConfigurationException
    {
        // stack must be non-null here, since its name goes into the label beside the simple class
        // name.
        this.parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), ExtensionConfiguration.getExtensionSimpleClassName(className), //$NON-NLS-1$
                stack.getName());

        Collection<InvalidConfigurationInfo> invalidConfigurationInfos = new ArrayList<InvalidConfigurationInfo>();
        // Standalone validation passes null for the assigned configuration, the printing validator
        // and the main configuration, so the label from configure is kept.
        validateConfiguration(configuration, new NodeResolver(), null, paramsValidator, null, invalidConfigurationInfos, stack, null);

        if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos))
        {
            throw new ConfigurationException(MessageFormat.format("Invalid configuration of extension {0}: {1}.", //$NON-NLS-1$
                    this.parentInfo, InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
        }
    }

    @Override
    public void validateConfiguration(Element stackExtensionElement, NodeResolver nodeResolver, ExtensionConfiguration assignedExtensionConfiguration,
            ParameterValidator assignedParametersValidator, PrintingParameterValidator printingParametersValidator,
            Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack, Configuration mainConfiguration)
    {
        if (assignedExtensionConfiguration != null)
        {
            // With an assigned configuration, its name replaces the class name in the label; stack
            // is dereferenced here too.
            this.parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), assignedExtensionConfiguration.getName(), stack.getName()); //$NON-NLS-1$
        }

        // Both references share one fresh object: the base validate casts
        // eventExtensionConfiguration, while the getters below read
        // userStackExtensionConfiguration.
        this.eventExtensionConfiguration = userStackExtensionConfiguration = new UserStackExtensionConfiguration();

        // This must exist before super.validate, because the overridden validate...ToWrite hooks
        // dereference it.
        this.resourceScopeExtensionConfigurationValidator = new ResourceScopeExtensionConfigurationValidator(invalidConfigurationInfos, stackExtensionElement, stack);

        super.validate(stackExtensionElement, nodeResolver, assignedExtensionConfiguration, assignedParametersValidator, invalidConfigurationInfos, StackEvent.getEventFactory(), true);

        if (stackExtensionElement == null)
        {
            return;
        }

        // Boolean.parseBoolean yields true only for "true" in any letter case; for example, "yes"
        // or "1" sets the flag to false rather than reporting an error.
        String sCanRunParallel = DynamicValueValidator.getElementAttribute(stackExtensionElement, XML_ATTR_CAN_RUN_PARALLEL);

        if (sCanRunParallel != null)
        {
            userStackExtensionConfiguration.setCanRunParallel(Boolean.parseBoolean(sCanRunParallel));
        }

        // The same local variable is reused for the other two attributes.
        sCanRunParallel = DynamicValueValidator.getElementAttribute(stackExtensionElement, XML_ATTR_EXECUTE_IN_NEW_PASS);

        if (sCanRunParallel != null)
        {
            userStackExtensionConfiguration.setExecuteInNewPass(Boolean.parseBoolean(sCanRunParallel));
        }

        sCanRunParallel = DynamicValueValidator.getElementAttribute(stackExtensionElement, XML_ATTR_EXECUTE_NEXT_EXTENSION_IN_NEW_PASS);

        if (sCanRunParallel != null)
        {
            userStackExtensionConfiguration.setExecuteNextExtensionInNewPass(Boolean.parseBoolean(sCanRunParallel));
        }
    }

    @Override
    protected String getParentInfo()
    {
        return this.parentInfo;
    }

    @Override
    public int[] getEventsToCall()
    {
        return userStackExtensionConfiguration.getIntEventsToCall();
    }

    /**
     * This method and the user-data key queries below return null rather than an empty list, so
     * callers must check for null.
     */
    @Override
    public List<String> getGroupChangeCausingSortParameterNames()
    {
        return null;
    }

    @Override
    public List<String> getKeyNamesOfRequestedUserData(int momsEvent)
    {
        return null;
    }

    @Override
    public List<String> getKeyNamesOfStoredUserData(int momsEvent)
    {
        return null;
    }

    @Override
    public List<String> getParameterNamesOfRequestedParameters(int momsEvent)
    {
        // The event is built from the code and the current groupName, so calling setGroupName with
        // another value changes which event is looked up.
        List<Parameter> requestedParameters = userStackExtensionConfiguration.getParametersToRead(StackEvent.getEventFactory().createEvent(momsEvent, groupName));

        return userStackExtensionConfiguration.getParameterNames(requestedParameters);
    }

    @Override
    public List<String> getParametersNamesOfStoredParameters(int momsEvent)
    {
        // The written parameters of the event are reported as the stored parameter names.
        List<Parameter> requestedParameters = userStackExtensionConfiguration.getParametersToWrite(StackEvent.getEventFactory().createEvent(momsEvent, groupName));

        return userStackExtensionConfiguration.getParameterNames(requestedParameters);
    }

    /**
     * The common stack extension configurations are ignored by this validator.
     */
    @Override
    public void setCommonStackExtensionConfigurations(List<CommonStackExtensionConfiguration> commonStackExtensionConfigurations)
    {
    }

    @Override
    public boolean canRunParallel()
    {
        return userStackExtensionConfiguration.isCanRunParallel();
    }

    @Override
    public boolean executeInNewPass()
    {
        return userStackExtensionConfiguration.isExecuteInNewPass();
    }

    @Override
    public boolean executeNextExtensionInNewPass()
    {
        return userStackExtensionConfiguration.isExecuteNextExtensionInNewPass();
    }

    @Override
    protected TwosidedMap<Integer, String> getPossibleEventTypes()
    {
        return StackEventExtension.types;
    }

    @Override
    protected void _validateJavascript()
    {
    }

    /**
     * Returns null as well, so no document parameters are reported for selection.
     */
    @Override
    public List<String> getDocumentParametersToSelect()
    {
        return null;
    }

    /**
     * A runtime parameter is read-only exactly when its name is one of the stack and extension
     * runtime parameter names.
     */
    @Override
    protected boolean isRuntimeParameterReadOnly(String name)
    {
        return StackRuntimeParameterNames.STACK_AND_EXTENSION_RUNTIME_PARAMETER_NAMES.contains(name);
    }

    @Override
    protected Class<?> getRuntimeParameterDataType(String name)
    {
        return StackRuntimeParameterNames.STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.get(name);
    }

    /**
     * Both the collect-file and the stack-run parameter update queries return null for every
     * event.
     */
    @Override
    public List<String> getCollectFileParametersToUpdate(int momsEvent)
    {
        return null;
    }

    @Override
    public List<String> getStackRunParametersToUpdate(int momsEvent)
    {
        return null;
    }

    /**
     * Final, so subclasses cannot change how the name is stored.
     */
    @Override
    public final void setName(String name)
    {
        this.name = name;
    }

    @Override
    public void setGroupName(String groupName)
    {
        this.groupName = groupName;
    }

    /**
     * Each resource and parameter lookup builds a StackEvent with the current groupName and
     * delegates to the base overload that takes an Event.
     */
    @Override
    public List<String> getResourceNamesOfPersistentStoredResources(int event)
    {
        return super.getResourceNamesOfPersistentStoredResources(StackEvent.getEventFactory().createEvent(event, groupName));
    }

    @Override
    public List<String> getResourceNamesOfTransientPutResources(int event)
    {
        return super.getResourceNamesOfTransientPutResources(StackEvent.getEventFactory().createEvent(event, groupName));
    }

    @Override
    public List<String> getResourceNamesOfRequestedResources(int event)
    {
        return super.getResourceNamesOfRequestedResources(StackEvent.getEventFactory().createEvent(event, groupName));
    }

    @Override
    public List<String> getMomsParametersToUpdate(int event)
    {
        return super.getMomsParametersToUpdate(StackEvent.getEventFactory().createEvent(event, groupName));
    }

    /**
     * Returns the scopes the scope validator collected while the write hooks ran during the last
     * validation.
     */
    @Override
    public Map<ResourceScope, Set<String>> getScopesOfResources()
    {
        return resourceScopeExtensionConfigurationValidator.getResourceScopeExtensionConfiguration().getScopesResourceNames();
    }

    @Override
    public Map<ResourceScope, Set<String>> getScopesOfRuntimeParameters()
    {
        return resourceScopeExtensionConfigurationValidator.getResourceScopeExtensionConfiguration().getScopesRuntimeParameterNames();
    }

    /**
     * Uses the inherited nodeResolver and this class's parentInfo, so scope errors carry the same
     * label and node resolution as the other errors.
     */
    @Override
    protected void validateRuntimeParameterToWrite(Element runtimeParameterElement, String parameterName, Event event)
    {
        resourceScopeExtensionConfigurationValidator.validateRuntimeParameterScopeConfiguration(this.nodeResolver, this.parentInfo, runtimeParameterElement, event, parameterName);
    }

    @Override
    protected void validateResourceToWrite(Element resourceElement, String resourceName, Event event)
    {
        resourceScopeExtensionConfigurationValidator.validateResourceScopeConfiguration(this.nodeResolver, this.parentInfo, resourceElement, event, resourceName);
    }

    /**
     * Exposes the scope configuration built during the last validateConfiguration call.
     */
    public ResourceScopeExtensionConfiguration getResourceScopeExtensionConfiguration()
    {
        return this.resourceScopeExtensionConfigurationValidator.getResourceScopeExtensionConfiguration();
    }
}
