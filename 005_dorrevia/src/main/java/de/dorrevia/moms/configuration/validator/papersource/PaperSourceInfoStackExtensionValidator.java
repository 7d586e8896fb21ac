package de.dorrevia.moms.configuration.validator.papersource;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.papersource.PaperSourceInfoExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.CommonStackExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.model.stack.StackExtension;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.exolab.castor.types.AnyNode;
import org.w3c.dom.Element;

/**
 * {@link StackExtensionConfigurationValidator} implementation for
 * the {@code PaperSourceInfoStackExtension}.
 */
public class PaperSourceInfoStackExtensionValidator extends PaperSourceInfoExtensionValidator implements StackExtensionConfigurationValidator {
    /**
     * Label returned by getParentInfo. It is null until configure or validateConfiguration with a
     * non-null extension configuration has run.
     */
    private String parentInfo;

    /**
     * Written into every StackExtension built by createPaperSourceInfoExtensionConfiguration.
     * Changing it changes the class those extensions name.
     */
    public static final String EXTENSION_CLASS_NAME = "de.dorrevia.moms.server.extension.papersource.PaperSourceInfoStackExtension";

    public void configure(Element configuration, ParameterValidator parameterValidator, Stack stack, String className)
            throws ConfigurationException {
        // Combines the extension's simple class name with the stack name. The stack must not be
        // null.
        parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                ExtensionConfiguration.getExtensionSimpleClassName(className), stack.getName());
        Collection<InvalidConfigurationInfo> invalidConfigurationInfos = new ArrayList<InvalidConfigurationInfo>();
        // A null extension configuration keeps the label above. Null stack validator and Moms
        // configuration are passed because this class never reads them.
        validateConfiguration(configuration, new NodeResolver(), null, parameterValidator, null, invalidConfigurationInfos, stack, null);
        // Only entries counted as errors abort configuration.
        if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos)) {
            throw new ConfigurationException(MessageFormat.format("Invalid configuration of extension {0}: {1}.",
                    parentInfo, InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
        }
    }

    /**
     * Validates the configuration of the {@code PaperSourceInfoStackExtension}. If the given
     * extension configuration is not <code>null</code>, its name and the stack name are used in the parent info.
     *
     * @param configuration the extension configuration
     * @param resolver the node resolver
     * @param extensionConfiguration the extension configuration (may be <code>null</code>)
     * @param groupParameterValidator the parameter validator
     * @param stackParameterValidator the printing parameter validator (not used)
     * @param invalidConfigurationInfos the list of invalid configuration information
     * @param stack the stack
     * @param momsConfiguration the configuration (not used)
     * @see PaperSourceInfoExtensionValidator#validate(org.w3c.dom.Element,
     *      de.dorrevia.moms.configuration.validator.NodeResolver, de.dorrevia.moms.configuration.model.ExtensionConfiguration,
     *      de.dorrevia.moms.configuration.validator.ParameterValidator, java.util.Collection)
     */
    public void validateConfiguration(Element configuration, NodeResolver resolver, ExtensionConfiguration extensionConfiguration,
                                      ParameterValidator groupParameterValidator, PrintingParameterValidator stackParameterValidator,
                                      Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack, Configuration momsConfiguration) {

        // The stack is dereferenced whenever an extension configuration is given, so it must then
        // be non-null.
        if (extensionConfiguration != null) {
            parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionConfiguration.getName(), stack.getName());
        }
        // Only the group parameter validator reaches base validation. The stack validator, stack
        // and Moms configuration do not.
        super.validate(configuration, resolver, extensionConfiguration, groupParameterValidator, invalidConfigurationInfos);
    }

    /**
     * Creates an instance of {@link StackExtension} which points to the {@code PaperSourceInfoStackExtension}
     * and contains the given {@link PaperSourceInfoExtensionConfiguration} as configuration.
     *
     * @param configuration the configuration to use for the extension
     * @return the newly created {@link StackExtension} instance
     */
    public static StackExtension createPaperSourceInfoExtensionConfiguration(PaperSourceInfoExtensionConfiguration configuration) {
        // The configuration is stored on the extension as a Castor AnyNode, which is the form
        // setExtensionConfiguration takes.
        AnyNode anyNode = createPaperSourceInfoExtensionConfigurationAnyNode(configuration);
        StackExtension result = new StackExtension();
        result.setClassName(EXTENSION_CLASS_NAME);
        result.setExtensionConfiguration(anyNode);
        return result;
    }

    /**
     * This and the following list getters return null rather than empty lists, so callers must
     * check for null.
     */
    public List<String> getCollectFileParametersToUpdate(int event) {
        return null;
    }

    public List<String> getDocumentParametersToSelect() {
        return null;
    }

    public List<String> getGroupChangeCausingSortParameterNames() {
        return null;
    }

    public List<String> getParameterNamesOfRequestedParameters(int event) {
        return null;
    }

    public List<String> getParametersNamesOfStoredParameters(int event) {
        return null;
    }

    public List<String> getStackRunParametersToUpdate(int event) {
        return null;
    }

    /**
     * Common stack extension configurations are ignored by this validator.
     */
    public void setCommonStackExtensionConfigurations(List<CommonStackExtensionConfiguration> configurations) {
        // ignore
    }

    /**
     * The name is not stored. The label comes from the extension configuration's name or the class
     * name instead.
     */
    @Override
    public void setName(String name) {
    }

    /**
     * Fixed answers. Parallel running is allowed, and neither this nor the next extension asks for
     * a new pass.
     */
    public boolean canRunParallel() {
        return true;
    }

    public boolean executeInNewPass() {
        return false;
    }

    public boolean executeNextExtensionInNewPass() {
        return false;
    }

    /**
     * Group names are null, consistent with setGroupName ignoring its argument.
     */
    public Collection<String> getGroupNames() {
        return null;
    }

    public Collection<String> getGroupNamesForGroupStartEvents() {
        return null;
    }

    public Collection<String> getGroupNamesForGroupEndEvents() {
        return null;
    }

    /**
     * Fixed event number. The splitter validator returns 3.
     */
    public int getEventToCall() {
        return 2;
    }

    protected String getParentInfo() {
        return parentInfo;
    }

    public void setGroupName(String groupName) {
        // ignore, not used
    }

    @Override
    public List<String> getResourceNamesOfRequestedResources(int event) {
        // Same single resource for every event. The list is fixed-size.
        return Arrays.asList("STACK_MCJ");
    }

}
