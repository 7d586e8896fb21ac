/*
 * Validates a counter extension whose configuration is a DocumentCounterExtensionConfiguration,
 * using the same pattern as the collection counter. It creates the inherited configuration object
 * if needed, lets the base class read the common counter attributes, then reads this counter's own
 * attributes. Unlike the collection counter, whether it may run in parallel is read from the
 * can-run-parallel attribute and reported from the configuration, and getEventsToCall returns one
 * value instead of two.
 */
package de.dorrevia.moms.configuration.validator.stack.counter;

import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.extension.stack.counter.DocumentCounterExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Configuration validator for counter extension, which counts (page) requests in a document.
 * 
 */
public class DocumentCounterExtensionValidator extends CounterExtensionValidator
{
    /**
     * The configuration for this extension.
     */
    protected DocumentCounterExtensionConfiguration documentCounterExtensionConfiguration;

    /**
     * Name of the attribute to define whether the extension can run parallel or not.
     */
    private static final String XML_ATTR_CAN_RUN_PARALLEL = "can-run-parallel";

    @Override
    public void validateConfiguration(final Element extensionConfigurationElement,
                                      final NodeResolver nodeResolver,
                                      final ExtensionConfiguration extensionConfig,
                                      final ParameterValidator parameterValidator,
                                      final PrintingParameterValidator printerParameterValidator,
                                      final Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
                                      final Stack stack,
                                      final Configuration configuration)
    {
        // Must be set before the super call, which writes the runtime parameter name into this
        // object; an existing object is reused across calls on the same instance.
        if (super.counterExtensionConfiguration == null)
        {
            super.counterExtensionConfiguration = new DocumentCounterExtensionConfiguration();
        }

        // Throws a ClassCastException if the field already holds another configuration type.
        this.documentCounterExtensionConfiguration =
            (DocumentCounterExtensionConfiguration) super.counterExtensionConfiguration;

        super.validateConfiguration(extensionConfigurationElement, nodeResolver, extensionConfig, parameterValidator,
            printerParameterValidator, invalidConfigurationInfos, stack, configuration);

        if (extensionConfigurationElement == null)
        {
            // will be checked by super class
            return;
        }
        
        String parallelValue = DynamicValueValidator.getElementAttribute(extensionConfigurationElement, XML_ATTR_CAN_RUN_PARALLEL);
        // An absent attribute leaves the configuration's value as it was; "TRUE" sets true, while
        // "yes" sets false.
        if (parallelValue != null)
        {
            this.documentCounterExtensionConfiguration.setCanRunParallel(Boolean.parseBoolean(parallelValue));
        }

        this.documentCounterExtensionConfiguration.setUseResourceScopes(ResourceScopeExtensionConfigurationValidator.isUseResourceScope(extensionConfigurationElement));
    }

    @Override
    public final int[] getEventsToCall()
    {
        return new int[]
        {
            2
        };
    }

    /**
     * Reads the configuration, so this and getScopesOfRuntimeParameters throw a
     * NullPointerException before validateConfiguration has run.
     */
    public final boolean canRunParallel()
    {
        return this.documentCounterExtensionConfiguration.canRunParallel();
    }

    public final Map<ResourceScope, Set<String>> getScopesOfRuntimeParameters()
    {
        return this.documentCounterExtensionConfiguration.getScopesOfRuntimeParameters();
    }
}
