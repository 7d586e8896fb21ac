package de.dorrevia.moms.configuration.validator.stack.mdo;

import de.dorrevia.moms.castor.CastorMappingFactory;
import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.DateParser;
import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.api.stack.AbstractStackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.extension.stack.GroupingExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.stack.mdo.ApplicationParameter;
import de.dorrevia.moms.configuration.extension.stack.mdo.MdoCallExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Parameter;
import de.dorrevia.moms.configuration.model.select.Select;
import de.dorrevia.moms.configuration.model.stack.PassedRuntimeParameter;
import de.dorrevia.moms.configuration.model.stack.SortParameter;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.util.TwosidedMap;
import de.dorrevia.moms.configuration.validator.ConfigurationValidator;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo.Severity;
import de.dorrevia.moms.configuration.validator.MdoValidatorMessages;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;
import de.dorrevia.moms.configuration.validator.SelectValidator;
import de.dorrevia.moms.configuration.validator.stack.StackRuntimeParameterNames;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Validates XML Node of MdoCall element
 * 
 */
public class MdoCallExtensionValidator extends AbstractStackExtensionConfigurationValidator {

	/**
	 * Collects parameter elements from the dynamic and constant passes so that their combinations
	 * can be checked after both passes.
	 */
	private class MDOCallParameterConfiguration {
		/** the DOM Element for the ApplicationId parameter */
		protected Optional<Element> applicationIdParameter;
		/** the DOM Element for the ApplicationName parameter */
		protected Optional<Element> applicationNameParameter;
		/** the DOM Element for the MdoDel parameter */
		protected Optional<Element> deleteJobParameter;
		/** the DOM Elements for the Delete Parameters */
		protected Collection<Element> deleteJobParameters;
		/** the DOM Elements for the Application Parameters */
		protected Collection<Element> applicationParameters;

		/** Creates a new MDOCallParameterConfiguration */
		public MDOCallParameterConfiguration() {
			// The Optionals start empty, so presence marks a parameter found in either pass. The
			// collections are sets, so one element is recorded only once.
			applicationIdParameter = Optional.empty();
			applicationNameParameter = Optional.empty();
			deleteJobParameter = Optional.empty();
			deleteJobParameters = new HashSet<>();
			applicationParameters = new HashSet<>();
		}
	}

	/** the SUPPORTED_EVENT_TYPES twosided Map */
	private static final TwosidedMap<Integer, String> SUPPORTED_EVENT_TYPES = new TwosidedMap<>(
			new Integer[] {
					0,
					1,
					4,
					5,
					6,
					7,
					8,
					9
			},
			new String[] {
					"EVENT_TYPE_START",
					"EVENT_TYPE_END",
					"EVENT_TYPE_DOCUMENT_COLLECTION_START",
					"EVENT_TYPE_DOCUMENT_COLLECTION_END",
					"EVENT_TYPE_BEFORE_DOCUMENT_SELECT",
					"EVENT_TYPE_GROUP_START",
					"EVENT_TYPE_GROUP_END",
					"EVENT_TYPE_FINAL_END"
			});

	/** the DOM Element to validate */
	protected Element extensionConfigurationElement;
	/** the current MdoCallExtensionConfiguration */
	protected MdoCallExtensionConfiguration mdoCallExtensionConfiguration;

	/** the ResourceScopeExtensionConfiguration */
	private ResourceScopeExtensionConfiguration resourceScopeExtensionConfiguration;

	/**
	 * The names of the values this extension stores. They are registered for the resolved event
	 * and passed to the resource scope validation in validateConfiguration.
	 */
	public static final String STACK_EXT_CTX_PARAM_NAME_MDOJOBID = "MdoJobId";
	public static final String STACK_EXT_CTX_PARAM_NAME_ACCOUNTING_NUMBERS = "AccountingNumbers";
	public static final String STACK_EXT_CTX_PARAM_NAME_DATE_OF_DISPATCH = "DateOfDispatch";
	public static final String STACK_EXT_CTX_PARAM_NAME_PIECES_OF_EVIDENCE = "PiecesOfEvidence";

	/** the name of the property assumeSelectFromStack */
	public static final String XML_ATTR_NAME_ASSUME_SELECT = "assumeSelectFromStack";

	/** the name of the property assumeSortParametersFromStack */
	public static final String XML_ATTR_NAME_ASSUME_SORT_PARAMETERS = "assumeSortParametersFromStack";

	/** the name of the property assumeGroupsFromStack */
	public static final String XML_ATTR_NAME_ASSUME_GROUPS = "assumeGroupsFromStack";

	/** the name of the property preventEmptyJobs */
	public static final String XML_ATTR_NAME_PREVENT_EMPTY_JOBS = "preventEmptyJobs";

	/** the name of the property extensionStartEvent */
	public static final String XML_ATTR_NAME_EXTENSION_START_EVENT = "extensionStartEvent";
	/** the name of the property groupParameter */
	public static final String XML_ATTR_NAME_GROUP_PARAMETER = "groupParameter";

	/** the name of the attribute parameterName */
	public static final String XML_ATTR_NAME_PARAMETER_NAME = "parameterName";
	/** the name of the attribute parameterValue */
	public static final String XML_ATTR_NAME_PARAMETER_VALUE = "parameterValue";
	/** the name of the attribute parameterType */
	public static final String XML_ATTR_NAME_PARAMETER_TYPE = "parameterType";
	/** the name of the attribute dataType */
	public static final String XML_ATTR_NAME_DATA_TYPE = "dataType";
	/** the name of the attribute useDefault */
	public static final String XML_ATTR_NAME_USE_DEFAULT = "useDefault";
	/** the name of the attribute defaultValue */
	public static final String XML_ATTR_NAME_DEFAULT_VALUE = "defaultValue";
	/** the name of the attribute parameterTypeOfDefaultValue */
	public static final String XML_ATTR_NAME_DEFAULT_TYPE = "parameterTypeOfDefaultValue";

	/** the name of the attribute name */
	public static final String XML_ATTR_NAME_SORTPARAMETERNAME = "name";
	/** the name of the attribute order */
	public static final String XML_ATTR_NAME_SORTORDER = "order";

	/** the name of the element Select */
	public static final String XML_ELEMENT_NAME_SELECT = "Select";
	/** the name of the element SortParameters */
	public static final String XML_ELEMENT_NAME_SORT_PARAMETERS = "SortParameters";
	/** the name of the element SortParameter */
	public static final String XML_ELEMENT_NAME_SORT_PARAMETER = "SortParameter";
	/** the name of the element ApplicationParameters */
	public static final String XML_ELEMENT_NAME_APPLICATION_PARAMETERS = "ApplicationParameters";
	/** the name of the element DynamicParameters */
	public static final String XML_ELEMENT_NAME_DYNAMIC_PARAMETERS = "DynamicParameters";
	/** the name of the element DynamicParameter */
	public static final String XML_ELEMENT_NAME_DYNAMIC_PARAMETER = "DynamicParameter";
	/** the name of the element ConstantParameters */
	public static final String XML_ELEMENT_NAME_CONSTANT_PARAMETERS = "ConstantParameters";
	/** the name of the element ConstantParameter */
	public static final String XML_ELEMENT_NAME_CONSTANT_PARAMETER = "ConstantParameter";

	/** the name of the parameter ApplicationId */
	public static final String REQUIRED_PARAMETER_APPLICATION_ID = "ApplicationId";
	/** the name of the parameter ApplicationName */
	public static final String REQUIRED_PARAMETER_APPLICATION_NAME = "ApplicationName";
	/** the name of the parameter MdoDel */
	public static final String IS_DELETE_JOB_PARAMETER = "MdoDel";
	/** the name of the parameter ClassicCore */
	public static final String IS_CLASSIC_CORE_PARAMETER = "ClassicCore";
	/** the list of the parameters DeleteAge, JobId and JobStatus */
	public static final List<String> DELETE_JOB_PARAMETERS = Arrays.asList("DeleteAge", "JobId", "JobStatus");
	/** the list of the parameters Mode, ClassicCore, Simulation, PremiumAdress, TransportService, 
	 * SendDay, SendTime, VariantParameter */
	public static final List<String> APPLICATION_PARAMETERS =
			Arrays.asList("Mode", "ClassicCore", "Simulation", "PremiumAdress", "TransportService", 
					"SendDay", "SendTime", "VariantParameter");
	/** the parameter SendDay */
	public static final String PARAMETER_SEND_DAY = "SendDay";
	/** the parameter SendTime */
	public static final String PARAMETER_SEND_TIME = "SendTime";
	/** the Map for the supported parameter names */
	private static final Map<String, String> SUPPORTED_PARAMETER_NAMES_MAP;

