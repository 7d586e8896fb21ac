/*
 * Validates the counting range of a sequence command and stores it in a SequenceConfiguration.
 * After the base validation, countSequenceFrom and countSequenceTo are looked up on the command
 * element or its parents and parsed as integers. Each missing or unparsable value becomes an error
 * and leaves that bound unset. The document-collection and document-group subclasses place their
 * own configuration object in sequenceConfiguration before calling this method, and
 * getConfigurationObject returns whatever object it holds.
 */
package de.dorrevia.moms.configuration.validator.stack.marking.commands;

import de.dorrevia.moms.configuration.extension.stack.marking.commands.SequenceConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.io.Serializable;
import java.util.Collection;

import org.w3c.dom.Element;

public class SequenceValidator extends AbstractCommandExtensionValidator
{
    public static final String ATTR_COUNT_SEQ_FROM = "countSequenceFrom";
    public static final String ATTR_COUNT_SEQ_TO   = "countSequenceTo";
    
    /**
     * Filled by validateConfiguration, and the object that getConfigurationObject returns.
     */
    protected SequenceConfiguration sequenceConfiguration;
    
    @Override
    public void validateConfiguration(Element commandConfigurationElement, NodeResolver nodeResolver,
                                      ExtensionConfiguration extensionConfiguration,
                                      ParameterValidator parameterValidator,
                                      PrintingParameterValidator printingParameterValidator,
                                      Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
                                      Stack stack, Configuration config)
    {
        // The object is created only after this call and only if still null, so an object
        // preloaded by a subclass is kept.
        super.validateConfiguration(commandConfigurationElement, nodeResolver, extensionConfiguration,
                                    parameterValidator, printingParameterValidator, invalidConfigurationInfos, stack, config);

        if (this.sequenceConfiguration == null)
            this.sequenceConfiguration = new SequenceConfiguration();

        // Without an element there are no attributes to read, so an error is raised against the
        // extension configuration node and validation stops.
        if (commandConfigurationElement == null)
        {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.commandConfiguration.getParentInfo(),
                                                                       InvalidConfigurationInfo.Severity.ERROR,
                                                                       Messages.getString("noConfigurationElementPassed"),
                                                                       nodeResolver.resolveNode(extensionConfiguration,
                                                                                                null)));
            return;
        }
        else
        {
            String countText = this.findAttributeInElementOrParentElements(commandConfigurationElement,
                                                                           ATTR_COUNT_SEQ_FROM);
            // A missing countSequenceFrom is reported and the countSequenceTo check is skipped, so
            // a command lacking both gets only this one message.
            if (countText == null || countText.equals(""))
            {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.commandConfiguration.getParentInfo(),
                         InvalidConfigurationInfo.Severity.ERROR,
                         Messages.getString("PageSequenceOfDocumentCollectionValidator.noCountFromAttribute"),
                         nodeResolver.resolveElement(commandConfigurationElement, ATTR_COUNT_SEQ_FROM),
                         ATTR_COUNT_SEQ_FROM, true));
            }
            else
            {
                try
                {
                    // parseInt accepts an optional sign, so "-3" is stored as -3. It rejects
                    // spaces, decimals and values beyond the int range such as "3000000000", which
                    // end in the catch.
                    int countSequenceFrom = Integer.parseInt(countText);
                    this.sequenceConfiguration.setCountSequenceFrom(countSequenceFrom);
                }
                catch (NumberFormatException e)
                {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.commandConfiguration.getParentInfo(),
                                                                               InvalidConfigurationInfo.Severity.ERROR,
                                                                               Messages.getString("PageSequenceOfDocumentCollectionValidator.invalidCountFromAttribute"),
                                                                               nodeResolver.resolveElement(commandConfigurationElement,
                                                                                                           ATTR_COUNT_SEQ_FROM)));
                }
                
                // Checked whenever countSequenceFrom is present, even when that value failed to
                // parse.
                countText = this.findAttributeInElementOrParentElements(commandConfigurationElement,
                                                                        ATTR_COUNT_SEQ_TO);
                if (countText == null || countText.equals(""))
                {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.commandConfiguration.getParentInfo(),
                             InvalidConfigurationInfo.Severity.ERROR,
                             Messages.getString("PageSequenceOfDocumentCollectionValidator.noCountToAttribute"),
                             nodeResolver.resolveElement(commandConfigurationElement, ATTR_COUNT_SEQ_TO),
                             ATTR_COUNT_SEQ_TO, true));
                }
                else
                {
                    try
                    {
                        // Same parsing rules as for countSequenceFrom; on failure the upper bound
                        // stays unset.
                        int countSequenceTo = Integer.parseInt(countText);
                        this.sequenceConfiguration.setCountSequenceTo(countSequenceTo);
                    }
                    catch (NumberFormatException e)
                    {
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.commandConfiguration.getParentInfo(),
                                                                                   InvalidConfigurationInfo.Severity.ERROR,
                                                                                   Messages.getString("PageSequenceOfDocumentCollectionValidator.invalidCountToAttribute"),
                                                                                   nodeResolver.resolveElement(commandConfigurationElement,
                                                                                                               ATTR_COUNT_SEQ_TO)));
                    }
                }
            }
        }
    }
    
    
    /**
     * Final, so every subclass returns the shared sequenceConfiguration field, which is why
     * subclasses store their specialized object there.
     */
    @Override
    public final Serializable getConfigurationObject()
    {
        return this.sequenceConfiguration;
    }

}
