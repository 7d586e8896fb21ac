/*
 * Declares a configuration parameter validator for a mailbox target path in the email stack
 * settings. It adds no behaviour of its own: every constructor argument goes unchanged to
 * ConfigurationParameterValidator, so checking, access-mode handling and error reporting all come
 * from that base class.
 */
package de.dorrevia.moms.configuration.validator.stack.email;

import de.dorrevia.moms.configuration.extension.api.stack.AbstractStackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.stack.ConfigurationParameterValidator;
import de.dorrevia.moms.configuration.validator.stack.rest.ParameterAcessMode;

import java.util.Collection;

import org.w3c.dom.Element;

public class MailboxTargetPathParameterValidator extends ConfigurationParameterValidator
{
	/**
	 * The arguments keep the superclass order, and the collection passed in receives whatever
	 * problems the base class reports.
	 */
	public MailboxTargetPathParameterValidator(AbstractStackExtensionConfigurationValidator parentValidator, NodeResolver nodeResolver, ParameterValidator parameterValidator, ParameterAcessMode accessMode, Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Element parameterValidatorsConfiguration, String parentInfo)
	{
		super(parentValidator, nodeResolver, parameterValidator, accessMode, invalidConfigurationInfos, parameterValidatorsConfiguration, parentInfo);
	}
}
