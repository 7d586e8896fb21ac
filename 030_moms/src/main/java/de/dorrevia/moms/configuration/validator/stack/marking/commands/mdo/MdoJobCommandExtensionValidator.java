/*
 * Adds one check to the MDO command validation: after the inherited checks run, the element's
 * MDOJOBID parameter is checked against the type name Long. MdoPartnerNoValidator and
 * MdoTariffIdValidator extend it, call this method first and then add their own parameters.
 */
package de.dorrevia.moms.configuration.validator.stack.marking.commands.mdo;

import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.util.Collection;

import org.w3c.dom.Element;

public class MdoJobCommandExtensionValidator extends MdoCommandExtensionValidator
{

    @Override
    public void validateConfiguration(
            Element element,
            NodeResolver xmlDocument,
            ExtensionConfiguration extensionConfiguration,
            ParameterValidator parameterValidator,
            PrintingParameterValidator printingValidator,
            Collection<InvalidConfigurationInfo> invalidInfoCollector,
            Stack stack,
            Configuration config)
    {
        // The parent gets all eight arguments, while the extra check below uses only the element,
        // the extension configuration and the stack.
        super.validateConfiguration(element, xmlDocument, extensionConfiguration, parameterValidator, printingValidator,
                invalidInfoCollector, stack, config);
        // Type names are plain strings here, so the compiler cannot catch a misspelled name.
        validateDocumentParameter("MDOJOBID", "Long", element, extensionConfiguration, stack);
    }

}
