/*
 * Abstract base for validators of paper-source info extensions. Subclasses supply the label used
 * in error messages and the single event the extension runs at. validate builds a new
 * PaperSourceInfoExtensionConfiguration that holds that event, requires a momsParameterName
 * attribute and reads an optional useDefaultPaperSource flag. The event and parameter queries read
 * from that configuration, so validate must run before them. A static helper turns a configuration
 * back into an XML element with the same two attributes.
 */
package de.dorrevia.moms.configuration.validator.papersource;

import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.extension.api.stack.AbstractExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.papersource.PaperSourceInfoExtensionConfiguration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo.Severity;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.exolab.castor.types.AnyNode;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class PaperSourceInfoExtensionValidator extends
		AbstractExtensionConfigurationValidator
{
    /**
     * Null until validate receives a non-null element; getEventsToCall and
     * getMomsParametersToUpdate dereference it.
     */
    private PaperSourceInfoExtensionConfiguration paperSourceInfoExtensionConfiguration;

    private static final String XML_ATTR_MOMS_PARAMETER_NAME = "momsParameterName";

    private static final String XML_ATTR_USE_DEFAULT_PAPERSOURCE = "useDefaultPaperSource";

    /**
     * Label for error entries, supplied by the subclass because this class keeps none.
     */
    protected abstract String getParentInfo();

    public PaperSourceInfoExtensionConfiguration getPaperSourceInfoExtensionConfiguration()
    {
        return paperSourceInfoExtensionConfiguration;
    }
    
    /**
     * A null element is recorded as an error, and the method returns without replacing the
     * configuration.
     */
    protected void validate(Element element, NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration,
            ParameterValidator parameterValidator, Collection<InvalidConfigurationInfo> invalidConfigurationInfos)
    {
        if(element == null)
        {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(getParentInfo(), Severity.ERROR, Messages.getString("noConfigurationElementPassed"), //$NON-NLS-1$
                    nodeResolver.resolveNode(extensionConfiguration, null)));
            return;
        }
        
        this.paperSourceInfoExtensionConfiguration = new PaperSourceInfoExtensionConfiguration();
        // The event comes from the subclass hook, so each subclass is bound to exactly one event.
        this.paperSourceInfoExtensionConfiguration.setEventToCall(getEventToCall());
        
        String momsParameterName = DynamicValueValidator.getElementAttribute(element, XML_ATTR_MOMS_PARAMETER_NAME);
        // A missing name is recorded as an error, but the optional flag below is still read.
        if(momsParameterName == null)
        {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(getParentInfo(), Severity.ERROR,
                    Messages.getString("PaperSourceInfoExtensionValidator.momsParameterNameNotSet"),
                    nodeResolver.resolveElement(element, XML_ATTR_MOMS_PARAMETER_NAME, element),
                    XML_ATTR_MOMS_PARAMETER_NAME, true));
        }
        else
        {
            this.paperSourceInfoExtensionConfiguration.setMomsParameterName(momsParameterName);
        }
        
        String defaultPaperSourceStr = DynamicValueValidator.getElementAttribute(element, XML_ATTR_USE_DEFAULT_PAPERSOURCE);
        if(defaultPaperSourceStr != null)
        {
            // Boolean.parseBoolean turns any text other than "true" (in any letter case) into
            // false.
            this.paperSourceInfoExtensionConfiguration.setUseDefaultPaperSource(Boolean.parseBoolean(defaultPaperSourceStr));
        }
    }
    
    /**
     * Called once per validate call, and its result is stored in the configuration.
     */
    protected abstract int getEventToCall();

    /**
     * Always a one-element array built from the stored event.
     */
    public int[] getEventsToCall()
    {
        return new int[] { this.paperSourceInfoExtensionConfiguration.getEventToCall() };
    }
    
    /**
     * Builds an "ExtensionConfiguration" element carrying only the parameter name and the flag.
     * The event is not written, because subclasses define it.
     */
    protected static AnyNode createPaperSourceInfoExtensionConfigurationAnyNode(PaperSourceInfoExtensionConfiguration config)
    {
    	AnyNode extensionConfiguration =  new AnyNode(Node.ELEMENT_NODE, "ExtensionConfiguration", null, null, null);
    	extensionConfiguration.addAttribute(new AnyNode(Node.ATTRIBUTE_NODE, XML_ATTR_MOMS_PARAMETER_NAME, null, null, config.getMomsParameterName()));
    	extensionConfiguration.addAttribute(new AnyNode(Node.ATTRIBUTE_NODE, XML_ATTR_USE_DEFAULT_PAPERSOURCE, null, null, String.valueOf(config.isUseDefaultPaperSource())));
    	return extensionConfiguration;
    }

	/**
	 * This and the next three queries return null, not an empty list, for every event type.
	 */
	public List<String> getResourceNamesOfPersistentStoredResources(int eventType)
	{
		return null;
	}

	public List<String> getResourceNamesOfTransientPutResources(int eventType)
	{
		return null;
	}

	public List<String> getKeyNamesOfStoredUserData(int eventType)
	{
		return null;
	}

	public List<String> getKeyNamesOfRequestedUserData(int eventType)
	{
		return null;
	}

	/**
	 * Ignores eventType and returns the configured parameter name in a fixed-size list from
	 * Arrays.asList.
	 */
	public List<String> getMomsParametersToUpdate(int eventType)
	{
		return Arrays.asList(this.paperSourceInfoExtensionConfiguration.getMomsParameterName());
	}

}
