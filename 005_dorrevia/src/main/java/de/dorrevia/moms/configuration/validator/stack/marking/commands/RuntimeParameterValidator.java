/*
 * Validates a command that reads a runtime parameter and records that parameter's type in a
 * RuntimeParameterConfiguration. validateConfiguration makes sure the inherited
 * configurablePositionCommandConfiguration holds that type and keeps a typed reference to it
 * before running the base validation. getParameterType takes the type from the known stack and
 * extension runtime parameters or, for any other name, from the parameterDataType attribute.
 * getParameterNamesOfRequestedParameters reports the single parameter name this command asks for.
 */
package de.dorrevia.moms.configuration.validator.stack.marking.commands;

import de.dorrevia.moms.configuration.extension.stack.marking.commands.RuntimeParameterConfiguration;
import de.dorrevia.moms.configuration.model.BaseParameter;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;
import de.dorrevia.moms.configuration.validator.stack.StackRuntimeParameterNames;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

public class RuntimeParameterValidator extends AbstractParameterValidator
{
    public static final String ATTR_PARAMETER_NAME = "parameterName";
    public static final String ATTR_PARAMETER_TYPE = "parameterDataType";

    /**
     * Replaced in validateConfiguration by the inherited configuration object, so during
     * validation both references point to the same instance.
     */
    private RuntimeParameterConfiguration runtimeParameterConfiguration = new RuntimeParameterConfiguration();
    
    @Override
    public void validateConfiguration(Element commandConfigurationElement, NodeResolver nodeResolver,
            ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator,
            PrintingParameterValidator printingParameterValidator,
            Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
            Stack stack, Configuration config)
    {
        // Created only when absent, so an object already present is kept; the cast below throws
        // ClassCastException if that object is of another configuration type.
        if (this.configurablePositionCommandConfiguration == null)
            super.configurablePositionCommandConfiguration = new RuntimeParameterConfiguration();
        
        // The typed alias is set before the base call because getParameterType and
        // getParameterNamesOfRequestedParameters read through it.
        this.runtimeParameterConfiguration = (RuntimeParameterConfiguration)this.configurablePositionCommandConfiguration;
        
        super.validateConfiguration(commandConfigurationElement, nodeResolver, extensionConfiguration, parameterValidator,
                                    printingParameterValidator, invalidConfigurationInfos, stack, config);
    }

    @Override
    protected void getParameterType(Element commandConfigurationElement)
    {
        Class<?> dataType = null;
        // Known stack and extension runtime parameters have a fixed type, so any parameterDataType
        // attribute is ignored for them.
        if (StackRuntimeParameterNames.STACK_AND_EXTENSION_RUNTIME_PARAMETER_NAMES.contains(this.runtimeParameterConfiguration.getParameterName()))
        {
            dataType = StackRuntimeParameterNames.STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.get(this.runtimeParameterConfiguration.getParameterName());
        }
        else
        {
            String dataTypeName = this.findAttributeInElementOrParentElements(commandConfigurationElement,
                                                                              ATTR_PARAMETER_TYPE);
            // For an unknown parameter, a missing type is an error that is flagged as a missing
            // attribute.
            if (dataTypeName == null)
            {
                this.invalidConfigurationInfos.add(
                        new InvalidConfigurationInfo(this.commandConfiguration.getParentInfo(),
                                 InvalidConfigurationInfo.Severity.ERROR,
                                 MessageFormat.format(Messages.getString("ParameterSetterValidator.runtimeParameterTypeNotSet"),
                                                    this.runtimeParameterConfiguration.getParameterName()),
                                 this.nodeResolver.resolveElement(commandConfigurationElement, ATTR_PARAMETER_TYPE),
                                 ATTR_PARAMETER_TYPE, true));
            }
            else
            {
                // The attribute text is mapped to a Java class; a name that BaseParameter does not
                // know yields null and an error.
                dataType = BaseParameter.getJavaType(dataTypeName);
                if (dataType == null)
                {
                    this.invalidConfigurationInfos.add(
                            new InvalidConfigurationInfo(this.commandConfiguration.getParentInfo(),
                                     InvalidConfigurationInfo.Severity.ERROR,
                                     MessageFormat.format(Messages.getString("ParameterSetterValidator.invalidRuntimeParameterType"),
                                                        this.runtimeParameterConfiguration.getParameterName()),
                                     this.nodeResolver.resolveElement(commandConfigurationElement, ATTR_PARAMETER_TYPE)));
                }
            }
        }
        
        // With no usable type nothing is stored, also when a known parameter name has no entry in
        // the type map.
        if (dataType == null)
            return;
        
        // Converting the class back stores the name BaseParameter gives that class, whichever path
        // found it, rather than the raw attribute text.
        String typeName = BaseParameter.getType(dataType);
        this.runtimeParameterConfiguration.setParameterType(typeName);
    }
    
    @Override
    public List<String> getParameterNamesOfRequestedParameters()
    {
        // Returns null rather than an empty list when no parameter name is set; otherwise it
        // returns a fixed-size list of one element.
        if (this.runtimeParameterConfiguration.getParameterName() != null)
            return Arrays.asList(this.runtimeParameterConfiguration.getParameterName());
        else
            return null;
    }
}
