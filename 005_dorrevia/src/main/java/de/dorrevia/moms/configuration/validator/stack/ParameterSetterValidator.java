package de.dorrevia.moms.configuration.validator.stack;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.DateParser;
import de.dorrevia.moms.configuration.extension.api.dynval.BaseParameter;
import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValue;
import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.extension.api.dynval.MRPParameter;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.api.stack.AbstractStackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.extension.stack.ParameterSetterConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Parameter;
import de.dorrevia.moms.configuration.model.PersistentParameter;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <p>This is the validator for the ParameterSetter. It validates the configuration and
 * save it into a ParameterSetterConfiguration which can afterwards simply be taken
 * to perform the parameter extension.</p>
 */
public class ParameterSetterValidator extends AbstractStackExtensionConfigurationValidator
{
	/**
	 * Description of the stack and extension used in the validation messages.
	 */
	private String parentInfo;

	/**
	 * This is the resulting configuration for the parameter setter.
	 */
	private ParameterSetterConfiguration parameterSetterConfiguration;

	/**
	 * Configuration of the stack # extension scopes for the parameter setter.
	 */
	private ResourceScopeExtensionConfiguration resourceScopeExtensionConfiguration;

	/**
	 * This is the name of the attribute to configure whether the parameter should be set only if its not set already.
	 */
	private static final String XML_ATTR_SET_ONLY_IF_NULL = "setOnlyIfNull";

	/**
	 * This is the name of the attribute to configure a separator for the value of the parameter.
	 */
	private static final String XML_ATTR_SEPARATOR = "separator";

