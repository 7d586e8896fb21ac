/*
 * Reads an extension's XML element into an MTextExtensionConfiguration and records each problem it
 * finds as an InvalidConfigurationInfo. It then works out resource and runtime-parameter scopes
 * for the extension's destinations. configure is the throwing entry point: it runs
 * validateConfiguration and turns any collected error into a ConfigurationException.
 * validateConfiguration reads the top-level attributes first, then data sources, destinations and
 * properties, and finally scopes; the private helpers depend on the fields it sets first. Whenever
 * an event is known, resource and parameter names are registered through inherited base-class
 * methods, and the getters expose the result of the most recent validation.
 */
package de.dorrevia.moms.configuration.validator.stack;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.api.stack.AbstractStackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.extension.api.stack.StackEventExtension;
import de.dorrevia.moms.configuration.extension.api.stack.UriResolverConfig;
import de.dorrevia.moms.configuration.extension.stack.MTextExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.DestinationInfo;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.MTextProperty;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An instance keeps the outcome of its latest validation in its fields, so every call to
 * validateConfiguration or configure replaces what an earlier call built; getters read that latest
 * state.
 */
public class MTextExtensionConfigurationValidator extends AbstractStackExtensionConfigurationValidator {

	/**
	 * Created anew at the start of each validation that gets past the null-element check; it stays
	 * null until then, so the getters that dereference it need a prior validation.
	 */
	private MTextExtensionConfiguration mtextExtensionConfiguration;
	/**
	 * Reset to null on each validation and set only while scopes are built, which lets the scope
	 * getters fall back to empty maps.
	 */
	private ResourceScopeExtensionConfiguration resourceScopeExtensionConfiguration;
	/**
	 * Prefix naming the stack and extension, attached to every collected message; helpers read it,
	 * so it must be formatted before they run.
	 */
	private String parentInfo;
	/**
	 * Kept so validateMtextProperties can look up M/OMS parameters by name.
	 */
	private ParameterValidator parameterValidator;

	private static final String XML_ATTR_XML_DATABINDING = "dataBinding";

	private static final String XML_ATTR_LOGIN_ID = "loginId";
	private static final String XML_ATTR_PASSWORD = "encPassword";

	private static final String XML_ATTR_EVENT_NAME = "event";
	private static final String XML_ATTR_GROUP_NAME = "groupName";

	private static final String XML_ELEMENT_DSINFO = "DataSourceInfo";
	private static final String XML_ATTR_DSINFO_DATASOURCE = "dataSource";
	private static final String XML_ATTR_DSINFO_XMLRESOURCE = "resourceName";

	private static final String XML_ELEMENT_DESTINATIONINFO = "DestinationInfo";
	private static final String XML_ATTR_DESTINATION_DESTINATION_NAME = "destinationName";
	private static final String XML_ATTR_DESTINATION_RESOURCENAME = "resourceName";
	private static final String XML_ATTR_DESTINATION_FILETYPE = "fileType";
	private static final String XML_ATTR_DESTINATION_STORE_RESOURCE = "storeResource";

	private static final String XML_ELEMENT_DESTINATIONINFO_OMS = "DestinationOMSInfo";
	private static final String XML_ATTR_DESTINATION_INPUTID_PARAMNAME = "inputIdParamName";

	private static final String XML_ELEMENT_MTEXTPROP = "Property";
	private static final String XML_ATTR_MTEXTPROP_KEY = "key";
	private static final String XML_ATTR_MTEXTPROP_VALUE = "value";
	private static final String XML_ATTR_MTEXTPROP_VALUETYPE = "valueType";
	/**
	 * Accepted valueType spellings of a Property element; they are compared after trimming and are
	 * case-sensitive, so "constant" is reported as invalid.
	 */
	public static final String XML_ATTR_MTEXTPROP_VALUETYPE_CONSTANT = "CONSTANT";
	public static final String XML_ATTR_MTEXTPROP_VALUETYPE_OMS = "M/OMS-Parameter";
	public static final String XML_ATTR_MTEXTPROP_VALUETYPE_RUNTIME = "Runtime-Parameter";

