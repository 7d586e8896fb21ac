/*
 * Checks the Events section of an extension configuration DOM element, turns each valid Event
 * entry into an Event object added to an EventExtensionConfiguration, and records every problem
 * found in a shared collection. It can also write such a configuration back out as a Castor
 * AnyNode tree. validate stores its arguments in fields that the private helpers read, so it must
 * run before them, and a subclass must set eventExtensionConfiguration before calling it.
 * Subclasses supply the allowed event type names, the label used in each report and hooks for
 * event sub-elements, both when validating and when writing.
 */
package de.dorrevia.moms.configuration.extension.api.event;

import de.dorrevia.moms.configuration.extension.api.EventExtension;
import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.extension.api.stack.AbstractExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.util.TwosidedMap;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.exolab.castor.types.AnyNode;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractEventExtensionValidator
	extends AbstractExtensionConfigurationValidator
	implements EventExtension
{
	public static final String XML_ELEMENT_NAME_EVENT_TYPE = "Event";
	public static final String XML_ATTR_VALUE = "value";
	public static final String XML_ELEMENT_NAME_GROUP_NAME = "GroupName";

	public static final String XML_ELEMENT_NAME_EVENT_CONFIGURATION = "Events";

	/**
	 * Must be assigned by the subclass before validate is called, or validate throws
	 * IllegalStateException; events are added to it during validation and read back when building
	 * the AnyNode tree.
	 */
	protected EventExtensionConfiguration eventExtensionConfiguration;
	
	/**
	 * This field and the three after it are overwritten on every validate call and keep the values
	 * of the latest call, so the private helpers report into that call's collection and resolve
	 * nodes against that call's element.
	 */
	protected Collection<InvalidConfigurationInfo> invalidConfigurationInfos;
	protected NodeResolver nodeResolver;
	protected ParameterValidator parameterValidator;
	protected Element element;

	private Event.EventFactory eventFactory;

	public AbstractEventExtensionValidator()
	{
	}


	protected abstract String getParentInfo();
	
	/**
	 * Maps numeric event types to their configuration names; validation looks a name up with getT,
	 * and an IllegalArgumentException from that lookup marks the name as unknown.
	 */
	protected abstract TwosidedMap<Integer, String> getPossibleEventTypes();
	
	/**
	 * Called once for each created event together with the Event element it came from; a group
	 * event type with several GroupName children therefore calls it several times for the same
	 * element.
	 */
	protected abstract void validateEventSubElements(Element eventTypeElement,
		Event event);

	/**
	 * Called after the value attribute and any GroupName child have been added to eventNode.
	 */
	protected abstract void addSubElements(AnyNode eventNode, Event event,
		EventExtensionConfiguration eventExtensionConfiguration);
	
	/**
	 * When no Events element exists, eventsElementMustExist decides whether that is reported as an
	 * error or quietly accepted with no events added.
	 */
	protected void validate(Element element,
			NodeResolver nodeResolver,
			ExtensionConfiguration extensionConfiguration,
			ParameterValidator parameterValidator,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
			Event.EventFactory eventFactory, 
			boolean eventsElementMustExist)
	{
		this.invalidConfigurationInfos = invalidConfigurationInfos;
		this.nodeResolver = nodeResolver;
		this.parameterValidator = parameterValidator;
		this.element = element;
		this.eventFactory = eventFactory;
		
		// Checked only after the fields are stored, so the exception leaves the new references in
		// place.
		if (this.eventExtensionConfiguration == null)
		{
			// this can happen if the inheritors do not set the
			// EventExtensionConfiguration properly
			throw new IllegalStateException(
				"EventExtensionConfiguration was not created by inheritor.");
		}
		
		if (element == null)
		{
			// A missing element is reported against the resolved extension configuration node, and
			// nothing further is checked.
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
				getParentInfo(),
				InvalidConfigurationInfo.Severity.ERROR,
				"ExtensionConfiguration element not available.",
				nodeResolver.resolveNode(extensionConfiguration)));
			return;
		}

		// get the events configuration element
		NodeList nodeList = element.getElementsByTagName(
			XML_ELEMENT_NAME_EVENT_CONFIGURATION);
		if (nodeList == null || nodeList.getLength() < 1)
		{
			if (eventsElementMustExist)
			{
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					getParentInfo(),
					InvalidConfigurationInfo.Severity.ERROR,
					MessageFormat.format(Messages.getString(
						"EventExtensionValidator.elementNotExists"),
					XML_ELEMENT_NAME_EVENT_CONFIGURATION),
					nodeResolver.resolveNode(extensionConfiguration)));
			}
		}
		else
		{
			// getElementsByTagName searches all descendants in document order, so only the first
			// Events element found anywhere below is validated; any later ones are not examined.
			Element eventConfigurationElement = (Element) nodeList.item(0);
			validateEventsToCall(eventConfigurationElement);
		}
	}


	/**
	 * Returns one Event for each GroupName element that has a value attribute. For example,
	 * GroupName values "A" and "B" give two events of the same type with group names A and B. When
	 * no GroupName exists, it reports an error and returns an empty list, so the caller adds
	 * nothing for that Event element.
	 */
	private List<Event> validateGroupNames(Element eventTypeElement,
		int eventType, String eventTypeName)
	{
		NodeList nodeList = eventTypeElement.getElementsByTagName(
			XML_ELEMENT_NAME_GROUP_NAME);
		if (nodeList == null || nodeList.getLength() < 1)
		{
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
				getParentInfo(),
				InvalidConfigurationInfo.Severity.ERROR,
				MessageFormat.format(Messages.getString(
					"EventExtensionValidator.noGroupNamesSet"), eventTypeName),
				nodeResolver.resolveElement(eventTypeElement, null, element)));
			return Collections.emptyList();
		}

		List<Event> events = new ArrayList<Event>();
			
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			Node node = nodeList.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE)
			{
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					getParentInfo(),
					InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("EventExtensionValidator.noElementNode"),
					nodeResolver.resolveElement(eventTypeElement,
						XML_ELEMENT_NAME_EVENT_TYPE, element)));
				continue;
			}
			
			Element groupNameElement = (Element) node;
			String groupName = DynamicValueValidator.getElementAttribute(
				groupNameElement, XML_ATTR_VALUE);
			// An entry without a value attribute is reported and skipped, while the remaining
			// GroupName entries are still processed.
			if (groupName == null)
			{
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					getParentInfo(),
					InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("EventExtensionValidator.groupNameNotSet"),
					nodeResolver.resolveElement(groupNameElement,
						XML_ATTR_VALUE, element),
					XML_ATTR_VALUE, true));
				continue;
			}
			
			Event event = eventFactory.createEvent(eventType, groupName);
			events.add(event);
		}
		
		return events;
	}

	
	/**
	 * For each Event element below the Events element, reads its value attribute, maps it to a
	 * numeric type and creates and registers the matching events; entries with a missing or
	 * unknown name are reported and skipped without stopping the loop.
	 */
	private void validateEventsToCall(Element eventConfigurationElement)
	{
		TwosidedMap<Integer, String> eventTypes = getPossibleEventTypes();
		
		NodeList nodeList = eventConfigurationElement.getElementsByTagName(
			XML_ELEMENT_NAME_EVENT_TYPE);
		if (nodeList == null || nodeList.getLength() < 1)
		{
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
				getParentInfo(),
				InvalidConfigurationInfo.Severity.ERROR,
				Messages.getString("EventExtensionValidator.noEventTypes"),
				nodeResolver.resolveElement(eventConfigurationElement,
					null, element)));
		}
		else
		{
			for (int i = 0; i < nodeList.getLength(); i++)
			{
				Node node = nodeList.item(i);
				if (node.getNodeType() != Node.ELEMENT_NODE)
				{
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						getParentInfo(),
						InvalidConfigurationInfo.Severity.ERROR,
						Messages.getString(
							"EventExtensionValidator.noElementNode"),
						nodeResolver.resolveElement(eventConfigurationElement,
							XML_ELEMENT_NAME_EVENT_TYPE, element)));
					continue;
				}
					
				Element eventTypeElement = (Element) node;
				String eventTypeName = DynamicValueValidator.getElementAttribute(
					eventTypeElement, XML_ATTR_VALUE);
				if (eventTypeName == null)
				{
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						getParentInfo(),
						InvalidConfigurationInfo.Severity.ERROR,
						Messages.getString(
							"EventExtensionValidator.eventTypeNotSet"),
						nodeResolver.resolveElement(eventTypeElement,
							XML_ATTR_VALUE, element),
						XML_ATTR_VALUE, true));
					continue;
				}
				
				Integer eventType;
				try
				{
					eventType = eventTypes.getT(eventTypeName);
				}
				catch (IllegalArgumentException e)
				{
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						getParentInfo(),
						InvalidConfigurationInfo.Severity.ERROR,
						MessageFormat.format(Messages.getString(
							"EventExtensionValidator.illegalEventType"), 
							eventTypeName), nodeResolver.resolveElement(
							eventTypeElement, XML_ATTR_VALUE, element)));
					continue;
				}
				
				// The numeric type decides whether GroupName children are required: a group type
				// yields one event per group name, and any other type yields a single event with a
				// null group name.
				if (StackEvent.isGroupEvent(eventType))
				{
					List<Event> events = validateGroupNames(eventTypeElement,
						eventType, eventTypeName);
					for (Event event : events)
					{
						// The event is registered before its sub-elements are validated, so it
						// stays in the configuration even if the subclass reports problems with
						// them.
						eventExtensionConfiguration.addEventToCall(event);
						validateEventSubElements(eventTypeElement, event);
					}
				}
				else
				{
					Event event = eventFactory.createEvent(eventType, null);
					eventExtensionConfiguration.addEventToCall(event);
					validateEventSubElements(eventTypeElement, event);
				}

			}
		}
	}

	/**
	 * Reverses the validation for one event: it writes the event type string as the value
	 * attribute, adds a GroupName child for StackEvent group events, and then lets the subclass
	 * add its own children.
	 */
	private void addEventNode(AnyNode eventNode, Event event, 
		EventExtensionConfiguration eventExtensionConfiguration)
	{
		AnyNode eventTypeElement = new AnyNode(Node.ATTRIBUTE_NODE,
			XML_ATTR_VALUE, null, null, event.getEventTypeString());
		eventNode.addAttribute(eventTypeElement);					
		
		// Event implementations that are not StackEvent group events get only the value attribute
		// and no GroupName child.
		if (event instanceof StackEvent
			&& ((StackEvent)event).isGroupEvent())
		{
			String groupName = ((StackEvent)event).getGroupName();
				
			AnyNode groupNameElement = new AnyNode(
				Node.ELEMENT_NODE, XML_ELEMENT_NAME_GROUP_NAME, 
				null, null, null);
			eventNode.addChild(groupNameElement);					
					
			AnyNode groupNameAttribute = new AnyNode(
				Node.ATTRIBUTE_NODE, XML_ATTR_VALUE, null, null, groupName);
			groupNameElement.addAttribute(groupNameAttribute);					
		}
		
		addSubElements(eventNode, event, eventExtensionConfiguration);					
	}

	/**
	 * Builds the tree ExtensionConfiguration, then Events, then one Event element for each event
	 * in the order getEventsToCall returns them; with two events to call, the Events element gets
	 * two Event children.
	 */
	protected AnyNode createEventExtensionConfigurationAnyNode(
		EventExtensionConfiguration eventExtensionConfiguration)
	{
		AnyNode extensionConfigurationElement = new AnyNode(Node.ELEMENT_NODE,
			"ExtensionConfiguration",
			null, null, null);
	
		AnyNode eventConfigurationElement = new AnyNode(Node.ELEMENT_NODE,
			XML_ELEMENT_NAME_EVENT_CONFIGURATION, null, null, null);
		extensionConfigurationElement.addChild(eventConfigurationElement);
		
		Collection<Event> eventsToCall = eventExtensionConfiguration.getEventsToCall();
		for (Event eventType : eventsToCall)
		{	
			AnyNode eventTypeElement = new AnyNode(
				Node.ELEMENT_NODE, XML_ELEMENT_NAME_EVENT_TYPE, null, null, null);
			eventConfigurationElement.addChild(eventTypeElement);					
					
			addEventNode(eventTypeElement, eventType, eventExtensionConfiguration);
		}	
		
		return extensionConfigurationElement;
	}

	public Collection<String> getGroupNames()
	{
		return null;
	}

	/**
	 * Delegates to the configuration, so the result reflects only the events added by the most
	 * recent validation.
	 */
	public Collection<String> getGroupNamesForGroupStartEvents()
	{
		return eventExtensionConfiguration.getGroupNamesForGroupStartEvents();
	}

	public Collection<String> getGroupNamesForGroupEndEvents()
	{
		return eventExtensionConfiguration.getGroupNamesForGroupEndEvents();
	}

}
