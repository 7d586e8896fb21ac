/*
 * Validates the XML configuration of a REST call that runs on a stack event, and builds the
 * RestServiceExtensionConfiguration model that later code reads from this validator.
 * validateConfiguration first checks the root attributes (HTTP method, event and group). Only if
 * the event is usable does it run the URL, authorization, header, request body, multipart,
 * body-versus-method, response and scope steps, in that fixed order. Problems are reported by
 * adding InvalidConfigurationInfo entries to the caller's collection, not by throwing, and each
 * step stores what it could parse in the shared model. Most parameter values go through
 * validateMomsOrRuntimeParameter, which checks name and type attributes, registers the access
 * against the configured event and passes accepted values to a handler that puts them into the
 * model.
 */
package de.dorrevia.moms.configuration.validator.stack.rest;

import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.api.stack.AbstractStackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.extension.api.stack.StackEventExtension;
import de.dorrevia.moms.configuration.extension.stack.ParameterType;
import de.dorrevia.moms.configuration.extension.stack.rest.model.BasicAuthentication;
import de.dorrevia.moms.configuration.extension.stack.rest.model.BearerToken;
import de.dorrevia.moms.configuration.extension.stack.rest.model.ConfigurationParameter;
import de.dorrevia.moms.configuration.extension.stack.rest.model.HTTPMethod;
import de.dorrevia.moms.configuration.extension.stack.rest.model.HTTPResponseCodeRangeMatcher;
import de.dorrevia.moms.configuration.extension.stack.rest.model.HeaderParameter;
import de.dorrevia.moms.configuration.extension.stack.rest.model.ParameterComputeFunctions;
import de.dorrevia.moms.configuration.extension.stack.rest.model.QueryParameterNullHandling;
import de.dorrevia.moms.configuration.extension.stack.rest.model.RequestBody;
import de.dorrevia.moms.configuration.extension.stack.rest.model.RequestBodyMultiPart;
import de.dorrevia.moms.configuration.extension.stack.rest.model.Response;
import de.dorrevia.moms.configuration.extension.stack.rest.model.RestServiceExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.stack.rest.model.URLParameter;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Parameter;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps its results in instance fields, so one instance handles one extension element; the getters
 * at the end return what validateConfiguration has built into those fields.
 */
public class RestServiceExtensionValidator extends AbstractStackExtensionConfigurationValidator {

	/**
	 * DOM matches these tag and attribute names exactly and case-sensitively, and
	 * getElementsByTagName finds tags at any depth below the searched element, not only among its
	 * direct children.
	 */
	private static final String XML_ELEMENT_URL_CONFIGURATION = "URLConfiguration";

	private static final String XML_ELEMENT_QUERY_PARAMETER = "QueryParameter";

	private static final String XML_ELEMENT_PATH_PARAMETER = "PathParameter";

	private static final String XML_ELEMENT_HEADER_ITEM = "Header";

	private static final String XML_ELEMENT_REQUEST = "RequestBody";

	private static final String XML_ELEMENT_MULTI_PART = "MultiPart";

	private static final String XML_ELEMENT_RESPONSE = "Response";

	private static final String XML_ELEMENT_BASIC_AUTH = "BasicAuthentication";

	private static final String XML_ELEMENT_BEARER_TOKEN = "BearerToken";

	private static final String XML_ELEMENT_COMPUTED_HEADERS = "ComputedHeader";

	private static final String XML_ELEMENT_MULTI_PART_HEADERS = "MultipartHeaders";

	private static final String XML_ELEMENT_MULTI_PART_DISPOSITION_HEADERS = "DispositionHeaders";

	private static final String XML_ATTR_SERVER_URL_TYPE = "serverUrlType";

	private static final String XML_ATTR_SERVER_URL_VALUE = "serverUrlValue";

	private static final String XML_EXPECTED_VALUES = "expectedValues";

	private static final String XML_ATTR_PATH = "path";

	private static final String XML_ATTR_NAME = "name";

	private static final String XML_ATTR_HTTP_METHOD = "httpMethod";

	private static final String XML_ATTR_GROUP_NAME = "groupName";

	private static final String XML_ATTR_EVENT = "event";

	private static final String XML_ATTR_URL_PARAMETER_NAME = "urlParameterName";

	private static final String XML_ATTR_HEADER_NAME = "headerName";

	private static final String XML_ATTR_URL_ENCODE = "urlEncode";

	private static final String XML_ATTR_QUERY_PARAM_NULL_HANDLING = "nullHandling";

	private static final String XML_ATTR_PARAMETER_NAME = "parameterName";

	private static final String XML_ATTR_PARAMETER_TYPE = "parameterType";

	private static final String XML_ATTR_SOURCE_PARAMETER_NAME = "sourceParameterName";

	private static final String XML_ATTR_SOURCE_PARAMETER_TYPE = "sourceParameterType";

	/**
	 * Created together with the validator and filled in place by each validation step; calling
	 * validateConfiguration again on the same instance writes into this same object.
	 */
	private RestServiceExtensionConfiguration restServiceExtensionConfiguration = new RestServiceExtensionConfiguration();

	/**
	 * Stays null unless validateResourceScopes found a response value of type RESOURCE or RUNTIME;
	 * the scope getters below then fall back to empty maps.
	 */
	private ResourceScopeExtensionConfiguration resourceScopeExtensionConfiguration;

	public RestServiceExtensionConfiguration getRestServiceExtensionConfiguration() {
		return restServiceExtensionConfiguration;
	}

	/**
	 * Entry point for one extension element: every later step reads the event stored by
	 * validateRootElement, through getEventsToCall()[0], so nothing else runs when the root check
	 * fails. checkBodyMatchesMethod must come after both body steps, and validateResourceScopes
	 * must come after validateResponseElement, because each reads what the earlier steps stored.
	 */
	public void validateConfiguration(Element element, NodeResolver nodeResolver,
			ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator,
			PrintingParameterValidator printingParameterValidator,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack,
			Configuration configuration) {
		// Prefix shown with every reported problem, for example "Extension RestServiceExtension of
		// stack Orders" for a stack named Orders.
		String parentInfo = MessageFormat.format("Extension {0} of stack {1}",
				"RestServiceExtension", stack.getName());

		boolean rootValid = validateRootElement(nodeResolver, element, invalidConfigurationInfos,
				parentInfo, parameterValidator, stack);
		// A false root result means the event could not be resolved, or a required group is
		// missing or unknown; registering parameters against an unset event would be meaningless,
		// so all remaining checks are skipped.
		if (rootValid) {
			validateUrlElement(nodeResolver, element, invalidConfigurationInfos, parentInfo,
					parameterValidator);
			validateAuthorizationElement(nodeResolver, element, invalidConfigurationInfos, parentInfo,
					parameterValidator);
			// The headers are collected from every Header element below the root and returned as a
			// list, in document order, which replaces any earlier header list in the model.
			restServiceExtensionConfiguration.setHeaderParameters(validateHeaderElement(
					XML_ELEMENT_HEADER_ITEM, nodeResolver, element, invalidConfigurationInfos, parentInfo,
					parameterValidator));
			validateRequestBodyElement(nodeResolver, element, invalidConfigurationInfos, parentInfo,
					parameterValidator);
			validateRequestBodyMultiPartElements(nodeResolver, element, invalidConfigurationInfos,
					parentInfo, parameterValidator);
			// Runs only after both body steps so that hasBody sees the request body and the
			// multipart list they stored.
			checkBodyMatchesMethod(nodeResolver, element, invalidConfigurationInfos, parentInfo);
			validateResponseElement(nodeResolver, element, invalidConfigurationInfos, parentInfo,
					parameterValidator);
			// Scope validation looks only at values written by the response, so it has to follow
			// validateResponseElement.
			validateResourceScopes(parentInfo, nodeResolver, invalidConfigurationInfos, element, stack);
		}
	}

