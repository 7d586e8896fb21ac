/*
 * Reads the key parameter sections of a stack element into one KeyConfiguration and adds every
 * problem found to the caller's InvalidConfigurationInfo collection instead of throwing. validate
 * walks four sections in order: job keys, job keys for all outputs, group keys and document keys.
 * It hands each section element to readKeyParameters, which passes each KeyParameter element to
 * readKeyParameter. readKeyParameter checks the key name, parameter name and parameter type, and
 * records the parameter name in the shared OMS or runtime name list. It appends a KeyParameter
 * only when all three are present, while a set of used key names threaded through these calls lets
 * duplicates be reported.
 */
package de.dorrevia.moms.configuration.validator.stack;

import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.extension.api.dynval.ParameterType;
import de.dorrevia.moms.configuration.extension.stack.KeyConfiguration;
import de.dorrevia.moms.configuration.model.Parameter;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class KeyConfigurationValidator {
	private static final String XML_ATTR_NAME_KEY_NAME = "key-name";
	private static final String XML_ATTR_NAME_GROUP_NAME = "groupName";
	
	public KeyConfigurationValidator() {
	}
	
	/**
	 * Returns the filled configuration even when errors were registered, so callers must check
	 * invalidConfigurationInfos to know whether it is usable; getElementsByTagName searches all
	 * descendants, not only direct children.
	 */
	public KeyConfiguration validate(final Element keyParametersElement, final Element nodeWithNodeId, final ParameterValidator parameterValidator, 
			final Collection<InvalidConfigurationInfo> invalidConfigurationInfos, final String parentInfo, final NodeResolver nodeResolver, final Stack stack) {
		final KeyConfiguration keyConfiguration = new KeyConfiguration();
		// One set spans the job, all-outputs and group sections, so a key name used in
		// JobKeyParameters and again in a GroupKeyParameters element is reported as a duplicate.
		Set<String> uniqueKeyNames = new HashSet<String>();
		
		NodeList nodes = keyParametersElement.getElementsByTagName("JobKeyParameters");
		// Only the first matching element is read here and below; further JobKeyParameters or
		// JobKeyParametersForAllOutputs elements are ignored without a message.
		if (nodes.getLength() > 0) {
			readKeyParameters(uniqueKeyNames,
					keyConfiguration.getJobKeyParameters(),
					keyConfiguration.getMomsParameterNames(),
					keyConfiguration.getRuntimeParameterNames(),
					(Element) nodes.item(0), nodeWithNodeId, 
					parameterValidator, invalidConfigurationInfos,
					parentInfo, nodeResolver);
		}
		
		nodes = keyParametersElement.getElementsByTagName("JobKeyParametersForAllOutputs");
		if (nodes.getLength() > 0) {
			readKeyParameters(uniqueKeyNames,
					keyConfiguration.getJobKeyParametersForAllOutputs(),
					keyConfiguration.getMomsParameterNames(),
					keyConfiguration.getRuntimeParameterNames(),
					(Element) nodes.item(0), nodeWithNodeId, 
					parameterValidator, invalidConfigurationInfos,
					parentInfo, nodeResolver);
		}
		
		nodes = keyParametersElement.getElementsByTagName("GroupKeyParameters");
		if (nodes.getLength() > 0) {
			for (int i = 0; i < nodes.getLength(); i++) {
				final Element groupKeyParametersElement = (Element) nodes.item(i);
				final String groupName = DynamicValueValidator.getElementAttribute( groupKeyParametersElement, XML_ATTR_NAME_GROUP_NAME);
				if (groupName == null) {
					DynamicValueValidator.registerInvalidConfigurationMissingAttribute(Messages.getString("KeyConfigurationValidator.groupNameNotSet"), groupKeyParametersElement, nodeResolver, invalidConfigurationInfos, parentInfo, nodeWithNodeId, XML_ATTR_NAME_GROUP_NAME);
				} else if (keyConfiguration.getGroupKeyParameters().get(groupName) != null) {
					DynamicValueValidator.registerInvalidConfiguration(MessageFormat.format(Messages.getString("KeyConfigurationValidator.groupNameDuplicate"), groupName), groupKeyParametersElement, nodeResolver, invalidConfigurationInfos, parentInfo, nodeWithNodeId, XML_ATTR_NAME_GROUP_NAME);
				} else if (stack.getGroupByName(groupName) == null) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages.getString("StackValidator.groupChangeNotExists"), groupName, stack.getName()), nodeResolver.resolveElement(groupKeyParametersElement, XML_ATTR_NAME_GROUP_NAME, nodeWithNodeId)));
				} else {
					List<KeyConfiguration.KeyParameter> keyParameters = new ArrayList<KeyConfiguration.KeyParameter>();
					keyConfiguration.getGroupKeyParameters().put(groupName, keyParameters);
					readKeyParameters(uniqueKeyNames, keyParameters,
							keyConfiguration.getMomsParameterNames(),
							keyConfiguration.getRuntimeParameterNames(), 
							groupKeyParametersElement, nodeWithNodeId, 
							parameterValidator, invalidConfigurationInfos, 
							parentInfo, nodeResolver);
				}
			}
		}
		
		nodes = keyParametersElement.getElementsByTagName("DocumentKeyParameters");
		if (nodes.getLength() > 0) {
			for (int i = 0; i < nodes.getLength(); i++) {
				Element documentKeyParametersElement = (Element) nodes.item(i);
				final String pageGroupName = DynamicValueValidator.getElementAttribute( documentKeyParametersElement, "pageGroupName");
				// Elements that share a pageGroupName share one DocumentKeys, so their key
				// parameters accumulate in the same list.
				final KeyConfiguration.DocumentKeys documentKeys = getOrCreateDocumentKeys(pageGroupName, keyConfiguration);
				
				final String setOnlyOneTime = DynamicValueValidator.getElementAttribute( documentKeyParametersElement, "setOnlyOneTime");
				// A missing or empty attribute keeps the earlier value; Boolean.parseBoolean
				// yields true only for "true" in any letter case, so "yes" sets false, and for two
				// elements of one page group the later non-empty value wins.
				if (setOnlyOneTime != null && setOnlyOneTime.length() > 0) {
					documentKeys.setSetOnlyOneTime(Boolean.parseBoolean(setOnlyOneTime));
				}
				// Each DocumentKeyParameters element gets a fresh set, so its key names are
				// checked only against each other, not against the job or group sections or other
				// document elements, even those of the same page group.
				uniqueKeyNames = new HashSet<String>();
				readKeyParameters(uniqueKeyNames, 
						documentKeys.getKeyParameters(),
						keyConfiguration.getMomsParameterNames(),
						keyConfiguration.getRuntimeParameterNames(), 
						documentKeyParametersElement, nodeWithNodeId, 
						parameterValidator, invalidConfigurationInfos, 
						parentInfo, nodeResolver);
			}
		}
		
		return keyConfiguration;
	}
	
	/**
	 * Returns the DocumentKeys for a page group, creating it in keyConfiguration on first use, so
	 * repeated calls with one name yield the same object.
	 */
	private KeyConfiguration.DocumentKeys getOrCreateDocumentKeys(final String pageGroupName, final KeyConfiguration keyConfiguration) {
		KeyConfiguration.DocumentKeys documentKeys = keyConfiguration.getDocumentKeys(pageGroupName);
		if (documentKeys == null) {
			documentKeys = keyConfiguration.addDocumentKeys(pageGroupName);
		}
		
		return documentKeys;
	}
	
	/**
	 * Passes every KeyParameter descendant of the section element, in document order, to
	 * readKeyParameter, which does all checks and list updates.
	 */
	private void readKeyParameters(final Set<String> uniqueKeyNames,
			final List<KeyConfiguration.KeyParameter> keyParameters, final List<String> momsParameterNames,
			final List<String> runtimeParameterNames, final Element groupKeyParametersElement,
			final Element nodeWithNodeId, final ParameterValidator parameterValidator, 
			final Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
			final String parentInfo, final NodeResolver nodeResolver) {
		final NodeList nodes = groupKeyParametersElement.getElementsByTagName("KeyParameter");
		for (int i = 0; i < nodes.getLength(); i++) {
			final Element keyParameterElement = (Element) nodes.item(i);
			readKeyParameter(uniqueKeyNames, keyParameters, momsParameterNames, runtimeParameterNames, 
					keyParameterElement, nodeWithNodeId, 
					parameterValidator, invalidConfigurationInfos, parentInfo, nodeResolver);
		}
	}
	
	/**
	 * Each missing or invalid attribute is registered separately, so one KeyParameter element can
	 * produce several messages.
	 */
	private void readKeyParameter(final Set<String> uniqueKeyNames,
			List<KeyConfiguration.KeyParameter> keyParameters, final List<String> momsParameterNames, 
			final List<String> runtimeParameterNames, final Element keyParameterElement, final Element nodeWithNodeId, 
			final ParameterValidator parameterValidator,
			final Collection<InvalidConfigurationInfo> invalidConfigurationInfos, final String parentInfo,
			final NodeResolver nodeResolver) {
		final String keyName = DynamicValueValidator.getElementAttribute( keyParameterElement, XML_ATTR_NAME_KEY_NAME);
		if (keyName == null) {
			DynamicValueValidator.registerInvalidConfiguration(Messages.getString("KeyConfigurationValidator.keyNameNotSet"), keyParameterElement, nodeResolver, invalidConfigurationInfos, parentInfo, nodeWithNodeId, XML_ATTR_NAME_KEY_NAME);
		} else if (uniqueKeyNames.contains(keyName)) {
			DynamicValueValidator.registerInvalidConfiguration(MessageFormat.format(Messages.getString("KeyConfigurationValidator.keyNameDuplicate"), keyName), keyParameterElement, nodeResolver, invalidConfigurationInfos, parentInfo, nodeWithNodeId, XML_ATTR_NAME_KEY_NAME);
		} else {
			uniqueKeyNames.add(keyName);
		}
		final String parameterName = DynamicValueValidator.getElementAttribute( keyParameterElement, "parameter-name");
		if (parameterName == null) {
			DynamicValueValidator.registerInvalidConfiguration(Messages.getString("DynamicValueValidator.parameterNameNotSet"), keyParameterElement, nodeResolver, invalidConfigurationInfos, parentInfo, nodeWithNodeId, "parameter-name");
		}
		final String parameterTypeAttribute = DynamicValueValidator.getElementAttribute( keyParameterElement, "parameter-type");
		ParameterType parameterType = null;
		
		if (parameterTypeAttribute == null) {
			DynamicValueValidator.registerInvalidConfiguration(Messages.getString("DynamicValueValidator.parameterTypeNotSet"), keyParameterElement, nodeResolver, invalidConfigurationInfos, parentInfo, nodeWithNodeId, "parameter-type");
		} else if ("M/OMS-Parameter".equals(parameterTypeAttribute)) {
			parameterType = ParameterType.OMS;
		} else if ("Runtime-Parameter".equals(parameterTypeAttribute)) {
			parameterType = ParameterType.RUNTIME;
		} else {
			DynamicValueValidator.registerInvalidConfiguration(Messages.getString("DynamicValueValidator.invalidParameterType"), keyParameterElement, nodeResolver, invalidConfigurationInfos, parentInfo, nodeWithNodeId, "parameter-type");
		}

		if (parameterName != null && parameterType != null && keyName != null) {
			if (parameterType.equals(ParameterType.OMS)) {
				// The name is recorded before the lookup, so it lands in momsParameterNames and
				// keyParameters even when the parameter is unknown and an error is registered;
				// these name lists are shared by all sections and may hold one name twice.
				momsParameterNames.add(parameterName);
				final Parameter momsParameter = parameterValidator.getParameter(parameterName);
				if (momsParameter == null) {
					DynamicValueValidator.registerInvalidConfiguration(MessageFormat.format(Messages.getString("DynamicValueValidator.momsParameterNotExists"), parameterName), keyParameterElement, nodeResolver, invalidConfigurationInfos, parentInfo, nodeWithNodeId, "parameter-name");
				}
			} else {
				runtimeParameterNames.add(parameterName);
			}
			keyParameters.add( new KeyConfiguration.KeyParameter( keyName, parameterName, parameterType));
		}
	}
}
