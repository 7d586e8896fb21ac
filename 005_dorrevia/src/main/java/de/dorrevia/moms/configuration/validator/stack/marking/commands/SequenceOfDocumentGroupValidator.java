/*
 * Validates a sequence command tied to a named document group of the stack. A
 * SequenceOfDocumentGroupConfiguration is preloaded so that the inherited count checks fill it.
 * The groupName attribute must then be present and name a group that stack.getGroupByName finds.
 */
package de.dorrevia.moms.configuration.validator.stack.marking.commands;

import de.dorrevia.moms.configuration.extension.stack.marking.commands.SequenceOfDocumentGroupConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.text.MessageFormat;
import java.util.Collection;

import org.w3c.dom.Element;

public class SequenceOfDocumentGroupValidator extends SequenceValidator
{
    protected SequenceOfDocumentGroupConfiguration sequenceOfDocumentGroupConfiguration;
    
    public static final String ATTR_GROUP_NAME = "groupName";

    @Override
    public void validateConfiguration(Element commandConfigurationElement, NodeResolver nodeResolver,
                                      ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator,
                                      PrintingParameterValidator printingParameterValidator,
                                      Collection<InvalidConfigurationInfo> invalidConfigurationInfos, 
                                      Stack stack, Configuration config)
    {
        // Created before the base call so SequenceValidator keeps this object instead of making a
        // plain SequenceConfiguration; getConfigurationObject then returns it.
        if (this.sequenceConfiguration == null)
            super.sequenceConfiguration = this.sequenceOfDocumentGroupConfiguration = new SequenceOfDocumentGroupConfiguration();
        
        super.validateConfiguration(commandConfigurationElement, nodeResolver, extensionConfiguration, parameterValidator,
                                    printingParameterValidator, invalidConfigurationInfos, stack, config);

        // A null element has already been reported by the base validation.
        if (commandConfigurationElement == null)
            return;
        
        String groupName = this.findAttributeInElementOrParentElements(commandConfigurationElement, ATTR_GROUP_NAME);
        // A missing groupName is an error marked as a missing attribute, and no group lookup
        // happens.
        if (groupName == null)
        {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.commandConfiguration.getParentInfo(),
                     InvalidConfigurationInfo.Severity.ERROR,
                     Messages.getString("SequenceOfDocumentGroupValidator.groupNameNotSet"),
                     nodeResolver.resolveElement(commandConfigurationElement, ATTR_GROUP_NAME),
                     ATTR_GROUP_NAME, true));
        }
        else
        {
            // The name is checked against this stack only. An unknown name yields an error naming
            // both the group and the stack, and the group name is not stored.
            if (stack.getGroupByName(groupName) == null)
            {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.commandConfiguration.getParentInfo(),
                         InvalidConfigurationInfo.Severity.ERROR,
                         MessageFormat.format(Messages.getString("StackValidator.groupChangeNotExists"),
                                            groupName, stack.getName()),
                         nodeResolver.resolveElement(commandConfigurationElement, ATTR_GROUP_NAME,
                                                     commandConfigurationElement)));
            }
            else
            {
                this.sequenceOfDocumentGroupConfiguration.setGroupName(groupName);
            }
        }
    }
}