	/**
	 * Collects the resource and runtime parameter names that the response writes to. Only when at
	 * least one such name exists does it delegate to ResourceScopeExtensionConfigurationValidator,
	 * and it keeps that validator's result for the scope getters.
	 */
	private void validateResourceScopes(String parentInfo, NodeResolver nodeResolver,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Element element, Stack stack) {
		StackEvent stackEvent = StackEvent.tryCreate(restServiceExtensionConfiguration.getEventToCall(),
				restServiceExtensionConfiguration.getGroupName());
		if (stackEvent == null) {
			// General errors are already created when validating the event or group name!
			return;
		}
		Response response = restServiceExtensionConfiguration.getResponse();
		if (response != null) {
			// Sets, so a name used for both the body content and the HTTP status is passed to the
			// scope validator once.
			java.util.Set<String> runtimeParameterNames = new HashSet<>();
			java.util.Set<String> resourceNames = new HashSet<>();
			ConfigurationParameter configurationParameter = response.getBodyContentParameter();
			if (configurationParameter != null) {
				getResourceOrRuntimeParameterNameFromConfigurationParameter(configurationParameter,
						runtimeParameterNames, resourceNames);
			}
			configurationParameter = response.getHttpStatusParameter();
			if (configurationParameter != null) {
				getResourceOrRuntimeParameterNameFromConfigurationParameter(configurationParameter,
						runtimeParameterNames, resourceNames);
			}

			// Without any resource or runtime target there is nothing to scope, and
			// resourceScopeExtensionConfiguration is left untouched.
			if (!runtimeParameterNames.isEmpty() || !resourceNames.isEmpty()) {
				ResourceScopeExtensionConfigurationValidator resourceScopeExtensionConfigurationValidator = new ResourceScopeExtensionConfigurationValidator(
						invalidConfigurationInfos, element, stack);
				resourceScopeExtensionConfigurationValidator
						.validateResourceAndRuntimeParameterScopeConfiguration(nodeResolver, parentInfo,
								element, stackEvent, runtimeParameterNames, resourceNames);
				resourceScopeExtensionConfiguration = resourceScopeExtensionConfigurationValidator
						.getResourceScopeExtensionConfiguration();
			}
		}
	}

	/**
	 * Sorts one configured value into the given sets by its type: RESOURCE names go to
	 * resourceNames, RUNTIME names go to runtimeParameterNames, and constants, OMS and computed
	 * values are ignored. A blank or null name is skipped, because validateMomsOrRuntimeParameter
	 * has already reported it.
	 */
	private void getResourceOrRuntimeParameterNameFromConfigurationParameter(
			ConfigurationParameter configurationParameter, java.util.Set<String> runtimeParameterNames,
			java.util.Set<String> resourceNames) {
		String parameterName = configurationParameter.getParameterNameOrResourceNameOrConstantValue();
		if (parameterName == null || parameterName.isBlank()) {
			// Nothing to do, an error is already reported by the parameter validation.
			return;
		}
		ParameterType parameterType = configurationParameter.getParameterType();
		// A null type means the type attribute was missing or unknown, which is also reported
		// elsewhere, so the value is not classified.
		if (parameterType == null) {
			return;
		}
		switch (parameterType) {
		case RESOURCE:
			resourceNames.add(parameterName);
			break;
		case RUNTIME:
			runtimeParameterNames.add(parameterName);
			break;
		default:
			// Not relevant for scopes
		}
	}

	/**
	 * Enforces that GET and DELETE carry no body and that POST and PUT carry one. For example, a
	 * PUT with neither a RequestBody nor any MultiPart element gets a body.missing error on the
	 * httpMethod attribute. Any other method, or a method that failed to parse and so stays unset,
	 * is not checked here.
	 */
	private void checkBodyMatchesMethod(NodeResolver nodeResolver, Element element,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos, String parentInfo) {

		// A body exists if a RequestBody element was stored or at least one MultiPart element was
		// found; either kind alone counts.
		boolean hasBody = restServiceExtensionConfiguration.getRequestBody() != null
				|| !restServiceExtensionConfiguration.getRequestBodyMultiParts().isEmpty();
		HTTPMethod httpMethod = restServiceExtensionConfiguration.getHttpMethod();
		if (hasBody && (httpMethod == HTTPMethod.GET || httpMethod == HTTPMethod.DELETE)) {
			InvalidConfigurationInfo info = new InvalidConfigurationInfo( //
					parentInfo, //
					InvalidConfigurationInfo.Severity.ERROR, //
					Messages.format("RestServiceExtensionValidator.body.invalid",
							httpMethod.toString()),
					nodeResolver.resolveElement(element, XML_ATTR_HTTP_METHOD), XML_ATTR_HTTP_METHOD, true);
			invalidConfigurationInfos.add(info);
		}
		if ((httpMethod == HTTPMethod.POST || httpMethod == HTTPMethod.PUT) && !hasBody) {
			InvalidConfigurationInfo info = new InvalidConfigurationInfo( //
					parentInfo, //
					InvalidConfigurationInfo.Severity.ERROR, //
					Messages.format("RestServiceExtensionValidator.body.missing", httpMethod.toString()),
					nodeResolver.resolveElement(element, XML_ATTR_HTTP_METHOD), XML_ATTR_HTTP_METHOD, true);
			invalidConfigurationInfos.add(info);
		}
	}

