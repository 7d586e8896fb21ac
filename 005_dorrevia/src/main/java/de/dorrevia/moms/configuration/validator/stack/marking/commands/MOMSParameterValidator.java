/*
 * Validates a marking command that takes its value from a named M/OMS parameter.
 * validateConfiguration makes sure the inherited configurablePositionCommandConfiguration holds a
 * MomsParameterConfiguration, keeps a typed reference to that same object, and then passes the
 * element to the superclass validation. The getParameterType hook looks up the configured
 * parameter name in the parameterValidator and copies its type into the configuration, or records
 * an error if the name is unknown.
 */
package de.dorrevia.moms.configuration.validator.stack.marking.commands;

import de.dorrevia.moms.configuration.extension.stack.marking.commands.MomsParameterConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Parameter;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.text.MessageFormat;
import java.util.Collection;

import org.w3c.dom.Element;

public class MOMSParameterValidator extends AbstractParameterValidator {
    public static final String ATTR_PARAMETER_NAME = "parameterName";
    public static final String ATTR_FORMAT_PATTERN = "formatPattern";
    public static final String ATTR_OPERAND = "operand";
    public static final String ATTR_OPERATOR = "operator";

    /**
     * The initial instance is replaced in validateConfiguration by the shared superclass
     * configuration, so values written through either reference end up in one object.
     */
    private MomsParameterConfiguration momsParameterConfiguration = new MomsParameterConfiguration();

    @Override
    public void validateConfiguration(Element element, NodeResolver nodeResolver,
            ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator,
            PrintingParameterValidator printingParameterValidator,
            Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack,
            Configuration configuration) {
        // An object that is already set is kept, and the cast below requires that it is a
        // MomsParameterConfiguration.
        if (super.configurablePositionCommandConfiguration == null) {
            super.configurablePositionCommandConfiguration = new MomsParameterConfiguration();
        }
        this.momsParameterConfiguration = (MomsParameterConfiguration) super.configurablePositionCommandConfiguration;

        super.validateConfiguration(element, nodeResolver, extensionConfiguration,
                parameterValidator, printingParameterValidator, invalidConfigurationInfos, stack,
                configuration);
    }

    /**
     * Uses the parameterValidator, invalidConfigurationInfos and nodeResolver fields rather than
     * arguments, so it depends on those fields being set before it is called.
     */
    @Override
    protected void getParameterType(Element element) {
        Parameter parameter = this.parameterValidator.getParameter(this.momsParameterConfiguration
                .getParameterName());
        if (parameter == null) {
            this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    this.commandConfiguration.getParentInfo(),
                    InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
                            .getString("MomsParameterValidator.parameterNotFound"),
                            this.momsParameterConfiguration.getParameterName()), this.nodeResolver
                            .resolveElement(element, MOMSParameterValidator.ATTR_PARAMETER_NAME)));
            // When the parameter is not found, the parameter type is left unset.
            return;
        }
        momsParameterConfiguration.setParameterType(parameter.getType());
    }
}
