/*
 * Checks the SENDDAY, SENDMONTH and SENDYEAR parameters of an element, each against the type name
 * Long, after the base MDO command checks. It extends MdoCommandExtensionValidator directly, not
 * the job command validator, so MDOJOBID is not among its checks.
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

public class MdoSendDayValidator extends MdoCommandExtensionValidator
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
        // The parent receives all eight arguments, while the three calls below use only the
        // element, the extension configuration and the stack.
        super.validateConfiguration(element, xmlDocument, extensionConfiguration, parameterValidator, printingValidator,
                invalidInfoCollector, stack, config);

        // Each part is checked on its own as Long, and nothing here compares day, month and year
        // with each other.
        validateDocumentParameter("SENDDAY", "Long", element, extensionConfiguration, stack);
        validateDocumentParameter("SENDMONTH", "Long", element, extensionConfiguration, stack);
        validateDocumentParameter("SENDYEAR", "Long", element, extensionConfiguration, stack);
    }
}