	/**
	 * Message key used when an M/OMS property names a parameter the ParameterValidator does not
	 * know.
	 */
	private static final String PARAM_NOT_EXISTS = "EmailExtensionValidator.parameterNotExists";

	/**
	 * Throwing entry point: it validates with no ExtensionConfiguration, printing validator or
	 * Configuration, so parentInfo keeps the simple class name formatted here.
	 */
	public void configure(Element element, ParameterValidator parameterValidator, Stack stack,
			String extensionClassName) throws ConfigurationException {

		parentInfo = MessageFormat.format(
				Messages.getString("StackValidator.stackAndExtensionName"),
				ExtensionConfiguration
						.getExtensionSimpleClassName(extensionClassName),
				stack.getName());

		Collection<InvalidConfigurationInfo> invalidConfigurationInfos = new ArrayList<>();

		// A fresh NodeResolver and a local collection are used, so only problems from this element
		// decide whether to throw.
		validateConfiguration(element, new NodeResolver(), null,
				parameterValidator, null, invalidConfigurationInfos, stack, null);

		// Only ERROR-severity entries cause the exception; the message lists all of them after the
		// stack/extension prefix.
		if (InvalidConfigurationInfo
				.doInvalidConfigurationInfoContainError(invalidConfigurationInfos)) {

			throw new ConfigurationException(MessageFormat.format(
					Messages.getString("InterpreterExtensionValidator.throwConfigurationException"),
					parentInfo, InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
		}
	}

	/**
	 * Collecting entry point: problems are appended to invalidConfigurationInfos instead of being
	 * thrown, and parsing continues after most of them so that one pass reports every error it
	 * can.
	 */
	public void validateConfiguration(Element element, NodeResolver nodeResolver,
			ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator,
			PrintingParameterValidator printingParameterValidator,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack,
			Configuration configuration) {

		// When an ExtensionConfiguration is given, its name replaces whatever prefix configure or
		// an earlier call left behind.
		if (extensionConfiguration != null) {
			parentInfo = MessageFormat.format(
					Messages.getString("StackValidator.stackAndExtensionName"),
					extensionConfiguration.getName(), stack.getName());
		}

		// Without an element there is nothing to parse; the method returns before the parsed
		// configuration and scope fields are reset.
		if (element == null) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
					InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("noConfigurationElementPassed"), nodeResolver.resolveNode(
							extensionConfiguration, null)));
			return;
		}

		this.parameterValidator = parameterValidator;

		// Resetting both results here keeps values from an earlier validation from leaking into
		// this one.
		mtextExtensionConfiguration = new MTextExtensionConfiguration();
		resourceScopeExtensionConfiguration = null;

