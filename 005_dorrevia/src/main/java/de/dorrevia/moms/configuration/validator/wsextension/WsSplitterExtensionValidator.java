/*
 * Validates the XML configuration of a web-service splitter extension and exposes the resource and
 * parameter names that the base class collected. configure wraps validateConfiguration for
 * standalone use: it collects problems into a list and turns errors into a ConfigurationException.
 * validateConfiguration sets the label used in messages, installs a fresh WsExtensionConfiguration
 * and hands parsing to the base class validate. The resource and user-data getters read what that
 * validation recorded, so they reflect the most recent validateConfiguration call.
 */
package de.dorrevia.moms.configuration.validator.wsextension;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.SplitterEventExtension;
import de.dorrevia.moms.configuration.extension.api.SplitterExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.wsextension.WsExtensionConfiguration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.util.TwosidedMap;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Validator for SplitterExtension of type WebService.
 *
 */
public final class WsSplitterExtensionValidator extends WsExtensionValidator implements SplitterExtensionConfigurationValidator {

    /**
     * Label prefixed to validation messages. It is set either from the extension class's simple
     * name in configure or from the configuration's name in validateConfiguration.
     */
    private String parentInfo;

    /**
     * Configures the splitter extension using the specified XML element.
     *
     * @param element XML element with configuration
     * @param parameterValidator module parameter validator for name checks
     * @param extensionClassName full-qualified class name of extension
     * @throws ConfigurationException if configuration is invalid
     */
	public void configure(Element element, ParameterValidator parameterValidator, String extensionClassName) throws ConfigurationException {

        this.parentInfo = "SplitterExtension " + ExtensionConfiguration.getExtensionSimpleClassName(extensionClassName);

        Collection<InvalidConfigurationInfo> invalidConfigurationInfos = new ArrayList<>();

        // Passing null for the extension configuration keeps the label built above, because
        // validateConfiguration overwrites it only when that argument is non-null.
        validateConfiguration(element, new NodeResolver(), null, parameterValidator, invalidConfigurationInfos);

        // The exception is raised only when InvalidConfigurationInfo reports an error among the
        // collected infos; its message joins those errors after the label.
        if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos))
            throw new ConfigurationException(MessageFormat.format("Invalid configuration of extension {0}: {1}.",
                    this.parentInfo, InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
    }

    @Override
    public void validateConfiguration(Element element, NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator, Collection<InvalidConfigurationInfo> invalidConfigurationInfos) {

        if (extensionConfiguration != null)
            this.parentInfo = "SplitterExtension " + extensionConfiguration.getName();

        // Because each call creates a new configuration, nothing parsed in an earlier validation
        // carries over into this one.
        setWsExtensionConfiguration(new WsExtensionConfiguration());

        super.validate(element, nodeResolver, extensionConfiguration, parameterValidator, invalidConfigurationInfos);
    }

    @Override
    public WsExtensionConfiguration getWsExtensionConfiguration() {
        return super.getWsExtensionConfiguration();
    }

    @Override
    public List<String> getResourceNamesOfPersistentStoredResources(int eventType) {
        return getPersistentStoredResourceNames(eventType);
    }

    @Override
    public List<String> getResourceNamesOfTransientPutResources(int eventType) {
        return getTransientPutResourceNames(eventType);
    }

    @Override
    public List<String> getResourceNamesOfRequestedResources(int eventType) {
       return getRequestedResourceNames(eventType);
    }

    @Override
    public List<String> getKeyNamesOfStoredUserData(int eventType) {
        // User-data keys for a splitter are the stored parameter names that the base class
        // recorded for the given event type.
        return getStoredParameterNames(eventType);
    }

    @Override
    public List<String> getKeyNamesOfRequestedUserData(int eventType) {
        return getRequestedParameterNames(eventType);
    }

    @Override
    protected TwosidedMap<Integer, String> getPossibleEventTypes() {
        // Supplies the splitter event-type map that the base class validation works with.
        return SplitterEventExtension.types;
    }

    @Override
    protected String getParentInfo() {
        return this.parentInfo;
    }

}
