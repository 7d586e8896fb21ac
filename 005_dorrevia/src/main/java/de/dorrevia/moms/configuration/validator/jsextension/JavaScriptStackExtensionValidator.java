/*
 * Validates the XML configuration of a JavaScript stack extension and then answers the stack's
 * questions about that extension. configure builds a label for error messages, runs
 * validateConfiguration with a fresh error collection, and throws a ConfigurationException if any
 * error was collected. validateConfiguration creates a new JavaScriptStackExtensionConfiguration
 * and lets the superclass fill it from the element using stack events. It then reads four optional
 * boolean attributes. Nearly all later queries read that configuration object or the
 * resource-scope validator, so validateConfiguration must run first. The event-type queries build
 * a StackEvent from the given type and the group name set through setGroupName.
 */
package de.dorrevia.moms.configuration.validator.jsextension;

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
import de.dorrevia.moms.configuration.extension.jsextension.JavaScriptStackExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.CommonStackExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.model.stack.StackExtension;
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

import org.exolab.castor.types.AnyNode;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Joins the inherited JavaScript extension validation with the stack extension validator contract,
 * and routes scope checks for written resources and runtime parameters to a
 * ResourceScopeExtensionConfigurationValidator.
 */
public class JavaScriptStackExtensionValidator extends
		JavaScriptExtensionValidator implements StackExtensionConfigurationValidator
{
	/**
	 * Stored as the class name of the StackExtension that
	 * createJavaScriptStackExtensionConfiguration returns.
	 */
	public static final String EXTENSION_CLASS_NAME = "de.dorrevia.moms.server.extension.jsextension.JavaScriptStackExtension";

	/**
	 * Extension-and-stack label used as the source of every error entry and in the exception text.
	 * configure sets it from the simple class name, and validateConfiguration replaces it with the
	 * configured name when an ExtensionConfiguration is passed.
	 */
	private String parentInfo;

    protected String name;

    /**
     * Rebuilt by each validateConfiguration call and null before the first one, so every getter
     * that dereferences it fails with a NullPointerException until validation has run.
     */
    private JavaScriptStackExtensionConfiguration javaScriptStackExtensionConfiguration;

    /**
     * Replaced on each validateConfiguration call so that scopes gathered for an earlier element
     * do not carry over. It writes its findings into that call's error collection.
     */
    private ResourceScopeExtensionConfigurationValidator resourceScopeExtensionConfigurationValidator;

    /**
     * The same constants are used for reading in validateConfiguration and for writing in
     * createJavaScriptStackExtensionConfiguration, so both directions stay in step.
     */
    private static final String XML_ATTR_CAN_RUN_PARALLEL = "canRunParallel";

    private static final String XML_ATTR_EXECUTE_IN_NEW_PASS = "executeInNewPass";

    private static final String XML_ATTR_EXECUTE_NEXT_EXTENSION_IN_NEW_PASS = "executeNextExtensionInNewPass";

    private static final String XML_ATTR_CREATE_ADDITIONAL_SHEETS_IN_DOCUMENTS = "createAddSheetsInDocs";

    /**
     * Group name passed to every StackEvent created from an event type; null until setGroupName is
     * called.
     */
    private String groupName;

    /**
     * Standalone entry point: no ExtensionConfiguration model exists here, so the label falls back
     * to the simple name of extensionConfigurationClassName. Null is passed for the model, the
     * printing validator and the configuration.
     */
    public void configure(Element element,
                          ParameterValidator parameterValidator, Stack stack, String extensionConfigurationClassName) throws ConfigurationException
    {
        this.parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), //$NON-NLS-1$
                ExtensionConfiguration.getExtensionSimpleClassName(extensionConfigurationClassName), stack.getName());

        // Errors are collected locally rather than thrown one by one, so a single exception can
        // report every problem at once.
        Collection<InvalidConfigurationInfo> invalidConfigurationInfos = new ArrayList<InvalidConfigurationInfo>();
        NodeResolver nodeResolver = new NodeResolver();
        validateConfiguration(element, nodeResolver, null, parameterValidator, null, invalidConfigurationInfos,
                stack, null);
        if(InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos))
        {
        	// The message has the form "Invalid configuration of extension <label>: <errors>." and
        	// uses the label built above.
        	throw new ConfigurationException(MessageFormat.format("Invalid configuration of extension {0}: {1}.", parentInfo, InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
        }
    }
    
    public void validateConfiguration(Element element,
            NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration,
            ParameterValidator parameterValidator, PrintingParameterValidator printingParameterValidator,
            Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
            Stack stack, Configuration configuration)
    {
        // With a model at hand, its configured name replaces the class-name-based label from
        // configure.
        if(extensionConfiguration != null)
        {
            this.parentInfo = java.text.MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionConfiguration.getName(), stack.getName()); //$NON-NLS-1$
        }

        this.resourceScopeExtensionConfigurationValidator = new ResourceScopeExtensionConfigurationValidator(invalidConfigurationInfos, element, stack);
        
        // Both fields point at one object, so the values the superclass stores through
        // eventExtensionConfiguration are the ones this class later reads.
        this.eventExtensionConfiguration = this.javaScriptStackExtensionConfiguration = new JavaScriptStackExtensionConfiguration();
        
        // The superclass runs before the null check, so it also sees a null element and reports on
        // it itself.
        super.validate(element, nodeResolver, extensionConfiguration, parameterValidator, invalidConfigurationInfos, StackEvent.getEventFactory(), true);
      
        // With no element, the four flags below keep the defaults of the new configuration object.
        if(element == null)
        {
            return;
        }
        
        // Each attribute is optional, and an absent one keeps the default. Boolean.parseBoolean
        // yields true only for "true" in any letter case, so values such as "yes" or "1" silently
        // become false.
        String attrValue = DynamicValueValidator.getElementAttribute(element, XML_ATTR_CAN_RUN_PARALLEL);
        if(attrValue != null)
        {
            this.javaScriptStackExtensionConfiguration.setCanRunParallel(Boolean.parseBoolean(attrValue));
        }

        attrValue = DynamicValueValidator.getElementAttribute(element, XML_ATTR_EXECUTE_IN_NEW_PASS);
        if(attrValue != null)
        {
            this.javaScriptStackExtensionConfiguration.setExecuteInNewPass(Boolean.parseBoolean(attrValue));
        }

        attrValue = DynamicValueValidator.getElementAttribute(element, XML_ATTR_EXECUTE_NEXT_EXTENSION_IN_NEW_PASS);
        if(attrValue != null)
        {
            this.javaScriptStackExtensionConfiguration.setExecuteNextExtensionInNewPass(Boolean.parseBoolean(attrValue));
        }

        attrValue = DynamicValueValidator.getElementAttribute(element, XML_ATTR_CREATE_ADDITIONAL_SHEETS_IN_DOCUMENTS);
        if(attrValue != null)
        {
            this.javaScriptStackExtensionConfiguration.setCreateAdditionalSheetsInDocuments(Boolean.parseBoolean(attrValue));
        }
    }

    /**
     * Does the reverse of validation. The superclass builds the base XML node from config, this
     * method adds the four flags as "true"/"false" attribute strings, and wraps the node in a
     * StackExtension. It does not use any state left by validateConfiguration.
     */
    public StackExtension createJavaScriptStackExtensionConfiguration(JavaScriptStackExtensionConfiguration config)
    {
        AnyNode extensionConfiguration = super.createJavaScriptExtensionConfigurationAnyNode(config);
        extensionConfiguration.addAttribute(new AnyNode(Node.ATTRIBUTE_NODE, XML_ATTR_CAN_RUN_PARALLEL, null, null, String.valueOf(config.isCanRunParallel())));
        extensionConfiguration.addAttribute(new AnyNode(Node.ATTRIBUTE_NODE, XML_ATTR_EXECUTE_IN_NEW_PASS, null, null, String.valueOf(config.isExecuteInNewPass())));
        extensionConfiguration.addAttribute(new AnyNode(Node.ATTRIBUTE_NODE, XML_ATTR_EXECUTE_NEXT_EXTENSION_IN_NEW_PASS, null, null, String.valueOf(config.isExecuteNextExtensionInNewPass())));
        extensionConfiguration.addAttribute(new AnyNode(Node.ATTRIBUTE_NODE, XML_ATTR_CREATE_ADDITIONAL_SHEETS_IN_DOCUMENTS, null, null, String.valueOf(config.isCreateAdditionalSheetsInDocuments())));

        StackExtension ret = new StackExtension();
        ret.setClassName(EXTENSION_CLASS_NAME);
        ret.setExtensionConfiguration(extensionConfiguration);
        return ret;
    }

    protected String getParentInfo()
    {
        return this.parentInfo;
    }

    /**
     * Event types come from the configuration that validation filled in.
     */
    public int[] getEventsToCall()
    {
        return this.javaScriptStackExtensionConfiguration.getIntEventsToCall();
    }

    /**
     * Returns null, not an empty list. The other null-returning queries below follow the same
     * pattern.
     */
    public List<String> getGroupChangeCausingSortParameterNames()
    {
        return null;
    }

    public List<String> getKeyNamesOfRequestedUserData(int eventType)
    {
        return null;
    }

    public List<String> getKeyNamesOfStoredUserData(int eventType)
    {
        return null;
    }

    /**
     * Builds a stack event for eventType and the current group name, asks the configuration which
     * parameters the script reads at that event, and maps them to their names. The method below
     * does the same for written parameters.
     */
    public List<String> getParameterNamesOfRequestedParameters(int eventType)
    {
        List<Parameter> parameters = this.javaScriptStackExtensionConfiguration.getParametersToRead(StackEvent.getEventFactory().createEvent(eventType, this.groupName));
        return this.javaScriptStackExtensionConfiguration.getParameterNames(parameters);
    }

    public List<String> getParametersNamesOfStoredParameters(int eventType)
    {
        List<Parameter> parameters = this.javaScriptStackExtensionConfiguration.getParametersToWrite(StackEvent.getEventFactory().createEvent(eventType, this.groupName));
        return this.javaScriptStackExtensionConfiguration.getParameterNames(parameters);
    }

    public void setCommonStackExtensionConfigurations(
            List<CommonStackExtensionConfiguration> commonStackExtensionConfigurations)
    {
        // nothing to do
    }

    /**
     * This flag and the next two reflect the parsed attributes, or the configuration's defaults
     * where an attribute was absent.
     */
    public boolean canRunParallel()
    {
        return this.javaScriptStackExtensionConfiguration.isCanRunParallel();
    }

    public boolean executeInNewPass()
    {
        return this.javaScriptStackExtensionConfiguration.isExecuteInNewPass();
    }

    public boolean executeNextExtensionInNewPass()
    {
        return this.javaScriptStackExtensionConfiguration.isExecuteNextExtensionInNewPass();
    }

    /**
     * Two-way map between stack event type numbers and their names, used by the inherited
     * validation to resolve event types.
     */
    protected TwosidedMap<Integer, String> getPossibleEventTypes()
    {
        return StackEventExtension.types;
    }

    public List<String> getDocumentParametersToSelect()
    {
        return null;
    }

    /**
     * Stack and extension runtime parameters listed in STACK_AND_EXTENSION_RUNTIME_PARAMETER_NAMES
     * count as read-only.
     */
    protected boolean isRuntimeParameterReadOnly(String name)
    {
        return StackRuntimeParameterNames.STACK_AND_EXTENSION_RUNTIME_PARAMETER_NAMES.contains(name);
    }

    protected Class<?> getRuntimeParameterDataType(String name)
    {
        return StackRuntimeParameterNames.STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.get(name);
    }
    
    public List<String> getCollectFileParametersToUpdate(int eventType)
    {
        return null;
    }

    public List<String> getStackRunParametersToUpdate(int eventType)
    {
        return null;
    }
    
    public final void setName(String name)
    {
        this.name = name;
    }
    
    public void setGroupName(String name)
    {
        this.groupName = name;
    }
    
    /**
     * This method and the three after it turn the int event type into a StackEvent, using the
     * current group name, and delegate to the superclass overloads that take an Event.
     */
    public List<String> getResourceNamesOfPersistentStoredResources(int eventType)
    {
    	return super.getResourceNamesOfPersistentStoredResources(StackEvent.getEventFactory().createEvent(eventType, this.groupName));
    }
    
    public List<String> getResourceNamesOfTransientPutResources(int eventType)
    {
    	return super.getResourceNamesOfTransientPutResources(StackEvent.getEventFactory().createEvent(eventType, this.groupName));
    }
    
    public List<String> getResourceNamesOfRequestedResources(int eventType)
    {
    	return super.getResourceNamesOfRequestedResources(StackEvent.getEventFactory().createEvent(eventType, this.groupName));
    }
    
    public List<String> getMomsParametersToUpdate(int eventType)
    {
    	return super.getMomsParametersToUpdate(StackEvent.getEventFactory().createEvent(eventType, this.groupName));
    }

	/**
	 * Scopes are read from the validator created in the last validateConfiguration call.
	 */
	@Override
	public Map<ResourceScope, Set<String>> getScopesOfResources()
	{
		return this.resourceScopeExtensionConfigurationValidator.getResourceScopeExtensionConfiguration().getScopesResourceNames();
	}

	@Override
	public Map<ResourceScope, Set<String>> getScopesOfRuntimeParameters()
	{
		return this.resourceScopeExtensionConfigurationValidator.getResourceScopeExtensionConfiguration().getScopesRuntimeParameterNames();
	}
	
	/**
	 * Validation hook for each runtime parameter the script writes. It uses the inherited
	 * nodeResolver field, not a parameter, together with the current label.
	 */
	@Override
	protected void validateRuntimeParameterToWrite(Element element, String runtimeParameterName, Event event)
	{
		this.resourceScopeExtensionConfigurationValidator.validateRuntimeParameterScopeConfiguration(nodeResolver, parentInfo, element, event, runtimeParameterName);
	}

	/**
	 * Same as above, for resources the script writes.
	 */
	@Override
	protected void validateResourceToWrite(Element element, String resourceName, Event event)
	{
		this.resourceScopeExtensionConfigurationValidator.validateResourceScopeConfiguration(nodeResolver, parentInfo, element, event, resourceName);
	}

	public ResourceScopeExtensionConfiguration getResourceScopeExtensionConfiguration()
	{
		return this.resourceScopeExtensionConfigurationValidator.getResourceScopeExtensionConfiguration();
	}
}
