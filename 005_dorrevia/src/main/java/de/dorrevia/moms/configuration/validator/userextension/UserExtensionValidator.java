/*
 * Validates the part of a user extension's XML element that all user extensions share. A subclass
 * first puts its own configuration object into the inherited eventExtensionConfiguration field and
 * then calls validate. validate casts that object, runs the base event and resource validation,
 * and then copies the className attribute into the configuration. If the attribute is missing, it
 * records an error instead. Subclasses must also supply _validateJavascript.
 * getUserExtensionConfiguration returns the object that the most recent validate call filled in.
 */
package de.dorrevia.moms.configuration.validator.userextension;

import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.extension.api.event.AbstractResourceAtEventExtensionValidator;
import de.dorrevia.moms.configuration.extension.api.event.Event;
import de.dorrevia.moms.configuration.extension.userextension.UserExtensionConfiguration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;

import java.util.Collection;

import org.w3c.dom.Element;

public abstract class UserExtensionValidator extends AbstractResourceAtEventExtensionValidator
{
	private static final String XML_ATTR_NAME_CLASS_NAME = "className";

	/**
	 * Set on each validate call from the object the subclass prepared, so it reflects only the
	 * latest validation.
	 */
	private UserExtensionConfiguration userExtensionConfiguration;

	protected abstract void _validateJavascript();

	@Override
	protected void validate(Element extensionElement, NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration,
			ParameterValidator requestedParametersValidator, Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Event.EventFactory eventFactory,
			boolean mustElementBeSet)
	{
		// The cast runs before super.validate, so the subclass must already have stored a
		// UserExtensionConfiguration in eventExtensionConfiguration, or this throws
		// ClassCastException.
		userExtensionConfiguration = (UserExtensionConfiguration) eventExtensionConfiguration;

		super.validate(extensionElement, nodeResolver, extensionConfiguration, requestedParametersValidator, invalidConfigurationInfos, eventFactory, mustElementBeSet);

		// With no element there is no className attribute to read, but the base validation above
		// has already run with mustElementBeSet.
		if (extensionElement == null)
		{
			return;
		}

		String extensionClassName = readExtensionClassName(extensionElement);

		if (extensionClassName == null)
		{
			// A missing className is reported as an ERROR against the resolved className attribute
			// node, and the configuration's class name stays unset.
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(getParentInfo(), InvalidConfigurationInfo.Severity.ERROR, Messages.getString("UserExtensionValidator.classNameNotSet"), //$NON-NLS-1$
					nodeResolver.resolveElement(extensionElement, XML_ATTR_NAME_CLASS_NAME)));
			return;
		}

		userExtensionConfiguration.setClassName(extensionClassName);
	}

	/**
	 * Static, so callers can read the attribute from an element without a validator instance.
	 */
	public static String readExtensionClassName(Element extensionElement)
	{
		return DynamicValueValidator.getElementAttribute(extensionElement, XML_ATTR_NAME_CLASS_NAME);
	}

	public UserExtensionConfiguration getUserExtensionConfiguration()
	{
		return userExtensionConfiguration;
	}
}
