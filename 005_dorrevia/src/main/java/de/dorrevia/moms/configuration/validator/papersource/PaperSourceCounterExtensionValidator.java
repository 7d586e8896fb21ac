/*
 * Validates the XML configuration of a paper-source counter stack extension. configure labels the
 * extension, runs validateConfiguration with a fresh error collection and throws a
 * ConfigurationException if errors were found. validateConfiguration requires an element and a
 * runtimeParameterName attribute, registers the given runtime parameter names as stored with the
 * value 2, and reads an optional boolean flag and the resource-scope switch into a new
 * PaperSourceCounterExtensionConfiguration. The events are fixed to 2 and 4, and parallel runs are
 * always refused.
 */
package de.dorrevia.moms.configuration.validator.papersource;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.stack.AbstractStackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.extension.papersource.PaperSourceCounterExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo.Severity;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class PaperSourceCounterExtensionValidator extends
		AbstractStackExtensionConfigurationValidator
{
    /**
     * Label of extension and stack used as the source of error entries and in the exception
     * message.
     */
    private String parentInfo;

    /**
     * Created only after the element passes the null check. Until then it is null, and
     * getScopesOfRuntimeParameters would fail.
     */
    private PaperSourceCounterExtensionConfiguration paperSourceCounterExtensionConfiguration;

    /**
     * The attribute is named "runtimeParameterName" here, while the info validator reads
     * "momsParameterName" for a similar value.
     */
    private static final String XML_ATTR_MOMS_PARAMETER_NAME = "runtimeParameterName";

    private static final String XML_ATTR_MOMS_PARAMETER_NAME_PER_DOCUMENT = "runtimeParameterNamePerDocument";

    private static final String XML_ATTR_USE_DEFAULT_PAPERSOURCE = "useDefaultPaperSource";

    /**
     * With no model available, the label uses the simple name of extensionConfigurationClassName.
     * Errors are gathered first and thrown together.
     */
    public void configure(Element element,
                          ParameterValidator parameterValidator, Stack stack, String extensionConfigurationClassName) throws ConfigurationException
    {
        this.parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), //$NON-NLS-1$
                ExtensionConfiguration.getExtensionSimpleClassName(extensionConfigurationClassName), stack.getName());

        Collection<InvalidConfigurationInfo> invalidConfigurationInfos = new ArrayList<InvalidConfigurationInfo>();
        NodeResolver nodeResolver = new NodeResolver();
        validateConfiguration(element, nodeResolver, null, parameterValidator, null, invalidConfigurationInfos,
                stack, null);
        if(InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos))
        {
        	throw new ConfigurationException(MessageFormat.format("Invalid configuration of extension {0}: {1}.", parentInfo, InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
        }
    }
    
    public void validateConfiguration(Element element,
            NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration,
            ParameterValidator parameterValidator, PrintingParameterValidator printingParameterValidator,
            Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
            Stack stack, Configuration configuration)
    {
        // A supplied model's configured name replaces the class-name-based label.
        if(extensionConfiguration != null)
        {
            this.parentInfo = java.text.MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionConfiguration.getName(), stack.getName()); //$NON-NLS-1$
        }

        // Unlike the JavaScript validator, a missing element is an error here. The method returns
        // before the configuration is replaced, so the field keeps its earlier value, or null.
        if(element == null)
        {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, Messages.getString("noConfigurationElementPassed"), //$NON-NLS-1$
                    nodeResolver.resolveNode(extensionConfiguration, null)));
            return;
        }
        
        this.paperSourceCounterExtensionConfiguration = new PaperSourceCounterExtensionConfiguration();
        
        String momsParameterName = DynamicValueValidator.getElementAttribute(element, XML_ATTR_MOMS_PARAMETER_NAME);
        // A missing name is recorded as an error, but checking goes on, so further problems in the
        // same element are reported in the same pass.
        if(momsParameterName == null)
        {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR,
                    Messages.getString("PaperSourceCounterExtensionValidator.runtimeParameterNameNotSet"),
                    nodeResolver.resolveElement(element, XML_ATTR_MOMS_PARAMETER_NAME, element),
                    XML_ATTR_MOMS_PARAMETER_NAME, true));
        }
        else
        {
            // Registers the name as a stored runtime parameter through the inherited helper. The
            // value 2 is the same as the first entry returned by getEventsToCall.
            addStoredParameterName(momsParameterName, 2);
            this.paperSourceCounterExtensionConfiguration.setRuntimeParameterName(momsParameterName);
        }

        // Optional per-document counter name, registered in the same way when present.
        String momsParameterNamePerDocument = DynamicValueValidator.getElementAttribute(element, XML_ATTR_MOMS_PARAMETER_NAME_PER_DOCUMENT);
        if(momsParameterNamePerDocument != null)
        {
            addStoredParameterName(momsParameterNamePerDocument, 2);
            this.paperSourceCounterExtensionConfiguration.setRuntimeParameterNamePerDocument(momsParameterNamePerDocument);
        }
        
        String defaultPaperSourceStr = DynamicValueValidator.getElementAttribute(element, XML_ATTR_USE_DEFAULT_PAPERSOURCE);
        if(defaultPaperSourceStr != null)
        {
            // Only "true" in any letter case gives true. Any other text gives false without an
            // error.
            this.paperSourceCounterExtensionConfiguration.setUseDefaultPaperSource(Boolean.parseBoolean(defaultPaperSourceStr));
        }
        
        // Whether resource scopes apply is read from the element by the shared scope validator's
        // static check.
        this.paperSourceCounterExtensionConfiguration.setUseResourceScopes(ResourceScopeExtensionConfigurationValidator.isUseResourceScope(element));
        
    }

    public PaperSourceCounterExtensionConfiguration getPaperSourceCounterExtensionConfiguration()
    {
        return this.paperSourceCounterExtensionConfiguration;
    }
    
    /**
     * A new array on each call, so callers cannot change the fixed event list.
     */
    public int[] getEventsToCall()
    {
        return new int[] { 2, 4 };
    }

    public boolean canRunParallel()
    {
        return false;
    }

	/**
	 * Scopes come from the configuration built by the last successful validation.
	 */
	@Override
	public Map<ResourceScope, Set<String>> getScopesOfRuntimeParameters()
	{
		return this.paperSourceCounterExtensionConfiguration.getScopesOfRuntimeParameters();
	}

}
