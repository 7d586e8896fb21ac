/*
 * Validates the XML configuration of a web-service stack extension and answers the stack's
 * questions about groups, passes, parallel runs and resource scopes. validateConfiguration lets
 * the base class parse the common web-service settings into a WsStackExtensionConfiguration that
 * both classes share by reference. It then reads the group-name, pass and parallel attributes into
 * that same object. When a StackEvent can be built, it also validates resource and
 * runtime-parameter scopes. configure is a standalone entry point that throws a
 * ConfigurationException on errors. The getters that read state depend on a prior
 * validateConfiguration call.
 */
package de.dorrevia.moms.configuration.validator.wsextension;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.extension.api.stack.StackEventExtension;
import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.wsextension.WsStackExtensionConfiguration;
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

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

/**
 * Validator for StackExtension of type WebService.
 *
 */
public class WsStackExtensionValidator extends WsExtensionValidator implements StackExtensionConfigurationValidator {

    /**
     * Attribute name used both to read the group name and to locate that attribute in error
     * messages.
     */
    private static final String XML_ATTR_GROUP_NAME = "group-name";

    private String parentInfo;
    /**
     * Typed handle on the same object handed to the base class, so values parsed there and
     * attributes set here end up in one configuration.
     */
    private WsStackExtensionConfiguration wsStackExtensionConfiguration;
    /**
     * Result of scope validation. It stays null when that validation does not run, which makes the
     * scope getters fall back to empty maps.
     */
    private ResourceScopeExtensionConfiguration resourceScopeExtensionConfiguration;

    /**
     * Configures the stack extension using the specified XML element.
     *
     * @param element XML element with configuration
     * @param parameterValidator module parameter validator for name checks
     * @param stack stack the extension belongs to
     * @param extensionClassName full-qualified class name of extension
     * @throws ConfigurationException if configuration is invalid
     */
    public void configure(Element element, ParameterValidator parameterValidator, Stack stack, String extensionClassName) throws ConfigurationException {

        // Label built from the extension's simple class name and the stack name. stack must be
        // non-null here and again during validation.
        this.parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                ExtensionConfiguration.getExtensionSimpleClassName(extensionClassName), stack.getName());

        Collection<InvalidConfigurationInfo> invalidConfigurationInfos = new ArrayList<>();

        // A null extension configuration keeps the label above. The printing parameter validator
        // and the overall configuration are passed as null.
        validateConfiguration(element, new NodeResolver(), null, parameterValidator, null, invalidConfigurationInfos, stack, null);

