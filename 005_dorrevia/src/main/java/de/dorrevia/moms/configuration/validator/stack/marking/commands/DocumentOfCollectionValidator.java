/*
 * Validates a document-of-collection marking command. On top of the inherited position handling,
 * it reads an optional firstDocumentNumber attribute, which must be a decimal int.
 */
package de.dorrevia.moms.configuration.validator.stack.marking.commands;

import de.dorrevia.moms.configuration.extension.stack.marking.commands.DocumentOfCollectionConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo.Severity;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.util.Collection;

import org.w3c.dom.Element;

public class DocumentOfCollectionValidator extends ConfigurablePositionCommandValidator
{
	public static final String ATTR_FIRST_DOCUMENT_NO = "firstDocumentNumber";

	/**
	 * Replaced by the shared configuration object on each validateConfiguration call, so this
	 * initial instance lasts only until then.
	 */
	private DocumentOfCollectionConfiguration documentOfCollectionConfiguration = new DocumentOfCollectionConfiguration();

	@Override
	public void validateConfiguration(Element configurationElement, NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator,
		PrintingParameterValidator printingParameterValidator, Collection<InvalidConfigurationInfo> ret, Stack stack, Configuration configuration)
	{
		// The subtype must be installed before the superclass call. Otherwise the superclass
		// creates a plain position configuration, which the cast would reject.
		if (super.configurablePositionCommandConfiguration == null)
			super.configurablePositionCommandConfiguration = new DocumentOfCollectionConfiguration();

		this.documentOfCollectionConfiguration = (DocumentOfCollectionConfiguration) super.configurablePositionCommandConfiguration;

		super.validateConfiguration(configurationElement, nodeResolver, extensionConfiguration, parameterValidator,
			printingParameterValidator, ret, stack, configuration);
		if (configurationElement == null)
			return;

		// attrName holds the attribute name for both the lookup and the location of any error.
		String attrName;
		String attrValue;

		attrName = ATTR_FIRST_DOCUMENT_NO;
		attrValue = findAttributeInElementOrParentElements(configurationElement, attrName);
		if (attrValue != null && !attrValue.equals("")) {
			try {
				// Integer.parseInt accepts decimal ints only, and zero and negative numbers pass.
				// For example, "3" sets 3, while "3.0", "abc" or "3000000000" (beyond the int
				// range) is reported, and setFirstDocumentNo is not called.
				int firstDocumentNo = Integer.parseInt(attrValue);
				this.documentOfCollectionConfiguration.setFirstDocumentNo(firstDocumentNo);
			}
			catch (NumberFormatException e) {
				ret.add(new InvalidConfigurationInfo(super.commandConfiguration.getParentInfo(), Severity.ERROR,
					Messages.getString("DocumentOfCollectionValidator.invalidFirstDocumentNoAttribute"),
					nodeResolver.resolveElement(configurationElement, attrName)));
			}
		}
	}
}
