/*
 * Validates a sequence command whose counter can be reset at the start of each document
 * collection. It preloads a SequenceOfDocumentCollectionConfiguration so that the inherited
 * SequenceValidator checks fill that object. It then reads the optional
 * resetAtDocumentCollectionStart attribute into the same object.
 */
package de.dorrevia.moms.configuration.validator.stack.marking.commands;

import de.dorrevia.moms.configuration.extension.stack.marking.commands.SequenceOfDocumentCollectionConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.util.Collection;

import org.w3c.dom.Element;

public class SequenceOfDocumentCollectionValidator extends SequenceValidator
{
    public static final String ATTR_RESET_AT_DOCUMENTCOLLECTION_START = "resetAtDocumentCollectionStart";
    
    protected SequenceOfDocumentCollectionConfiguration sequenceOfDocumentCollectionConfiguration;
    
    @Override
    public void validateConfiguration(Element commandConfigurationElement, NodeResolver nodeResolver,
                                      ExtensionConfiguration extensionConfiguration,
                                      ParameterValidator parameterValidator,
                                      PrintingParameterValidator printingParameterValidator,
                                      Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
                                      Stack stack, Configuration config)
    {
        // Set before the base call so SequenceValidator finds a configuration and does not create
        // a plain SequenceConfiguration; both fields then point to the same object, which
        // getConfigurationObject returns.
        if (this.sequenceConfiguration == null)
            super.sequenceConfiguration = this.sequenceOfDocumentCollectionConfiguration = new SequenceOfDocumentCollectionConfiguration();
        
        super.validateConfiguration(commandConfigurationElement, nodeResolver, extensionConfiguration,
                                    parameterValidator, printingParameterValidator, invalidConfigurationInfos,
                                    stack, config);

        // The base call has already reported a missing element as an error, so returning is all
        // that is needed here.
        if (commandConfigurationElement == null)
            return;
        
        String resetValue = this.findAttributeInElementOrParentElements(commandConfigurationElement,
                                                                        ATTR_RESET_AT_DOCUMENTCOLLECTION_START);
        if (resetValue != null)
        {
            // Case is ignored, so "TRUE" stores true. Any other text, including an empty value, is
            // an error and leaves the flag unchanged; an absent attribute sets nothing.
            if (!resetValue.equalsIgnoreCase("true") && !resetValue.equalsIgnoreCase("false"))
            {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.commandConfiguration.getParentInfo(),
                         InvalidConfigurationInfo.Severity.ERROR,
                         Messages.getString("CommandExtensionValidator.invalidResetAtCollectionStartAttribute"),
                         nodeResolver.resolveElement(commandConfigurationElement, ATTR_RESET_AT_DOCUMENTCOLLECTION_START)));
            }
            else
            {
                this.sequenceOfDocumentCollectionConfiguration.setResetAtDocumentCollectionStart(Boolean.parseBoolean(resetValue));
            }
        }
    }
}
