/*
 * Checks the event and group-name attributes of one configuration element, writes the accepted
 * values into the given SingleEventConfiguration and returns a StackEvent built from them. The
 * configuration object is updated in place, so callers can read it afterwards even when the return
 * value is null. Problems are added to the caller's error collection rather than thrown.
 */
package de.dorrevia.moms.configuration.validator.stack;

import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.api.stack.StackEventExtension;
import de.dorrevia.moms.configuration.extension.stack.SingleEventConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;

import java.text.MessageFormat;
import java.util.Collection;

import org.w3c.dom.Element;

public class SingleEventConfigurationValidator {
	public static final String XML_ATTR_EVENT = "event";

	private static final String XML_ATTR_GROUP_NAME = "group-name";
	/**
	 * Returns null on any reported error. When the event attribute is absent, the event already
	 * held by singleEventConfiguration is kept and checked as is.
	 */
	public static StackEvent validate(
			NodeResolver nodeResolver, Element element, Element appliedSetter, String parentInfo, 
			Collection<InvalidConfigurationInfo> errorInformations, Stack stack,
			SingleEventConfiguration singleEventConfiguration) {
		
		String event = DynamicValueValidator.getElementAttribute(element,XML_ATTR_EVENT);
		if (event != null) {
			try {
				singleEventConfiguration.setEvent(StackEventExtension.types.getT(event));
			} catch (IllegalArgumentException e) {
				errorInformations.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages.getString("ParameterSetterValidator.invalidEvent"), event), nodeResolver.resolveElement(element, "event", appliedSetter)));
				// Stops here so that the group checks below never run on an event that could not
				// be read.
				return null;
			}
		}
		StackEvent stackEvent = null;
		// group start (7) and group end (8) events need a valid group name
		if (singleEventConfiguration.getEvent() == 7 || singleEventConfiguration.getEvent() == 8) {
			String groupName = DynamicValueValidator.getElementAttribute(element, XML_ATTR_GROUP_NAME); 
			if (groupName == null) {
				errorInformations.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
						Messages.getString("ParameterSetterValidator.groupNameNotSet"), nodeResolver.resolveElement(element, XML_ATTR_GROUP_NAME, appliedSetter), XML_ATTR_GROUP_NAME, true));
			}
			else if (stack.getGroupByName(groupName) == null) {
				errorInformations.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
						MessageFormat.format(Messages.getString("StackValidator.groupChangeNotExists"), groupName, stack.getName()), nodeResolver.resolveElement(element, XML_ATTR_GROUP_NAME, appliedSetter)));
			}
			else {
				// The group name is stored only after the stack confirms that a group of that name
				// exists, so a non-null group name is always a checked one.
				singleEventConfiguration.setGroupName(groupName);
				stackEvent = new StackEvent(singleEventConfiguration.getEvent(), singleEventConfiguration.getGroupName());
			}
		}
		else {
			// Events other than 7 and 8 carry no group, even when a group-name attribute is
			// present.
			stackEvent = new StackEvent(singleEventConfiguration.getEvent(), null);
		}
		return stackEvent;
	}
}