	static {
		// Maps the lower-case form of each supported name to its canonical spelling, so lookup
		// ignores case and later checks compare against the canonical name. For example,
		// "applicationid" and "APPLICATIONID" both resolve to "ApplicationId". Two names differing
		// only in case would make toMap throw IllegalStateException when the class loads.
		SUPPORTED_PARAMETER_NAMES_MAP = Stream.of(
				REQUIRED_PARAMETER_APPLICATION_ID,
				REQUIRED_PARAMETER_APPLICATION_NAME,
				PARAMETER_SEND_DAY,
				PARAMETER_SEND_TIME,
				IS_DELETE_JOB_PARAMETER,
				"DeleteAge", "JobId", "JobStatus",
				"Mode", "TransportService", "PremiumAdress", "VariantParameter", "Simulation",
				IS_CLASSIC_CORE_PARAMETER).collect(
				Collectors.toMap(s -> s.toLowerCase(), s -> s));
	}

	/** the collection for the InvalidConfigurationInfo values */
	private Collection<InvalidConfigurationInfo> invalidConfigurationInfos;
	/** an String Specifying the current Stack and Extension 
	 * for which the Configuration should be validated. */
	private String parentInfo;

	/** the Configuration */
	private Configuration configuration;
	/** the Parameter Validator */
	private ParameterValidator parameterValidator;
	/** the Stack to validate the Node for */
	private Stack stack;

	/** the NodeResolver */
	private NodeResolver nodeResolver;

	/**
	 * Creates a new MdoCallExtensionValidator
	 */
	public MdoCallExtensionValidator() {
		super();
	}