        if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos))
            throw new ConfigurationException(MessageFormat.format("Invalid configuration of extension {0}: {1}.",
                    this.parentInfo, InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
    }

    @Override
    public void validateConfiguration(Element element, NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator, PrintingParameterValidator printingParameterValidator, Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack, Configuration configuration) {

        if (extensionConfiguration != null)
            this.parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                    extensionConfiguration.getName(), stack.getName());

        // Each call starts from a new configuration and clears the previous scope result, so a
        // second validation cannot report values left over from the first.
        this.wsStackExtensionConfiguration = new WsStackExtensionConfiguration();
        this.resourceScopeExtensionConfiguration = null;
        setWsExtensionConfiguration(this.wsStackExtensionConfiguration);

        // The base class parses into the shared configuration before the checks below read its
        // event to call.
        super.validate(element, nodeResolver, extensionConfiguration, parameterValidator, invalidConfigurationInfos);

        // Without an element there are no attributes to read, so only the base validation applies.
        if (element == null)
            return;

        String str;

        // these event types need a group name
        if (this.wsStackExtensionConfiguration.getEventToCall() == 7 || this.wsStackExtensionConfiguration.getEventToCall() == 8) {

            // Reached only for event types 7 and 8. For any other type this attribute is not read
            // and no group name is set here.
            str = DynamicValueValidator.getElementAttribute(element, XML_ATTR_GROUP_NAME);

            // A missing attribute is recorded as an error, and the group name stays unset.
            if (str == null)
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                        Messages.getString("ParameterSetterValidator.groupNameNotSet"), nodeResolver.resolveElement(element, XML_ATTR_GROUP_NAME, element), XML_ATTR_GROUP_NAME, true));
            else {
                // The name must resolve to a group of this stack. Otherwise an error is recorded
                // and the name is not stored, so only known groups reach the configuration.
                if (stack.getGroupByName(str) == null)
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("StackValidator.groupChangeNotExists"), str, stack.getName()),
                            nodeResolver.resolveElement(element, XML_ATTR_GROUP_NAME, element)));
                else
                    this.wsStackExtensionConfiguration.setGroupName(str);
            }
        }

        // can run parallel
        str = DynamicValueValidator.getElementAttribute(element, "can-run-parallel");

        if (str != null) {
            // Boolean.parseBoolean yields true only for "true" in any letter case. Any other
            // value, such as "yes", sets false, and an absent attribute leaves the default.
            this.wsStackExtensionConfiguration.setCanRunParallel(Boolean.parseBoolean(str));
        }

        // execute in new pass
        str = DynamicValueValidator.getElementAttribute(element, "execute-in-new-pass");

        if (str != null) {
            // Same parsing rule as above: only a case-insensitive "true" enables it.
            this.wsStackExtensionConfiguration.setExecuteInNewPass(Boolean.parseBoolean(str));
        }

        // execute next extension in new pass
        str = DynamicValueValidator.getElementAttribute(element, "execute-next-extension-in-new-pass");

        if (str != null) {
            this.wsStackExtensionConfiguration.setExecuteNextExtensionInNewPass(Boolean.parseBoolean(str));
        }

        // Built from the event and the group name resolved above, so it must follow the group
        // check. A null result skips scope validation entirely.
        StackEvent stackEvent = StackEvent.tryCreate(this.wsStackExtensionConfiguration.getEventToCall(), this.wsStackExtensionConfiguration.getGroupName());

        if (stackEvent != null) {

            // Scope checks run only when the base class recorded at least one entry in the
            // stored-parameter, persistent-resource or transient-put-resource maps.
            if (storedParameterNames.size() > 0 || persistentStoredResourceNames.size() > 0 || transientPutResourceNames.size() > 0) {

                ResourceScopeExtensionConfigurationValidator resourceScopeExtensionConfigurationValidator = new ResourceScopeExtensionConfigurationValidator(invalidConfigurationInfos, element, stack);

                // Each map's value collections are flattened into one list across all keys, so
                // names from every key are validated together.
                resourceScopeExtensionConfigurationValidator.validateResourceAndRuntimeParameterScopeConfiguration(
                        nodeResolver, this.parentInfo, element, stackEvent,
                        this.storedParameterNames.values().stream().flatMap(paramNames -> paramNames.stream()).collect(Collectors.toList()),
                        this.persistentStoredResourceNames.values().stream().flatMap(paramNames -> paramNames.stream()).collect(Collectors.toList()),
                        this.transientPutResourceNames.values().stream().flatMap(paramNames -> paramNames.stream()).collect(Collectors.toList())
                );

                // Kept for getScopesOfResources and getScopesOfRuntimeParameters.
                this.resourceScopeExtensionConfiguration = resourceScopeExtensionConfigurationValidator.getResourceScopeExtensionConfiguration();
            }
        }
    }

    @Override
    public WsStackExtensionConfiguration getWsExtensionConfiguration() {
        // Null until validateConfiguration has run; the getters that read this field need that
        // call first.
        return this.wsStackExtensionConfiguration;
    }

    @Override
    public List<String> getDocumentParametersToSelect() {
        // Returns null, not an empty list, as do the other null-returning methods here, so callers
        // must check for null.
        return null;
    }

    @Override
    public boolean canRunParallel() {
        return this.wsStackExtensionConfiguration.canRunParallel();
    }

    @Override
    public Collection<String> getGroupNames() {
        // Always a one-element list holding the configuration's group name, even when no group
        // name was set during validation.
        return Arrays.asList(this.wsStackExtensionConfiguration.getGroupName());
    }

    @Override
    public Collection<String> getGroupNamesForGroupStartEvents() {
        return null;
    }

    @Override
    public Collection<String> getGroupNamesForGroupEndEvents() {
        return null;
    }

    @Override
    protected String getParentInfo() {
        return this.parentInfo;
    }

    @Override
    protected TwosidedMap<Integer, String> getPossibleEventTypes() {
        return StackEventExtension.types;
    }

    @Override
    public List<String> getGroupChangeCausingSortParameterNames() {
        return null;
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
    public List<String> getParameterNamesOfRequestedParameters(int eventType) {
        return getRequestedParameterNames(eventType);
    }

    @Override
    public List<String> getParametersNamesOfStoredParameters(int eventType) {
        // Stored and requested parameter names come from the base class per event type, whereas
        // the user-data key getters below return null.
        return getStoredParameterNames(eventType);
    }

    @Override
    public List<String> getKeyNamesOfRequestedUserData(int eventType) {
        return null;
    }

    @Override
    public List<String> getKeyNamesOfStoredUserData(int eventType) {
        return null;
    }

    /**
     * Ignored; common stack extension configurations have no effect on this validator.
     */
    @Override
    public void setCommonStackExtensionConfigurations(List<CommonStackExtensionConfiguration> commonStackExtensionConfigurations) {
        // intentionally empty
    }

    @Override
    public boolean executeInNewPass() {
        return this.wsStackExtensionConfiguration.executeInNewPass();
    }

    @Override
    public boolean executeNextExtensionInNewPass() {
        return this.wsStackExtensionConfiguration.executeNextExtensionInNewPass();
    }

    @Override
    public List<String> getCollectFileParametersToUpdate(int eventType) {
        return null;
    }

    @Override
    public List<String> getStackRunParametersToUpdate(int eventType) {
        return null;
    }

    /**
     * Ignored; the group name comes only from the group-name attribute during validation.
     */
    @Override
    public void setGroupName(String groupName) {
        // intentionally empty
    }

    @Override
    public Map<ResourceScope, Set<String>> getScopesOfResources() {

        // Falls back to the shared immutable empty map when scope validation did not run.
        if (this.resourceScopeExtensionConfiguration != null)
            return this.resourceScopeExtensionConfiguration.getScopesResourceNames();
        else
            return Collections.EMPTY_MAP;
    }

    @Override
    public Map<ResourceScope, Set<String>> getScopesOfRuntimeParameters() {

        if (this.resourceScopeExtensionConfiguration != null)
            return this.resourceScopeExtensionConfiguration.getScopesRuntimeParameterNames();
        else
            return Collections.EMPTY_MAP;
    }

    /**
     * Unlike the scope getters, this may return null when no scope validation took place.
     */
    public ResourceScopeExtensionConfiguration getResourceScopeExtensionConfiguration() {
        return this.resourceScopeExtensionConfiguration;
    }

}
