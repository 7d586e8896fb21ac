/*
 * Validates the barcode variant of the add-service command by reusing the transaction-number
 * validator with only its length hook replaced. The inherited validateConfiguration still checks
 * ADDSERVICE as Character, ADDSERVICETRANSNO as Long and COUNTRY as Character. It then calls the
 * hook, which adds nothing here, so no minimum command length applies to this command.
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

public class MdoAddServiceBarcodeValidator extends MdoAddServiceTransNoValidator {
	@Override
	protected void _validateConfiguration(Element parentConfigurationNode,
			NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration,
			ParameterValidator parameterValidator,
			PrintingParameterValidator printingParameterValidator,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
			Stack stack, Configuration configuration) {
		// leave empty to skip length check of MdoAddServiceTransNoValidator !
	}
}
