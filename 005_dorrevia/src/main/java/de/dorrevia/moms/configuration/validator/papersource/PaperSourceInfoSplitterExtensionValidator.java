package de.dorrevia.moms.configuration.validator.papersource;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.SplitterExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

/**
 * {@link de.dorrevia.moms.configuration.extension.api.SplitterExtensionConfigurationValidator} implementation for
 * the {@code PaperSourceInfoSplitterExtension}.
 */
public class PaperSourceInfoSplitterExtensionValidator extends PaperSourceInfoExtensionValidator implements SplitterExtensionConfigurationValidator {
    /**
     * Label returned by getParentInfo. It is null until configure or validateConfiguration with a
     * non-null extension configuration has run, and each call overwrites it.
     */
    private String parentInfo;

    public void configure(Element configuration, ParameterValidator parameterValidator, String className)
            throws ConfigurationException {
        // Set before validation because configure passes a null extension configuration, so this
        // class-name label is the one kept.
        parentInfo = "SplitterExtension " + ExtensionConfiguration.getExtensionSimpleClassName(className);
        Collection<InvalidConfigurationInfo> invalidConfigurationInfos = new ArrayList<>();
        // Findings are collected rather than thrown so that all of them can be reported together.
        validateConfiguration(configuration, new NodeResolver(), null, parameterValidator, invalidConfigurationInfos);
        // Only entries counted as errors abort configuration. Any other entries are dropped here.
        if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos)) {
            throw new ConfigurationException(MessageFormat.format("Invalid configuration of extension {0}: {1}.",
                    parentInfo, InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
        }
    }

    /**
     * Validates the configuration of the {@code PaperSourceInfoSplitterExtension}. If the given
     * extension configuration is not <code>null</code>, its name is used in the parent info.
     *
     * @param configuration the extension configuration
     * @param resolver the node resolver
     * @param extensionConfiguration the extension configuration (may be <code>null</code>)
     * @param parameterValidator the parameter validator
     * @param invalidConfigurationInfos the list of invalid configuration information
     * @see PaperSourceInfoExtensionValidator#validate(org.w3c.dom.Element, de.dorrevia.moms.configuration.validator.NodeResolver,
     *      de.dorrevia.moms.configuration.model.ExtensionConfiguration, de.dorrevia.moms.configuration.validator.ParameterValidator,
     *      java.util.Collection)
     */
    @Override
    public void validateConfiguration(Element configuration, NodeResolver resolver, ExtensionConfiguration extensionConfiguration,
                                      ParameterValidator parameterValidator, Collection<InvalidConfigurationInfo> invalidConfigurationInfos) {
        // With a null extension configuration, the earlier label stays, which may be null.
        if (extensionConfiguration != null) {
            this.parentInfo = "SplitterExtension " + extensionConfiguration.getName();
        }
        // The label is updated before delegating, so anything read during validation matches this
        // call.
        super.validate(configuration, resolver, extensionConfiguration, parameterValidator, invalidConfigurationInfos);
    }

    @Override
    public int getEventToCall() {
        // Fixed event number. The stack validator returns 2.
        return 3;
    }

    @Override
    protected String getParentInfo() {
        return parentInfo;
    }

    @Override
    public List<String> getResourceNamesOfRequestedResources(int event) {
        // Same single resource for every event. The list is fixed-size.
        return Arrays.asList("SPLITTER_MCJ");
    }
}
