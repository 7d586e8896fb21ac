/*
 * Validates the XML element of a counter extension whose configuration is a
 * CollectionCounterExtensionConfiguration, and fills that configuration along the way.
 * validateConfiguration first makes sure the shared inherited configuration object exists. It then
 * lets the base class read the common counter attributes, reads the reset attribute, warns about a
 * parallel-stack setup and records the resource scope flag. The other methods answer with fixed
 * values or from the configuration filled here, so they rely on validateConfiguration having run
 * first.
 */
package de.dorrevia.moms.configuration.validator.stack.counter;

import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.extension.stack.counter.CollectionCounterExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Configuration validator for counter extension, which counts (page) requests in a collection.
 * 
 */
public class CollectionCounterExtensionValidator extends CounterExtensionValidator
{
    /**
     * The configuration for this extension.
     */
    private CollectionCounterExtensionConfiguration collectionCounterExtensionConfiguration;

    /**
     * XML attribute to reset the collection page count at collection start.
     */
    private static final String XML_ATTR_RESET_PAGE_COUNT_AT_COLLECTION_START = "reset-at-collection-start";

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
        // The base class writes the counter runtime parameter name into this object, so it must
        // exist before the super call below. An object that is already present, for example from
        // an earlier call on the same instance, is kept, so attributes missing from a later
        // element keep their earlier values.
        if (super.counterExtensionConfiguration == null)
        {
            super.counterExtensionConfiguration = new CollectionCounterExtensionConfiguration();
        }

        // Throws a ClassCastException if the inherited field already holds a different
        // CounterExtensionConfiguration type.
        this.collectionCounterExtensionConfiguration =
            (CollectionCounterExtensionConfiguration) super.counterExtensionConfiguration;

        super.validateConfiguration(extensionConfigurationElement, nodeResolver, extensionConfig, parameterValidator,
            printerParameterValidator, invalidConfigurationInfos, stack, configuration);

        if (extensionConfigurationElement == null)
        {
            // will be checked by super class
            return;
        }

        String resetPageCountAttribute =
            DynamicValueValidator.getElementAttribute(extensionConfigurationElement,
                XML_ATTR_RESET_PAGE_COUNT_AT_COLLECTION_START);
        // The configuration's current value is changed only when the attribute is present.
        // Boolean.parseBoolean gives true only for "true" in any letter case, so "yes" or "1" set
        // false.
        if (resetPageCountAttribute != null)
        {
            this.collectionCounterExtensionConfiguration.setResetCountAtCollectionStart(Boolean
                .parseBoolean(resetPageCountAttribute));
        }

        boolean resetPageCountAtCollectionStart = this.collectionCounterExtensionConfiguration.isResetPageCountAtCollectionStart();
        // Adds a warning, not an error, when the count is not reset and the stack allows more than
        // zero parallel stacks, e.g. reset-at-collection-start="false" with getMaxParallelStacks()
        // returning 1. parentInfo was set by the base class call or by configure.
        if (!resetPageCountAtCollectionStart && stack.getMaxParallelStacks() > 0)
        {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(super.parentInfo,
                InvalidConfigurationInfo.Severity.WARNING,
                Messages.getString("CollectionCounterExtensionValidator.collectionPageCountIsReset"),
                nodeResolver.resolveElement(extensionConfigurationElement, XML_ATTR_RESET_PAGE_COUNT_AT_COLLECTION_START)));
        }

        this.collectionCounterExtensionConfiguration.setUseResourceScopes(ResourceScopeExtensionConfigurationValidator.isUseResourceScope(extensionConfigurationElement));
    }

    /**
     * Returns a new array on each call, so callers cannot change the stored list; the method is
     * final, so the page subclass keeps these same two values.
     */
    @Override
    public final int[] getEventsToCall()
    {
        return new int[]
        {
            2, 4
        };
    }

    /**
     * Always false, whatever the configuration holds.
     */
    public final boolean canRunParallel()
    {
        return false;
    }

    /**
     * Delegates to the configuration, whose field is null until validateConfiguration has run, so
     * an earlier call throws a NullPointerException.
     */
    public final Map<ResourceScope, Set<String>> getScopesOfRuntimeParameters()
    {
        return this.collectionCounterExtensionConfiguration.getScopesOfRuntimeParameters();
    }
}