	/**
	 * Parses the httpMethod, event and, for event codes 7 and 8, groupName attributes of the root
	 * element into the model. The result is false only when the event or the group is unusable; an
	 * invalid HTTP method is reported but still lets validation go on.
	 */
	private boolean validateRootElement(NodeResolver nodeResolver, Element parentElement,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos, String parentInfo,
			ParameterValidator parameterValidator, Stack stack) {
		// Enum valueOf is exact and case-sensitive, so "get" is rejected while "GET" is accepted;
		// a missing attribute gives null, and valueOf then throws the NullPointerException caught
		// below.
		String httpMethod = DynamicValueValidator.getElementAttribute(parentElement, XML_ATTR_HTTP_METHOD);
		try {
			restServiceExtensionConfiguration.setHttpMethod(HTTPMethod.valueOf(httpMethod));
		} catch (IllegalArgumentException | NullPointerException ex) {
			InvalidConfigurationInfo info = new InvalidConfigurationInfo( //
					parentInfo, //
					InvalidConfigurationInfo.Severity.ERROR, //
					Messages.format("RestServiceExtensionValidator.invalidMethod", httpMethod),
					nodeResolver.resolveElement(parentElement, XML_ATTR_HTTP_METHOD), XML_ATTR_HTTP_METHOD,
					true);
			// No return here: the method error is recorded and the event and group checks still
			// run.
			invalidConfigurationInfos.add(info);
		}
		String event = DynamicValueValidator.getElementAttribute(parentElement, XML_ATTR_EVENT);
		// The event attribute is turned into the numeric event code that getEventsToCall later
		// returns; a lookup failure shows up as the IllegalArgumentException caught below.
		try {
			restServiceExtensionConfiguration
					.setEventToCall(StackEventExtension.types.getT(event));
		} catch (IllegalArgumentException e) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
					InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("RestServiceExtensionValidator.invalidEvent"),
					nodeResolver.resolveElement(parentElement, XML_ATTR_EVENT, parentElement), XML_ATTR_EVENT,
					true));
			// Without an event code no parameter can be registered, so the caller skips every
			// other step.
			return false;
		}

		// Group related events require an existing group name
		if (restServiceExtensionConfiguration.getEventToCall() == 7
				|| restServiceExtensionConfiguration.getEventToCall() == 8) {
			// The group name must be present and must name a group of the given stack; it is
			// stored in the model only when both hold.
			String groupName = DynamicValueValidator.getElementAttribute(parentElement, XML_ATTR_GROUP_NAME);
			if (groupName == null) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
						InvalidConfigurationInfo.Severity.ERROR,
						Messages.getString("ParameterSetterValidator.groupNameNotSet"),
						nodeResolver.resolveElement(parentElement, XML_ATTR_GROUP_NAME, parentElement),
						XML_ATTR_GROUP_NAME, true));
				return false;
			} else {
				// Looked up by exact name in the stack; a group that does not exist there is
				// reported with both the group and stack names.
				if (stack.getGroupByName(groupName) == null) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
							InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString("StackValidator.groupChangeNotExists"),
									groupName, stack.getName()),
							nodeResolver.resolveElement(parentElement, XML_ATTR_GROUP_NAME, parentElement)));
					return false;
				} else {
					restServiceExtensionConfiguration.setGroupName(groupName);
				}
			}
		}

		// Reached when the event is valid and, for group events, the group exists, regardless of
		// whether the HTTP method parsed.
		return true;
	}

	/**
	 * Reads the optional BasicAuthentication and BearerToken elements. Only the first element of
	 * each kind is used, and the model object is stored as soon as the element is found, before
	 * its attributes are checked.
	 */
	private void validateAuthorizationElement(NodeResolver nodeResolver, Element parentElement,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos, String parentInfo,
			ParameterValidator parameterValidator) {
		/*
		 * First validate basic authentication
		 */
		NodeList basicAuthenticationNodeList = parentElement.getElementsByTagName(XML_ELEMENT_BASIC_AUTH);
		// item(0) returns null when no such element exists, which is the "no basic authentication"
		// case.
		Element basicAuthenticationElement = (Element) basicAuthenticationNodeList.item(0);
		if (basicAuthenticationElement != null) {
			BasicAuthentication basicAuthentication = new BasicAuthentication();
			restServiceExtensionConfiguration.setBasicAuthentication(basicAuthentication);

			// The attribute node is resolved before the value is read so that an error can point
			// at the exact attribute location.
			Node nameAttributeNode = nodeResolver.resolveElement(basicAuthenticationElement, "userName",
					NodeResolver.SubElementType.ATTRIBUT, null, parentElement);

			String userName = DynamicValueValidator.getElementAttribute(basicAuthenticationElement,
					"userName");
			if (userName == null) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, //
						InvalidConfigurationInfo.Severity.ERROR, //
						Messages.getString("RestServiceExtensionValidator.userName.is.empty"), //
						nameAttributeNode, "userName", true));
				return;
			} else {
				// The user name and password are stored as literal strings taken straight from the
				// attributes, not routed through validateMomsOrRuntimeParameter.
				basicAuthentication.setUserName(userName);
			}

			Node passwordAttributeNode = nodeResolver.resolveElement(basicAuthenticationElement,
					"userPassword", NodeResolver.SubElementType.ATTRIBUT, null, parentElement);

			String password = DynamicValueValidator.getElementAttribute(basicAuthenticationElement,
					"userPassword");
			if (password == null) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, //
						InvalidConfigurationInfo.Severity.ERROR, //
						Messages.getString("RestServiceExtensionValidator.password.is.empty"), //
						passwordAttributeNode, "userPassword", true));
				return;
			} else {
				basicAuthentication.setPassword(password);
			}
		}

		/*
		 * Now validate bearer token
		 */
		NodeList bearerTokenNodeList = parentElement.getElementsByTagName(XML_ELEMENT_BEARER_TOKEN);
		Element bearerTokenElement = (Element) bearerTokenNodeList.item(0);
		if (bearerTokenElement != null) {
			BearerToken bearerToken = new BearerToken();
			restServiceExtensionConfiguration.setBearerToken(bearerToken);
			// Adapts the shared parameter check to this element: the accepted value ends up as the
			// token parameter of the BearerToken object stored above.
			var bearerTokenParameterHandler = new ConfigurationParameterHandler() {
				@Override
				void handleConfigParameter(ConfigurationParameter configParameter) {
					bearerToken.setTokenParameter(configParameter);
				}
			};

			// parameterName and parameterType are required here, since isOptional is false, and
			// the value is registered as read access.
			validateMomsOrRuntimeParameter(bearerTokenElement, nodeResolver, parentElement,
					invalidConfigurationInfos, parentInfo, parameterValidator, "parameterName", "parameterType",
					false, ParameterAcessMode.READ, bearerTokenParameterHandler);
		}
	}

	/**
	 * Builds one RequestBodyMultiPart for each MultiPart element below the root, in document
	 * order. Each part gets a required name, optional file name, content type and charset values,
	 * a required body content value, a urlEncode flag and optional plain and disposition header
	 * lists.
	 */
	private void validateRequestBodyMultiPartElements(NodeResolver nodeResolver, Element parentElement,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos, String parentInfo,
			ParameterValidator parameterValidator) {
		NodeList multiPartNodeList = parentElement.getElementsByTagName(XML_ELEMENT_MULTI_PART);
		if (multiPartNodeList == null) {
			return;
		}
		List<RequestBodyMultiPart> multiParts = new ArrayList<>();
		// The list is stored before the loop, so the model holds an empty list rather than none
		// when no MultiPart element exists; checkBodyMatchesMethod calls isEmpty on it.
		restServiceExtensionConfiguration.setRequestBodyMultiParts(multiParts);

		for (int i = 0; i < multiPartNodeList.getLength(); i++) {
			Element multiPartElement = (Element) multiPartNodeList.item(i);
			RequestBodyMultiPart multiPart = new RequestBodyMultiPart();
			// The part is added to the list before its attributes are checked, so even a part with
			// errors appears in the model.
			multiParts.add(multiPart);
			Node nameAttributeNode = nodeResolver.resolveElement(multiPartElement, XML_ATTR_NAME,
					NodeResolver.SubElementType.ATTRIBUT, null, parentElement);

			String multipartName = DynamicValueValidator.getElementAttribute(multiPartElement,
					XML_ATTR_NAME);
			if (multipartName == null) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, //
						InvalidConfigurationInfo.Severity.ERROR, //
						Messages.getString("RestServiceExtensionValidator.name.is.empty"), //
						nameAttributeNode, XML_ATTR_NAME, true));
				return;
			} else {
				multiPart.setName(multipartName);
			}

			var fileNameParameterHandler = new ConfigurationParameterHandler() {
				@Override
				void handleConfigParameter(ConfigurationParameter configParameter) {
					multiPart.setFileNameParameter(configParameter);
				}
			};

			// The file name value is optional: when both of its attributes are missing, nothing is
			// reported and the part keeps no file name parameter.
			validateMomsOrRuntimeParameter(multiPartElement, nodeResolver, parentElement,
					invalidConfigurationInfos, parentInfo, parameterValidator, "fileNameParameterName",
					"fileNameParameterType", true, ParameterAcessMode.READ, fileNameParameterHandler);

			var contentTypeParameterHandler = new ConfigurationParameterHandler() {
				@Override
				void handleConfigParameter(ConfigurationParameter configParameter) {
					multiPart.setContentTypeParameter(configParameter);
				}
			};

			validateMomsOrRuntimeParameter(multiPartElement, nodeResolver, parentElement,
					invalidConfigurationInfos, parentInfo, parameterValidator, "contentTypeParameterName",
					"contentTypeParameterType", true, ParameterAcessMode.READ, contentTypeParameterHandler);

			var bodyContentParameterHandler = new ConfigurationParameterHandler() {
				@Override
				void handleConfigParameter(ConfigurationParameter configParameter) {
					multiPart.setBodyContentParameter(configParameter);
				}
			};

			// Only the body content is required for a part; its missing name or type attributes
			// are reported as errors.
			validateMomsOrRuntimeParameter(multiPartElement, nodeResolver, parentElement,
					invalidConfigurationInfos, parentInfo, parameterValidator, "bodyContentParameterName",
					"bodyContentParameterType", false, ParameterAcessMode.READ, bodyContentParameterHandler);

			var charsetParameterHandler = new ConfigurationParameterHandler() {
				@Override
				void handleConfigParameter(ConfigurationParameter configParameter) {
					multiPart.setCharSetParameter(configParameter);
				}
			};

			validateMomsOrRuntimeParameter(multiPartElement, nodeResolver, parentElement,
					invalidConfigurationInfos, parentInfo, parameterValidator, "charsetParameterName",
					"charsetParameterType", true, ParameterAcessMode.READ, charsetParameterHandler);

			// Defaults to false when the attribute is absent; Boolean.parseBoolean ignores case,
			// so "TRUE" enables encoding while "yes" or "1" leave it off.
			String urlEncodingAttribute = DynamicValueValidator.getElementAttribute(multiPartElement,
					XML_ATTR_URL_ENCODE);
			multiPart
					.setUrlEncode(urlEncodingAttribute != null ? Boolean.parseBoolean(urlEncodingAttribute)
							: false);

			// Only the first MultipartHeaders element is used. Its ComputedHeader children are
			// validated with that container as the parent element, which is what lets
			// validateMomsOrRuntimeParameter accept COMPUTED values for them.
			NodeList headersElement = multiPartElement.getElementsByTagName(XML_ELEMENT_MULTI_PART_HEADERS);
			if (headersElement.getLength() > 0) {
				List<HeaderParameter> headers = validateHeaderElement(XML_ELEMENT_COMPUTED_HEADERS,
						nodeResolver, (Element) headersElement.item(0), invalidConfigurationInfos, parentInfo,
						parameterValidator);
				multiPart.setHeaderParameters(headers);
			}

			// Same rule for the content disposition headers: only the first DispositionHeaders
			// element inside the part counts, and COMPUTED values are allowed in it.
			NodeList disopositionHeadersElement = multiPartElement
					.getElementsByTagName(XML_ELEMENT_MULTI_PART_DISPOSITION_HEADERS);
			if (disopositionHeadersElement.getLength() > 0) {
				List<HeaderParameter> disopositionHeaders = validateHeaderElement(XML_ELEMENT_COMPUTED_HEADERS,
						nodeResolver, (Element) disopositionHeadersElement.item(0), invalidConfigurationInfos,
						parentInfo, parameterValidator);
				multiPart.setContentDispositionParameters(disopositionHeaders);
			}

		}

	}

	/**
	 * Validates the first URLConfiguration element and then the QueryParameter and PathParameter
	 * elements, storing the server URL type and value, the path and both parameter maps in the
	 * model. Server URL, path and parameter checks run independently, so one failure does not stop
	 * the others.
	 */
	private void validateUrlElement(NodeResolver nodeResolver, Element parentElement,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos, String parentInfo,
			ParameterValidator parameterValidator) {
		NodeList urlNodeList = parentElement.getElementsByTagName(XML_ELEMENT_URL_CONFIGURATION);
		// Without a URLConfiguration element the whole URL step, including query and path
		// parameters, is skipped after a single error.
		if (urlNodeList.getLength() == 0) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
					InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("RestServiceExtensionValidator.url.is.missing"), nodeResolver
							.resolveElement(parentElement, null, parentElement), XML_ELEMENT_URL_CONFIGURATION,
					false));
			return;
		}

		/*
		 * First validate server url type and value
		 */
		Element urlParentElement = (Element) urlNodeList.item(0);
		String serverUrlTypeName = DynamicValueValidator.getElementAttribute(urlParentElement,
				XML_ATTR_SERVER_URL_TYPE);
		if (serverUrlTypeName != null) {
			// Only CONSTANT and RUNTIME are allowed for the server URL; any other or unrecognised
			// type name is reported and no server URL type is stored.
			ParameterType serverUrlType = ParameterType.valueOfConf(serverUrlTypeName);
			if (serverUrlType == ParameterType.CONSTANT || serverUrlType == ParameterType.RUNTIME) {
				restServiceExtensionConfiguration.setServerUrlType(serverUrlType);
			} else {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
						InvalidConfigurationInfo.Severity.ERROR,
						Messages.format("RestServiceExtensionValidator.urlType.is.invalid",
								serverUrlTypeName),
						nodeResolver.resolveElement(urlParentElement, XML_ATTR_SERVER_URL_TYPE, parentElement),
						XML_ATTR_SERVER_URL_TYPE, true));
			}
		} else {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
					InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("RestServiceExtensionValidator.urlType.is.empty"),
					nodeResolver.resolveElement(urlParentElement, XML_ATTR_SERVER_URL_TYPE, parentElement),
					XML_ATTR_SERVER_URL_TYPE, true));
		}

		String serverUrlValue = DynamicValueValidator.getElementAttribute(urlParentElement,
				XML_ATTR_SERVER_URL_VALUE);
		// An empty attribute counts as missing; a non-empty value is stored even when its type was
		// rejected above.
		if (serverUrlValue == null || serverUrlValue.isEmpty()) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
					InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("RestServiceExtensionValidator.urlValue.is.empty"),
					nodeResolver.resolveElement(urlParentElement, XML_ATTR_SERVER_URL_VALUE, parentElement),
					XML_ATTR_SERVER_URL_VALUE, true));
		} else {
			restServiceExtensionConfiguration.setServerUrlValue(serverUrlValue);
			// The follow-up check depends on the type stored above. With RUNTIME the value names a
			// runtime parameter that the event must supply; with CONSTANT it must be a full URL;
			// with an invalid type neither check runs.
			if (restServiceExtensionConfiguration.getServerUrlType() == ParameterType.RUNTIME) {
				addRequestedParameterName(serverUrlValue, getEventsToCall()[0]);
			} else if (restServiceExtensionConfiguration.getServerUrlType() == ParameterType.CONSTANT) {
				if (!hasProtocol(serverUrlValue)) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
							InvalidConfigurationInfo.Severity.ERROR,
							Messages.format("RestServiceExtensionValidator.urlValue.invalidProtocol",
									serverUrlValue),
							nodeResolver.resolveElement(urlParentElement, XML_ATTR_SERVER_URL_VALUE,
									parentElement),
							XML_ATTR_SERVER_URL_VALUE, true));
				}
			}
		}

		/*
		 * Second validate path
		 */
		Set<String> urlPathParameters;
		String path = DynamicValueValidator.getElementAttribute(urlParentElement, XML_ATTR_PATH);
		// A null urlPathParameters later switches off both the path-name membership check and the
		// filling of default path parameters.
		if (path == null || path.isEmpty()) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
					InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("RestServiceExtensionValidator.path.is.empty"),
					nodeResolver.resolveElement(urlParentElement, XML_ATTR_PATH, parentElement), XML_ATTR_PATH,
					true));
			urlPathParameters = null;
		} else {
			restServiceExtensionConfiguration.setUrlPath(path);
			// The names returned here are the parameters the path itself declares; PathParameter
			// elements are checked against them, and any left unconfigured get defaults.
			urlPathParameters = PathParameterUtil.getPathParametersFromPath(path);
		}

		/*
		 * validate query variables
		 */
		NodeList queryVariableNodeList = parentElement.getElementsByTagName(XML_ELEMENT_QUERY_PARAMETER);
		// QueryParameter elements are searched from the extension root, not only inside
		// URLConfiguration, and a null definedParameters means query names are not checked against
		// anything.
		HashMap<String, URLParameter> queryParameters = validateUrlParameterNodeList(queryVariableNodeList,
				nodeResolver, parentElement, invalidConfigurationInfos, parentInfo, parameterValidator,
				null);
		restServiceExtensionConfiguration.setQueryParameters(queryParameters);

		/*
		 * Finally validate path variables
		 */
		NodeList pathVariableNodeList = parentElement.getElementsByTagName(XML_ELEMENT_PATH_PARAMETER);
		// Each PathParameter name must appear among the names found in the path, unless the path
		// was missing.
		HashMap<String, URLParameter> pathParameters = validateUrlParameterNodeList(pathVariableNodeList,
				nodeResolver, parentElement, invalidConfigurationInfos, parentInfo, parameterValidator,
				urlPathParameters);
		restServiceExtensionConfiguration.setPathParameters(pathParameters);

		// Runs after the explicit path parameters are stored, so only names without a
		// PathParameter element receive a default.
		addMissingParametersAsDefault(urlPathParameters, pathParameters);
	}

	public static boolean hasProtocol(String url) {
		return url.startsWith("http://") || url.startsWith("https://");
	}

	/**
	 * For every name the path declares but no PathParameter element configured, adds a
	 * URLParameter built from the name alone and registers the same name as a runtime parameter
	 * requested by the event. For example, if the path yields {id, type} and only id has an
	 * element, type is added and requested. Does nothing when the path was missing.
	 */
	private void addMissingParametersAsDefault(Set<String> urlPathParameters,
			HashMap<String, URLParameter> pathParameters) {
		if (urlPathParameters == null) {
			return;
		}
		for (String urlParameterName : urlPathParameters) {
			if (!pathParameters.containsKey(urlParameterName)) {
				pathParameters.put(urlParameterName, new URLParameter(urlParameterName));
				addRequestedParameterName(urlParameterName, getEventsToCall()[0]);
			}
		}
	}

	/**
	 * Always stores a Response object, even when there is no Response element. The HTTP status
	 * value is required, the body content value is optional, and both are registered as write
	 * access because the call's result is stored into them.
	 */
	private void validateResponseElement(NodeResolver nodeResolver, Element parentElement,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos, String parentInfo,
			ParameterValidator parameterValidator) {
		Node responseBodyNode = parentElement.getElementsByTagName(XML_ELEMENT_RESPONSE).item(0);
		Response response = new Response();
		restServiceExtensionConfiguration.setResponse(response);

		var httpStatusparameterHandler = new ConfigurationParameterHandler() {
			@Override
			void handleConfigParameter(ConfigurationParameter configParameter) {
				response.setHttpStatusParameter(configParameter);
			}
		};

		validateMomsOrRuntimeParameter((Element) responseBodyNode, nodeResolver, parentElement,
				invalidConfigurationInfos, parentInfo, parameterValidator, "httpStatusParameterName",
				"httpStatusParameterType", false, ParameterAcessMode.WRITE, httpStatusparameterHandler);

		var bodyContentParameterHandler = new ConfigurationParameterHandler() {
			@Override
			void handleConfigParameter(ConfigurationParameter configParameter) {
				response.setBodyContentParameter(configParameter);
			}
		};

		validateMomsOrRuntimeParameter((Element) responseBodyNode, nodeResolver, parentElement,
				invalidConfigurationInfos, parentInfo, parameterValidator, "bodyContentParameterName",
				"bodyContentParameterType", true, ParameterAcessMode.WRITE, bodyContentParameterHandler);

		// The expected status ranges default to 2xx when the expectedValues attribute is absent.
		List<HTTPResponseCodeRangeMatcher> ranges = validetExpectedValues((Element) responseBodyNode,
				nodeResolver, invalidConfigurationInfos, parentInfo);
		response.setExpectedRanges(ranges);
	}

	/**
	 * Turns the comma-separated expectedValues attribute into status code matchers, where a
	 * response presumably counts as expected if any matcher accepts it. Each entry is "*", a
	 * single code or an inclusive "min-max" range. For example, "201,300-399,*" gives code == 201,
	 * 300 <= code <= 399 and a matcher that accepts every code. An entry that does not fit is
	 * reported and skipped, while the other entries are kept.
	 */
	private List<HTTPResponseCodeRangeMatcher> validetExpectedValues(Element responseBodyNode,
			NodeResolver nodeResolver, Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
			String parentInfo) {
		String expectedValues = DynamicValueValidator.getElementAttribute(responseBodyNode,
				XML_EXPECTED_VALUES);
		if (expectedValues == null) {
			// Absent attribute: only codes 200 through 299 are expected.
			return Arrays.asList(code -> 200 <= code && code < 300);
		}
		List<HTTPResponseCodeRangeMatcher> ranges = new LinkedList<>();

		// String.split drops trailing empty strings, so "200," yields just "200", but an empty
		// middle entry as in "200,,300", or an empty attribute, yields "" and is reported as an
		// invalid range.
		for (String range : expectedValues.split(",")) {
			if ("*".equals(range)) {
				ranges.add(code -> true);
			} else if (range.matches("\\d+(-\\d+)?")) {
				String[] values = range.split("-");
				int minValue = Integer.parseInt(values[0]);
				if (values.length == 1) {
					// A single code matches only itself, for example "204" matches 204 alone.
					ranges.add(code -> code == minValue);
				} else {
					int maxValue = Integer.parseInt(values[1]);
					ranges.add(code -> minValue <= code && code <= maxValue);
				}
			} else {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
						InvalidConfigurationInfo.Severity.ERROR,
						Messages.format("RestServiceExtensionValidator.responseCode.invalidRange", range),
						responseBodyNode, XML_EXPECTED_VALUES, true));
			}
		}
		return ranges;
	}

	/**
	 * Handles the first RequestBody element below the root, if there is one. Content type and
	 * charset values are optional, body content is required, all are read access, and the
	 * urlEncode flag defaults to false.
	 */
	private void validateRequestBodyElement(NodeResolver nodeResolver, Element parentElement,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos, String parentInfo,
			ParameterValidator parameterValidator) {

		Node requestBodyNode = parentElement.getElementsByTagName(XML_ELEMENT_REQUEST).item(0);
		// No RequestBody element means no body object is stored, which checkBodyMatchesMethod
		// treats as "no body" unless multipart elements exist.
		if (requestBodyNode == null) {
			return;
		}

		RequestBody requestBody = new RequestBody();
		restServiceExtensionConfiguration.setRequestBody(requestBody);

		var contentTypeParameterHandler = new ConfigurationParameterHandler() {
			@Override
			void handleConfigParameter(ConfigurationParameter configParameter) {
				requestBody.setContentTypeParameter(configParameter);
			}
		};
		validateMomsOrRuntimeParameter((Element) requestBodyNode, nodeResolver, parentElement,
				invalidConfigurationInfos, parentInfo, parameterValidator, "contentTypeParameterName",
				"contentTypeParameterType", true, ParameterAcessMode.READ, contentTypeParameterHandler);

		var charsetParameterHandler = new ConfigurationParameterHandler() {
			@Override
			void handleConfigParameter(ConfigurationParameter configParameter) {
				requestBody.setCharSetParameter(configParameter);
			}
		};
		validateMomsOrRuntimeParameter((Element) requestBodyNode, nodeResolver, parentElement,
				invalidConfigurationInfos, parentInfo, parameterValidator, "charsetParameterName",
				"charsetParameterType", true, ParameterAcessMode.READ, charsetParameterHandler);

		var bodyContentParameterHandler = new ConfigurationParameterHandler() {
			@Override
			void handleConfigParameter(ConfigurationParameter configParameter) {
				requestBody.setBodyContentParameter(configParameter);
			}
		};
		validateMomsOrRuntimeParameter((Element) requestBodyNode, nodeResolver, parentElement,
				invalidConfigurationInfos, parentInfo, parameterValidator, "bodyContentParameterName",
				"bodyContentParameterType", false, ParameterAcessMode.READ, bodyContentParameterHandler);

		String urlEncodingAttribute = DynamicValueValidator.getElementAttribute((Element) requestBodyNode,
				XML_ATTR_URL_ENCODE);
		// Same flag rule as for multipart: absent means false, and parseBoolean ignores case.
		requestBody.setUrlEncode(urlEncodingAttribute != null ? Boolean.parseBoolean(urlEncodingAttribute)
				: false);
	}

	/**
	 * Builds one HeaderParameter for each element named headerElementName below parentElement, in
	 * document order, from its headerName and its parameterName and parameterType attributes.
	 * Called with Header on the root and with ComputedHeader on the multipart header containers;
	 * the container passed as parentElement decides whether COMPUTED values are accepted.
	 */
	private List<HeaderParameter> validateHeaderElement(String headerElementName, NodeResolver nodeResolver,
			Element parentElement, Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
			String parentInfo, ParameterValidator parameterValidator) {
		NodeList headerNodeList = parentElement.getElementsByTagName(headerElementName);
		List<HeaderParameter> headerParameters = new ArrayList<>();

		for (int i = 0; i < headerNodeList.getLength(); i++) {
			Element headerItemElement = (Element) headerNodeList.item(i);
			Node headerNameNode = nodeResolver.resolveElement(headerItemElement, XML_ATTR_HEADER_NAME,
					NodeResolver.SubElementType.ATTRIBUT, null, parentElement);
			String headerName = DynamicValueValidator.getElementAttribute(headerItemElement,
					XML_ATTR_HEADER_NAME);
			// A missing header name is reported, but the parameter attributes are still validated
			// below, so their errors and parameter registrations still happen even though no
			// header is added.
			if (headerName == null) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
						InvalidConfigurationInfo.Severity.ERROR,
						Messages.getString("RestServiceExtensionValidator.headerName.is.null"),
						headerNameNode, XML_ATTR_HEADER_NAME, true));
			}
			// TODO null handling for header values ??

			IParameterHandler parameterHandler = new IParameterHandler() {

				@Override
				public void handleParameter(String parameterName, ParameterType parameterType,
						boolean persistResource) {
					// Only headers with a name reach the list; the persistResource flag passed in
					// is not used for headers.
					if (headerName != null) {
						headerParameters
								.add(new HeaderParameter(parameterType, parameterName, headerName));
					}
				}

			};
			// TODO first validate name ans type attributes and then if or how to process
			// empty
			// parameter values
			validateMomsOrRuntimeParameter(headerItemElement, nodeResolver, parentElement,
					invalidConfigurationInfos, parentInfo, parameterValidator, XML_ATTR_PARAMETER_NAME,
					XML_ATTR_PARAMETER_TYPE, false, ParameterAcessMode.READ, parameterHandler);

		}

		// May be empty; header elements whose value failed validation are left out.
		return headerParameters;
	}

	/**
	 * Builds a map from URL parameter name to URLParameter for the given QueryParameter or
	 * PathParameter elements. When definedParameters is not null, every name must be in it.
	 * urlEncode defaults to true here and nullHandling defaults to ERROR. The value source comes
	 * from the sourceParameterName and sourceParameterType attributes.
	 */
	private HashMap<String, URLParameter> validateUrlParameterNodeList(NodeList variableNodeList,
			NodeResolver nodeResolver, Element parentElement,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos, String parentInfo,
			ParameterValidator parameterValidator, Set<String> definedParameters) {
		HashMap<String, URLParameter> urlParameters = new HashMap<>();

		for (int i = 0; i < variableNodeList.getLength(); i++) {
			Element variableElement = (Element) variableNodeList.item(i);
			Node variableNode = nodeResolver.resolveElement(variableElement, XML_ATTR_URL_PARAMETER_NAME,
					NodeResolver.SubElementType.ATTRIBUT, null, parentElement);
			String urlParameterName = DynamicValueValidator.getElementAttribute(variableElement,
					XML_ATTR_URL_PARAMETER_NAME);
			String urlEncodingAttribute = DynamicValueValidator.getElementAttribute(variableElement,
					XML_ATTR_URL_ENCODE);
			String nullHandlingName = DynamicValueValidator.getElementAttribute(variableElement,
					XML_ATTR_QUERY_PARAM_NULL_HANDLING);
			// Unlike request bodies and multipart, URL parameters are encoded unless urlEncode is
			// present and parses as false.
			boolean shouldApplyUrlEncoding = urlEncodingAttribute != null
					? Boolean.parseBoolean(urlEncodingAttribute)
					: true;
			if (urlParameterName == null) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
						InvalidConfigurationInfo.Severity.ERROR,
						Messages.format("RestServiceExtensionValidator.variableName.is.null"), variableNode,
						XML_ATTR_URL_PARAMETER_NAME, true));
			} else if (definedParameters != null && !definedParameters.contains(urlParameterName)) {
				// Path variable name not appearing in the defined path
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
						InvalidConfigurationInfo.Severity.ERROR,
						Messages.format("RestServiceExtensionValidator.parameter.not.appearing",
								urlParameterName),
						variableNode, XML_ATTR_URL_PARAMETER_NAME, true));
			}

			QueryParameterNullHandling nullHandling = null;
			if (nullHandlingName == null) {
				// No nullHandling attribute selects the ERROR handling; a value must match a
				// QueryParameterNullHandling constant exactly, case included.
				nullHandling = QueryParameterNullHandling.ERROR;
			}
			else {
				try {
					nullHandling = QueryParameterNullHandling.valueOf(nullHandlingName);
				}
				catch(IllegalArgumentException e) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
							InvalidConfigurationInfo.Severity.ERROR,
							Messages.format("RestServiceExtensionValidator.parameter.invalidNullHandling"), variableNode,
							XML_ATTR_QUERY_PARAM_NULL_HANDLING, true));
				}
			}

			// The anonymous handler can only capture effectively final locals, and nullHandling is
			// assigned on more than one branch, so it is copied into a final variable first.
			QueryParameterNullHandling nullHandlingCopy = nullHandling;
			IParameterHandler parameterHandler = new IParameterHandler() {
				@Override
				public void handleParameter(String parameterName, ParameterType parameterType,
						boolean persistResource) {
					if (urlParameterName != null) {
						// The map is keyed by the URL parameter name, so a second element with the
						// same name replaces the first one.
						urlParameters.put(urlParameterName,
								new URLParameter(parameterType, parameterName, shouldApplyUrlEncoding, nullHandlingCopy));
					}
				}
				
			};

			// TODO first validate name and type attributes and then if or how to process
			// empty
			// parameter values
			validateMomsOrRuntimeParameter(variableElement, nodeResolver, parentElement,
					invalidConfigurationInfos, parentInfo, parameterValidator, XML_ATTR_SOURCE_PARAMETER_NAME,
					XML_ATTR_SOURCE_PARAMETER_TYPE, false, ParameterAcessMode.READ, parameterHandler);
		}

		return urlParameters;
	}

	/**
	 * Shared check for one value described by a name attribute and a type attribute on an element.
	 * It reports a missing or invalid type and a missing name, with a message chosen by the type.
	 * For OMS, RUNTIME and RESOURCE it registers the access for the configured event, read or
	 * write according to accessMode; COMPUTED is allowed only inside the multipart header
	 * containers. Each accepted value is passed to parameterHandler together with the
	 * store-resource-persistent flag.
	 */
	private void validateMomsOrRuntimeParameter(Element element, NodeResolver nodeResolver,
			Element parentElement, Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
			String parentInfo, ParameterValidator parameterValidator, String parameterNameAtrribute,
			String parameterTypeAttribute, boolean isOptional, ParameterAcessMode accessMode,
			IParameterHandler parameterHandler) {

		String parameterTypeName = DynamicValueValidator.getElementAttribute(element, parameterTypeAttribute);

		String parameterName = DynamicValueValidator.getElementAttribute(element, parameterNameAtrribute);

		String storeResourcePersistent = DynamicValueValidator.getElementAttribute(element,
				"store-resource-persistent");
		// Boolean.valueOf returns true only for "true" in any case, so a missing attribute means
		// the resource is not persisted.
		boolean persistResource = Boolean.valueOf(storeResourcePersistent);

		// An optional value with both attributes absent is simply not configured; no error is
		// raised and the handler is not called.
		if (parameterTypeName == null && parameterName == null && isOptional) {
			return;
		}
		// Both attribute nodes are resolved up front because any of the checks below may need them
		// to locate its error.
		Node parameterNode = nodeResolver.resolveElement(element, parameterNameAtrribute,
				NodeResolver.SubElementType.ATTRIBUT, null, parentElement);
		Node parameterTypeNode = nodeResolver.resolveElement(element, parameterTypeAttribute,
				NodeResolver.SubElementType.ATTRIBUT, null, parentElement);

		ParameterType parameterType = null;

		// An empty type attribute counts as missing; optional values reach here only when the name
		// is set, and the missing type is then not reported.
		if (parameterTypeName == null || parameterTypeName.isEmpty()) {
			if (!isOptional) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
						InvalidConfigurationInfo.Severity.ERROR,
						Messages.getString("RestServiceExtensionValidator.parameterType.is.empty"),
						parameterTypeNode, parameterTypeAttribute, true));
			}
		} else {
			parameterType = ParameterType.valueOfConf(parameterTypeName);
			// valueOfConf gives null for an unknown type name, and the null type then prevents the
			// handler from being called.
			if (parameterType == null) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
						InvalidConfigurationInfo.Severity.ERROR,
						Messages.format("RestServiceExtensionValidator.parameterType.is.invalid",
								parameterTypeName),
						parameterTypeNode, parameterTypeAttribute, true));
			}
		}

		// The message names what the value should have been for the parsed type, for example a
		// missing constant value for CONSTANT or a missing runtime parameter name for RUNTIME; an
		// unknown type falls back to the generic parameter-name message.
		if (parameterName == null || parameterName.isEmpty()) {
			String message;
			if (parameterType == null) {
				message = Messages.format("RestServiceExtensionValidator.parameterName.is.null");
			} else {
				switch (parameterType) {
				case CONSTANT:
					message = Messages.format("RestServiceExtensionValidator.constantValue.is.null");
					break;
				case OMS:
					message = Messages.format("RestServiceExtensionValidator.parameterName.is.null");
					break;
				case RESOURCE:
					message = Messages.format("RestServiceExtensionValidator.resource.is.null");
					break;
				case RUNTIME:
					message = Messages.format("RestServiceExtensionValidator.runtimeParameterName.is.null");
					break;
				default:
					message = Messages.format("RestServiceExtensionValidator.parameterName.is.null");
				}
			}
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
					InvalidConfigurationInfo.Severity.ERROR, message, parameterNode, parameterNameAtrribute,
					true));
		}

		if (parameterType != null && parameterName != null) {
			// An OMS value must name a parameter known to parameterValidator whose type is
			// "Character", compared ignoring case; only then is it registered and handed on.
			if (parameterType == ParameterType.OMS) {
				Parameter parameter = parameterValidator.getParameter(parameterName);
				if (parameter == null) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
							InvalidConfigurationInfo.Severity.ERROR,
							Messages.format("RestServiceExtensionValidator.parameter.not.exist", parameterName),
							parameterNode, parameterNameAtrribute, true));
				} else if (!parameter.getType().equalsIgnoreCase("Character")) {
					// only string parameters are supported
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
							InvalidConfigurationInfo.Severity.ERROR,
							Messages.format("RestServiceExtensionValidator.parameter.nostring", parameterName),
							parameterNode, parameterNameAtrribute, true));
				} else {
					// Read access registers the parameter for selection, and write access
					// registers it for update by the configured event.
					switch (accessMode) {
					case READ:
						addMomsParameterToSelect(parameter.getName());
						break;
					case WRITE:
						addMomsParameterToUpdate(parameter.getName(), getEventsToCall()[0]);
						break;
					}
					parameterHandler.handleParameter(parameterName, ParameterType.OMS, persistResource);
				}

			}
			// Runtime parameters need no existence check: reading records the name as requested by
			// the event, and writing records it as stored by the event.
			if (parameterType == ParameterType.RUNTIME) {
				switch (accessMode) {
				case READ:
					addRequestedParameterName(parameterName, getEventsToCall()[0]);
					break;
				case WRITE:
					addStoredParameterName(parameterName, getEventsToCall()[0]);
					break;
				}
				parameterHandler.handleParameter(parameterName, ParameterType.RUNTIME, persistResource);
			}
			// Constants are passed on as they are, with nothing registered.
			if (parameterType == ParameterType.CONSTANT) {
				parameterHandler.handleParameter(parameterName, ParameterType.CONSTANT, persistResource);
			}

			// Reading records the name as a resource the event requests, and writing records it as
			// a transient put resource of the event.
			if (parameterType == ParameterType.RESOURCE) {
				switch (accessMode) {
				case READ:
					addNameOfRequestedResources(parameterName, getEventsToCall()[0]);
					break;
				case WRITE:
					addNameOfTransientPutResources(parameterName, getEventsToCall()[0]);
					break;
				}
				parameterHandler.handleParameter(parameterName, ParameterType.RESOURCE, persistResource);
			}

			if (parameterType == ParameterType.COMPUTED) {
				// parentElement is the extension root for most calls and the MultipartHeaders or
				// DispositionHeaders container only for computed multipart headers, so this tag
				// check limits COMPUTED to those headers.
				if (!XML_ELEMENT_MULTI_PART_DISPOSITION_HEADERS.equalsIgnoreCase(parentElement.getTagName())
						&& !XML_ELEMENT_MULTI_PART_HEADERS.equals(parentElement.getTagName())) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
							InvalidConfigurationInfo.Severity.ERROR,
							Messages.format("RestServiceExtensionValidator.compute.unsupported", parameterName),
							parameterNode, parameterNameAtrribute, true));
				} else {
					// For a computed value the name attribute holds a function name, which
					// valueOfConf must recognise.
					if (ParameterComputeFunctions.valueOfConf(parameterName) == null) {
						invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
								InvalidConfigurationInfo.Severity.ERROR,
								Messages.format("RestServiceExtensionValidator.multipart.compute.invalid",
										parameterName),
								parameterNode, parameterNameAtrribute, true));
					} else {
						parameterHandler.handleParameter(parameterName, ParameterType.COMPUTED, persistResource);
					}
				}
			}

		}
	}

	/**
	 * Always a one-element array holding the event code parsed by validateRootElement; parameter
	 * registrations index it with [0].
	 */
	@Override
	public int[] getEventsToCall() {
		return new int[] { restServiceExtensionConfiguration.getEventToCall() };
	}

	/**
	 * A one-element list with the model's group name, which validateRootElement sets only for
	 * event codes 7 and 8.
	 */
	public Collection<String> getGroupNames() {
		return Arrays.asList(restServiceExtensionConfiguration.getGroupName());
	}

	/**
	 * Resource names by scope, as computed by validateResourceScopes; an empty map when no
	 * response value was a resource or runtime parameter.
	 */
	public Map<ResourceScope, Set<String>> getScopesOfResources() {
		if (resourceScopeExtensionConfiguration != null) {
			return resourceScopeExtensionConfiguration.getScopesResourceNames();
		} else {
			return Collections.EMPTY_MAP;
		}
	}

	/**
	 * Runtime parameter names by scope, with the same empty-map fallback as getScopesOfResources.
	 */
	public Map<ResourceScope, Set<String>> getScopesOfRuntimeParameters() {
		if (resourceScopeExtensionConfiguration != null) {
			return resourceScopeExtensionConfiguration.getScopesRuntimeParameterNames();
		} else {
			return Collections.EMPTY_MAP;
		}
	}

	/**
	 * May return null when validateResourceScopes built no scope configuration.
	 */
	public ResourceScopeExtensionConfiguration getResourceScopeExtensionConfiguration() {
		return resourceScopeExtensionConfiguration;
	}
}
