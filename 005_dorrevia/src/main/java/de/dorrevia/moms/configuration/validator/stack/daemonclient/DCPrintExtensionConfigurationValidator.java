/*
 * Reads a print extension's XML element and fills a DCPrintExtensionConfiguration, recording each
 * problem as an InvalidConfigurationInfo in a caller's collection. validateConfiguration copies
 * its arguments into fields and then runs private steps in a fixed order: the subscriber id, the
 * print attributes, the optional credentials, the names of requested and stored parameters, and
 * finally the resource scopes of those stored parameters. Later steps read what earlier steps put
 * into the shared configuration object, so the steps must keep this order. configure runs the same
 * validation with a fresh error list and throws a ConfigurationException when that list holds an
 * error.
 */
package de.dorrevia.moms.configuration.validator.stack.daemonclient;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.api.stack.AbstractStackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.extension.stack.DynamicTypedParameter;
import de.dorrevia.moms.configuration.extension.stack.ParameterType;
import de.dorrevia.moms.configuration.extension.stack.daemonclient.DCPrintExtensionConfiguration;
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
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

/**
 * Each run overwrites the per-call fields. The configuration object and mParentInfo survive
 * between runs, so values from one run can remain after the next.
 */
public class DCPrintExtensionConfigurationValidator extends AbstractStackExtensionConfigurationValidator {
	/**
	 * Collection to add errors to found during configuration validation.
	 */
	private Collection<InvalidConfigurationInfo> mInvalidConfigurationInfos;
	
	/**
	 * Extension configuration filled during validation.
	 */
	protected DCPrintExtensionConfiguration mDCPrintExtensionConfiguration = new DCPrintExtensionConfiguration();
	
	/**
	 * Resource scoped extension configuration to retrieve the scopes of the stored parameters
	 */
	private ResourceScopeExtensionConfiguration resourceScopeExtensionConfiguration;
	
	/**
	 * NodeResolver to find nodes of errors
	 */
	private NodeResolver mNodeResolver;
	
	/**
	 * Parameter validator to validate dynamically typed parameters
	 */
	private ParameterValidator mParameterValidator;
	
	/**
	 * Info about the extension informing the user about the context of error messages
	 */
	private String mParentInfo;
	
	/**
	 * Root element to get attributes from
	 */
	private Element mRootElement;
	
	/**
	 * Stack containing the extension to get the configured scope of a stored parameter
	 */
	private Stack mStack;
	
	/**
	 * Message keys are built from this prefix, the attribute name and the error type, for example
	 * "DCPrintExtensionValidator.subscriberId." followed by type.toString().
	 */
	public final static String MSG_PREFIX__VALIDATOR_NAME = "DCPrintExtensionValidator.";
	
	/**
	 * These three names are registered as stored parameters of the called event, and each one gets
	 * its resource scope checked.
	 */
	public final static String PARAMETER__PRINTER_NAME = "PRINTER_NAME";
	public final static String PARAMETER__PRINTER_TYPE = "PRINTER_TYPE";
	public final static String PARAMETER__USER_ID = "USERID";
	
	static final String XML_ATTR_SUBSCRIBER_ID = "subscriberId";
	private static final String XML_ATTR_SUFFIX__DYNAMIC_TYPED_PARAMETER__SOURCE_TYPE = ".sourceType";
	/**
	 * The concatenation gives "subscriberId.sourceType". The descriptor pairs that name with
	 * "subscriberId", a flag and ParameterType.CONSTANT for
	 * DynamicTypedParameter.validateParameter.
	 */
	private static final DynamicTypedParameter.ParameterDesc XML_ATTR_DESC__SUBSCRIBER_ID = new DynamicTypedParameter.ParameterDesc(XML_ATTR_SUBSCRIBER_ID + XML_ATTR_SUFFIX__DYNAMIC_TYPED_PARAMETER__SOURCE_TYPE, XML_ATTR_SUBSCRIBER_ID, true, ParameterType.CONSTANT);

	static final String XML_ATTR_PRINT_DESTINATION = "printDestination";
	static final String XML_ATTR_SHOW_PRINTER_DIALOG = "showPrinterDialog";
	static final String XML_ATTR_PRINT_SUCCESS_STATE = "printSuccessState";
	static final String XML_ATTR_PRINT_ERROR_STATE = "printErrorState";
	static final String XML_ATTR_LOGIN_ID = "loginId";
	static final String XML_ATTR_PASSWORD_ENCRYPTED = "passwordEncrypted";
	
	/**
	 * Returns the validator's own instance, not a copy, so a later validation run changes what
	 * callers already hold.
	 */
	public DCPrintExtensionConfiguration getDCPrintExtensionConfiguration() {
		return mDCPrintExtensionConfiguration;
	}

