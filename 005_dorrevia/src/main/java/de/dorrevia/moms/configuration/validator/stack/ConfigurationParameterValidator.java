/*
 * Validates a pair of attributes on an XML element, one naming a parameter type and one naming the
 * parameter, and records each problem in a shared collection. For a complete pair, it registers
 * the parameter with the owning stack validator according to the access mode, then passes it to
 * the caller's handler. validate is the entry point: it reads both attributes, checks the type,
 * then the name, and dispatches on the type only when both are present. All constructor state is
 * final and reused across validate calls. Resource, runtime and OMS-update registrations all use
 * the first event from the owning validator's getEventsToCall.
 */
package de.dorrevia.moms.configuration.validator.stack;

import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.extension.api.stack.AbstractStackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.stack.ParameterType;
import de.dorrevia.moms.configuration.model.Parameter;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.stack.rest.IParameterHandler;
import de.dorrevia.moms.configuration.validator.stack.rest.ParameterAcessMode;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ConfigurationParameterValidator implements IConfigurationParameterValidator {
	protected final AbstractStackExtensionConfigurationValidator mValidator;
	protected final NodeResolver mNodeResolver;
	protected final ParameterValidator mParameterValidator;
	protected final ParameterAcessMode mAccessMode;
	protected final Collection<InvalidConfigurationInfo> mInvalidConfigurationInfo;
	protected final Element mParentElement;
	protected final String mParentInfo;
	
	public ConfigurationParameterValidator(AbstractStackExtensionConfigurationValidator validator, NodeResolver nodeResolver, ParameterValidator parameterValidator, ParameterAcessMode accessMode,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Element parentElement, String parentInfo) {
		this.mValidator = validator;
		this.mNodeResolver = nodeResolver;
		this.mParameterValidator = parameterValidator;
		this.mAccessMode = accessMode;
		this.mInvalidConfigurationInfo = invalidConfigurationInfos;
		this.mParentElement = parentElement;
		this.mParentInfo = parentInfo;
	}

	@Override
	public void validate(Element parentElement, String parameterNameAttributeName, String parameterTypeAttributeName, boolean typeIsOptional, IParameterHandler parameterHandler) {
		String typeAttributeValue = DynamicValueValidator.getElementAttribute(parentElement, parameterTypeAttributeName);

		String parameterName = DynamicValueValidator.getElementAttribute(parentElement, parameterNameAttributeName);

		// When both attributes are absent and the type is optional, there is nothing to check. If
		// only one of the two is present, validation continues so the missing one gets reported.
		if (typeAttributeValue == null && parameterName == null && typeIsOptional)
			return;

		// check parameterType
		ParameterType parameterType = this.validateParameterType(parentElement, parameterTypeAttributeName, typeIsOptional, typeAttributeValue);

		// The name is checked even when the type is missing or invalid, so a single element can
		// produce two errors.
		this.validateParameterName(parentElement, parameterNameAttributeName, parameterName, parameterType);

		// further validation if type and name are available
		if (parameterName != null && parameterType != null)
			// handle parameter
			this.handleParameter(parentElement, parameterNameAttributeName, parameterName, parameterType, parameterHandler);

	}

	/**
	 * Returns null when the type is empty or unrecognized. An empty type is an error only if the
	 * type is mandatory, while unrecognized text is always an error.
	 */
	protected ParameterType validateParameterType(Element parentElement, String parameterTypeAttributeName, boolean typeIsOptional, String typeAttributeValue) {
		// The node is resolved up front so that either error points at the type attribute relative
		// to mParentElement.
		Node parentNode = this.mNodeResolver.resolveElement(parentElement , parameterTypeAttributeName, NodeResolver.SubElementType.ATTRIBUT, null, mParentElement);

		if (StringUtils.isEmpty(typeAttributeValue)) {
			if (!typeIsOptional)
				this.mInvalidConfigurationInfo.add(new InvalidConfigurationInfo(mParentInfo, InvalidConfigurationInfo.Severity.ERROR, Messages.getString("ConfigParameterValidation.parameterType.notSet"),
						parentNode, parameterTypeAttributeName, true));

			return null;
		}

		ParameterType parameterType = ParameterType.valueOfConf(typeAttributeValue);

		if (parameterType == null)
			this.mInvalidConfigurationInfo.add(new InvalidConfigurationInfo(mParentInfo, InvalidConfigurationInfo.Severity.ERROR,
					Messages.format("ConfigParameterValidation.parameterType.invalid", typeAttributeValue), parentNode, parameterTypeAttributeName, true));

		return parameterType;
	}

	/**
	 * Uses isEmpty, so a whitespace-only name counts as set. For a CONSTANT type, the error
	 * reports a missing constant value instead of a missing parameter name.
	 */
	protected void validateParameterName(Element parentElement, String parameterNameAttributeName, String parameterName, ParameterType parameterType) {
		// name set -> OK
		if (!StringUtils.isEmpty(parameterName))
			return;

		// name not set -> error
		String messagePrefix = (parameterType == ParameterType.CONSTANT) ? Messages.format("ConfigParameterValidation.constantValue.notSet") : Messages
				.format("ConfigParameterValidation.parameterName.notSet");
		Node parentNode = this.mNodeResolver.resolveElement(parentElement, parameterNameAttributeName, NodeResolver.SubElementType.ATTRIBUT, null, mParentElement);

		this.mInvalidConfigurationInfo
		.add(new InvalidConfigurationInfo(mParentInfo, InvalidConfigurationInfo.Severity.ERROR, messagePrefix, parentNode, parameterNameAttributeName, true));
	}

	protected void handleParameter(Element parentElement, String parameterNameAttributeName,
			String parameterName, ParameterType parameterType, IParameterHandler parameterHandler) {
		Node nodeOfParameter = this.mNodeResolver.resolveElement(parentElement, parameterNameAttributeName, NodeResolver.SubElementType.ATTRIBUT, null, mParentElement);

		// Boolean.parseBoolean gives true only for "true" in any case. An absent attribute
		// therefore yields false.
		String persistenceAttribute = DynamicValueValidator.getElementAttribute(parentElement, "store-resource-persistent");
		
		boolean persistenceFlag = Boolean.parseBoolean(persistenceAttribute);		
		
		// Types outside OMS, RUNTIME and RESOURCE, such as CONSTANT, skip registration but still
		// reach the handler below.
		switch (parameterType) {
		case OMS:
			this.validateOmsParameter(parameterNameAttributeName, parameterName, nodeOfParameter);
			break;
		case RUNTIME:
			this.validateRuntimeParameter(parameterName);
			break;
		case RESOURCE:
			this.validateResource(parameterName);
			break;
		default:
			break;
		}
		// The handler runs after every dispatch, including when the OMS lookup failed and only an
		// error was recorded.
		parameterHandler.handleParameter(parameterName, parameterType, persistenceFlag);	

	}

	/**
	 * READ registers a requested resource and WRITE a transient put resource, both under the first
	 * configured event. Any other mode registers nothing.
	 */
	protected void validateResource(String parameterName) {
		switch (this.mAccessMode) {
		case READ:
			this.mValidator.addNameOfRequestedResources(parameterName, mValidator.getEventsToCall()[0]);
			break;
		case WRITE:
			this.mValidator.addNameOfTransientPutResources(parameterName, mValidator.getEventsToCall()[0]);
			break;
		default:
			break;
		}

	}

	/**
	 * READ marks the runtime parameter as requested and WRITE as stored, again under the first
	 * entry of getEventsToCall.
	 */
	protected void validateRuntimeParameter(String parameterName) {
		switch (this.mAccessMode) {
		case READ:
			this.mValidator.addRequestedParameterName(parameterName, mValidator.getEventsToCall()[0]);
			break;
		case WRITE:
			this.mValidator.addStoredParameterName(parameterName, mValidator.getEventsToCall()[0]);
			break;
		default:
			break;
		}

	}

	/**
	 * Looks up the name among the known OMS parameters. An unknown name records an error and
	 * registers nothing.
	 */
	protected void validateOmsParameter(String parameterNameAttributeName, String parameterName, Node nodeOfParameter) {
		Parameter omsParameter = this.mParameterValidator.getParameter(parameterName);

		if (omsParameter == null) {
			this.mInvalidConfigurationInfo.add(new InvalidConfigurationInfo(mParentInfo, InvalidConfigurationInfo.Severity.ERROR, Messages.format("ConfigParameterValidation.omsParameter.doesNotExist",
					parameterName), nodeOfParameter, parameterNameAttributeName, true));

			return;
		}

		switch (this.mAccessMode) {
		case READ:
			// A read selection is registered without an event, while an update is tied to the
			// first event. Both use the name from the looked-up parameter rather than the raw
			// attribute text.
			this.mValidator.addMomsParameterToSelect(omsParameter.getName());
			break;
		case WRITE:
			this.mValidator.addMomsParameterToUpdate(omsParameter.getName(), mValidator.getEventsToCall()[0]);
			break;
		default:
			break;
		}
	}

	public NodeResolver getNodeResolver() {
		return mNodeResolver;
	}

	public ParameterAcessMode getAccessMode() {
		return mAccessMode;
	}

	public Collection<InvalidConfigurationInfo> getInvalidConfigurationInfo() {
		return mInvalidConfigurationInfo;
	}

	public Element getParentElement() {
		return mParentElement;
	}

	public AbstractStackExtensionConfigurationValidator getValidator() {
		return mValidator;
	}

	public ParameterValidator getParameterValidator() {
		return mParameterValidator;
	}

	public String getParentInfo() {
		return mParentInfo;
	}
	
}