	/**
	 * Configures this validator with the configuration elements of the given configuration namespace.
	 * @param element the element to take the configuration information from
	 * @param parameterValidator this is the base parameter validator to access the parameter information
	 * @param stack the stack this extension belongs to
	 * @throws ConfigurationException thrown for reporting errors within the configuration
	 */
	public void configure(Element element, ParameterValidator parameterValidator, Stack stack, String extensionClassName) throws ConfigurationException
	{
		this.parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), ExtensionConfiguration.getExtensionSimpleClassName(extensionClassName), stack.getName());
		Collection<InvalidConfigurationInfo> invalidConfigurationInfos = new ArrayList<InvalidConfigurationInfo>();
		// Extension configuration, printing validator and configuration are null here. parentInfo
		// therefore keeps the value built from the class and stack names above.
		validateConfiguration(element, new NodeResolver(), null, parameterValidator, null, invalidConfigurationInfos, stack, null);
		// Only entries with error severity abort configuration. Any others are collected and
		// dropped.
		if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos))
			throw new ConfigurationException(MessageFormat.format("Invalid configuration of extension {0}: {1}.", parentInfo, InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
	}

	/**
	 * Validates the configuration within the given configuration element of the node with the given id.
	 * @param element the element to validate the configuration within
	 * @param nodeResolver the resolver to resolve the id of a node within the element
	 * @param extensionConfiguration the configuration of the extension; used for the description in the messages if not null
	 * @param parameterValidator the parameter validator to find out parameter information
	 * @param printingParameterValidator the printing parameter validator to find out printing document parameter information (ignored in this case) (select definition etc.)
	 * @param invalidConfigurationInfos the collection where to enter the information about invalid elements
	 * @param stack the stack this extension belongs to
	 * @param configuration the configuration (ignored in this case)
	 */
	public void validateConfiguration(Element element, NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator, PrintingParameterValidator printingParameterValidator,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack, Configuration configuration)
	{
		// When an extension configuration is given, its name replaces the description built in
		// configure.
		if (extensionConfiguration != null)
			parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionConfiguration.getName(), stack.getName());

		if (element == null)
		{
			// On this path the configuration is left unchanged, and
			// getParameterSetterConfiguration still returns null if no earlier call got further.
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, Messages.getString("noConfigurationElementPassed"), nodeResolver.resolveNode(extensionConfiguration, null)));
			return; // without a document element there is nothing to do.
		}

		// Each call replaces the configuration from any earlier call. All getters below reflect
		// the last element that got past the null check.
		this.parameterSetterConfiguration = new ParameterSetterConfiguration();

		ResourceScopeExtensionConfigurationValidator resourceScopeExtensionConfigurationValidator = new ResourceScopeExtensionConfigurationValidator(invalidConfigurationInfos, element, stack);
		// This matches ParameterToSet elements at any depth below the element, in document order.
		NodeList nodeList = element.getElementsByTagName("ParameterToSet");
		// An empty list is reported, but validation continues. The loop is then skipped and the
		// attributes below are still read.
		if (nodeList.getLength() == 0)
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, Messages.getString("ParameterSetterValidator.noParametersDefined"), nodeResolver.resolveElement(element, null)));
		for (int i = 0; i < nodeList.getLength(); ++i)
		{
			Element parameterElement = (Element) nodeList.item(i);
			Pair<ParameterSetterConfiguration.ParameterToSet, StackEvent> pair = validateParameterToSet(element, parameterElement, nodeResolver, parameterValidator, invalidConfigurationInfos, parameterValidator.getDateParser(), stack);
			ParameterSetterConfiguration.ParameterToSet parameterToSet = pair.first;
			StackEvent stackEvent = pair.second;
			parameterSetterConfiguration.getParametersToSet().add(parameterToSet);
			// Scope configuration is validated only for named runtime parameters. The other
			// parameter types have no stack or extension scope here.
			if (parameterToSet.getParameter() != null && parameterToSet.getParameter().getType() == MRPParameter.MRPParameterType.RUNTIME && parameterToSet.getParameter().getName() != null)
				resourceScopeExtensionConfigurationValidator.validateRuntimeParameterScopeConfiguration(nodeResolver, parentInfo, parameterElement, stackEvent, parameterToSet.getParameter().getName());
		}

		// This is taken after the loop, so it holds the scopes collected for every ParameterToSet.
		resourceScopeExtensionConfiguration = resourceScopeExtensionConfigurationValidator.getResourceScopeExtensionConfiguration();

		// A missing attribute leaves the default of ParameterSetterConfiguration.
		// Boolean.parseBoolean yields true only for "true", ignoring case, so "yes" or "1" give
		// false.
		String str = DynamicValueValidator.getElementAttribute(element, "can-run-parallel");
		if (str != null)
			parameterSetterConfiguration.setCanRunParallel(Boolean.parseBoolean(str));
		str = DynamicValueValidator.getElementAttribute(element, "execute-in-new-pass");
		if (str != null)
			parameterSetterConfiguration.setExecuteInNewPass(Boolean.parseBoolean(str));
		str = DynamicValueValidator.getElementAttribute(element, "execute-next-extension-in-new-pass");
		if (str != null)
			parameterSetterConfiguration.setExecuteNextExtensionInNewPass(Boolean.parseBoolean(str));
	}

	/**
	 * This class is to maintain two objects.
	 */
	@SuppressWarnings("hiding")
	private class Pair<T1, T2>
	{
		/**
		 * First object of the pair.
		 */
		public T1 first;

		/**
		 * Second object of the pair.
		 */
		public T2 second;

		/**
		 * Instantiates the object.
		 */
		private Pair(T1 first, T2 second)
		{
			this.first = first;
			this.second = second;
		}
	}

	/**
	 * Validates the parameter to set.
	 * @param elementWithNodeId an element which has an id
	 * @param element the XML element which represents the parameter to set
	 * @param parameterValidator validator to validate parameter information
	 * @param invalidConfigurationInfos the collection into which the problem with the configuration can be entered
	 * @param dateParser the date parser to parse dates
	 * @param stack the stack this extension belongs to
	 * @return the object created from the XML element together with its stack event
	 */
	private Pair<ParameterSetterConfiguration.ParameterToSet, StackEvent> validateParameterToSet(Element elementWithNodeId, Element element, NodeResolver nodeResolver,
			ParameterValidator parameterValidator, Collection<InvalidConfigurationInfo> invalidConfigurationInfos, DateParser dateParser, Stack stack)
	{
		String parameterName = DynamicValueValidator.getElementAttribute(element, "parameter-name");
		if (parameterName == null)
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, Messages.getString("ParameterSetterValidator.parameterNameNotSet"), nodeResolver.resolveElement(element, "parameter-name", elementWithNodeId)));
		MRPParameter.MRPParameterType mrpParameterType = null;
		// Type names are matched exactly and case-sensitively. Any other text, including a
		// different spelling, is reported as illegal and leaves the type null.
		String parameterType = DynamicValueValidator.getElementAttribute(element, "parameter-type");
		if (parameterType == null)
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, Messages.getString("ParameterSetterValidator.parameterTypeNotSet"), nodeResolver.resolveElement(element, "parameter-type", elementWithNodeId)));
		else if (parameterType.equals("M/OMS-Parameter"))
			mrpParameterType = MRPParameter.MRPParameterType.OMS;
		else if (parameterType.equals("Runtime-Parameter"))
			mrpParameterType = MRPParameter.MRPParameterType.RUNTIME;
		else if (parameterType.equals("Stackrun-Parameter"))
			mrpParameterType = MRPParameter.MRPParameterType.STACKRUN;
		else if (parameterType.equals("Collectfile-Parameter"))
			mrpParameterType = MRPParameter.MRPParameterType.COLLECTFILE;
		else
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, Messages.getString("ParameterSetterValidator.illegalParameterType"), nodeResolver.resolveElement(element, "parameter-type", elementWithNodeId)));

		ParameterSetterConfiguration.ParameterToSet parameterToSet = new ParameterSetterConfiguration.ParameterToSet();
		boolean parameterValid = true;

		String setOnlyIfNull = DynamicValueValidator.getElementAttribute(element, XML_ATTR_SET_ONLY_IF_NULL);
		// setOnlyIfNull is recorded only when a parameter name is present. For M/OMS parameters
		// the name is also added to the M/OMS parameter names of the configuration.
		if (setOnlyIfNull != null && parameterName != null)
		{
			parameterToSet.setOnlyIfNull(Boolean.parseBoolean(setOnlyIfNull));
			if (MRPParameter.MRPParameterType.OMS.equals(mrpParameterType))
				parameterSetterConfiguration.getMomsParameterNames().add(parameterName);
		}
		// The parameterToSet is passed in here, and the registrations below read getEvent() and
		// getGroupName() from it. Keep this call ahead of them.
		StackEvent stackEvent = SingleEventConfigurationValidator.validate(nodeResolver, element, elementWithNodeId, parentInfo, invalidConfigurationInfos, stack, parameterToSet);

		// Without a name or a type, setParameter is never called here, and the parameter counts as
		// invalid.
		if (parameterName == null || mrpParameterType == null)
			parameterValid = false;
		else
		{
			Class<?> dataType = null;
			if (mrpParameterType.equals(MRPParameter.MRPParameterType.OMS))
			{
				addMomsParameterToUpdate(parameterName, parameterToSet.getEvent(), parameterToSet.getGroupName());
				Parameter parameter = parameterValidator.getParameter(parameterName);
				if (parameter == null)
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages.getString("ParameterSetterValidator.momsParameterNameNotExists"), parameterName), nodeResolver.resolveElement(element, "parameter-name", elementWithNodeId)));
				else
				{
					// A system parameter that is not editable is reported, but its Java type is
					// still taken. This keeps the later checks from adding follow-up errors.
					if (parameter.getSystem() && ! parameter.isEditable()) // user parameters are always editable
						invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages.getString("ParameterSetterValidator.momsParameterNotEditable"), parameterName), nodeResolver.resolveElement(element, "parameter-name", elementWithNodeId)));
					dataType = parameter.getJavaType();
				}
			}
			else if (mrpParameterType.equals(MRPParameter.MRPParameterType.RUNTIME))
			{
				// Names reserved by the stack and extensions are reported as not editable. Their
				// data type is still looked up, so the remaining checks run against the right
				// type. They are not registered as stored parameters.
				if (StackRuntimeParameterNames.STACK_AND_EXTENSION_RUNTIME_PARAMETER_NAMES.contains(parameterName))
				{
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages.getString("ParameterSetterValidator.runtimeParameterNotEditable"), parameterName), nodeResolver.resolveElement(element, "parameter-name", elementWithNodeId)));
					dataType = StackRuntimeParameterNames.STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.get(parameterName);
				}
				else
				{
					addStoredParameterName(parameterName, parameterToSet.getEvent(), parameterToSet.getGroupName());
					String str = DynamicValueValidator.getElementAttribute(element, "runtime-parameter-data-type");
					if (str == null)
						invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages.getString("ParameterSetterValidator.runtimeParameterTypeNotSet"), parameterName), nodeResolver.resolveElement(element, "runtime-parameter-data-type", elementWithNodeId)));
					else
					{
						dataType = Parameter.getJavaType(str);
						if (dataType == null)
							invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages.getString("ParameterSetterValidator.invalidRuntimeParameterType"), parameterName), nodeResolver.resolveElement(element, "runtime-parameter-data-type", elementWithNodeId)));
					}
				}
			}
			else if (mrpParameterType.equals(MRPParameter.MRPParameterType.STACKRUN))
			{
				addStackRunParameterToUpdate(parameterName, parameterToSet.getEvent());
				PersistentParameter parameter = parameterValidator.getStackRunParameterValidator().getPersistentParameter(parameterName);
				if (parameter == null)
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages.getString("ParameterSetterValidator.stackrunParameterNameNotExists"), parameterName), nodeResolver.resolveElement(element, "parameter-name", elementWithNodeId)));
				else
					dataType = parameter.getJavaType();
			}
			else if (mrpParameterType.equals(MRPParameter.MRPParameterType.COLLECTFILE))
			{
				addCollectFileParameterToUpdate(parameterName, parameterToSet.getEvent());
				PersistentParameter parameter = parameterValidator.getCollectFileParameterValidator().getPersistentParameter(parameterName);
				if (parameter == null)
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages.getString("ParameterSetterValidator.collectfileParameterNameNotExists"), parameterName), nodeResolver.resolveElement(element, "parameter-name", elementWithNodeId)));
				else
					dataType = parameter.getJavaType();
			}

			// An unknown data type marks the parameter invalid, which skips the test-value check.
			// The MRPParameter is still created, with a null data type.
			if (dataType == null)
				parameterValid = false;

			parameterToSet.setParameter(new MRPParameter(parameterName, mrpParameterType, dataType));
		}

		NodeList nodeList = element.getElementsByTagName("DynamicValue");
		if (nodeList.getLength() < 1)
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, Messages.getString("ParameterSetterValidator.noDynamicValues"), nodeResolver.resolveElement(element, null, elementWithNodeId)));
		else
		{
			// getElementsByTagName searches all descendants in document order. Only the first
			// DynamicValue found is used; any further ones are ignored.
			Element dynamicValueElement = (Element) nodeList.item(0); // Use first dynamic value of the given list.
			DynamicValueValidator dynamicValueValidator = new DynamicValueValidator();
			DynamicValue dynamicValue = dynamicValueValidator.validate(dynamicValueElement, invalidConfigurationInfos, nodeResolver, "FormatArgument", parentInfo, elementWithNodeId, parameterValidator, true);

			// With no format, the empty-string value mode is allowed only when the parameter's
			// data type is String.
			if (dynamicValue.getFormat() == null && dynamicValue.getValueMode() == DynamicValue.DynamicValueMode.PROVIDE_EMPTY_STRING && parameterToSet.getParameter() != null && parameterToSet.getParameter().getDataType() != String.class)
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, Messages.getString("ParameterSetterValidator.emptyFormatForNonString"), nodeResolver.resolveElement(dynamicValueElement, "format", elementWithNodeId)));

			// The test value is checked only when name, type and data type are all known.
			// Otherwise the conversion would have no target type.
			if (parameterValid && dynamicValueValidator.getTestValue() != null)
				setTestValue(dynamicValueValidator.getTestValue(), parameterToSet.getParameter(), elementWithNodeId, element, nodeResolver, invalidConfigurationInfos, dateParser, dynamicValue.getFormat());

			parameterToSet.setDynamicValue(dynamicValue);

			// Parameters referenced by the dynamic value are registered. M/OMS names are added as
			// a whole. Runtime names are requested under this parameter's event and group.
			parameterSetterConfiguration.getMomsParameterNames().addAll(dynamicValueValidator.getMomsParameterNames());
			for (String runtimeParameterName : dynamicValueValidator.getRuntimeParameterNames())
				addRequestedParameterName(runtimeParameterName, parameterToSet.getEvent(), parameterToSet.getGroupName());
		}
		String separator = DynamicValueValidator.getElementAttribute(element, XML_ATTR_SEPARATOR);
		if (separator != null && parameterToSet.getParameter() != null)
		{
			// A separator is accepted only for String parameters. For any other type it is
			// reported and not stored.
			if (!String.class.equals(parameterToSet.getParameter().getDataType()))
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, Messages.getString("ParameterSetterValidator.invalidDataTypeForSeparator"), nodeResolver.resolveElement(element, XML_ATTR_SEPARATOR, elementWithNodeId)));
			else
				parameterToSet.setSeparator(separator);
		}

		return new Pair<ParameterSetterConfiguration.ParameterToSet, StackEvent>(parameterToSet, stackEvent);
	}

	/**
	 * Checks whether the test value can be converted to the data type of the parameter.
	 */
	private void setTestValue(String testValue, BaseParameter parameter, Element elementWithNodeId, Element element, NodeResolver nodeResolver,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos, DateParser dateParser, String formatString)
	{
		// This maps the Java class back to a type name. Null means the class has no known name,
		// and the value cannot be checked.
		String dataType = Parameter.getType(parameter.getDataType());
		if (dataType == null)
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages.getString("ParameterSetterValidator.parameterTypeUnknown"), parameter.getName(), parameter.getDataType().getSimpleName()), nodeResolver.resolveElement(element, null, elementWithNodeId)));
		else
		{
			boolean conversionSuccessfull = false;
			// Every branch below only checks that the test value can be read as the target type.
			// Nothing is stored. Boolean and Character accept any text. Any type name other than
			// Boolean, Float, Integer, Long or Character is parsed as a date.
			if (dataType.equals("Boolean"))
				conversionSuccessfull = true; // Yes, everything is boolean...
			else if (dataType.equals("Float"))
			{
				try
				{
					Float.valueOf(testValue); // Try to convert the test value to a float to check if it works
					conversionSuccessfull = true;
				}
				catch (NumberFormatException e)
				{
					try
					{
						// A decimal comma is accepted on a second attempt: "1,5" becomes "1.5" and
						// parses. Every comma is replaced, so "1,000,5" becomes "1.000.5" and
						// still fails.
						Float.valueOf(testValue.replace(',', '.')); //If a ',' has been used, read with ','
						conversionSuccessfull = true;
					}
					catch (NumberFormatException e2)
					{
						//Do nothing
					}
				}
			}
			else if (dataType.equals("Integer"))
			{
				try
				{
					// Try to convert the test value to a int to check if it works
					Integer.valueOf(testValue);
					conversionSuccessfull = true;
				}
				catch (NumberFormatException e)
				{
					//Do nothing
				}
			}
			else if (dataType.equals("Long"))
			{
				try
				{
					// Try to convert the test value to a long to check if it works
					Long.valueOf(testValue);
					conversionSuccessfull = true;
				}
				catch (NumberFormatException e)
				{
					//Do nothing
				}
			}
			else if (dataType.equals("Character"))
			{
				conversionSuccessfull = true; // Yes, everything is a character...
			}
			else
			{
				try
				{
					// Only IllegalArgumentException counts as a failed date. Any other exception
					// from the parser propagates out of validation.
					dateParser.parseDate(testValue); // Try to convert the test value to a date to check if it works
					conversionSuccessfull = true;
				}
				catch (IllegalArgumentException e)
				{
					//Do nothing
				}
			}

			// The message carries the parameter name, its type's simple name, the format string
			// and the rejected test value.
			if (! conversionSuccessfull)
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages.getString("ParameterSetterValidator.parameterTypeDoesNotMatchFormatString"), parameter.getName(), parameter.getDataType().getSimpleName(), formatString, testValue), nodeResolver.resolveElement(element, null, elementWithNodeId)));
		}
	}

	@Override
	public int[] getEventsToCall()
	{
		// This reads from the configuration built by validateConfiguration, so that method has to
		// run first.
		return this.parameterSetterConfiguration.getEventsToCall();
	}

	/**
	 * Returns the parameter setter configuration validated by this validator. This is null
	 * if no configuration element has been validated.
	 */
	public ParameterSetterConfiguration getParameterSetterConfiguration()
	{
		return this.parameterSetterConfiguration;
	}

	public List<String> getDocumentParametersToSelect()
	{
		// No document parameters are selected. Callers get null here, not an empty list.
		return null;
	}

	/**
	 * Indicates whether this extension can run parallel with other extensions executing at the same time.
	 * @return true if this extension can run parallel with other extension at the same time
	 */
	public boolean canRunParallel()
	{
		// This reflects the can-run-parallel attribute, or the configuration default when the
		// attribute is absent.
		return this.parameterSetterConfiguration.canRunParallel();
	}

	/**
	 * This returns whether a new pass is required for this extension to run.
	 * @return true if a new pass is required for this extension
	 */
	public boolean executeInNewPass()
	{
		return this.parameterSetterConfiguration.executeInNewPass();
	}

	/**
	 * This returns whether a new pass is required for the next extension to run.
	 * @return true if a new pass is required for next extension
	 */
	public boolean executeNextExtensionInNewPass()
	{
		return this.parameterSetterConfiguration.executeNextExtensionInNewPass();
	}

	/**
	 * Return all group name a extension registers to get configuration information.
	 * @return collection with names of groups the extension registers to be called in group mode on a group start event
	 */
	public Collection<String> getGroupNamesForGroupStartEvents()
	{
		return this.parameterSetterConfiguration.getGroupNamesForGroupStartEvents();
	}

	/**
	 * Return all group name a extension registers to get configuration information.
	 * @return collection with names of groups the extension registers to be called in group mode on a group end event
	 */
	public Collection<String> getGroupNamesForGroupEndEvents()
	{
		return this.parameterSetterConfiguration.getGroupNamesForGroupEndEvents();
	}

	/**
	 * This returns the resource scopes for which the extension indicates needs for stack # extension scoped runtime parameters.
	 * @return map from the resource scope to the names of the runtime parameters in it; empty if there is no resource scope configuration
	 */
	public Map<ResourceScope, Set<String>> getScopesOfRuntimeParameters()
	{
		// This is null until validateConfiguration has got past the element check. Until then an
		// empty, immutable map is returned.
		if (resourceScopeExtensionConfiguration != null)
			return resourceScopeExtensionConfiguration.getScopesRuntimeParameterNames();
		return Collections.<ResourceScope, Set<String>>emptyMap();
	}

	/**
	 * Returns the configuration of the stack # extension scopes to use in this extension.
	 * @return the configuration of the stack # extension scope provided by this extension
	 */
	public ResourceScopeExtensionConfiguration getResourceScopeExtensionConfiguration()
	{
		return this.resourceScopeExtensionConfiguration;
	}
}