	public void validateConfiguration(Element extensionConfigurationNode, NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration,
			ParameterValidator stackEventParameterValidator, PrintingParameterValidator printingParameterValidator,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack, Configuration configuration) {
		// Keeps the configuration from earlier runs and creates a new one only when the field is
		// null.
		if (mDCPrintExtensionConfiguration == null) {
			mDCPrintExtensionConfiguration = new DCPrintExtensionConfiguration();
		}
		
		// The private step methods read these fields rather than taking parameters, so the fields
		// must be set before any step runs.
		mNodeResolver = nodeResolver;
		mParameterValidator = stackEventParameterValidator;
		mInvalidConfigurationInfos = invalidConfigurationInfos;
		mStack = stack;
		
		// The parent info is set only once. configure sets it beforehand and passes a null
		// extensionConfiguration, so this branch does not run on that path.
		if (extensionConfiguration != null && mParentInfo == null) {
			mParentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionConfiguration.getName(), stack.getName());
		}
		
		// Without an element nothing can be validated. One error is recorded and the method
		// returns before mRootElement or any other configuration value is touched.
		if (extensionConfigurationNode == null) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(mParentInfo, InvalidConfigurationInfo.Severity.ERROR, Messages.getString("noConfigurationElementPassed"), nodeResolver.resolveNode(extensionConfiguration, null)));
			return;
		}
		mRootElement = extensionConfigurationNode;

		// Parsing must finish before the parameter registration below, because that code reads the
		// subscriber id and event set here.
		validateBaseProperties();
		validatePrintConfiguration();
		validateMTextCredentials();

		addNamesOfRequestedParameters();
		addNamesOfStoredParameters();

		// Runs last because it checks scopes for the stored parameter names registered just above.
		validateStoredParametersScopes();
	}

	private void validateBaseProperties() {
		// The callback turns each attribute error into an ERROR entry, with its message key built
		// from the validator prefix, the attribute name and the error type.
		DynamicTypedParameter subscriberParameter = DynamicTypedParameter.validateParameter(mRootElement, XML_ATTR_DESC__SUBSCRIBER_ID, mParameterValidator,
				(el, attr, type, args) -> registerErroneousAttribute(mInvalidConfigurationInfos, mNodeResolver, mParentInfo, el, attr, Messages.format(MSG_PREFIX__VALIDATOR_NAME + attr + "." + type.toString(), args)));
		// A null result leaves whatever subscriber id the configuration already held.
		if (subscriberParameter != null)
			mDCPrintExtensionConfiguration.setSubscriberId(subscriberParameter);
	}

	private void validatePrintConfiguration() {
		// A blank or missing destination is skipped, so any earlier value stays. Otherwise the
		// value is stored trimmed.
		String printDest = DynamicValueValidator.getElementAttribute(mRootElement, XML_ATTR_PRINT_DESTINATION);
		if (!StringUtils.isBlank(printDest)) {
			mDCPrintExtensionConfiguration.setPrintDestination(printDest.trim());
		}
		
		// Boolean.parseBoolean yields true only for "true" in any letter case. A missing attribute
		// or any other text gives false, and the flag is always written.
		boolean showDialog = Boolean.parseBoolean(DynamicValueValidator.getElementAttribute(mRootElement, XML_ATTR_SHOW_PRINTER_DIALOG));
		mDCPrintExtensionConfiguration.setShowPrinterDialog(showDialog);
		
		// Each state is optional, and a non-blank value is handed unchanged to the
		// SplitDocumentStatus constructor.
		String successState = DynamicValueValidator.getElementAttribute(mRootElement, XML_ATTR_PRINT_SUCCESS_STATE);
		if (!StringUtils.isBlank(successState)) {
			SplitDocumentStatus status = new SplitDocumentStatus(successState);
			mDCPrintExtensionConfiguration.setPrintSuccessState(status);
		}
		
		String errorState = DynamicValueValidator.getElementAttribute(mRootElement, XML_ATTR_PRINT_ERROR_STATE);
		if (!StringUtils.isBlank(errorState)) {
			SplitDocumentStatus status = new SplitDocumentStatus(errorState);
			mDCPrintExtensionConfiguration.setPrintErrorState(status);
		}
	}

	/**
	 * The credentials are optional. A blank login id skips the whole check, and a login id without
	 * a password is an error. Values are stored, trimmed, only when both are present.
	 */
	private void validateMTextCredentials() {
		String loginId = DynamicValueValidator.getElementAttribute(mRootElement, XML_ATTR_LOGIN_ID);
		String passwordEncr = DynamicValueValidator.getElementAttribute(mRootElement, XML_ATTR_PASSWORD_ENCRYPTED);
		
		if (StringUtils.isBlank(loginId)) {
			return;
		}
		
		// The error is attached to the passwordEncrypted attribute. The login id is not stored
		// either in this case.
		if (StringUtils.isBlank(passwordEncr)) {
			mInvalidConfigurationInfos.add(new InvalidConfigurationInfo(mParentInfo, InvalidConfigurationInfo.Severity.ERROR, 
					Messages.format(MSG_PREFIX__VALIDATOR_NAME + "passwordNotSet"),
					mNodeResolver.resolveElement(mRootElement, XML_ATTR_PASSWORD_ENCRYPTED), XML_ATTR_PASSWORD_ENCRYPTED, true));
			return;
		}
		mDCPrintExtensionConfiguration.setLoginId(loginId.trim());
		mDCPrintExtensionConfiguration.setPasswordEncrypted(passwordEncr.trim());
	}

	/**
	 * Only a subscriber id whose value is resolved elsewhere needs registering. Nothing happens
	 * when no id was accepted.
	 */
	private void addNamesOfRequestedParameters() {
		DynamicTypedParameter subscriberIdParameter = mDCPrintExtensionConfiguration.getSubscriberId();
		if (subscriberIdParameter == null)
			return;
		
		String parameterName = subscriberIdParameter.getName();
		// RUNTIME values are requested from the called event, and OMS values are added as
		// parameters to select. Any other type, such as CONSTANT, needs no registration.
		switch (subscriberIdParameter.getType()) {
			case RUNTIME:
					addRequestedParameterName(parameterName, mDCPrintExtensionConfiguration.EVENT_TO_CALL.getEventType());
					break;
				case OMS:
					addMomsParameterToSelect(parameterName);
					break;
				default:
			}
	}
	
	private void addNamesOfStoredParameters() {
		// All three names are registered unconditionally under the single event type this
		// extension calls.
		int event = mDCPrintExtensionConfiguration.EVENT_TO_CALL.getEventType();
		addStoredParameterName(PARAMETER__PRINTER_NAME, event);
		addStoredParameterName(PARAMETER__PRINTER_TYPE, event);
		addStoredParameterName(PARAMETER__USER_ID, event);
	}
	
	/**
	 * One scope validator serves all three checks and reports into the same error collection. Its
	 * result is kept in a field for getScopesOfRuntimeParameters.
	 */
	private void validateStoredParametersScopes() {
		StackEvent stackEvent = mDCPrintExtensionConfiguration.EVENT_TO_CALL;
		ResourceScopeExtensionConfigurationValidator parameterScopeValidator
			=  new ResourceScopeExtensionConfigurationValidator(mInvalidConfigurationInfos, mRootElement, mStack);
		parameterScopeValidator.validateResourceScopeConfiguration(
			mNodeResolver, mParentInfo, mRootElement,
			stackEvent, PARAMETER__PRINTER_NAME);
		parameterScopeValidator.validateResourceScopeConfiguration(
			mNodeResolver, mParentInfo, mRootElement,
			stackEvent, PARAMETER__PRINTER_TYPE);
		parameterScopeValidator.validateResourceScopeConfiguration(
			mNodeResolver, mParentInfo, mRootElement,
			stackEvent, PARAMETER__USER_ID);
		resourceScopeExtensionConfiguration = parameterScopeValidator.getResourceScopeExtensionConfiguration();
	}
	
	/**
	 * This static helper records an ERROR entry located at the given element's attribute, and it
	 * is also usable from outside an instance.
	 */
	public static void registerErroneousAttribute(
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos, NodeResolver nodeResolver, String parentInfo, Element element, String attributeName,
			String message) {
		InvalidConfigurationInfo invalidConfigurationInfo = new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, 
				message,
				nodeResolver.resolveElement(element, attributeName), attributeName, true);
		invalidConfigurationInfos.add(invalidConfigurationInfo);
	}

	/**
	 * Each call uses a new NodeResolver and a new error list. It passes null for the extension
	 * configuration, the printing validator and the configuration, so it relies only on the
	 * element, the stack and the parameter validator.
	 */
	public void configure(Element extensionConfigurationNode, ParameterValidator stackEventParameterValidator, Stack stack, String className) throws ConfigurationException {
		mParentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), ExtensionConfiguration.getExtensionSimpleClassName(className), stack.getName());
		validateConfiguration(extensionConfigurationNode, new NodeResolver(), null, stackEventParameterValidator, null, new ArrayList<InvalidConfigurationInfo>(), stack, null);
		// mInvalidConfigurationInfos now refers to the list created just above, so only errors
		// from this call count toward the exception.
		if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(mInvalidConfigurationInfos)) {
			throw new ConfigurationException(MessageFormat.format(Messages.getString("DCPrintExtensionValidator.throwConfigurationException"), mParentInfo, InvalidConfigurationInfo.getErrors(mInvalidConfigurationInfos)));
		}
	}

	@Override
	public int[] getEventsToCall() {
		// The extension subscribes to exactly one event, the configuration's EVENT_TO_CALL.
		return new int[]{ mDCPrintExtensionConfiguration.EVENT_TO_CALL.getEventType() };
	}
	
	/**
	 * Returns an empty map until a run has reached the scope validation, for example after a run
	 * that stopped on a missing element.
	 */
	public Map<ResourceScope, Set<String>> getScopesOfRuntimeParameters() {
		return (resourceScopeExtensionConfiguration != null ?
				resourceScopeExtensionConfiguration.getScopesRuntimeParameterNames() : Collections.emptyMap());
	}
	
}
