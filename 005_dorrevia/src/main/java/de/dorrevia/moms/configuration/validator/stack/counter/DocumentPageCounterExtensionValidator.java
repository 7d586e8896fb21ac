/*
 * Adds one step to the document counter validation: after the inherited validation it requests the
 * resource named "STACK_MCJ" through the inherited addNameOfRequestedResources, with 2 as the
 * second argument. The can-run-parallel handling and the single event value stay as in the parent,
 * whose getEventsToCall and canRunParallel are final.
 */
package de.dorrevia.moms.configuration.validator.stack.counter;

import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.util.Collection;

import org.w3c.dom.Element;

/**
 * Document counter which counts certain requests in MCJ in addition to the {@link DocumentCounterExtensionValidator
 * document counter} functionality. Therefore the resource "STACK_MCJ" is requested from the StackController.
 * 
 */
public class DocumentPageCounterExtensionValidator extends DocumentCounterExtensionValidator
{
    @Override
    public void validateConfiguration(final Element element, final NodeResolver nodeResolver,
                                      final ExtensionConfiguration extensionConfig,
                                      final ParameterValidator parameterValidator,
                                      final PrintingParameterValidator printerParameterValidator,
                                      final Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
                                      final Stack stack, final Configuration configuration)
    {
        // The request follows the super call. It happens even when the element was null and the
        // parent only recorded an error and returned.
        super.validateConfiguration(element, nodeResolver, extensionConfig, parameterValidator, printerParameterValidator,
            invalidConfigurationInfos, stack, configuration);
        
        super.addNameOfRequestedResources("STACK_MCJ", 2);
    }
}
