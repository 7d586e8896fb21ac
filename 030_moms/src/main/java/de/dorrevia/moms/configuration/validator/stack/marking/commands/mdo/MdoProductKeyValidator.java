/*
 * Builds on the tariff id validation, so one call checks MDOJOBID and TARIFFID through the parent
 * chain and then TARIFFRESULTID, ADDSERVICE and COUNTRY. The numeric ids are checked against Long,
 * and the other two parameters against Character.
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

public class MdoProductKeyValidator extends MdoTariffIdValidator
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
        // The chain runs MdoJobCommandExtensionValidator and then MdoTariffIdValidator, so their
        // checks happen before the three below.
        super.validateConfiguration(element, xmlDocument, extensionConfiguration, parameterValidator, printingValidator,
                invalidInfoCollector, stack, config);
        validateDocumentParameter("TARIFFRESULTID", "Long", element, extensionConfiguration, stack);
        // ADDSERVICE and COUNTRY get the type name Character rather than Long; all three calls
        // pass the same element, extension configuration and stack and differ only in the name and
        // type strings.
        validateDocumentParameter("ADDSERVICE", "Character", element, extensionConfiguration, stack);
        validateDocumentParameter("COUNTRY", "Character", element, extensionConfiguration, stack);
    }
}
