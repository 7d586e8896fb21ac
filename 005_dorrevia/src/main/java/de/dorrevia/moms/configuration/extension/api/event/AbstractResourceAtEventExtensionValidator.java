/*
 * Checks the parameter and resource entries attached to each event of an extension, records the
 * accepted ones in a ResourceAtEventExtensionConfiguration, and writes that configuration back out
 * as AnyNode XML trees. validate takes the typed configuration from the superclass before
 * delegating, and validateEventSubElements then handles parameters first and resources second,
 * each split into a write section and a read section. Each entry found invalid adds an ERROR to
 * invalidConfigurationInfos, while accepted entries are appended to per-event lists that the
 * public getters read later. Subclasses supply whether a runtime parameter is read-only and what
 * its data type is, and may add their own checks before writes.
 */
package de.dorrevia.moms.configuration.extension.api.event;

import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.extension.api.dynval.Parameter;
import de.dorrevia.moms.configuration.extension.api.dynval.ParameterType;
import de.dorrevia.moms.configuration.extension.api.event.ResourceAtEventExtensionConfiguration.Resource;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;

import org.exolab.castor.types.AnyNode;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class AbstractResourceAtEventExtensionValidator extends
		AbstractEventExtensionValidator {

	/**
	 * Filled by validate and then read or extended by every validate and getter method here, so
	 * validate must run first; until then those methods throw NullPointerException.
	 */
	private ResourceAtEventExtensionConfiguration resourceAtEventExtensionConfiguration;

	private static final String XML_ELEMENT_PARAMETERS_TO_WRITE = "ParametersToWrite";

	private static final String XML_ELEMENT_PARAMETERS_TO_READ = "ParametersToRead";

	private static final String XML_ELEMENT_PARAMETER = "Parameter";

	private static final String XML_ELEMENT_RESOURCES_TO_WRITE = "ResourcesToWrite";

	private static final String XML_ELEMENT_RESOURCES_TO_READ = "ResourcesToRead";

	private static final String XML_ELEMENT_RESOURCE = "Resource";

	private static final String XML_ATTR_NAME_RESOURCE_NAME = "resource-name";

	private static final String XML_ATTR_NAME_STORE_RESOURCE_PERSISTENT = "store-persistent";

	@Override
	protected void validate(Element element, NodeResolver nodeResolver,
			ExtensionConfiguration extensionConfiguration,
			ParameterValidator parameterValidator,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
			Event.EventFactory eventFactory, boolean eventsElementMustExist) {
		// Assigned before super.validate, so any sub-element hook reached during that call already
		// sees the typed configuration; the cast throws ClassCastException if the superclass holds
		// a plain EventExtensionConfiguration.
		this.resourceAtEventExtensionConfiguration = (ResourceAtEventExtensionConfiguration) super.eventExtensionConfiguration;
		super.validate(element, nodeResolver, extensionConfiguration,
				parameterValidator, invalidConfigurationInfos, eventFactory,
				eventsElementMustExist);
		if (element == null) {
			return;
		}
	}

	@Override
	protected void validateEventSubElements(Element element, Event eventType) {
		// Both steps write into the same configuration, so parameters of an event are always
		// recorded before its resources.
		validateParameters(element, eventType);
		validateResources(element, eventType);
	}

	/**
	 * Consulted only for entries in the write section whose type is Runtime-Parameter; returning
	 * true reports an error, but the parameter is still recorded if its data type resolves.
	 */
	protected abstract boolean isRuntimeParameterReadOnly(String parameterName);

	/**
	 * A non-null result takes precedence over the runtime-parameter-data-type attribute; null
	 * makes validateParameter read that attribute instead.
	 */
	protected abstract Class<?> getRuntimeParameterDataType(
			String parameterName);

	/**
	 * Selects which of the configuration's lists, read or write, an accepted entry is added to.
	 */
	protected enum ReadWrite {
		READ, WRITE;
	}

	/**
	 * Called for each runtime parameter in the write section whose name and type are valid, even
	 * one just reported as read-only; never called for M/OMS parameters.
	 */
	protected void validateRuntimeParameterToWrite(Element element,
			String parameterName, Event eventType) {
		// can be implemented in derived class to make additional validation
		// before "write"
	}

	/**
	 * Called for each write resource that has a resource-name, just before it is recorded.
	 */
	protected void validateResourceToWrite(Element element,
			String resourceName, Event eventType) {
		// can be implemented in derived class to make additional validation
		// before "write"
	}

	/**
	 * getElementsByTagName searches all descendants, so only the first ParametersToWrite and the
	 * first ParametersToRead in document order are used, and every Parameter element inside them
	 * at any depth is checked; a second ParametersToWrite section is ignored.
	 */
	protected void validateParameters(Element element, Event eventType) {
		Element section;
		NodeList nodeList = element
				.getElementsByTagName(XML_ELEMENT_PARAMETERS_TO_WRITE);
		if (nodeList != null && nodeList.getLength() > 0) {
			section = (Element) nodeList.item(0);
			nodeList = section.getElementsByTagName(XML_ELEMENT_PARAMETER);
			if (nodeList != null) {
				for (int i = 0; i < nodeList.getLength(); i++) {
					Element child = (Element) nodeList.item(i);
					validateParameter(child, ReadWrite.WRITE, eventType);
				}
			}
		}

		nodeList = element
				.getElementsByTagName(XML_ELEMENT_PARAMETERS_TO_READ);
		if (nodeList != null && nodeList.getLength() > 0) {
			section = (Element) nodeList.item(0);
			nodeList = section.getElementsByTagName(XML_ELEMENT_PARAMETER);
			if (nodeList != null) {
				for (int i = 0; i < nodeList.getLength(); i++) {
					Element child = (Element) nodeList.item(i);
					validateParameter(child, ReadWrite.READ, eventType);
				}
			}
		}
	}

	/**
	 * Both section elements are always added, even when the event has no parameters, so an event
	 * with none still gets empty ParametersToWrite and ParametersToRead children.
	 */
	private void addParameterSubElements(AnyNode node, Event eventType,
			ResourceAtEventExtensionConfiguration resourceAtEventExtensionConfiguration) {
		AnyNode section = new AnyNode(Element.ELEMENT_NODE,
				XML_ELEMENT_PARAMETERS_TO_WRITE, null, null, null);
		node.addChild(section);
		if (resourceAtEventExtensionConfiguration
				.getParametersToWrite(eventType) != null) {
			for (Parameter parameter : resourceAtEventExtensionConfiguration
					.getParametersToWrite(eventType)) {
				AnyNode child = new AnyNode(Element.ELEMENT_NODE,
						XML_ELEMENT_PARAMETER, null, null, null);
				section.addChild(child);
				addParameterSubElements(child, parameter);
			}
		}

		section = new AnyNode(Element.ELEMENT_NODE,
				XML_ELEMENT_PARAMETERS_TO_READ, null, null, null);
		node.addChild(section);
		if (resourceAtEventExtensionConfiguration
				.getParametersToRead(eventType) != null) {
			for (Parameter parameter : resourceAtEventExtensionConfiguration
					.getParametersToRead(eventType)) {
				AnyNode child = new AnyNode(Element.ELEMENT_NODE,
						XML_ELEMENT_PARAMETER, null, null, null);
				section.addChild(child);
				addParameterSubElements(child, parameter);
			}
		}
	}

	/**
	 * The two type labels written here are exactly the strings validateParameter accepts, so
	 * output can be validated again; the data type attribute is omitted when the parameter has no
	 * data type.
	 */
	private void addParameterSubElements(AnyNode node, Parameter parameter) {
		node.addAttribute(new AnyNode(Element.ATTRIBUTE_NODE,
				"parameter-name", null, null, parameter.getName()));
		node.addAttribute(new AnyNode(Element.ATTRIBUTE_NODE,
				"parameter-type",
				null,
				null,
				parameter.getType() == ParameterType.OMS ? "M/OMS-Parameter"
						: "Runtime-Parameter"));
		if (parameter.getDataType() != null) {
			node.addAttribute(new AnyNode(
					Element.ATTRIBUTE_NODE,
					"runtime-parameter-data-type",
					null,
					null,
					de.dorrevia.moms.configuration.model.Parameter
							.getType(parameter.getDataType())));
		}
	}

	/**
	 * A missing name and a missing or unknown type are both reported before returning, so one
	 * element can yield two errors.
	 */
	private void validateParameter(Element element, ReadWrite readWrite,
			Event eventType) {
		String parentInfo = getParentInfo();
		// Errors are located through nodeResolver against this inherited element, not against the
		// Parameter element alone.
		Element elementWithNodeId = this.element;
		String parameterName = DynamicValueValidator.getElementAttribute(
				element, "parameter-name");
		if (parameterName == null) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					parentInfo, InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("ParameterSetterValidator.parameterNameNotSet"), //$NON-NLS-1$
					this.nodeResolver.resolveElement(element,
							"parameter-name", elementWithNodeId),
					"parameter-name", true));
		}
		ParameterType typeValue = null;
		String parameterType = DynamicValueValidator.getElementAttribute(
				element, "parameter-type");
		if (parameterType == null) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					parentInfo, InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("ParameterSetterValidator.parameterTypeNotSet"), //$NON-NLS-1$
					this.nodeResolver.resolveElement(element,
							"parameter-type", elementWithNodeId),
					"parameter-type", true));
		} else if (parameterType.equals("M/OMS-Parameter")) {
			typeValue = ParameterType.OMS;
		} else if (parameterType
				.equals("Runtime-Parameter")) {
			typeValue = ParameterType.RUNTIME;
		} else {
			// Unlike the missing-attribute cases, this error is added without the attribute name
			// and flag arguments.
			invalidConfigurationInfos
					.add(new InvalidConfigurationInfo(
							parentInfo,
							InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("ParameterSetterValidator.illegalParameterType"), //$NON-NLS-1$
							this.nodeResolver.resolveElement(element,
									"parameter-type",
									elementWithNodeId)));
		}

		// return if parameter name or type is still null
		if (parameterName == null || typeValue == null) {
			return;
		}

		Class<?> dataType = null;
		// For M/OMS parameters the data type comes from the parameter known to parameterValidator,
		// not from the XML.
		if (typeValue.equals(ParameterType.OMS)) {
			// remember the MOMS parameter for update in extension
			if (readWrite.equals(ReadWrite.WRITE)) {
				// Registered before the existence check below, so a name that parameterValidator
				// does not know still appears in the list of M/OMS parameters to update.
				this.resourceAtEventExtensionConfiguration
						.addMomsParameterToUpdate(parameterName, eventType);
			}
			de.dorrevia.moms.configuration.model.Parameter parameter = this.parameterValidator
					.getParameter(parameterName);
			if (parameter == null) {
				invalidConfigurationInfos
						.add(new InvalidConfigurationInfo(
								parentInfo,
								InvalidConfigurationInfo.Severity.ERROR,
								MessageFormat
										.format(Messages
												.getString("ParameterSetterValidator.momsParameterNameNotExists"), //$NON-NLS-1$
												parameterName),
								this.nodeResolver.resolveElement(element,
										"parameter-name",
										elementWithNodeId)));
			} else {
				// Only a write to a parameter that is both a system parameter and not editable is
				// rejected; its Java type is still taken, so it is recorded anyway.
				if (readWrite.equals(ReadWrite.WRITE) && parameter.getSystem()	&& !parameter.isEditable()) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
							parentInfo,
							InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString("ParameterSetterValidator.momsParameterNotEditable"),
									parameterName),
							this.nodeResolver.resolveElement(element, "parameter-name", elementWithNodeId)));
				}
				dataType = parameter.getJavaType();
			}
		} else {
			// Runtime parameters: the read-only check and the subclass hook apply to the write
			// section only.
			if (readWrite.equals(ReadWrite.WRITE)) {
				if (isRuntimeParameterReadOnly(parameterName)) {
					invalidConfigurationInfos
							.add(new InvalidConfigurationInfo(
									parentInfo,
									InvalidConfigurationInfo.Severity.ERROR,
									MessageFormat
											.format(Messages
													.getString("ParameterSetterValidator.runtimeParameterNotEditable"), //$NON-NLS-1$
													parameterName),
									this.nodeResolver.resolveElement(element,
											"parameter-name",
											elementWithNodeId)));
				}
				validateRuntimeParameterToWrite(element, parameterName, eventType);
			}
			// Example: if the subclass returns null for "count" and the element has
			// runtime-parameter-data-type set, that attribute is converted by the model
			// Parameter.getJavaType; if the attribute is absent, the not-set error is reported.
			dataType = getRuntimeParameterDataType(parameterName);
			if (dataType == null) {
				String runtimeParameterDataType = DynamicValueValidator
						.getElementAttribute(
								element,
								"runtime-parameter-data-type");
				if (runtimeParameterDataType == null) {
					invalidConfigurationInfos
							.add(new InvalidConfigurationInfo(
									parentInfo,
									InvalidConfigurationInfo.Severity.ERROR,
									MessageFormat
											.format(Messages
													.getString("ParameterSetterValidator.runtimeParameterTypeNotSet"), //$NON-NLS-1$
													parameterName),
									this.nodeResolver.resolveElement(element,
											"runtime-parameter-data-type",
											elementWithNodeId),
									"runtime-parameter-data-type",
									true));
				} else {
					// A null result here means the attribute text names no known type, which is
					// reported as an invalid runtime parameter type.
					dataType = de.dorrevia.moms.configuration.model.Parameter
							.getJavaType(runtimeParameterDataType);
					if (dataType == null) {
						invalidConfigurationInfos
								.add(new InvalidConfigurationInfo(
										parentInfo,
										InvalidConfigurationInfo.Severity.ERROR,
										MessageFormat
												.format(Messages
														.getString("ParameterSetterValidator.invalidRuntimeParameterType"), //$NON-NLS-1$
														parameterName),
										this.nodeResolver
												.resolveElement(
														element,
														"runtime-parameter-data-type",
														elementWithNodeId)));
					}
				}
			}
		}
		// return if dataType is null
		if (dataType == null) {
			return;
		}

		// Reached only when name, type and data type are all known; entries are appended in
		// document order with no duplicate check, so the same name listed twice is recorded twice.
		Parameter parameter = new Parameter(parameterName, typeValue, dataType);
		switch (readWrite) {
		case READ:
			this.resourceAtEventExtensionConfiguration.addParameterToRead(
					eventType, parameter);
			break;
		case WRITE:
			this.resourceAtEventExtensionConfiguration.addParameterToWrite(
					eventType, parameter);
			break;
		}
	}

	/**
	 * Same section lookup as validateParameters: only the first ResourcesToWrite and the first
	 * ResourcesToRead are used, each Resource inside them at any depth.
	 */
	protected void validateResources(Element element, Event eventType) {
		Element section;
		NodeList nodeList = element
				.getElementsByTagName(XML_ELEMENT_RESOURCES_TO_WRITE);
		if (nodeList != null && nodeList.getLength() > 0) {
			section = (Element) nodeList.item(0);
			nodeList = section.getElementsByTagName(XML_ELEMENT_RESOURCE);
			if (nodeList != null) {
				for (int i = 0; i < nodeList.getLength(); i++) {
					Element child = (Element) nodeList.item(i);
					validateResource(child, ReadWrite.WRITE, eventType);
				}
			}
		}

		nodeList = element
				.getElementsByTagName(XML_ELEMENT_RESOURCES_TO_READ);
		if (nodeList != null && nodeList.getLength() > 0) {
			section = (Element) nodeList.item(0);
			nodeList = section.getElementsByTagName(XML_ELEMENT_RESOURCE);
			if (nodeList != null) {
				for (int i = 0; i < nodeList.getLength(); i++) {
					Element child = (Element) nodeList.item(i);
					validateResource(child, ReadWrite.READ, eventType);
				}
			}
		}
	}

	/**
	 * Only resource-name is required; without it the entry is reported and skipped.
	 */
	private void validateResource(Element element, ReadWrite readWrite,
			Event eventType) {
		String parentInfo = getParentInfo();
		Element elementWithNodeId = this.element;
		String resourceName = DynamicValueValidator.getElementAttribute(
				element, XML_ATTR_NAME_RESOURCE_NAME);
		if (resourceName == null) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					parentInfo, InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("ParameterSetterValidator.resourceNameNotSet"), //$NON-NLS-1$
					this.nodeResolver.resolveElement(element,
							XML_ATTR_NAME_RESOURCE_NAME, elementWithNodeId),
					XML_ATTR_NAME_RESOURCE_NAME, true));
			return;
		}
		String storeResourcePersistent = DynamicValueValidator
				.getElementAttribute(element,
						XML_ATTR_NAME_STORE_RESOURCE_PERSISTENT);
		boolean storePersistentFlag = false;
		if (storeResourcePersistent != null) {
			// Boolean.parseBoolean yields true only for "true" in any letter case, so a value such
			// as "yes" or "1" silently means non-persistent, as does a missing attribute.
			storePersistentFlag = Boolean.parseBoolean(storeResourcePersistent);
		}

		if (readWrite == ReadWrite.WRITE) {
			validateResourceToWrite(element, resourceName, eventType);
		}
		// No duplicate check: a resource name listed twice in a section is recorded twice.
		switch (readWrite) {
		case READ:
			this.resourceAtEventExtensionConfiguration.addResourceNameToRead(
					eventType, new Resource(resourceName, storePersistentFlag));
			break;
		case WRITE:
			this.resourceAtEventExtensionConfiguration.addResourceNameToWrite(
					eventType, new Resource(resourceName, storePersistentFlag));
			break;
		}
	}

	/**
	 * @param eventType
	 *            the event
	 * @return the names of resources which have to be stored persistently as
	 *         result of the extension call
	 */
	public List<String> getResourceNamesOfPersistentStoredResources(
			Event eventType) {
		// Returns null when the event has no write resources; example: write resources A
		// (persistent) and B (not) give [A].
		List<Resource> resources = this.resourceAtEventExtensionConfiguration
				.getResourcesToWrite(eventType);
		return this.resourceAtEventExtensionConfiguration
				.getPersistentResourceNames(resources);
	}

	/**
	 * @param eventType
	 *            the event
	 * @return the names of resources which are requested from extension
	 */
	public List<String> getResourceNamesOfRequestedResources(Event eventType) {
		// Returns the names of all read resources of the event regardless of their persistence
		// flag, or null if there are none.
		List<Resource> resources = this.resourceAtEventExtensionConfiguration
				.getResourcesToRead(eventType);
		return this.resourceAtEventExtensionConfiguration
				.getResourceNames(resources);
	}

	/**
	 * @param eventType
	 *            the event
	 * @return the names of resources which were only transient put for, but
	 *         don't stored persistently
	 */
	public List<String> getResourceNamesOfTransientPutResources(Event eventType) {
		// Complement of the persistent list: with A (persistent) and B (not) this returns [B];
		// null when the event has no write resources.
		List<Resource> resources = this.resourceAtEventExtensionConfiguration
				.getResourcesToWrite(eventType);
		return this.resourceAtEventExtensionConfiguration
				.getTransientResourceNames(resources);
	}

	@Override
	protected void addSubElements(AnyNode node, Event eventType,
			EventExtensionConfiguration eventExtensionConfiguration) {
		// Parameters are added before resources, so the children appear in the order
		// ParametersToWrite, ParametersToRead, ResourcesToWrite, ResourcesToRead.
		ResourceAtEventExtensionConfiguration javaScriptExtensionConfiguration = (ResourceAtEventExtensionConfiguration) eventExtensionConfiguration;
		addParameterSubElements(node, eventType,
				javaScriptExtensionConfiguration);
		addResourceSubElements(node, eventType,
				javaScriptExtensionConfiguration);
	}

	/**
	 * As with parameters, both sections are always added, even when empty.
	 */
	private void addResourceSubElements(
			AnyNode node,
			Event eventType,
			ResourceAtEventExtensionConfiguration resourceAtEventExtensionConfiguration) {
		AnyNode section = new AnyNode(Element.ELEMENT_NODE,
				XML_ELEMENT_RESOURCES_TO_WRITE, null, null, null);
		node.addChild(section);
		if (resourceAtEventExtensionConfiguration.getResourcesToWrite(eventType) != null) {
			for (Resource resource : resourceAtEventExtensionConfiguration
					.getResourcesToWrite(eventType)) {
				AnyNode child = new AnyNode(Element.ELEMENT_NODE,
						XML_ELEMENT_RESOURCE, null, null, null);
				section.addChild(child);
				addResourceSubElements(child, resource);
			}
		}

		section = new AnyNode(Element.ELEMENT_NODE,
				XML_ELEMENT_RESOURCES_TO_READ, null, null, null);
		node.addChild(section);
		if (resourceAtEventExtensionConfiguration.getResourcesToRead(eventType) != null) {
			for (Resource resource : resourceAtEventExtensionConfiguration
					.getResourcesToRead(eventType)) {
				AnyNode child = new AnyNode(Element.ELEMENT_NODE,
						XML_ELEMENT_RESOURCE, null, null, null);
				section.addChild(child);
				addResourceSubElements(child, resource);
			}
		}
	}

	/**
	 * store-persistent is always written explicitly as "true" or "false", while reading treats a
	 * missing attribute as false, so both forms give the same result.
	 */
	private void addResourceSubElements(AnyNode node, Resource resource) {
		node.addAttribute(new AnyNode(Element.ATTRIBUTE_NODE,
				XML_ATTR_NAME_RESOURCE_NAME, null, null, resource.getName()));
		node.addAttribute(new AnyNode(Element.ATTRIBUTE_NODE,
				XML_ATTR_NAME_STORE_RESOURCE_PERSISTENT, null, null,
				String.valueOf(resource.isStorePersistent())));
	}

	/**
	 * Should be called after validate the configuration. Returns the MOMS
	 * parameter names that must be updated for the passed event.
	 * 
	 * @param eventType
	 *            the event to which the MOMS parameters are attached
	 * @return the MOMS parameter names to update for the passed event
	 */
	public List<String> getMomsParametersToUpdate(Event eventType) {
		// Returns null for an event with no M/OMS parameter in its write section.
		return this.resourceAtEventExtensionConfiguration
				.getMomsParametersToUpdate(eventType);
	}
}