	/**
	 * Checks if the dataType of the Parameter is supported by this
	 * ParameterValidator
	 *  
	 * @param className the Class of the parameter
	 * @param supportedTypes the supported types
	 * @return true if the type is supported, false if it is not.
	 */
	private boolean checkDataType(Class<?> className, Class<?>... supportedTypes) {
		// Classes must match exactly. A subclass such as java.sql.Timestamp does not match
		// Date.class, and a null class matches nothing, so a restricted name with an unknown class
		// is reported.
		for (Class<?> type : supportedTypes) {
			if (type.equals(className)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the PARAM_TYPE that corresponds with the specified String
	 *  parameterType
	 * 
	 * @param paramTypeName the String representation of the PARAM_TYPE
	 * @return The correcponding PARAM_TYPE of the parameterType String
	 * @throws ConfigurationException if the ParameterType is not present
	 */
	private ApplicationParameter.PARAM_TYPE parseParameterType(String paramTypeName) throws ConfigurationException {
		// A missing type is an error. Matching ignores case, and any other text, including an
		// empty string, falls back to CONSTANT.
		if (paramTypeName == null) {
			throw new ConfigurationException(
				MdoValidatorMessages.getString("MdoCallExtensionValidator.missingParameterType"));
		}
		if ("M/OMS-Parameter".equalsIgnoreCase(paramTypeName)) {
			return ApplicationParameter.PARAM_TYPE.MOMS;
		} else if ("Runtime-Parameter".equalsIgnoreCase(paramTypeName)) {
			return ApplicationParameter.PARAM_TYPE.RUNTIME;
		}
		// assume constant as fallback
		return ApplicationParameter.PARAM_TYPE.CONSTANT;
	}

	/**
	 * Validates the Parameter constellation
	 *  
	 * @param parameterElement the already collected parameter DOM Element
	 * @param extensionConfiguration the ExtensionConfiguration
	 * @param isDynamic true if the checked Parameters are dynamic, false otherwise
	 * @param parameterConfiguration the MDOCallParameterConfiguration
	 * @return true if an ApplicationId, ApplicationName or MdoDel parameter is configured, false otherwise
	 */
	private boolean validateParameters(
			Element parameterElement, ExtensionConfiguration extensionConfiguration,
			boolean isDynamic, MDOCallParameterConfiguration parameterConfiguration) {
		// A missing container element counts as no ApplicationId, ApplicationName or MdoDel found.
		if (parameterElement == null) {
			return false;
		}
		// getElementsByTagName matches descendants at any depth, in document order. A dynamic pass
		// reads only DynamicParameter elements and a constant pass only ConstantParameter
		// elements.
		NodeList nodeList = parameterElement.getElementsByTagName(
			isDynamic
				? XML_ELEMENT_NAME_DYNAMIC_PARAMETER : MdoCallExtensionValidator.XML_ELEMENT_NAME_CONSTANT_PARAMETER);
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element element = (Element) nodeList.item(i);
			String parameterName = DynamicValueValidator.getElementAttribute(
				element, XML_ATTR_NAME_PARAMETER_NAME);
			// A missing name is reported and the element skipped, so it takes no part in the
			// combination checks.
			if (parameterName == null) {

				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					parentInfo, InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString(
						"DynamicValueValidator.parameterNameNotSet"),
					nodeResolver.resolveElement(element,
							XML_ATTR_NAME_PARAMETER_NAME, extensionConfigurationElement),
					XML_ATTR_NAME_PARAMETER_NAME, true));
				continue;
			}
			// Later type and value checks use validParamName, while the configuration receives
			// parameterName exactly as written in the XML.
			String validParamName = SUPPORTED_PARAMETER_NAMES_MAP.get(parameterName.toLowerCase());
			if (validParamName == null) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						parentInfo, InvalidConfigurationInfo.Severity.ERROR,
						MessageFormat.format(MdoValidatorMessages.getString("MdoCallExtensionValidator.parameterNotSupported"),
								parameterName),
						nodeResolver.resolveElement(element,
							XML_ATTR_NAME_PARAMETER_NAME, extensionConfigurationElement)));
				continue;
			}
			// ApplicationId, ApplicationName and the delete criteria are recorded for the later
			// combination checks and then fall through to the value checks below.
			if (REQUIRED_PARAMETER_APPLICATION_ID.equals(validParamName)) {
				parameterConfiguration.applicationIdParameter = Optional.of(element);
			} else if (REQUIRED_PARAMETER_APPLICATION_NAME.equals(validParamName)) {
				parameterConfiguration.applicationNameParameter = Optional.of(element);
			} else if (IS_DELETE_JOB_PARAMETER.equals(validParamName)) {
				// MdoDel and ClassicCore are stored as constants with a null value and then leave
				// the loop iteration. They need no parameterValue and get no value or type check.
				parameterConfiguration.deleteJobParameter = Optional.of(element);
				try {
					mdoCallExtensionConfiguration.addConstantApplicationParameter(parameterName, null);
				} catch (ConfigurationException e) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
							Severity.ERROR,
							e.getMessage(),
							nodeResolver.resolveElement(element, XML_ATTR_NAME_PARAMETER_NAME,
									extensionConfigurationElement)));
				}
				mdoCallExtensionConfiguration.setDeleteJob(true);
				continue;
			} else if (DELETE_JOB_PARAMETERS.contains(validParamName)) {
				parameterConfiguration.deleteJobParameters.add(element);
			} else if (IS_CLASSIC_CORE_PARAMETER.equals(validParamName)) {
				try {
					mdoCallExtensionConfiguration.addConstantApplicationParameter(parameterName, null);
				} catch (ConfigurationException e) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
							Severity.ERROR,
							e.getMessage(),
							nodeResolver.resolveElement(element, XML_ATTR_NAME_PARAMETER_NAME,
									extensionConfigurationElement)));
				}
				// Skipping here also keeps ClassicCore out of applicationParameters, so it never
				// triggers the warning about application parameters on a delete job.
				continue;
			} else if (APPLICATION_PARAMETERS.contains(validParamName)) {
				// The other application parameters are recorded for the delete-job warning and
				// then also go through the value checks.
				parameterConfiguration.applicationParameters.add(element);
			}
			String parameterValue = DynamicValueValidator.getElementAttribute(
				element, XML_ATTR_NAME_PARAMETER_VALUE);
			// Without a value the element is reported and skipped. It was already recorded in
			// parameterConfiguration above, so it still counts for the combination checks and for
			// the return value.
			if (parameterValue == null) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					parentInfo, InvalidConfigurationInfo.Severity.ERROR,
					MessageFormat.format(MdoValidatorMessages.getString("MdoCallExtensionValidator.parameterValueNotSet"),
							validParamName),
					nodeResolver.resolveElement(element,
						XML_ATTR_NAME_PARAMETER_VALUE, extensionConfigurationElement),
					XML_ATTR_NAME_PARAMETER_VALUE, true));
				continue;
			}
			if (isDynamic) {
				String parameterType = DynamicValueValidator.getElementAttribute(
					element, XML_ATTR_NAME_PARAMETER_TYPE);
				Class<?> parameterClass = null;
				String paramTypeClassAsString = null;
				// A missing parameterType is reported, and nothing is added to the configuration
				// for this element.
				if (parameterType == null) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						parentInfo, InvalidConfigurationInfo.Severity.ERROR,
						Messages
							.getString("DynamicValueValidator.parameterTypeNotSet"),
						nodeResolver.resolveElement(element,
							XML_ATTR_NAME_PARAMETER_TYPE, extensionConfigurationElement),
						XML_ATTR_NAME_PARAMETER_TYPE, true));
				} else {
					// Matched case-sensitively here, unlike in parseParameterType. The deprecated
					// type is warned about but still processed.
					if ("M/OMS-Parameter".equals(parameterType)) {
						invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
								InvalidConfigurationInfo.Severity.WARNING,
								MdoValidatorMessages.getString("MdoCallExtensionValidator.deprecatedParameterType"),
								nodeResolver.resolveElement(element, XML_ATTR_NAME_PARAMETER_TYPE, extensionConfigurationElement)));
						// parameter value given by a M/OMS-Parameter
						Parameter momsParam = parameterValidator.getParameter(parameterValue);
						// When the named M/OMS parameter does not exist, the element is reported
						// and not added.
						if (momsParam == null) {
							invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
									InvalidConfigurationInfo.Severity.ERROR,
									MessageFormat.format(Messages.getString("DynamicValueValidator.momsParameterNotExists"),
											parameterValue),
									nodeResolver.resolveElement(element, XML_ATTR_NAME_PARAMETER_VALUE, extensionConfigurationElement)));
						} else {
							paramTypeClassAsString = momsParam.getType();
							parameterClass = momsParam.getJavaType();
							checkSupportedDataType(validParamName, parameterClass,
									paramTypeClassAsString, XML_ATTR_NAME_PARAMETER_VALUE, element);
							// Failures from parseParameterType or the add calls are reported as
							// warnings, not errors, so configure does not throw for them.
							try {
								String useDefaultValue = DynamicValueValidator.getElementAttribute(
									element, XML_ATTR_NAME_USE_DEFAULT);
								// useDefault counts only when it parses as true. A default value
								// and its type are then read and checked.
								if (useDefaultValue != null && Boolean.parseBoolean(useDefaultValue)) {
									String defaultParamType = DynamicValueValidator.getElementAttribute(
										element, MdoCallExtensionValidator.XML_ATTR_NAME_DEFAULT_TYPE);
									String defaultValue = DynamicValueValidator.getElementAttribute(
										element, MdoCallExtensionValidator.XML_ATTR_NAME_DEFAULT_VALUE);
									checkDefaultValueSettings(validParamName, defaultParamType,
											defaultValue, element);
									mdoCallExtensionConfiguration.addDynamicApplicationParameter(
										parameterName, parameterValue, defaultValue, ApplicationParameter.PARAM_TYPE.MOMS,
										parseParameterType(defaultParamType), parameterClass);
								} else {
									mdoCallExtensionConfiguration.addDynamicApplicationParameter(
										parameterName, parameterValue, ApplicationParameter.PARAM_TYPE.MOMS, 
										parameterClass);
								}
							} catch (ConfigurationException e) {
								invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
										InvalidConfigurationInfo.Severity.WARNING, e.getMessage(),
										nodeResolver.resolveElement(element, XML_ATTR_NAME_PARAMETER_NAME,
												extensionConfigurationElement)));
							}
						}
					} else if ("Runtime-Parameter".equals(parameterType)) {
						// parameter value given by a Runtime-Parameter
						if (StackRuntimeParameterNames.STACK_AND_EXTENSION_RUNTIME_PARAMETER_NAMES
								.contains(parameterValue)) {
							// Stack and extension runtime parameter names carry a known type, so a
							// dataType attribute is ignored for them.
							parameterClass = 
								StackRuntimeParameterNames.STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES
									.get(parameterValue);
							paramTypeClassAsString = parameterClass.getSimpleName(); 
						} else {
							// Any other runtime parameter name needs an explicit dataType that
							// Parameter.getJavaType can map to a class.
							paramTypeClassAsString = DynamicValueValidator.getElementAttribute(
								element, XML_ATTR_NAME_DATA_TYPE);
							if (paramTypeClassAsString == null || paramTypeClassAsString.length() < 1) {
								invalidConfigurationInfos.add(new InvalidConfigurationInfo(
									parentInfo, InvalidConfigurationInfo.Severity.ERROR,
									MessageFormat.format(Messages.getString(
										"DynamicValueValidator.runtimeParameterTypeNotSet"),
										parameterValue),
									nodeResolver.resolveElement(element, XML_ATTR_NAME_DATA_TYPE,
										extensionConfigurationElement),
									XML_ATTR_NAME_DATA_TYPE, true));
							} else {
								parameterClass = Parameter.getJavaType(paramTypeClassAsString);
								if (parameterClass == null) {
									invalidConfigurationInfos.add(new InvalidConfigurationInfo(
										parentInfo, InvalidConfigurationInfo.Severity.ERROR,
										MessageFormat.format(
											Messages.getString("DynamicValueValidator.invalidRuntimeParameterType"),
											parameterValue),
										nodeResolver.resolveElement(element, XML_ATTR_NAME_DATA_TYPE,
											extensionConfigurationElement)));
								}
							}
						}
						// Without a resolved class no type check runs, but the parameter is still
						// added below with a null class.
						if (parameterClass != null) {
							checkSupportedDataType(validParamName, 
								parameterClass, paramTypeClassAsString, XML_ATTR_NAME_DATA_TYPE, element);
						}
						try {
							String useDefaultValue = DynamicValueValidator.getElementAttribute(element, XML_ATTR_NAME_USE_DEFAULT);
							// In the default branch, checkDefaultValueSettings registers the
							// default value as requested when it is a runtime parameter. Only the
							// branch without a default registers parameterValue itself.
							if (useDefaultValue != null && Boolean.parseBoolean(useDefaultValue)) {
								String defaultParamType = DynamicValueValidator.getElementAttribute(
									element, MdoCallExtensionValidator.XML_ATTR_NAME_DEFAULT_TYPE);
								String defaultValue = DynamicValueValidator.getElementAttribute(
									element, MdoCallExtensionValidator.XML_ATTR_NAME_DEFAULT_VALUE);
								checkDefaultValueSettings(validParamName, defaultParamType, defaultValue, element);
								mdoCallExtensionConfiguration.addDynamicApplicationParameter(
									parameterName, parameterValue, defaultValue, ApplicationParameter.PARAM_TYPE.RUNTIME, 
									parseParameterType(defaultParamType), parameterClass);
							} else {
								// add requested parameter to set of requested runtime parameter
								// names
								addRequestedParameterName(parameterValue,
										mdoCallExtensionConfiguration.getEventToCall());
								mdoCallExtensionConfiguration.addDynamicApplicationParameter(
									parameterName, parameterValue, ApplicationParameter.PARAM_TYPE.RUNTIME, 
									parameterClass);
							}
						} catch (ConfigurationException e) {
							invalidConfigurationInfos.add(new InvalidConfigurationInfo(
								parentInfo, InvalidConfigurationInfo.Severity.WARNING,
								e.getMessage(), nodeResolver.resolveElement(element, XML_ATTR_NAME_PARAMETER_NAME,
									extensionConfigurationElement)));
						}
					} else {
						// Any parameterType other than the two exact strings is an error, and the
						// element is not added.
						invalidConfigurationInfos.add(new InvalidConfigurationInfo(
							parentInfo, InvalidConfigurationInfo.Severity.ERROR,
							Messages
								.getString("DynamicValueValidator.invalidParameterType"),
							nodeResolver.resolveElement(element,
								XML_ATTR_NAME_PARAMETER_TYPE, extensionConfigurationElement)));
					}
				}
			} else {
				// a ConstantParameter
				checkConstantValue(validParamName, parameterValue, XML_ATTR_NAME_PARAMETER_VALUE, element);
				// checkConstantValue only reports; the parameter is still added with its value as
				// written.
				try {
					mdoCallExtensionConfiguration.addConstantApplicationParameter(parameterName, parameterValue);
				} catch (ConfigurationException e) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR,
							e.getMessage(), nodeResolver.resolveElement(element, XML_ATTR_NAME_PARAMETER_NAME,
									extensionConfigurationElement)));
				}
			}
		}

		// The result covers everything collected so far in the shared parameterConfiguration, not
		// just this element. When the dynamic pass found an ApplicationId, the constant pass also
		// returns true.
		return isApplicationOrDeleteJobConfigured(parameterConfiguration);
	}
	
	/**
	 *  Checks the correctness of defaultValue and its type
	 * @param parameterName - the name of the parameter, i.e. ApplicationId, DeleteAge, e.t.c
	 * @param parameterType - the type of the default value
	 * @param defaultValue - the Value, which has been set by user
	 * @param element - DOM <DynamicParameter> Element
	 */
	private void checkDefaultValueSettings(String parameterName, String parameterType, 
			String defaultValue, Element element) {
		String errorMessage;
		// A missing default is reported and nothing else about it is checked.
		if (defaultValue == null) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					parentInfo, InvalidConfigurationInfo.Severity.ERROR,
					MdoValidatorMessages.getString("MdoCallExtensionValidator.parameterValueNotSet"),
					nodeResolver.resolveElement(element, XML_ATTR_NAME_DEFAULT_VALUE, extensionConfigurationElement),
					XML_ATTR_NAME_DEFAULT_VALUE, true));
		} else if ("M/OMS-Parameter".equals(parameterType)) {
			// The default's type is matched case-sensitively. Anything other than the two known
			// strings, including a missing type, is checked as a constant. A missing type later
			// makes parseParameterType throw, which the caller reports as a warning.
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
					InvalidConfigurationInfo.Severity.WARNING,
					MdoValidatorMessages.getString("MdoCallExtensionValidator.deprecatedParameterType"),
					nodeResolver.resolveElement(element, XML_ATTR_NAME_DEFAULT_TYPE, extensionConfigurationElement)));
			// default value given by a M/OMS-Parameter
			Parameter momsParam = parameterValidator.getParameter(defaultValue);
			if (momsParam == null) {
				errorMessage = MessageFormat.format(Messages.getString("DynamicValueValidator.momsParameterNotExists"),
						defaultValue);
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
						InvalidConfigurationInfo.Severity.ERROR, errorMessage,
						nodeResolver.resolveElement(element, XML_ATTR_NAME_DEFAULT_VALUE, extensionConfigurationElement)));
			} else {
				checkSupportedDataType(parameterName, momsParam.getJavaType(), momsParam.getType(),
						XML_ATTR_NAME_DEFAULT_VALUE, element);
			}
		} else if ("Runtime-Parameter".equals(parameterType)) {
			Class<?> parameterClass = null;
			String paramTypeClassAsString = null;
			if (StackRuntimeParameterNames.STACK_AND_EXTENSION_RUNTIME_PARAMETER_NAMES.
					contains(defaultValue)) {
				parameterClass = StackRuntimeParameterNames.STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES
						.get(defaultValue);
				paramTypeClassAsString = parameterClass.getSimpleName();
			} else {
				// Other names are looked up ignoring case among the stack's runtime parameters.
				// With no match, the type check is skipped without a report.
				Optional<PassedRuntimeParameter> matchingResult = stack.getRuntimeParameters().stream()
						.filter(param -> param.getName().equalsIgnoreCase(defaultValue)).findFirst();
				if (matchingResult.isPresent()) {
					parameterClass = matchingResult.get().getJavaType();
					paramTypeClassAsString = matchingResult.get().getType();
				}
			}
			// The default name is registered as requested for the current event whether or not its
			// type was found.
			if (parameterClass != null) {
				checkSupportedDataType(parameterName, parameterClass, paramTypeClassAsString,
						XML_ATTR_NAME_DEFAULT_VALUE, element);
			}
			// add requested parameter to set of requested runtime parameter
			// names
			addRequestedParameterName(defaultValue, mdoCallExtensionConfiguration.getEventToCall());
		} else {
			checkConstantValue(parameterName, defaultValue, XML_ATTR_NAME_DEFAULT_VALUE, element);
		}
	}

	/**
	 * Checks, whether a certain parameter data type is supported
	 * @param parameterName - the name of the parameter, i.e. ApplicationId, DeleteAge, e.t.c
	 * @param javaType - the Java Class of the parameter
	 * @param type - the directly specified type
	 * @param typeAttribute the type Attribute to mark within the InvalidConfigurationInfo
	 * @param element the Element to mark
	 */
	private void checkSupportedDataType(final String parameterName, 
			final Class<?> javaType,
			final String type,
			String typeAttribute,
			Element element) {
		// Only ApplicationId, ApplicationName, SendDay, SendTime and the delete criteria are
		// restricted; any other name accepts every class. The message lists configuration type
		// names: Character where String.class is accepted, and Timestamp where Date.class is
		// accepted.
		String expectedTypes = null;
		if (REQUIRED_PARAMETER_APPLICATION_ID.equals(parameterName) 
				&& !checkDataType(javaType, Integer.class, Long.class, String.class)) {
			expectedTypes = "Integer, Long, Character";
		} else if (REQUIRED_PARAMETER_APPLICATION_NAME.equals(parameterName) 
				&& !checkDataType(javaType, String.class)) {
			expectedTypes = "Character";
		} else if (PARAMETER_SEND_DAY.equals(parameterName) 
				&& !checkDataType(javaType, Date.class, String.class)) {
			expectedTypes = "Timestamp, Character";
		} else if (PARAMETER_SEND_TIME.equals(parameterName) 
				&& !checkDataType(javaType, Date.class, String.class)) {
			expectedTypes = "Timestamp, Character";
		} else if (DELETE_JOB_PARAMETERS.contains(parameterName) 
					&& !checkDataType(javaType, Integer.class, Long.class, String.class)) {
			expectedTypes = "Integer, Long, Character";
		}
		
		if (expectedTypes != null) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
				InvalidConfigurationInfo.Severity.ERROR,
				MessageFormat.format(MdoValidatorMessages.getString(
						"MdoCallExtensionValidator.parameterTypeNotSupported"),
					type, parameterName, expectedTypes), 
				nodeResolver.resolveElement(element,
					typeAttribute, extensionConfigurationElement)));	
		}
	}
	
	/** 
	 * Checks whether the value of a certain parameter is correct
	 * @param parameterName - the name of the parameter, i.e. ApplicationId, DeleteAge, e.t.c
	 * @param value - the value of the parameter, when the parameterType is a ConstantParameter
	 * @param valueAttribute the String representation of the value attriubte is marked 
	 * 									 with the InvalidConfigurationInfo
	 * @param element the Element to mark
	 */
	private void checkConstantValue(String parameterName, String value, 
			String valueAttribute, Element element) {
		// The value must parse as a decimal int within Integer range; "2147483648", "1.5", an
		// empty string and null are reported. TransportService and Mode below are compared
		// ignoring case. Names with no branch, such as Simulation or VariantParameter, accept any
		// constant value.
		if (REQUIRED_PARAMETER_APPLICATION_ID.equals(parameterName) 
				|| DELETE_JOB_PARAMETERS.contains(parameterName)) {
			try {
				Integer.parseInt(value);
			} catch (NumberFormatException e) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
					InvalidConfigurationInfo.Severity.ERROR,
					MessageFormat.format(
						MdoValidatorMessages.getString(
							"MdoCallExtensionValidator.invalidDefaultValue"),
						value, parameterName, ">= 1"),
					nodeResolver.resolveElement(element,
						valueAttribute, extensionConfigurationElement)));
			}
		} else if (PARAMETER_SEND_DAY.equals(parameterName) 
			|| PARAMETER_SEND_TIME.equals(parameterName)) {
			// Dates are checked against the configuration's date parse patterns.
			validateStringDateValue(parameterName, value, valueAttribute, element);
		} else if ("TransportService".equals(parameterName) 
				&& !"Priority".equalsIgnoreCase(value) 
				&& !"Economy".equalsIgnoreCase(value)) {
			// check correct TransportService values
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
					InvalidConfigurationInfo.Severity.ERROR,
					MessageFormat.format(MdoValidatorMessages.getString(
							"MdoCallExtensionValidator.invalidDefaultValue"),
						value, parameterName, "Priority, Economy"),
					nodeResolver.resolveElement(element, valueAttribute, extensionConfigurationElement)));
		} else if ("Mode".equals(parameterName) 
				&& !"default".equalsIgnoreCase(value)
				&& !"weightcalc".equalsIgnoreCase(value) 
				&& !"full".equalsIgnoreCase(value)) {
			// check correct Mode values
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
				InvalidConfigurationInfo.Severity.ERROR,
				MessageFormat.format(MdoValidatorMessages.getString(
						"MdoCallExtensionValidator.invalidDefaultValue"),
					value, parameterName, "default, weightcalc, full"),
				nodeResolver.resolveElement(element, valueAttribute, extensionConfigurationElement)));
		}
	}

	/**
	 * checks whether a string value is a valid date according to the patterns
	 * @param parameterName the String representation of the Parameter name
	 * @param value the String representation of the String Date
	 * @param valueAttribute the String representation of the attribute that is marked with
	 * the InvalidConfigurationInfo
	 * @param element the DOM Element to validate
	 */
	private void validateStringDateValue(String parameterName, String value, 
			String valueAttribute, Element element) {
		// Only IllegalArgumentException is reported as a format error that lists the configured
		// patterns. Any other exception, including one from building the DateParser, is reported
		// with its own message.
		String message = null;
		try {
			// method throws an IllegalArgumentException if given value can't
			// be parsed
			DateParser dp = new DateParser(configuration);
			dp.parseDate(value);
		} catch (IllegalArgumentException e) {
			message = MessageFormat.format(
					MdoValidatorMessages.getString("MdoCallExtensionValidator.invalidDateFormat"), parameterName, value,
					configuration.getDateParsePatterns().toString());
		} catch (Exception e) {
			message = "Error creating DateParser. " + e.getMessage();
		}

		if (message != null) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					parentInfo, Severity.ERROR, message,
					nodeResolver.resolveElement(element, valueAttribute, extensionConfigurationElement)));
		}
	}

	/**
	 * Validates a MDOCallParameterConfiguration, checks the combination of the application
	 * parameters and the delete job parameters
	 * 
	 * @param element the DOM Element to validate
	 * @param resolver the NodeResolver
	 * @param invalidConfigurationInfos the Collection of invalid configuration infos
	 * @param parameterConfiguration the MDOCallParameterConfiguration to validate
	 */
	private void collectValidationInfoForCallParameterConfiguration(Element element, NodeResolver resolver, 
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos, 
			MDOCallParameterConfiguration parameterConfiguration) {
		// check if both ApplicationId and ApplicationName are configured
		if (parameterConfiguration.applicationIdParameter.isPresent()
				&& parameterConfiguration.applicationNameParameter.isPresent()) {
			// Both present is only a warning. The element marked is the ApplicationParameters
			// container, not either parameter.
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, 
					InvalidConfigurationInfo.Severity.WARNING,
					MessageFormat.format(MdoValidatorMessages.getString(
						"MdoCallExtensionValidator.requiredParameterAlreadyExists"),
						REQUIRED_PARAMETER_APPLICATION_NAME, REQUIRED_PARAMETER_APPLICATION_ID),
					resolver.resolveElement(element, XML_ATTR_NAME_PARAMETER_NAME, extensionConfigurationElement)));
		}

		// check if both ApplicationId/ApplicationName and MdoDel are configured
		if (parameterConfiguration.applicationIdParameter.isPresent() 
				|| parameterConfiguration.applicationNameParameter.isPresent()) {
			// MdoDel next to ApplicationId or ApplicationName is an error. Each delete criterion
			// next to them gets its own warning, so DeleteAge and JobId give two.
			parameterConfiguration.deleteJobParameter.ifPresent(deleteJobElement -> 
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
						InvalidConfigurationInfo.Severity.ERROR,
						MessageFormat.format(MdoValidatorMessages.getString(
							"MdoCallExtensionValidator.eitherApplicationOrDeleteJob"),
							REQUIRED_PARAMETER_APPLICATION_ID, REQUIRED_PARAMETER_APPLICATION_NAME,
							IS_DELETE_JOB_PARAMETER),
						resolver.resolveElement(element, XML_ATTR_NAME_PARAMETER_NAME,
							extensionConfigurationElement))));
			// check if there are delete job criteria i.e. DeleteAge, ...
			parameterConfiguration.deleteJobParameters.forEach(deleteParameterElement -> 
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
					InvalidConfigurationInfo.Severity.WARNING,
					MessageFormat.format(MdoValidatorMessages.getString(
						"MdoCallExtensionValidator.noDeleteParametersForApplication"),
						DELETE_JOB_PARAMETERS.stream().collect(Collectors.joining(", ")),
						REQUIRED_PARAMETER_APPLICATION_ID, REQUIRED_PARAMETER_APPLICATION_NAME),
					resolver.resolveElement(deleteParameterElement, XML_ATTR_NAME_PARAMETER_NAME,
						extensionConfigurationElement))));
		}

		// check if there are application related parameters i.e. Mode, ClassicCore, ...
		parameterConfiguration.deleteJobParameter.ifPresent(deleteJobElement -> 
			parameterConfiguration.applicationParameters.forEach(applicationElement -> 
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
					Severity.WARNING,
					MessageFormat.format(MdoValidatorMessages.getString(
							"MdoCallExtensionValidator.noApplicationParameterForDeleteJob"),
						APPLICATION_PARAMETERS.stream().collect(Collectors.joining(", ")),
						IS_DELETE_JOB_PARAMETER),
						resolver.resolveElement(applicationElement, XML_ATTR_NAME_PARAMETER_NAME,
							extensionConfigurationElement)))));

		// check if there is more than one delete criteria
		if (parameterConfiguration.deleteJobParameters.size() > 1) {
			// Counts the recorded criterion elements, so DeleteAge together with JobId is an
			// error. These combination checks run even when earlier errors were reported.
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
					Severity.ERROR,
					MessageFormat.format(MdoValidatorMessages.getString(
							"MdoCallExtensionValidator.oneDeleteCriteriaOnly"), 
						DELETE_JOB_PARAMETERS.stream().collect(Collectors.joining(", "))),
					resolver.resolveElement(element, XML_ATTR_NAME_PARAMETER_NAME,
						extensionConfigurationElement)));
		}

	}

	/**
	 * Checks if either an ApplicationId, an ApplicationName or an MdoDel parameter is configured
	 * 
	 *  
	 * @param parameterConfiguration the MDOCallParameterConfiguration.
	 * @return true if either an ApplicationId, an ApplicationName or an MdoDel parameter 
	 * is configured, false otherwise
	 */
	private boolean isApplicationOrDeleteJobConfigured(MDOCallParameterConfiguration parameterConfiguration) {
		return parameterConfiguration.applicationIdParameter.isPresent()
				|| parameterConfiguration.applicationNameParameter.isPresent() 
				|| parameterConfiguration.deleteJobParameter.isPresent();
	}

	/**
	 * Checks whether the SortParameters are suitable for the group name
	 * 
	 * @param sortParameters the List of Sort Parameters
	 * @param groupName the String representation of the group name
	 * @return true if there is a sort parameter with this name;
	 * !!! false if:
	 * <ul>
	 * <li>the input parameters are incorrect</li> 
	 * <li>there is no sort parameter with this name.</li>
	 * </ul>
	 */
	private boolean validateGroupToSortCompliance(final List<SortParameter> sortParameters, 
			final String groupName) {
		// A null list with a group name gives false. Names are compared case-sensitively.
		if (sortParameters == null && groupName != null) {
			return false;
		}
		for (SortParameter sortParameter : sortParameters) {
			if (sortParameter.getName().equals(groupName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Validates the GroupParameter
	 * 
	 * @param element the DOM element to validate
	 * @param resolver The NodeResolver
	 * @param extension the ExtensionConfiguration
	 * @param parameterValidator The ParameterValidator
	 * @param invalidConfigurationInfos the collection of invalid Configuration descriptions
	 * @param stack the current Stack to validate for
	 */
	protected void validateGroupParameter(Element element, NodeResolver resolver, 
			ExtensionConfiguration extension, ParameterValidator parameterValidator, 
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack) {
		String supportedGroupName = null;
		// test Group Parameter
		String sortParameter = 
			DynamicValueValidator.getElementAttribute(element, XML_ATTR_NAME_GROUP_PARAMETER);
		// Without a groupParameter attribute, no group is set and nothing is reported.
		if (sortParameter != null) {
			boolean assumeSortParametersFromStack = mdoCallExtensionConfiguration.getAssumeSortParametersFromStack();

			// if assumeGroupFromStack ist set - get a Group from the Stack if it exists
			if (mdoCallExtensionConfiguration.getAssumeGroupsFromStack()) {
				// With groups from the stack, the attribute names a stack group. The configured
				// group parameter becomes that group's change-causing sort parameter, not the
				// attribute itself.
				GroupingExtensionConfiguration group = stack.getGroupByName(sortParameter);
				if (group == null) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
						InvalidConfigurationInfo.Severity.ERROR,
						MessageFormat.format(Messages.getString(
							"StackValidator.groupChangeNotExists"),
							sortParameter, stack.getName()),
						resolver.resolveElement(element, XML_ATTR_NAME_GROUP_PARAMETER)));
				} else { 
					String groupChangeCausingSortParameterName = 
							group.getGroupChangeCausingSortParameterName();
					mdoCallExtensionConfiguration.setChangeGroupIfPreviousSortParametersChange(
							group.getChangeGroupIfPreviousSortParametersChange());
					
					// When the group changes on earlier sort parameters and sorting is not taken
					// from the stack, this extension's own sort list must contain the
					// change-causing parameter. With no own list, the stack's sort parameters are
					// adopted and an info is added.
					if (group.getChangeGroupIfPreviousSortParametersChange() && !assumeSortParametersFromStack) {
						List<SortParameter> sortParameters = mdoCallExtensionConfiguration.getSortParameters();
						boolean groupComplies = validateGroupToSortCompliance(sortParameters, 
								groupChangeCausingSortParameterName);
						
						if (sortParameters == null || groupComplies) {
							// add group's change-causing sort parameter to set sort parameters
							mdoCallExtensionConfiguration.setGroupParameter(groupChangeCausingSortParameterName);
							
							if (sortParameters == null) {
								invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
									InvalidConfigurationInfo.Severity.INFO,
									MessageFormat.format(MdoValidatorMessages.getString(
										"MdoCallExtensionValidator.sortingTakenFromGroup"), 
										sortParameter),
									resolver.resolveElement(element, null)));
								mdoCallExtensionConfiguration.setSortParameters(stack.getSortParameters());
							}
						} else {
							invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
								InvalidConfigurationInfo.Severity.ERROR,
								MessageFormat.format(MdoValidatorMessages.getString(
										"MdoCallExtensionValidator.groupChangeCausingSortParameterNameIsNoSet"),
										groupChangeCausingSortParameterName),
								resolver.resolveElement(element, XML_ATTR_NAME_GROUP_PARAMETER)));
						}
					} else {
						// Otherwise the change-causing parameter is taken without checking any
						// sort list.
						supportedGroupName = groupChangeCausingSortParameterName;
						// add group's change-causing sort parameter to set sort parameters
						mdoCallExtensionConfiguration.setGroupParameter(supportedGroupName);
					}
				}
			} else {
				// check if a named group parameter exists in the moms parameters
				Parameter parameter = parameterValidator.getParameter(sortParameter);
				// Without groups from the stack, the attribute must name an existing M/OMS
				// parameter.
				if (parameter == null) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
						InvalidConfigurationInfo.Severity.ERROR,
						MessageFormat.format(Messages.getString(
							"DynamicValueValidator.momsParameterNotExists"),
							sortParameter),
						resolver.resolveElement(element, XML_ATTR_NAME_GROUP_PARAMETER)));
				} else if (!assumeSortParametersFromStack) {
					// the group parameter has to be one of the sort parameters
					List<SortParameter> sortParameters = mdoCallExtensionConfiguration.getSortParameters();
					// With sorting not taken from the stack, the name must also be among this
					// extension's own sort parameters, which validateSortParameters fills only
					// from a SortParameters element.
					if (validateGroupToSortCompliance(sortParameters, sortParameter)) {
						supportedGroupName = sortParameter;
						mdoCallExtensionConfiguration.setGroupParameter(supportedGroupName);
					} else {
						invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
							InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(MdoValidatorMessages.getString(
								"MdoCallExtensionValidator.groupWithUnknownSortParameter"),
								sortParameter),
							resolver.resolveElement(element, XML_ATTR_NAME_GROUP_PARAMETER)));
					}
				} else {
					supportedGroupName = sortParameter;
					mdoCallExtensionConfiguration.setGroupParameter(supportedGroupName);
				}
			}
		}
	}

	/**
	 * Validates the ApplicationParameters
	 * @param element the DOM element to validate
	 * @param resolver the Node resolver
	 * @param extension the ExtensionConfiguration
	 * @param parameterValidator the ParameterValidator
	 * @param invalidConfigurationInfos the collection of invalid Configuration descriptions
	 * @param stack the Stack for which the Parameters should be set
	 */
	protected void validateApplicationParameters(Element element, NodeResolver resolver, 
			ExtensionConfiguration extension, ParameterValidator parameterValidator,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack) {
		// Matches descendants at any depth. Only the first ApplicationParameters, and within it
		// the first DynamicParameters and ConstantParameters, are read; further ones are ignored.
		NodeList nodes = element.getElementsByTagName(XML_ELEMENT_NAME_APPLICATION_PARAMETERS);

		// test ApplicationParameters
		if (nodes == null || nodes.getLength() < 1) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					parentInfo, InvalidConfigurationInfo.Severity.ERROR,
					MessageFormat.format(MdoValidatorMessages.getString("MdoCallExtensionValidator.elementNotExists"),
							XML_ELEMENT_NAME_APPLICATION_PARAMETERS),
					resolver.resolveNode(extension)));
		} else {
			// One parameterConfiguration is shared by both passes, so the combination checks see
			// dynamic and constant parameters together.
			MDOCallParameterConfiguration parameterConfiguration = new MDOCallParameterConfiguration();
			boolean isParameterValidConfigured = false;
			Element applicationParameters = (Element)nodes.item(0);
			nodes = applicationParameters.getElementsByTagName(XML_ELEMENT_NAME_DYNAMIC_PARAMETERS);
			boolean dynamicParametersExists = false;
			if (nodes != null && nodes.getLength() >= 1) {
				dynamicParametersExists = true;
				isParameterValidConfigured |= validateParameters((Element) nodes.item(0), extension, true, 
						parameterConfiguration);
			}
			nodes = applicationParameters.getElementsByTagName(
				XML_ELEMENT_NAME_CONSTANT_PARAMETERS);
			if (nodes != null && nodes.getLength() >= 1) {
				isParameterValidConfigured |= validateParameters((Element) nodes.item(0), extension, false, 
						parameterConfiguration);
			} else if (!dynamicParametersExists) {
				// Reported only when neither container exists. An empty container is not reported
				// here but fails the required-parameter check below.
				invalidConfigurationInfos.add(
					new InvalidConfigurationInfo(parentInfo,
						InvalidConfigurationInfo.Severity.ERROR,
						MessageFormat.format(MdoValidatorMessages.getString(
							"MdoCallExtensionValidator.parametersNotExists"),
							XML_ELEMENT_NAME_DYNAMIC_PARAMETERS, XML_ELEMENT_NAME_CONSTANT_PARAMETERS),
						resolver.resolveNode(extension)));
			}
			// MdoDel alone also satisfies this check, though the message names only ApplicationId
			// and ApplicationName.
			if (!isParameterValidConfigured) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					parentInfo,
					InvalidConfigurationInfo.Severity.ERROR,
					MessageFormat.format(MdoValidatorMessages.getString(
						"MdoCallExtensionValidator.requiredParameterNotExists"),
						REQUIRED_PARAMETER_APPLICATION_ID, REQUIRED_PARAMETER_APPLICATION_NAME),
					resolver.resolveNode(extension)));
			}
			// Combination checks run even after the errors above.
			collectValidationInfoForCallParameterConfiguration(applicationParameters, 
					resolver, invalidConfigurationInfos, parameterConfiguration);
		}
	}

	/**
	 * Get the Document Selection
	 * 
	 * @param element the DOM element to validate
	 * @param resolver the Node resolver
	 * @param parameterValidator the ParameterValidator
	 * @param invalidConfigurationInfos the collection of invalid Configuration descriptions
	 * @param stack the Stack to check for
	 * @param configuration the Configuration to check for
	 * @throws ConfigurationException if the Select cannot be read from the DOM element
	 */
	protected void validateDocumentSelection(Element element, NodeResolver resolver, 
			ParameterValidator parameterValidator, 
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos, 
			Stack stack, Configuration configuration) throws ConfigurationException {
		
		NodeList nodes = element.getElementsByTagName(XML_ELEMENT_NAME_SELECT);
		// test Parameter Select
		// test if Select should be taken from the stack definition
		if (nodes != null && nodes.getLength() >= 1) {
			// Only the first Select descendant is read.
			Element selectElement = (Element) nodes.item(0);
			// Every failure inside, including the exception thrown below for a null Select, is
			// wrapped in one ConfigurationException with the cause attached. The caller decides
			// whether it was a marshalling problem.
			try {
				Select select = (Select) CastorMappingFactory.getConfigurationUnmarshaller().unmarshal(selectElement);
				if (null != select) {
					// validate using stack name as parent information
					SelectValidator selectValidator = new SelectValidator(
							configuration,
							invalidConfigurationInfos,
							resolver, parameterValidator,
							MessageFormat.format(
								MdoValidatorMessages.getString("MdoCallExtensionValidator.documentSelection"),
								stack.getName()));
					// Select findings go into the same collection, but with the stack-name parent
					// text instead of parentInfo.
					selectValidator.validate(select);
					mdoCallExtensionConfiguration.setSelect(select);
				} else {
					throw new ConfigurationException("No Select present in DOM Element ["
							+ selectElement.toString()
							+ "].");
				}
			} catch (Exception e) {
				throw new ConfigurationException("Error getting Select from DOM element.", 
						e);
			}
		} else {
			// check if the configuration assumes that there must be a select configured
			if (!mdoCallExtensionConfiguration.getAssumeSelectFromStack()) {
				// if no select is configured and assumeSelectFromStack is not set - display error
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
					InvalidConfigurationInfo.Severity.ERROR,
					MdoValidatorMessages.getString("MdoCallExtensionValidator.selectionNotSet"), 
					resolver.resolveElement(element, XML_ATTR_NAME_ASSUME_SELECT),
					XML_ATTR_NAME_ASSUME_SELECT, false));
			}
		}
	}

	/**
	 * Validates the Sort Parameters
	 * 
	 * @param element the DOM element to validate
	 * @param resolver the Node resolver
	 * @param parameterValidator the ParameterValidator
	 * @param invalidConfigurationInfos the collection of invalid Configuration descriptions
	 */
	protected void validateSortParameters(Element element, NodeResolver resolver, 
			ParameterValidator parameterValidator, 
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos) {
		NodeList nodes = element.getElementsByTagName(XML_ELEMENT_NAME_SORT_PARAMETERS);
		// test Parameter SortParameters
		// check if sort parameter should be taken from stack
		if (nodes != null && nodes.getLength() >= 1) {
			// Only the first SortParameters is read. An empty one adds no sort parameters and
			// reports nothing.
			NodeList sortParameters = ((Element) nodes.item(0)).getElementsByTagName(
					XML_ELEMENT_NAME_SORT_PARAMETER);
			if (sortParameters != null && sortParameters.getLength() >= 1) {
				for (int i = 0; i < sortParameters.getLength(); i++) {
					Element sortParameterElement = (Element) sortParameters.item(i);
					// get sort parameter name and sort order
					String sortParameterName = DynamicValueValidator.getElementAttribute(
						sortParameterElement, XML_ATTR_NAME_SORTPARAMETERNAME);
					String sortOrder = DynamicValueValidator.getElementAttribute(
						sortParameterElement, XML_ATTR_NAME_SORTORDER);
					Parameter param = parameterValidator.getParameter(sortParameterName);
					if (param == null) {
						invalidConfigurationInfos.add(new InvalidConfigurationInfo(
							parentInfo, InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString(
								"StackValidator.invalidSortParameterName"),
							resolver.resolveElement(sortParameterElement,
								XML_ATTR_NAME_SORTPARAMETERNAME),
							XML_ATTR_NAME_SORTPARAMETERNAME, true));
					} else {
						// Only existing, indexed parameters are added. sortOrder is passed as
						// written and may be null.
						if (!param.getIndexed()) {
							invalidConfigurationInfos.add(new InvalidConfigurationInfo(
								parentInfo, InvalidConfigurationInfo.Severity.ERROR,
								MessageFormat.format(Messages.getString("StackValidator.sortParameterNotIndexed"),
									sortParameterName),
								resolver.resolveElement(sortParameterElement,
										XML_ATTR_NAME_SORTPARAMETERNAME)));
						} else {
							// add sort parameter to set sort parameters
							mdoCallExtensionConfiguration.addSortParameter(sortParameterName, sortOrder);
						}
					}
				}
			}
		} else {
			// check if the configuration assumes that there must be sort parameters are configured
			if (!mdoCallExtensionConfiguration.getAssumeSortParametersFromStack()) {
				// if no sort is configured and assumeSortParametersFromStack is not set - display error
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
					InvalidConfigurationInfo.Severity.ERROR,
					MdoValidatorMessages.getString("MdoCallExtensionValidator.sortNotSet"), 
					resolver.resolveElement(element, XML_ATTR_NAME_ASSUME_SORT_PARAMETERS),
					XML_ATTR_NAME_ASSUME_SORT_PARAMETERS, false));
			}
		}
	}

	/** 
	 * Validates the extensionConfigurationNode 
	 * @param extensionConfigurationElement the DOM Element to validate
	 * @param resolver the NodeResolver to use
	 * @param extension the ExtensionConfiguration which referrs the Element 
	 * @param parameterValidator The ParameterValidator
	 * @param printingParameterValidator not used
	 * @param invalidConfigurationInfos the collection of invalid Configuration descriptions
	 * @param stack the stack to validate the configuration for
	 * @param configuration the configuration to validate the Element for
	 */
	public void validateConfiguration(Element extensionConfigurationElement,
			NodeResolver resolver,
			ExtensionConfiguration extension,
			ParameterValidator parameterValidator, 
			PrintingParameterValidator printingParameterValidator,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
			final de.dorrevia.moms.configuration.model.stack.Stack stack,
			final Configuration configuration) {
		
		// init instance member and local variables
		this.invalidConfigurationInfos = invalidConfigurationInfos;
		this.extensionConfigurationElement = extensionConfigurationElement;
		this.parameterValidator = parameterValidator;
		this.nodeResolver = resolver;
		this.stack = stack;
		this.configuration = configuration;
		// With a null extension, parentInfo keeps its earlier value; configure sets it beforehand.
		if (extension != null) {
			parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
					extension.getName(), stack.getName());
		}

		// The configuration object is kept across calls, and only the delete-job flag is reset
		// here. The assume flags, the event and the preventEmptyJobs setting are written only when
		// their attribute is present, so an absent attribute leaves whatever value the object
		// already held.
		if (mdoCallExtensionConfiguration == null) {
			mdoCallExtensionConfiguration = new MdoCallExtensionConfiguration();
		} else {
			mdoCallExtensionConfiguration.setDeleteJob(false);
		}
		// Checked after the configuration reset, so a null element still leaves the delete-job
		// flag cleared.
		if (extensionConfigurationElement == null) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					parentInfo, InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("noConfigurationElementPassed"),
					resolver.resolveNode(extension)));
			return;
		}
		// test assumeSelectFromStack
		String parameter = DynamicValueValidator.getElementAttribute(
			extensionConfigurationElement, XML_ATTR_NAME_ASSUME_SELECT);
		if (null != parameter) {
			// Boolean.parseBoolean is true only for "true", ignoring case. Any other text, such as
			// "yes" or "1", sets false; the same applies to the other boolean attributes.
			mdoCallExtensionConfiguration.setAssumeSelectFromStack(Boolean.parseBoolean(parameter));
		}
		
		// test assumeSortParametersFromStack
		parameter = DynamicValueValidator.getElementAttribute(
			extensionConfigurationElement, XML_ATTR_NAME_ASSUME_SORT_PARAMETERS);
		if (null != parameter) {
			mdoCallExtensionConfiguration.setAssumeSortParametersFromStack(Boolean.parseBoolean(parameter));
		}
		
		// test assumeGroupsFromStack
		parameter = DynamicValueValidator.getElementAttribute(
			extensionConfigurationElement, XML_ATTR_NAME_ASSUME_GROUPS);
		String supportedGroupName = null;
		if (null != parameter) {
			boolean assumedGroupsFromStack = Boolean.parseBoolean(parameter);
			mdoCallExtensionConfiguration.setAssumeGroupsFromStack(assumedGroupsFromStack);
			if (assumedGroupsFromStack) {
				// The group name is required and checked against the stack only when
				// assumeGroupsFromStack is true. validateGroupParameter reads the same attribute
				// again later.
				parameter = DynamicValueValidator.getElementAttribute(
					extensionConfigurationElement, XML_ATTR_NAME_GROUP_PARAMETER);
				supportedGroupName = parameter;
				if (null == parameter || parameter.length() == 0) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						parentInfo, InvalidConfigurationInfo.Severity.ERROR,
						MdoValidatorMessages.getString("MdoCallExtensionValidator.groupNameNotSet"),
						resolver.resolveElement(extensionConfigurationElement,
							XML_ATTR_NAME_GROUP_PARAMETER),
						XML_ATTR_NAME_GROUP_PARAMETER, true));
				} else {
					GroupingExtensionConfiguration group = stack.getGroupByName(parameter);
					if (group == null) {
						invalidConfigurationInfos.add(new InvalidConfigurationInfo(
							parentInfo, InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(MdoValidatorMessages.getString("MdoCallExtensionValidator.groupNotExists"), 
									parameter, stack.getName()), 
							resolver.resolveElement(extensionConfigurationElement, 
								XML_ATTR_NAME_GROUP_PARAMETER)));
					}
				}
			}
		}
		// 0 is EVENT_TYPE_START in SUPPORTED_EVENT_TYPES. It is used for the stored parameter
		// names and the StackEvent when no extensionStartEvent attribute is given, and
		// setEventToCall is not called in that case.
		int eventType = 0;
		// test EventToCall, if not set default to EVENT_TYPE_START
		parameter = DynamicValueValidator.getElementAttribute(
			extensionConfigurationElement, XML_ATTR_NAME_EXTENSION_START_EVENT);
		if (null != parameter) {
			// catch an IllegalArgumentException, if the configured type is not supported
			try {
				// getT looks up the number by its name; for example, "EVENT_TYPE_GROUP_END" gives
				// 8. A name not in the table throws IllegalArgumentException, reported below as an
				// invalid event. The group check reads assumeGroupsFromStack, so that attribute
				// must be parsed first.
				eventType = SUPPORTED_EVENT_TYPES.getT(parameter);
				// check if eventType is EVENT_TYPE_GROUP_START (7) or EVENT_TYPE_GROUP_END (8)
				if ((eventType == 7 
						|| eventType == 8) 
					&& !mdoCallExtensionConfiguration.getAssumeGroupsFromStack()) {
					// group events require assumeGroupsFromStack to be set
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						parentInfo,
						InvalidConfigurationInfo.Severity.ERROR,
						MessageFormat.format(MdoValidatorMessages.getString("MdoCallExtensionValidator."
								+ "attributeNotSet"),
							MdoValidatorMessages.getString("MdoCallExtensionValidator."
								+ "MDOConfiguration.AssumeGroupsFromStack"),
							XML_ATTR_NAME_ASSUME_GROUPS),
							resolver.resolveElement(extensionConfigurationElement,
									XML_ATTR_NAME_ASSUME_GROUPS)));
					// Returning here skips the event assignment, resource scopes, application
					// parameters, select, sort, group and preventEmptyJobs. The same holds for the
					// invalid-event return below.
					return;
				} else {
					mdoCallExtensionConfiguration.setEventToCall(eventType);
				}
			} catch (IllegalArgumentException e) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					parentInfo, InvalidConfigurationInfo.Severity.ERROR,
					MessageFormat.format(MdoValidatorMessages.getString("MdoCallExtensionValidator.invalidEvent"), parameter),
					resolver.resolveElement(extensionConfigurationElement,
							XML_ATTR_NAME_EXTENSION_START_EVENT)));
				return;
			}
		}

		// These four stored names are registered for the resolved event and are the same names
		// passed to the resource scope validation below.
		addStoredParameterName(STACK_EXT_CTX_PARAM_NAME_MDOJOBID, eventType);
		addStoredParameterName(STACK_EXT_CTX_PARAM_NAME_ACCOUNTING_NUMBERS, eventType);
		addStoredParameterName(STACK_EXT_CTX_PARAM_NAME_DATE_OF_DISPATCH, eventType);
		addStoredParameterName(STACK_EXT_CTX_PARAM_NAME_PIECES_OF_EVIDENCE, eventType);
		// supportedGroupName is non-null only when assumeGroupsFromStack is true. It is passed
		// even if it was empty or named no existing group.
		StackEvent stackEvent = StackEvent.tryCreate(eventType, supportedGroupName);
		// When no StackEvent is created, resourceScopeExtensionConfiguration is not assigned in
		// this call.
		if (stackEvent != null) {
			ResourceScopeExtensionConfigurationValidator resourceScopeValidator = 
					new ResourceScopeExtensionConfigurationValidator(
					invalidConfigurationInfos, extensionConfigurationElement, stack);
			resourceScopeValidator.validateRuntimeParameterScopeConfiguration(resolver, 
					parentInfo, extensionConfigurationElement, stackEvent, 
					new String[] {
						STACK_EXT_CTX_PARAM_NAME_MDOJOBID,
						STACK_EXT_CTX_PARAM_NAME_ACCOUNTING_NUMBERS,
						STACK_EXT_CTX_PARAM_NAME_DATE_OF_DISPATCH,
						STACK_EXT_CTX_PARAM_NAME_PIECES_OF_EVIDENCE
					});
			resourceScopeExtensionConfiguration = resourceScopeValidator.getResourceScopeExtensionConfiguration();
		}
		
		// Must run after the event attribute is parsed, because validateParameters registers
		// requested runtime parameter names for getEventToCall(), which is set above.
		validateApplicationParameters(extensionConfigurationElement, resolver, extension, 
				parameterValidator, invalidConfigurationInfos, stack);
		
		try {
			validateDocumentSelection(extensionConfigurationElement, resolver, parameterValidator, 
					invalidConfigurationInfos, stack, configuration);
		} catch (ConfigurationException e) {
			// stop if the error has already been reported as a marshalling problem
			if (ConfigurationValidator.createInvalidConfigurationInfoFromMarshalException(e, 
					invalidConfigurationInfos, resolver.resolveNode(extension, null), parentInfo)) {
				return;
			}
			// Any other read failure is reported as an error and ends validation, so sort, group
			// and preventEmptyJobs are not checked.
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
				parentInfo,
				InvalidConfigurationInfo.Severity.ERROR,
				MessageFormat.format(MdoValidatorMessages.getString("MdoCallExtensionValidator.errorReadingSelect"),
					(e.getMessage() == null) ? e.getClass().getSimpleName() : e.getMessage()),
				resolver.resolveNode(extension, null)));
			return;
		}

		validateSortParameters(extensionConfigurationElement, resolver, parameterValidator, 
				invalidConfigurationInfos);

		// Must run after validateSortParameters, since the group checks read the sort parameters
		// that call added to the configuration.
		validateGroupParameter(extensionConfigurationElement, resolver, extension, parameterValidator, 
				invalidConfigurationInfos, stack);

		parameter = DynamicValueValidator.getElementAttribute(
				extensionConfigurationElement, XML_ATTR_NAME_PREVENT_EMPTY_JOBS);
		if (parameter != null) {
			mdoCallExtensionConfiguration.setPreventEmptyJobs(Boolean.parseBoolean(parameter));
		}
	}

	/**
	 * @param extensionConfigurationElement the Element to configure
	 * @param parameterValidator the Parameter Validator. May be null.
	 * @param stack the stack to configure the Element for
	 * @param extensionClassName the instantiated Extension
	 * @param configuration the Configuration of the client to configure for
	 * @throws ConfigurationException on Configuration Exceptions
	 */
	public void configure(final Element extensionConfigurationElement,
			final ParameterValidator parameterValidator,
			final de.dorrevia.moms.configuration.model.stack.Stack stack,
			final String extensionClassName, 
			final Configuration configuration) throws ConfigurationException {
		// Set before validateConfiguration because the extension passed there is null, and
		// parentInfo is rebuilt only when an extension is given.
		parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
			ExtensionConfiguration.getExtensionSimpleClassName(extensionClassName), stack.getName());
		validateConfiguration(extensionConfigurationElement, new NodeResolver(), 
				null, parameterValidator, null, new ArrayList<>(), stack, configuration);
	
		// validateConfiguration stored the fresh list in invalidConfigurationInfos, so this check
		// sees only this call's findings. Warnings and infos alone do not throw.
		if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos)) {
			throw new ConfigurationException(MessageFormat.format(Messages.getString(
				"InterpreterExtensionValidator.throwConfigurationException"), parentInfo,
				InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
		}
	}

	/**
	 * Returns the events requested to be called
	 * on current stack for collecting required values to be stored 
	 * 
	 * @return the events requested to be called
	 */
	public int[] getEventsToCall() {
		return mdoCallExtensionConfiguration.getEventsToCall();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<String> getGroupNames() {
		// A one-element list holding whatever getGroupParameter returns, null included.
		return Arrays.asList(mdoCallExtensionConfiguration.getGroupParameter());
	}

	/**
	 * @return the MdoCallExtensionConfiguration
	 */
	public MdoCallExtensionConfiguration getConfiguration() {
		return mdoCallExtensionConfiguration;
	}

	/**
	 * get the SupportedEventTypeName of the specified eventType
	 * @param eventType the event type Integer to get
	 * @return the String representation of the corresponding event type name
	 * @throws IllegalArgumentException if the event type is not supported
	 */
	public static String getSupportedEventTypeName(int eventType) 
			throws IllegalArgumentException {
		// getU looks up the name by number; for example, 7 gives "EVENT_TYPE_GROUP_START". 2 and 3
		// are not in the table and throw IllegalArgumentException.
		return SUPPORTED_EVENT_TYPES.getU(Integer.valueOf(eventType));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Map<ResourceScope, Set<String>> getScopesOfRuntimeParameters() {
		// Stays null until validation creates a StackEvent; an empty map is returned instead.
		if (resourceScopeExtensionConfiguration != null) {
			return resourceScopeExtensionConfiguration.getScopesRuntimeParameterNames();
		}
		return Collections.emptyMap();
	}

	/**
	 * {@inheritDoc}
	 */
	public ResourceScopeExtensionConfiguration getResourceScopeExtensionConfiguration() {
		return resourceScopeExtensionConfiguration;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canRunParallel() {
		return false;
	}
}
