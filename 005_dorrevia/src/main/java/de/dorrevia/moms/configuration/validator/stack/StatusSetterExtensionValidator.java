/*
 * Validates the configuration of a status-setting stack extension. Event and group checks are
 * delegated to SingleEventConfigurationValidator, and the status attribute is then parsed into a
 * SplitDocumentStatus. The validated values are kept in a StatusSetterExtensionConfiguration field
 * that getEventsToCall and the getter read later, so validateConfiguration must run first.
 * configure runs the same checks outside the normal validation pass and turns any error into a
 * ConfigurationException.
 */
package de.dorrevia.moms.configuration.validator.stack;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.extension.api.stack.AbstractStackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.stack.StackEventExtension;
import de.dorrevia.moms.configuration.extension.stack.StatusSetterExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;
import de.dorrevia.moms.dataprovider.runtime.model.status.SplitDocumentStatus;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;

public class StatusSetterExtensionValidator extends AbstractStackExtensionConfigurationValidator {
    private static final String XML_ATTR_NAME_STATUS = "status";

	/**
	 * Prefix for error messages. It is set by configure, or by validateConfiguration when an
	 * extension configuration is passed.
	 */
	private String parentInfo;
	private StatusSetterExtensionConfiguration statusSetterExtensionConfiguration;

	/**
	 * Builds the message prefix from the extension's simple class name before validating, because
	 * the call below passes no extension configuration and so leaves the prefix untouched.
	 */
	public void configure(Element setterElement, ParameterValidator parameterValidator, Stack theStack, String extensionClassName) throws ConfigurationException {
		parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), ExtensionConfiguration.getExtensionSimpleClassName(extensionClassName), theStack.getName());
		Collection<InvalidConfigurationInfo> errorInformations = new ArrayList<InvalidConfigurationInfo>();
		validateConfiguration(setterElement, new NodeResolver(), null, parameterValidator, null, errorInformations, theStack, null);
		// Errors are collected first and reported together in one exception rather than one at a
		// time.
		if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(errorInformations)) {
			throw new ConfigurationException(MessageFormat.format("Invalid configuration of extension {0}: {1}.", parentInfo, InvalidConfigurationInfo.getErrors(errorInformations)));
		}
	}
	
	public void validateConfiguration(Element element, NodeResolver nodeResolver, ExtensionConfiguration theExtensionConfiguration, 
			ParameterValidator parameterValidator, PrintingParameterValidator printingParameterValidator, 
			Collection<InvalidConfigurationInfo> errorInformations, Stack theStack, Configuration configuration) {
		if (theExtensionConfiguration != null){
			parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), theExtensionConfiguration.getName(), theStack.getName());
		}
		// On a null element the method returns before the configuration field is replaced, so the
		// field still holds the result of any earlier call, or null.
		if (element == null) {
			errorInformations.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, Messages.getString("noConfigurationElementPassed"), nodeResolver.resolveNode(theExtensionConfiguration, null)));
			return;
		}
		statusSetterExtensionConfiguration = new StatusSetterExtensionConfiguration();
		// The returned StackEvent is ignored. The event and group name are read from the
		// configuration object, which this call fills in place, and the checks below continue even
		// after an event error.
		SingleEventConfigurationValidator.validate(nodeResolver, element, element, parentInfo, errorInformations, theStack, statusSetterExtensionConfiguration);
		// events 6, 3 and 9 are not allowed for setting a status
		if (statusSetterExtensionConfiguration.getEvent() == 6 || statusSetterExtensionConfiguration.getEvent() == 3 || statusSetterExtensionConfiguration.getEvent() == 9) {
			errorInformations.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages.getString("StatusSetterExtensionValidator.invalidEvent"), 
						StackEventExtension.types.getU(statusSetterExtensionConfiguration.getEvent())), nodeResolver.resolveElement(element, "event")));
		}

		// A group name is set only for events 7 and 8, and only after the stack has confirmed the
		// group, so only validated names reach the superclass registrations.
		if (statusSetterExtensionConfiguration.getGroupName() != null) {
			if (statusSetterExtensionConfiguration.getEvent() == 7) {
				super.addGroupNameForGroupStartEvent(statusSetterExtensionConfiguration.getGroupName());
			}
			else if (statusSetterExtensionConfiguration.getEvent() == 8) {
				super.addGroupNameForGroupEndEvent(statusSetterExtensionConfiguration.getGroupName());
			}
		}
		String status = DynamicValueValidator.getElementAttribute(element, XML_ATTR_NAME_STATUS);
		// A missing status is reported with the attribute name and a true flag, unlike the
		// invalid-status errors below.
		if (status == null) {
			errorInformations.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("StatusSetterExtensionValidator.statusNotSet"), nodeResolver.resolveElement(element, XML_ATTR_NAME_STATUS), XML_ATTR_NAME_STATUS, true));
		}
		else {
			try {
				// Any exception from parsing counts as an invalid status and is reported with the
				// same message as a rejected IN_STACK_PROCESSING value.
				SplitDocumentStatus splitDocumentStatus = new SplitDocumentStatus(status);
				// A status equal to IN_STACK_PROCESSING is refused and not stored, so the
				// configuration keeps no status.
				if (SplitDocumentStatus.IN_STACK_PROCESSING.equals(splitDocumentStatus)) {
					errorInformations.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString("StatusSetterExtensionValidator.invalidStatus"), status), nodeResolver.resolveElement(element, XML_ATTR_NAME_STATUS)));
				}
				else {
					statusSetterExtensionConfiguration.setStatus(splitDocumentStatus); 
				}
			}
			catch (Exception e) {
				errorInformations.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
						MessageFormat.format(Messages.getString("StatusSetterExtensionValidator.invalidStatus"), status), nodeResolver.resolveElement(element, XML_ATTR_NAME_STATUS)));
			}
		}
	}

	public StatusSetterExtensionConfiguration getStatusSetterExtensionConfiguration() {
		return statusSetterExtensionConfiguration;
	}
	
	@Override
	public int[] getEventsToCall() {
		// Returns the one event read during validation. This may be an event rejected above,
		// because the value is stored before that check runs.
		return new int[] {statusSetterExtensionConfiguration.getEvent()};
	}
}
