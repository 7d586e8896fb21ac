/*
 * Validates the XML configuration of an SQL extension attached to a stack and keeps the parsed
 * result in an SqlStackExtensionConfiguration that it shares with the superclass. configure is the
 * standalone entry point: it names the extension from its class name and the stack, runs
 * validateConfiguration into a local list, and throws a ConfigurationException when that list
 * holds an error. validateConfiguration first lets the inherited validate fill the shared
 * configuration. It then adds the stack-specific checks: a group name that must exist in the stack
 * for two event codes, and four optional boolean flags. Most other interface methods delegate to
 * that configuration, read inherited per-event parameter names, or return null.
 */
package de.dorrevia.moms.configuration.validator.sqlextension;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.extension.api.stack.StackEventExtension;
import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.sqlextension.SqlStackExtensionConfiguration;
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
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

public class SqlStackExtensionValidator extends SqlExtensionValidator implements StackExtensionConfigurationValidator
{
    /**
     * Label naming the extension and its stack, put on every reported problem. configure builds it
     * from the class name, and validateConfiguration replaces it with the ExtensionConfiguration's
     * name when one is given.
     */
    private String parentInfo;
    /**
     * Created anew on each validateConfiguration call and also assigned to the inherited field, so
     * the superclass and this class fill the same object. It is null before the first call, so the
     * delegating getters such as canRunParallel need that call to have run first.
     */
    private SqlStackExtensionConfiguration sqlStackExtensionConfiguration;

    private static final String XML_ATTR_GROUP_NAME = "group-name";

    public void configure(Element element, ParameterValidator parameterValidator, Stack stack, String extensionClassName)
        throws ConfigurationException
    {
        // Name only used to identify this extension (for errors)
        this.parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
            new Object[] {ExtensionConfiguration.getExtensionSimpleClassName(extensionClassName), stack.getName()});
        
        // Local collector: configure reads problems only from this list, while on the
        // validateConfiguration path the caller owns the collection.
        Collection<InvalidConfigurationInfo> invalidConfigurationInfos = new ArrayList<>();
        
        // A null extension configuration keeps the class-name label built above. The null printing
        // validator and Configuration are never read by validateConfiguration.
        validateConfiguration(element, new NodeResolver(), null, parameterValidator, null, invalidConfigurationInfos, stack, null);
        