		// dataBinding is required; blank or whitespace-only counts as missing and is reported
		// against that attribute.
		String val = DynamicValueValidator.getElementAttribute(element, XML_ATTR_XML_DATABINDING);
		if (val == null || val.trim().length() == 0) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
					InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("MTextExtensionValidator.dataBindingNotSet"),
					nodeResolver.resolveElement(element, XML_ATTR_XML_DATABINDING)));
		} else {
			mtextExtensionConfiguration.setDataBinding(val.trim());

			// The existence check runs only when the inherited uriResolver is set and the global
			// UriResolverConfig flag asks for it; otherwise any non-blank value is accepted.
			if ((uriResolver != null)
					&& (UriResolverConfig.getInstance().extensionsValidateResourceExistence)) {

				try {
					if (!existsUrl(mtextExtensionConfiguration.getDataBinding())) {
						invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
								InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
										Messages.getString(
												"MTextExtensionValidator.dataBinding.fileNotExists"),
										mtextExtensionConfiguration.getDataBinding()),
								nodeResolver.resolveElement(element, XML_ATTR_XML_DATABINDING)));
					}
				} catch (Exception e) {

					// Load failures become a configuration error instead of aborting validation; a
					// null exception message is replaced by the exception's simple class name.
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
							InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
									Messages.getString(
											"MTextExtensionValidator.dataBinding.loadFileError"),
									e.getMessage() == null ? e.getClass().getSimpleName()
											: e.getMessage()),
							nodeResolver.resolveElement(element, XML_ATTR_XML_DATABINDING)));
				}
			}
		}

		val = DynamicValueValidator.getElementAttribute(element, XML_ATTR_LOGIN_ID);

		if ((val != null) && (val.trim().length() > 0)) {
			mtextExtensionConfiguration.setLoginId(val.trim());
		}

		// The password is checked for blankness but stored untrimmed, unlike loginId and
		// groupName.
		val = DynamicValueValidator.getElementAttribute(element, XML_ATTR_PASSWORD);

		if ((val != null) && (val.trim().length() > 0)) {
			mtextExtensionConfiguration.setEncPassword(val);
		}

		// The group name must be read before the event, because isEventTypeSupported checks it
		// when it validates events 7 and 8.
		val = DynamicValueValidator.getElementAttribute(element, XML_ATTR_GROUP_NAME);

		if ((val != null) && (val.trim().length() > 0)) {
			mtextExtensionConfiguration.setGroupName(val.trim());
		}

		// The event is required, and it must be resolved before the helpers below run: they
		// register resource and parameter names only when getEvent() is not -1. When no event is
		// stored, that registration is skipped.
		val = DynamicValueValidator.getElementAttribute(element, XML_ATTR_EVENT_NAME);
		if ((val == null) || (val.trim().length() == 0)) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
					InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("MTextExtensionValidator.noEvent"),
					nodeResolver.resolveElement(element, XML_ATTR_EVENT_NAME)));
		} else {
			val = val.trim();
			try {
				// Unknown event names make the lookup throw IllegalArgumentException, which the
				// catch below reports as an illegal event type; the result is unboxed.
				int event = StackEventExtension.types.getT(val).intValue();
				StringBuffer message = new StringBuffer();
				// The buffer carries the rejection text out of isEventTypeSupported, so the caller
				// reports that exact message.
				if (isEventTypeSupported(event, val, message)) {
					mtextExtensionConfiguration.setEvent(event);
				} else {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
							InvalidConfigurationInfo.Severity.ERROR, message.toString(),
							nodeResolver.resolveElement(element, XML_ATTR_EVENT_NAME)));
				}
			} catch (IllegalArgumentException e) {
				// The message quotes the trimmed name, for example "Foo" for an attribute value of
				// " Foo ".
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
						InvalidConfigurationInfo.Severity.ERROR,
						MessageFormat.format(
								Messages.getString("EventExtensionValidator.illegalEventType"),
								val),
						nodeResolver.resolveElement(element, XML_ATTR_EVENT_NAME)));
			}
		}

		// The order is fixed: data sources and destinations must be parsed before the scope step
		// reads getDestinationInfos() below.
		validateDataSourceInfos(element, nodeResolver, invalidConfigurationInfos);
		validateDestinations(element, nodeResolver, invalidConfigurationInfos);
		validateMtextProperties(element, nodeResolver, invalidConfigurationInfos);

		// Scopes need both at least one destination and a valid event; when either is missing, the
		// errors already collected are the only result.
		if (mtextExtensionConfiguration.getDestinationInfos() == null
				|| mtextExtensionConfiguration.getEvent() == -1) {
			return;
		}

		// If tryCreate yields no StackEvent for this event and group, no scopes are built and the
		// scope getters return empty maps.
		StackEvent stackEvent = StackEvent.tryCreate(mtextExtensionConfiguration.getEvent(),
				mtextExtensionConfiguration.getGroupName());
		if (stackEvent != null) {
			ResourceScopeExtensionConfigurationValidator resourceScopeExtensionConfigurationValidator = new ResourceScopeExtensionConfigurationValidator(
					invalidConfigurationInfos, element, stack);
			// The first destination that qualifies fixes the scope through the scope validator,
			// and later destinations are added to that same scope. printToOms entries contribute
			// their input id parameter name, the other entries their resource name, and each kind
			// keeps its own scope variable.
			ResourceScope resourceScope = null;
			ResourceScope runtimeParameterScope = null;
			for (DestinationInfo destinationInfo : mtextExtensionConfiguration
					.getDestinationInfos()) {
				if (destinationInfo.isPrintToOms()) {
					if (destinationInfo.getInputIdParamName() != null) {
						if (runtimeParameterScope == null) {
							resourceScopeExtensionConfigurationValidator
									.validateRuntimeParameterScopeConfiguration(nodeResolver,
											parentInfo, element, stackEvent,
											destinationInfo.getInputIdParamName());
							if (resourceScopeExtensionConfigurationValidator
									.getResourceScopeExtensionConfiguration()
									.getScopesRuntimeParameterNames().isEmpty()) {
								// If validation produced no runtime-parameter scope, the loop ends
								// here, and no later destination of either kind is processed.
								break;
							}
							resourceScopeExtensionConfiguration = resourceScopeExtensionConfigurationValidator
									.getResourceScopeExtensionConfiguration();
							// The first key of the validated map becomes the scope into which
							// later printToOms destinations add their input id parameter names.
							runtimeParameterScope = resourceScopeExtensionConfiguration
									.getScopesRuntimeParameterNames().keySet().stream().findFirst()
									.get();
						} else {
							// Example: for OMS destinations with parameters p1 then p2, p1 fixes
							// the scope through the validator and p2 is added to it directly
							// without another validation.
							resourceScopeExtensionConfiguration.addToScopesRuntimeParameterNamesMap(
									runtimeParameterScope, destinationInfo.getInputIdParamName());
						}
					}
				} else {
					if (destinationInfo.getResourceName() != null) {
						if (resourceScope == null) {
							resourceScopeExtensionConfigurationValidator
									.validateResourceScopeConfiguration(nodeResolver, parentInfo,
											element, stackEvent, destinationInfo.getResourceName());
							if (resourceScopeExtensionConfigurationValidator
									.getResourceScopeExtensionConfiguration().getScopesResourceNames()
									.isEmpty()) {
								// As with runtime parameters, an empty result ends the whole loop.
								break;
							}
							resourceScopeExtensionConfiguration = resourceScopeExtensionConfigurationValidator
									.getResourceScopeExtensionConfiguration();
							resourceScope = resourceScopeExtensionConfiguration
									.getScopesResourceNames().keySet().stream().findFirst().get();
						} else {
							// Example: for destinations with resources r1, then an OMS entry, then
							// r2, r1 fixes resourceScope and r2 joins it, while the OMS entry is
							// handled through runtimeParameterScope.
							resourceScopeExtensionConfiguration.addToScopesResourceNamesMap(
									resourceScope, destinationInfo.getResourceName());
						}
					}
				}
			}
		}
	}

	/**
	 * getElementsByTagName matches DataSourceInfo elements at any depth below the element, in
	 * document order.
	 */
	private void validateDataSourceInfos(Element elementWithNodeId, NodeResolver nodeResolver,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos) {

		NodeList nodeList = elementWithNodeId.getElementsByTagName(XML_ELEMENT_DSINFO);
		if ((nodeList == null) || (nodeList.getLength() == 0)) {

			// At least one DataSourceInfo tag is required.

			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
					InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("MTextExtensionValidator.DataSourceInfo.noDataSourceInfoDefined"),
					nodeResolver.resolveElement(elementWithNodeId, XML_ELEMENT_DSINFO)));
			return;
		}

		// The list is attached before it is filled, so entries with missing attributes still stay
		// in the configuration, each with only its valid fields set.
		List<MTextExtensionConfiguration.DataSourceInfo> dataSourceInfos = new ArrayList<>(
				nodeList.getLength());

		mtextExtensionConfiguration.setDataSourceInfos(dataSourceInfos);

		for (int i = 0; i < nodeList.getLength(); ++i) {
			Element element = (Element) nodeList.item(i);

			MTextExtensionConfiguration.DataSourceInfo dataSourceInfo = new MTextExtensionConfiguration.DataSourceInfo();
			dataSourceInfos.add(dataSourceInfo);

			String val = DynamicValueValidator.getElementAttribute(element, XML_ATTR_DSINFO_DATASOURCE);

			if ((val == null) || (val.trim().length() == 0)) {

				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
						InvalidConfigurationInfo.Severity.ERROR,
						Messages.getString(
								"MTextExtensionValidator.DataSourceInfo.dataSourceNotSet"),
						nodeResolver.resolveElement(element, XML_ATTR_DSINFO_DATASOURCE,
								elementWithNodeId)));
			} else {
				dataSourceInfo.setDataSourceName(val.trim());
			}

			val = DynamicValueValidator.getElementAttribute(element, XML_ATTR_DSINFO_XMLRESOURCE);

			if ((val == null) || (val.trim().length() == 0)) {

				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
						InvalidConfigurationInfo.Severity.ERROR,
						Messages.getString(
								"MTextExtensionValidator.DataSourceInfo.xmlResourceNameNotSet"),
						nodeResolver.resolveElement(element, XML_ATTR_DSINFO_XMLRESOURCE,
								elementWithNodeId)));
			} else {
				dataSourceInfo.setResourceName(val.trim());
				// Example: a data source with resourceName "in.xml" and a valid event is
				// registered as a requested resource for that event.
				if (mtextExtensionConfiguration.getEvent() != -1) {
					addNameOfRequestedResources(dataSourceInfo.getResourceName(),
							mtextExtensionConfiguration.getEvent());
				}
			}
		}
	}

	/**
	 * Plain and OMS destinations go into one shared list, in that order; an error is reported only
	 * when both kinds are absent.
	 */
	private void validateDestinations(Element elementWithNodeId, NodeResolver nodeResolver,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos) {


		validateDestinationInfos(elementWithNodeId, nodeResolver, invalidConfigurationInfos);
		validateDestinationOMSInfos(elementWithNodeId, nodeResolver, invalidConfigurationInfos);

		if ((mtextExtensionConfiguration.getDestinationInfos() == null)
				|| (mtextExtensionConfiguration.getDestinationInfos().size() == 0)) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
					InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("MTextExtensionValidator.DestinationInfo.noDestiantionInfoDefined"),
					nodeResolver.resolveElement(elementWithNodeId, XML_ELEMENT_DESTINATIONINFO)));
		}
	}

	/**
	 * Missing DestinationInfo elements are not reported here, since validateDestinations checks
	 * the combined total.
	 */
	private void validateDestinationInfos(Element elementWithNodeId, NodeResolver nodeResolver,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos) {

		NodeList nodeList = elementWithNodeId.getElementsByTagName(XML_ELEMENT_DESTINATIONINFO);
		if ((nodeList == null) || (nodeList.getLength() == 0)) {

			// It is allowed that no DestinationInfo entry exists.
			return;
		}

		// The list is reused if one already exists and created otherwise, so this method and
		// validateDestinationOMSInfos can run in either order.
		List<DestinationInfo> destinationInfos = mtextExtensionConfiguration.getDestinationInfos();
		if (destinationInfos == null) {
			destinationInfos = new ArrayList<>();
			mtextExtensionConfiguration.setDestinationInfos(destinationInfos);
		}

		for (int i = 0; i < nodeList.getLength(); ++i) {
			Element element = (Element) nodeList.item(i);

			DestinationInfo destinationInfo = new DestinationInfo();
			destinationInfos.add(destinationInfo);

			String val = DynamicValueValidator.getElementAttribute(element,
					XML_ATTR_DESTINATION_DESTINATION_NAME);

			if ((val == null) || (val.trim().length() == 0)) {

				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
						InvalidConfigurationInfo.Severity.ERROR,
						Messages.getString("MTextExtensionValidator.DestinationInfo.noDestiantionNameDefined"),
						nodeResolver.resolveElement(element,
								XML_ATTR_DESTINATION_DESTINATION_NAME, elementWithNodeId)));
			} else {
				destinationInfo.setDestinationName(val.trim());
			}
			
			val = DynamicValueValidator.getElementAttribute(element,
					XML_ATTR_DESTINATION_RESOURCENAME);

			if ((val == null) || (val.trim().length() == 0)) {

				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
						InvalidConfigurationInfo.Severity.ERROR,
						Messages.getString("MTextExtensionValidator.DestinationInfo.noResourceNameDefined"),
						nodeResolver.resolveElement(element,
								XML_ATTR_DESTINATION_RESOURCENAME, elementWithNodeId)));
			} else {
				destinationInfo.setResourceName(val.trim());
			}

			val = DynamicValueValidator.getElementAttribute(element,
					XML_ATTR_DESTINATION_FILETYPE);

			if ((val == null) || (val.trim().length() == 0)) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
						InvalidConfigurationInfo.Severity.ERROR,
						Messages.getString("MTextExtensionValidator.DestinationInfo.noFileTypeDefined"),
						nodeResolver.resolveElement(element,
								XML_ATTR_DESTINATION_FILETYPE, elementWithNodeId)));
			} else {
				destinationInfo.setFileType(val.trim());
			}

			// storeResource is optional; Boolean.parseBoolean yields true only for "true" in any
			// letter case, so "TRUE" marks the entry persistent, while "yes" or "1" stores false.
			val = DynamicValueValidator.getElementAttribute(element,
					XML_ATTR_DESTINATION_STORE_RESOURCE);
			if (val != null) {
				destinationInfo.setStorePersitent(Boolean.parseBoolean(val.trim()));
			}
			
			// Each destination is registered as either a persistent or a transient resource,
			// depending on storeResource, and only when an event is known.
			if (mtextExtensionConfiguration.getEvent() != -1) {
				if (destinationInfo.isStorePersitent()) {
					addNameOfPersistentStoredResources(destinationInfo.getResourceName(),
							mtextExtensionConfiguration.getEvent());	
				} else {
					addNameOfTransientPutResources(destinationInfo.getResourceName(),
						mtextExtensionConfiguration.getEvent());					
				}
			}
		}
	}

	/**
	 * Adds printToOms destinations to the shared list; each such entry may name an input id
	 * parameter, which is registered as a stored parameter.
	 */
	private void validateDestinationOMSInfos(Element elementWithNodeId, NodeResolver nodeResolver,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos) {

		NodeList nodeList = elementWithNodeId.getElementsByTagName(XML_ELEMENT_DESTINATIONINFO_OMS);
		if ((nodeList == null) || (nodeList.getLength() == 0)) {

			// It is allowed that no DestinationOmsInfo entry exists.
			return;
		}

		List<DestinationInfo> destinationInfos = mtextExtensionConfiguration.getDestinationInfos();
		if (destinationInfos == null) {
			destinationInfos = new ArrayList<>();
			mtextExtensionConfiguration.setDestinationInfos(destinationInfos);
		}

		for (int i = 0; i < nodeList.getLength(); ++i) {
			Element element = (Element) nodeList.item(i);

			DestinationInfo destinationInfo = new DestinationInfo();
			destinationInfos.add(destinationInfo);
			// Setting printToOms here is what sends these entries to the runtime-parameter branch
			// of the scope loop.
			destinationInfo.setPrintToOms(true);

			String val = DynamicValueValidator.getElementAttribute(element,
					XML_ATTR_DESTINATION_DESTINATION_NAME);

			if ((val == null) || (val.trim().length() == 0)) {

				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
						InvalidConfigurationInfo.Severity.ERROR,
						Messages.getString("MTextExtensionValidator.DestinationInfo.noDestiantionNameDefined"),
						nodeResolver.resolveElement(element,
								XML_ATTR_DESTINATION_DESTINATION_NAME, elementWithNodeId)));
			} else {
				destinationInfo.setDestinationName(val.trim());
				// The only accepted name is exactly "OMS" after trimming; any other value is still
				// stored but reported as invalid.
				if (!"OMS".equals(val.trim())) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
							InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString("MTextExtensionValidator.DestinationInfoOMS.invalidDestinationName"), val),
							nodeResolver.resolveElement(element,
									XML_ATTR_DESTINATION_DESTINATION_NAME, elementWithNodeId)));					
					
				}
			}
			
			val = DynamicValueValidator.getElementAttribute(element,
					XML_ATTR_DESTINATION_INPUTID_PARAMNAME);

			if ((val != null) && (val.trim().length() > 0)) {
				String parameterName = val.trim();
				// A name already used as a stack or extension runtime parameter is rejected and
				// not stored, so the scope loop ignores that destination.
				if (StackRuntimeParameterNames.STACK_AND_EXTENSION_RUNTIME_PARAMETER_NAMES.contains(parameterName)) {
					// Stack and extension runtime parameter names may not be used as InputIdParamName.
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
							InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString("MTextExtensionValidator.DestinationInfoOMS.invalidRuntimeParameterName"), parameterName),
							nodeResolver.resolveElement(element,
									XML_ATTR_DESTINATION_INPUTID_PARAMNAME, elementWithNodeId)));										
				} else {
					destinationInfo.setInputIdParamName(parameterName);
					if (mtextExtensionConfiguration.getEvent() != -1) {
						addStoredParameterName(parameterName,
								mtextExtensionConfiguration.getEvent());
					}
				}
			}
		}
	}

	/**
	 * Returns false and fills message when the event needs a group the configuration lacks; any
	 * other event number is accepted. The group name must therefore be parsed before this check
	 * runs.
	 */
	private boolean isEventTypeSupported(final int eventType, String eventAsString, StringBuffer message) {

		// Events 7 and 8 require a group name.

		if (((eventType == 7) || (eventType == 8))
				&& ((mtextExtensionConfiguration.getGroupName() == null)
						|| (mtextExtensionConfiguration.getGroupName().length() == 0))) {

			message.append(MessageFormat.format(
					Messages.getString("MTextExtensionValidator.notSupportedGroupEvent"),
					eventAsString));
			return false;
		}
		return true;
	}

	/**
	 * Property elements are optional. Each one needs a key, a value type and a value; M/OMS values
	 * must name a known parameter, and Runtime values are registered as requested parameters.
	 */
	private void validateMtextProperties(Element elementWithNodeId, NodeResolver nodeResolver,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos) {

		NodeList nodeList = elementWithNodeId.getElementsByTagName(XML_ELEMENT_MTEXTPROP);
		if ((nodeList == null) || (nodeList.getLength() == 0)) {

			// Property tags are optional.

			return;
		}

		// As with data sources, each property is added before its attributes are checked, so
		// invalid properties keep whatever fields were valid.
		List<MTextProperty> mtextProperties = new ArrayList<>(nodeList.getLength());

		mtextExtensionConfiguration.setMtextProperties(mtextProperties);

		for (int i = 0; i < nodeList.getLength(); ++i) {

			Element element = (Element) nodeList.item(i);

			MTextProperty mtextProperty = new MTextProperty();
			mtextProperties.add(mtextProperty);

			String val = DynamicValueValidator.getElementAttribute(element,
					XML_ATTR_MTEXTPROP_KEY);

			if ((val == null) || (val.trim().length() == 0)) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
						InvalidConfigurationInfo.Severity.ERROR,
						Messages.getString("MTextExtensionValidator.MTextProperty.keyNotSet"),
						nodeResolver.resolveElement(element, XML_ATTR_MTEXTPROP_KEY,
								elementWithNodeId)));
			} else {
				mtextProperty.setKey(val.trim());
			}

			val = DynamicValueValidator.getElementAttribute(element,
					XML_ATTR_MTEXTPROP_VALUETYPE);

			if ((val == null) || (val.trim().length() == 0)) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
						InvalidConfigurationInfo.Severity.ERROR,
						Messages.getString("MTextExtensionValidator.MTextProperty.valueTypeNotSet"),
						nodeResolver.resolveElement(element, XML_ATTR_MTEXTPROP_VALUETYPE,
								elementWithNodeId)));

				// A missing value type is reported but defaults to CONSTANT, so the value is still
				// read and the switch below treats it as a plain constant.
				mtextProperty.setValueType(MTextProperty.ValueType.CONSTANT);
			} else {
				val = val.trim();
				if (XML_ATTR_MTEXTPROP_VALUETYPE_OMS.equals(val)) {
					mtextProperty.setValueType(MTextProperty.ValueType.MOMS);
				} else if (XML_ATTR_MTEXTPROP_VALUETYPE_RUNTIME.equals(val)) {
					mtextProperty.setValueType(MTextProperty.ValueType.RUNTIME);
				} else if (XML_ATTR_MTEXTPROP_VALUETYPE_CONSTANT.equals(val)) {
					mtextProperty.setValueType(MTextProperty.ValueType.CONSTANT);
				} else {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
							InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString("MTextExtensionValidator.MTextProperty.valueTypeNotSet"), val, mtextProperty.getKey()),
							nodeResolver.resolveElement(element, XML_ATTR_MTEXTPROP_VALUETYPE,
									elementWithNodeId)));
				}
			}

			val = DynamicValueValidator.getElementAttribute(element,
					XML_ATTR_MTEXTPROP_VALUE);

			if ((val == null) || (val.trim().length() == 0)) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
						InvalidConfigurationInfo.Severity.ERROR,
						Messages.getString("MTextExtensionValidator.MTextProperty.valueNotSet"),
						nodeResolver.resolveElement(element, XML_ATTR_MTEXTPROP_VALUE,
								elementWithNodeId)));
				
			} else {
				val = val.trim();
				mtextProperty.setValue(val);

				// Example: valueType "Runtime-Parameter" with value "orderId" and a known event
				// registers "orderId" as a requested parameter; a CONSTANT value triggers no extra
				// work.
				switch (mtextProperty.getValueType()) {
				case MOMS:
					// The parameter is added to the selection before the existence check, whether
					// or not the lookup then finds it.
					addMomsParameterToSelect(val);
					if (parameterValidator.getParameter(val) == null) {					
						invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString(PARAM_NOT_EXISTS), val), nodeResolver.resolveElement(element, XML_ATTR_MTEXTPROP_VALUE, elementWithNodeId)));						
					}
					break;

				case RUNTIME:
					if (mtextExtensionConfiguration.getEvent() != -1) {
						addRequestedParameterName(val, mtextExtensionConfiguration.getEvent());
					}
					break;

				default:
					break;
				}
			}
		}		
	}

	/**
	 * Returns the configuration built by the latest validation, including entries that were
	 * reported as invalid.
	 */
	public MTextExtensionConfiguration getMTextExtensionConfiguration() {
		return mtextExtensionConfiguration;
	}

	/**
	 * Delegates to the parsed configuration, so it needs a prior validation.
	 */
	@Override
	public int[] getEventsToCall() {
		return mtextExtensionConfiguration.getEventsToCall();
	}


	/**
	 * Returns null rather than an empty collection when no group name was set; otherwise a
	 * fixed-size list holding the single name.
	 */
	public Collection<String> getGroupNames() {
		List<String> groupNames = null;
		if (mtextExtensionConfiguration.getGroupName() != null) {
			groupNames = Arrays.asList(new String[]{mtextExtensionConfiguration.getGroupName()});
		}
		return groupNames;
	}
	
	/**
	 * Resource-name sets keyed by scope, or an empty map when the latest validation built no
	 * scopes.
	 */
	public Map<ResourceScope, Set<String>> getScopesOfResources() {
		if (resourceScopeExtensionConfiguration != null) {
			return resourceScopeExtensionConfiguration.getScopesResourceNames();
		}
		return Collections.EMPTY_MAP;
	}
	
	/**
	 * Same fallback as getScopesOfResources, for the input id parameter names of printToOms
	 * destinations.
	 */
	public Map<ResourceScope, Set<String>> getScopesOfRuntimeParameters() {
		if (resourceScopeExtensionConfiguration != null) {
			return resourceScopeExtensionConfiguration.getScopesRuntimeParameterNames();
		}
		return Collections.EMPTY_MAP;		
	}
	
	/**
	 * May be null when no event, no destination or no scope applied in the latest validation.
	 */
	public ResourceScopeExtensionConfiguration getResourceScopeExtensionConfiguration() {
		return resourceScopeExtensionConfiguration;
	}
}
