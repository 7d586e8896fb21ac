/*
 * Shared base for counter extension validators: it reads the attributes every counter has, the
 * name of the runtime parameter that stores the count and the error-document flag, into a
 * CounterExtensionConfiguration held in a protected field. Subclasses must put a configuration
 * object in that field before this class's validateConfiguration runs, because it writes into it.
 * configure is the standalone entry point: it sets parentInfo, runs validateConfiguration through
 * dynamic dispatch so a subclass override does its setup first, and turns collected errors into an
 * exception. Subclasses also use parentInfo as the source text of their own messages.
 */
package de.dorrevia.moms.configuration.validator.stack.counter;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.extension.api.stack.AbstractStackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.stack.counter.CounterExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;

/**
 * Abstract configuration validator for counter extensions.
 * 
 */
public abstract class CounterExtensionValidator extends AbstractStackExtensionConfigurationValidator
{
    /**
     * Name of the XML attribute defining the name of the runtime parameter where the count is stored in.
     */
    private static final String XML_ATTR_COUNTER_RUNTIME_PARAMETER_NAME = "counter-rp-name";

    /**
     * Information about the stack and extension configuration defining this validator as parent info.
     */
    protected String parentInfo;

    /**
     * The configuration for this extension.
     */
    protected CounterExtensionConfiguration counterExtensionConfiguration;

    /**
     * Configure the counter extension by validating the given configuration element.
     * 
     * @param extensionElement
     *            the extension configuration element
     * @param parameterValidator
     *            the parameter validator
     * @param stack
     *            the stack to configure
     * @param extensionClassName
     *            name of the generic extension
     * @throws ConfigurationException
     *             if the configuration is not valid
     */
    public void configure(final Element extensionElement, final ParameterValidator parameterValidator,
                          final Stack stack, final String extensionClassName)
        throws ConfigurationException
    {
        // Built from the simple extension class name and the stack name; the null extensionConfig
        // passed below keeps validateConfiguration from replacing it.
        this.parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
            ExtensionConfiguration.getExtensionSimpleClassName(extensionClassName), stack.getName());

        // A fresh list on each call, so only the findings of this run decide whether the exception
        // is thrown.
        final Collection<InvalidConfigurationInfo> invalidConfigurationInfos =
            new ArrayList<InvalidConfigurationInfo>();
        // Called on this, so the override of the concrete subclass runs; the printer validator and
        // the configuration are passed as null.
        this.validateConfiguration(extensionElement, new NodeResolver(), null, parameterValidator, null,
            invalidConfigurationInfos, stack, null);

        // Only entries the helper counts as errors raise the exception; its message lists them
        // together with parentInfo.
        if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos))
        {
            throw new ConfigurationException(MessageFormat.format(
                "Invalid configuration of extension {0}: {1}.", this.parentInfo,
                InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
        }
    }

    public void validateConfiguration(final Element extensionConfigurationElement,
                                      final NodeResolver nodeResolver,
                                      final ExtensionConfiguration extensionConfig,
                                      final ParameterValidator parameterValidator,
                                      final PrintingParameterValidator printerParameterValidator,
                                      final Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
                                      final Stack stack,
                                      final Configuration configuration)
    {
        // With an extension configuration, the text uses its name instead of the class name; stack
        // must then be non-null.
        if (extensionConfig != null)
        {
            this.parentInfo =
                MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                    extensionConfig.getName(), stack.getName());
        }

        if (extensionConfigurationElement == null)
        {
            // With no element nothing else can be read, so one error is recorded and the remaining
            // checks are skipped. The subclass overrides also check for null and return.
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                Messages.getString("noConfigurationElementPassed"),
                nodeResolver.resolveNode(extensionConfig, null)));
            return;
        }

        String counterRuntimeParameterName =
            DynamicValueValidator.getElementAttribute(extensionConfigurationElement, XML_ATTR_COUNTER_RUNTIME_PARAMETER_NAME);
        // A missing counter-rp-name is an error, and the configuration keeps whatever name it had
        // before.
        if (counterRuntimeParameterName == null)
        {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
                InvalidConfigurationInfo.Severity.ERROR,
                Messages.getString("CounterExtensionValidator.counterRuntimeParameterNameNotSet"),
                nodeResolver.resolveElement(extensionConfigurationElement, XML_ATTR_COUNTER_RUNTIME_PARAMETER_NAME),
                XML_ATTR_COUNTER_RUNTIME_PARAMETER_NAME, true));
        }
        else
        {
            // Requires counterExtensionConfiguration to be non-null; the subclasses shown create
            // it before calling here. The same name is also passed with 2 to the inherited
            // addStoredParameterName.
            this.counterExtensionConfiguration.setCounterRuntimeParameterName(counterRuntimeParameterName);
            super.addStoredParameterName(counterRuntimeParameterName, 2);
        }

        String callForErrorDocuments =
            DynamicValueValidator.getElementAttribute(extensionConfigurationElement, "call-for-error-docs");
        // Left unchanged when the attribute is absent; any value other than a case-insensitive
        // "true" sets false.
        if (callForErrorDocuments != null)
        {
            this.counterExtensionConfiguration.setCallForErrorDocuments(Boolean.parseBoolean(callForErrorDocuments));
        }
    }

    /**
     * Get the counter extension configuration.
     * 
     * @return the counter extension configuration
     */
    public CounterExtensionConfiguration getCounterExtensionConfiguration()
    {
        // Null until a subclass has started validateConfiguration.
        return this.counterExtensionConfiguration;
    }
}