        // Throws when the collected entries contain an error, putting the extension label and the
        // error texts into the message.
        if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos))
            throw new ConfigurationException(MessageFormat.format("Invalid configuration of extension {0}: {1}.",
                new Object[] {parentInfo, InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)}));
    }

    protected String getParentInfo()
    {
        return parentInfo;
    }

    /**
     * Supplies the superclass with the expected Java type of a predefined stack or extension
     * runtime parameter, looked up by its name in the shared table.
     */
    protected Class<?> getPredefinedRuntimeParameterType(String parameterName)
    {
        return StackRuntimeParameterNames.STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.get(parameterName);
    }

    /**
     * Hands the superclass the two-way table of stack event type codes and names.
     */
    protected TwosidedMap<Integer, String> getPossibleEventTypes()
    {
        return StackEventExtension.types;
    }

    public void validateConfiguration(Element element, NodeResolver nodeResolver,
            ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator,
            PrintingParameterValidator printingParameterValidator,
            Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack, Configuration configuration)
    {
        // When the caller passes an ExtensionConfiguration, its name replaces the class-name label
        // set by configure, so messages name the configured extension.
        if (extensionConfiguration != null)
            parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                new Object[] {extensionConfiguration.getName(), stack.getName()});
        // Stored in both fields before super.validate runs, so the superclass writes into the same
        // instance this method reads afterwards. Assigning after the validate call would lose the
        // event and other values the superclass parsed.
        super.sqlExtensionConfiguration = this.sqlStackExtensionConfiguration = new SqlStackExtensionConfiguration();
        // Must run before the checks below, since they read the event code this call stores in the
        // shared configuration.
        super.validate(element, nodeResolver, extensionConfiguration, parameterValidator, invalidConfigurationInfos);
        
        // The stack-specific attributes below need the element, so a null element ends here, after
        // the inherited validation.
        if (element == null)
            return;
        // these events need a group name that exists in the stack
        if (sqlStackExtensionConfiguration.getEventToCall() == 7 ||
                sqlStackExtensionConfiguration.getEventToCall() == 8)
        {
            // Reached only for event codes 7 and 8. A missing attribute and a name the stack does
            // not know each add an error and leave the group name unset. For example, group-name
            // "A" is stored only if stack.getGroupByName("A") returns non-null.
            String groupName = DynamicValueValidator.getElementAttribute(element, XML_ATTR_GROUP_NAME);
            if (groupName == null)
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                    Messages.getString("ParameterSetterValidator.groupNameNotSet"),
                    nodeResolver.resolveElement(element, XML_ATTR_GROUP_NAME, element), XML_ATTR_GROUP_NAME, true));
            else if (stack.getGroupByName(groupName) == null)
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(Messages.getString("StackValidator.groupChangeNotExists"),
                    new Object[] {groupName, stack.getName()}), nodeResolver.resolveElement(element, XML_ATTR_GROUP_NAME, element)));
            else
                sqlStackExtensionConfiguration.setGroupName(groupName);
        }

        // Each flag is optional: when the lookup yields null, the configuration keeps its current
        // value. Boolean.parseBoolean turns anything but a case-insensitive "true" into false, so
        // "yes" or "1" set false without an error.
        String attributeValue = DynamicValueValidator.getElementAttribute(element, "can-run-parallel");
        if (attributeValue != null)
            this.sqlStackExtensionConfiguration.setCanRunParallel(Boolean.parseBoolean(attributeValue));
        
        attributeValue = DynamicValueValidator.getElementAttribute(element, "execute-in-new-pass");
        if (attributeValue != null)
            this.sqlStackExtensionConfiguration.setExecuteInNewPass(Boolean.parseBoolean(attributeValue));

        attributeValue = DynamicValueValidator.getElementAttribute(element, "execute-next-extension-in-new-pass");
        if (attributeValue != null)
            this.sqlStackExtensionConfiguration.setExecuteNextExtensionInNewPass(Boolean.parseBoolean(attributeValue));

        attributeValue = DynamicValueValidator.getElementAttribute(element, "call-for-error-docs");
        if (attributeValue != null)
            this.sqlStackExtensionConfiguration.setCallForErrorDocuments(Boolean.parseBoolean(attributeValue));
    }

    /**
     * Returns the same instance the inherited field points to, typed as the stack variant; it is
     * null until validateConfiguration runs.
     */
    public SqlStackExtensionConfiguration getSqlExtensionConfiguration()
    {
        return this.sqlStackExtensionConfiguration;
    }

    public List<String> getDocumentParametersToSelect()
    {
        return null;
    }

    public boolean canRunParallel()
    {
        return sqlStackExtensionConfiguration.canRunParallel();
    }

    public List<String> getGroupChangeCausingSortParameterNames()
    {
        return null;
    }

    public void setCommonStackExtensionConfigurations(List<CommonStackExtensionConfiguration> commonStackExtensionConfigurations)
    {
    }

    public List<String> getResourceNamesOfPersistentStoredResources(int eventType)
    {
        return null;
    }

    public List<String> getResourceNamesOfRequestedResources(int eventType)
    {
        return null;
    }

    public List<String> getResourceNamesOfTransientPutResources(int eventType)
    {
        return null;
    }

    /**
     * Answers from the inherited requestedParameterNames, keyed by the boxed event code; this
     * class never writes that field itself.
     */
    public List<String> getParameterNamesOfRequestedParameters(int eventType)
    {
        return this.requestedParameterNames.get(new Integer(eventType));
    }

    /**
     * Answers from the inherited storedParameterNames, keyed by the boxed event code, in the same
     * way as the requested names.
     */
    public List<String> getParametersNamesOfStoredParameters(int eventType)
    {
        return this.storedParameterNames.get(new Integer(eventType));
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
     * Ignores the name: the label used in messages comes from configure or from the
     * ExtensionConfiguration.
     */
    public final void setName(final String name)
    {
    }

    /**
     * Wraps the single configured group name in a one-element list. For event codes other than 7
     * and 8, or when the group check failed, validateConfiguration never sets it, so the element
     * is whatever the configuration holds by default.
     */
    public Collection<String> getGroupNames()
    {
        return Arrays.asList(new String[] {sqlStackExtensionConfiguration.getGroupName()});
    }

    public Collection<String> getGroupNamesForGroupStartEvents()
    {
        return null;
    }

    public Collection<String> getGroupNamesForGroupEndEvents()
    {
        return null;
    }

    /**
     * Ignores the argument: the group name is taken only from the group-name attribute checked in
     * validateConfiguration.
     */
    public void setGroupName(String name)
    {
    }
    
    public boolean executeInNewPass()
    {
        return sqlStackExtensionConfiguration.executeInNewPass();
    }

    public boolean executeNextExtensionInNewPass()
    {
        return sqlStackExtensionConfiguration.executeNextExtensionInNewPass();
    }

    public List<String> getCollectFileParametersToUpdate(int eventType)
    {
        return null;
    }

    public List<String> getStackRunParametersToUpdate(int eventType)
    {
        return null;
    }

}
