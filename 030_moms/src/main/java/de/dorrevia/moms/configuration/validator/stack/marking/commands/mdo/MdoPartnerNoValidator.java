/*
 * Extends the job command validation with a TARIFFID check, so one call checks MDOJOBID through
 * the parent and then TARIFFID, both against the type name Long. These are the same calls that
 * MdoTariffIdValidator makes, since it also extends the job command validator.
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

public class MdoPartnerNoValidator extends MdoJobCommandExtensionValidator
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
        // Calling the parent first keeps MDOJOBID checked before TARIFFID; without this call the
        // inherited checks would be skipped.
        super.validateConfiguration(element, xmlDocument, extensionConfiguration, parameterValidator, printingValidator,
                invalidInfoCollector, stack, config);
        validateDocumentParameter("TARIFFID", "Long", element, extensionConfiguration, stack);
    }
}
