/*
 * Validates the stack configuration of an extension that places documents and groups on page
 * positions, and builds the configuration object that the extension will use. Before validation,
 * setCommonStackExtensionConfigurations should pick the common stack extension configuration with
 * the same class name and name; without it, nothing is inherited and no attributes fall back to
 * it. validateConfiguration needs groupingExtensionConfiguration to be set by the subclass first.
 * It switches off grouping when no group attribute is found and runs the superclass checks. It
 * then unmarshals the extension element from the stack and from the common configuration, merges
 * the two and copies the result into the shared object. Finally it validates that object, first
 * the page position parts and then the subclass-specific parts. The remaining overrides report
 * runtime settings from the shared object, with fixed defaults while it is still null.
 */
package de.dorrevia.moms.configuration.validator.stack.docmodifier;

import de.dorrevia.moms.castor.CastorMappingFactory;
import de.dorrevia.moms.configuration.AnyNodeToElement;
import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DocumentAndGroupPagePositionConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.CommonStackExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.ConfigurationValidator;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;
import de.dorrevia.moms.configuration.validator.stack.GroupingExtensionValidator;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.exolab.castor.xml.Unmarshaller;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base validator for stack extensions configured with document and group page
 * positions. The extension configuration is read from the stack configuration
 * and completed by inheritance from the matching common stack extension configuration.
 */
public abstract class DocumentAndGroupPagePositionValidator extends GroupingExtensionValidator {
	/**
	 * The same instance as the superclass's groupingExtensionConfiguration, cast in
	 * validateConfiguration; the copy steps write the merged settings into it, so
	 * getConfigurationObject returns the completed object.
	 */
	private DocumentAndGroupPagePositionConfiguration documentAndGroupPagePositionConfiguration;
	/**
	 * The common configuration's element, used by findAttributeInElementOrParentElements as the
	 * fallback source for attributes; null when no matching common configuration was set.
	 */
	private Element parentConfigurationElement;
    /**
     * Created on first use in getDocumentAndGroupPagePositionConfiguration and reused for every
     * later unmarshalling by this validator.
     */
    private Unmarshaller unmarshaller;
	/**
	 * Set by setCommonStackExtensionConfigurations to the first entry whose class name and name
	 * match; stays null when none match, which turns off inheritance.
	 */
	private CommonStackExtensionConfiguration commonStackExtensionConfiguration;

	/**
	 * Returns the name of the xml element used for the extension configuration
	 * where this, DocumentAndGroupPagePositionConfiguration and a class specific
	 * part of the configuration is stored.
	 * @return The name of the xml element.
	 */
	protected abstract String getExtensionConfigurationXmlElementName();

	/**
	 * Returns the name of the class implementing the extension.
	 * @return The name of the class.
	 */
	protected abstract String getExtensionClassName();
	
	/**
	 * Copies the class specific parts of the extension configuration. 
	 * @param configuration The extension configuration.
	 */
	protected abstract void copyExtensionConfiguration(DocumentAndGroupPagePositionConfiguration configuration);

	/**
	 * Validates the class specific parts of the extension configuration.
	 * @param stack The stack containing the extension.
	 */
	protected abstract void validateExtensionConfiguration(Stack stack);

	/**
	 * Reads the extension configuration from the configuration element, completes it
	 * by inheritance from the common stack extension configuration and validates it.
	 */
	@Override
	public void validateConfiguration(Element configurationElement, NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration, ParameterValidator parameterDefinitionValidator, PrintingParameterValidator printingParameterDefinitionValidator, Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack, Configuration configuration) {
		// The subclass must have created groupingExtensionConfiguration already, because the cast
		// below and all later copying depend on it.
		if (stack == null || groupingExtensionConfiguration == null) {
			throw new IllegalStateException("Inheritor class has to to call validate() if stack is null, and it has to create the super.groupingExtensionConfiguration before calling validate().");
		}
		if (extensionConfiguration != null) {
			// parentInfo labels every message added below; when extensionConfiguration is null it
			// keeps whatever value it already had.
			parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), new Object[] { extensionConfiguration.getName(), stack.getName() });
		}
		// The cast assumes the subclass created a DocumentAndGroupPagePositionConfiguration; any
		// other type fails here with a ClassCastException.
		documentAndGroupPagePositionConfiguration = (DocumentAndGroupPagePositionConfiguration)groupingExtensionConfiguration;
		try {
			// The parent element must be read before the attribute lookups below, so that they can
			// fall back on it; if reading fails, the error points at the common configuration and
			// the superclass validation is skipped.
			parentConfigurationElement = getCommonStackExtensionConfiguration();
		} catch (Exception e) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages.getString("DocumentAndGroupPagePositionValidator.errorReadingConfiguration"), new Object[]
			                                                                                                                                                                                                              { e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage() }), nodeResolver.resolveNode(commonStackExtensionConfiguration, null)));
			return;
		}
		if (configurationElement != null) {
			// grouping is disabled if neither a group name nor a group change causing sort parameter is set
			String groupName = findAttributeInElementOrParentElements(configurationElement, "groupName");
			String groupChangeCausingSortParameterName = findAttributeInElementOrParentElements(configurationElement, "groupChangeCausingSortParameterName");
			
			// Worked example: the stack element has groupName="" and the common configuration has
			// neither attribute, so both values count as empty and grouping is switched off. This
			// code only switches grouping off, never on.
			if ((groupName == null || groupName.equals("")) && (groupChangeCausingSortParameterName == null || groupChangeCausingSortParameterName.equals(""))) {
				documentAndGroupPagePositionConfiguration.setGrouping(false);
			}
		}
		// The superclass runs with the adjusted grouping flag, and it also runs when
		// configurationElement is null; that case is reported only afterwards.
		super.validateConfiguration(configurationElement, nodeResolver, extensionConfiguration, parameterDefinitionValidator, printingParameterDefinitionValidator, invalidConfigurationInfos, stack, configuration);
		if (configurationElement == null) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, Messages.getString("noConfigurationElementPassed"), nodeResolver.resolveNode(extensionConfiguration, null)));
			return;
		}
		try {
			// Returns null when the extension element appears zero times or more than once under
			// the stack element.
			DocumentAndGroupPagePositionConfiguration stackExtensionConfiguration = getDocumentAndGroupPagePositionConfiguration(configurationElement);
			// The common element is converted again here rather than taken from
			// parentConfigurationElement, so a conversion failure in this step is caught as a
			// ConfigurationException.
			Element commonStackExtensionConfigurationElement = getCommonStackExtensionConfiguration();
			DocumentAndGroupPagePositionConfiguration parentExtensionConfiguration = null;
			if (commonStackExtensionConfigurationElement != null) {
				parentExtensionConfiguration = getDocumentAndGroupPagePositionConfiguration(commonStackExtensionConfigurationElement);
			}
			// The stack settings take precedence; if only one side exists, that side is used
			// unchanged.
			DocumentAndGroupPagePositionConfiguration _extensionConfiguration = inherit(stackExtensionConfiguration, parentExtensionConfiguration); 
			// The result is null only when neither the stack nor the common configuration contains
			// exactly one extension element.
			if (_extensionConfiguration == null) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, Messages.getString("DocumentAndGroupPagePositionValidator.noExtensionConfigurationFound"), nodeResolver.resolveNode(extensionConfiguration, null)));
				return;
			}
			// The shared page position parts are copied first, then the subclass copies its own
			// parts from the same merged object.
			copyDocumentAndGroupPagePositionConfiguration(_extensionConfiguration);
			copyExtensionConfiguration(_extensionConfiguration);
		} catch (ConfigurationException e) {
			// If the helper recognises the cause as a marshalling problem, it adds its own message
			// and returns true; only other failures fall through to the generic error.
			if (ConfigurationValidator.createInvalidConfigurationInfoFromMarshalException(e, invalidConfigurationInfos, nodeResolver.resolveNode(extensionConfiguration, null), parentInfo)) { return; }
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages.getString("DocumentAndGroupPagePositionValidator.errorReadingConfiguration"), new Object[]
			                                                                                                                                                                                                              { e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage() }), nodeResolver.resolveNode(extensionConfiguration, null)));
			return;
		}
		// Reached only when a merged configuration was found and copied without error.
		_validateExtensionConfiguration(stack, extensionConfiguration);
	}
	
	/**
	 * Merges the two objects in place: the stack object takes in the parent's settings through its
	 * own inherit method and is returned, so the stack-level object is changed.
	 */
	private DocumentAndGroupPagePositionConfiguration inherit(DocumentAndGroupPagePositionConfiguration stackExtensionConfiguration, DocumentAndGroupPagePositionConfiguration parentExtensionConfiguration) {
		if (stackExtensionConfiguration == null) {
			return parentExtensionConfiguration;
		}
		if (parentExtensionConfiguration == null) {
			return stackExtensionConfiguration;
		}
		stackExtensionConfiguration.inherit(parentExtensionConfiguration);
		return stackExtensionConfiguration;
	}
	
	/**
	 * Returns null when no matching common configuration was set; otherwise converts its content
	 * to a DOM element, which can throw ConfigurationException.
	 */
	private Element getCommonStackExtensionConfiguration() throws ConfigurationException {
		if (commonStackExtensionConfiguration == null) {
			return null;
		}
		return AnyNodeToElement.getElement(commonStackExtensionConfiguration.getExtensionConfiguration());
	}

	/**
	 * Checks the document page positions, then the group page positions, and runs the subclass
	 * validation last.
	 */
	private void _validateExtensionConfiguration(Stack stack, ExtensionConfiguration extensionConfiguration) {
		if (documentAndGroupPagePositionConfiguration.getPagePositionConfiguration() != null) {
			documentAndGroupPagePositionConfiguration.getPagePositionConfiguration().validate(invalidConfigurationInfos, parentInfo, nodeResolver);
		}
		if (documentAndGroupPagePositionConfiguration.getGroupPagePositionConfiguration() != null) {
			// Group page positions need grouping; without it an error is reported at the groupName
			// attribute and the subclass validation is skipped.
			if (!documentAndGroupPagePositionConfiguration.isGrouping()) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, Messages.getString("DocumentAndGroupPagePositionValidator.invalidUsageOfGroupPagePositionConfiguration"), nodeResolver.resolveNode(extensionConfiguration, "groupName")));
				return;
			}
			documentAndGroupPagePositionConfiguration.getGroupPagePositionConfiguration().validate(invalidConfigurationInfos, parentInfo, nodeResolver);
		}
		validateExtensionConfiguration(stack);
	}

	/**
	 * Unmarshals the one extension element found under configurationElement, or returns null when
	 * there is not exactly one.
	 */
	private DocumentAndGroupPagePositionConfiguration getDocumentAndGroupPagePositionConfiguration(Element configurationElement) throws ConfigurationException {
		// getElementsByTagName searches all descendants, not only direct children, so a nested
		// element with the same name also counts toward the count of one.
		NodeList nodeList = configurationElement.getElementsByTagName(getExtensionConfigurationXmlElementName());
		if (nodeList.getLength() != 1) { return null; }
		// The parameter is reassigned so that only the found extension element, not the whole
		// stack element, is unmarshalled.
		configurationElement = (Element)nodeList.item(0);
		try {
			if (unmarshaller == null) {
				unmarshaller = CastorMappingFactory.getConfigurationUnmarshaller();
			}
			return (DocumentAndGroupPagePositionConfiguration)unmarshaller.unmarshal(configurationElement);
		} catch (Exception e) {
			// Every failure, including a wrong result type from the cast above, becomes a
			// ConfigurationException so that the caller's single catch block reports it.
			throw new ConfigurationException("Error unmarshalling extension configuration from DOM element.", e);
		}
	}

	/**
	 * Transfers only the page position and group page position parts into the shared object; the
	 * parameter shadows the field, so this. selects the field.
	 */
	private void copyDocumentAndGroupPagePositionConfiguration(DocumentAndGroupPagePositionConfiguration documentAndGroupPagePositionConfiguration) {
		this.documentAndGroupPagePositionConfiguration.setPagePositionConfiguration(documentAndGroupPagePositionConfiguration.getPagePositionConfiguration());
		this.documentAndGroupPagePositionConfiguration.setGroupPagePositionConfiguration(documentAndGroupPagePositionConfiguration.getGroupPagePositionConfiguration());

	}

	/* (non-Javadoc)
	 * @see de.dorrevia.moms.configuration.validator.ExtensionValidator#canRunParallel()
	 */
	@Override
	public boolean canRunParallel() {
		// Before validateConfiguration has run, the field is null and a default is returned:
		// parallel running allowed.
		return documentAndGroupPagePositionConfiguration != null ? documentAndGroupPagePositionConfiguration.canRunParallel() : true;
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.moms.configuration.validator.ExtensionValidator#executeInNewPass()
	 */
	@Override
	public boolean executeInNewPass() {
		// Defaults to false while no configuration object exists.
		return documentAndGroupPagePositionConfiguration != null ? documentAndGroupPagePositionConfiguration.executeInNewPass() : false;
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.moms.configuration.validator.ExtensionValidator#executeNextExtensionInNewPass()
	 */
	@Override
	public boolean executeNextExtensionInNewPass() {
		// Defaults to false while no configuration object exists.
		return documentAndGroupPagePositionConfiguration != null ? documentAndGroupPagePositionConfiguration.executeNextExtensionInNewPass() : false;
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.moms.configuration.validator.ExtensionValidator#getEventsToCall()
	 */
	@Override
	public int[] getEventsToCall() {
		// Defaults to a single event type 2 while no configuration object exists.
		return documentAndGroupPagePositionConfiguration != null ? documentAndGroupPagePositionConfiguration.getEventsToCall() : new int[] { 2 };
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.moms.configuration.validator.ExtensionValidator#getDocumentParametersToSelect()
	 */
	@Override
	public List<String> getDocumentParametersToSelect() {
		// This and the following list getters return null rather than an empty list, so callers
		// must handle null.
		return null;
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.moms.configuration.validator.stack.GroupingExtensionValidator#getGroupChangeCausingSortParameterNames()
	 */
	@Override
	public List<String> getGroupChangeCausingSortParameterNames() {
		return null;
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.moms.configuration.validator.ExtensionValidator#getKeyNamesOfRequestedUserData(int)
	 */
	@Override
	public List<String> getKeyNamesOfRequestedUserData(int eventType) {
		return null;
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.moms.configuration.validator.ExtensionValidator#getKeyNamesOfStoredUserData(int)
	 */
	@Override
	public List<String> getKeyNamesOfStoredUserData(int eventType) {
		return null;
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.moms.configuration.validator.ExtensionValidator#getParameterNamesOfRequestedParameters(int)
	 */
	@Override
	public List<String> getParameterNamesOfRequestedParameters(int eventType) {
		return null;
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.moms.configuration.validator.ExtensionValidator#getParametersNamesOfStoredParameters(int)
	 */
	@Override
	public List<String> getParametersNamesOfStoredParameters(int eventType) {
		return null;
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.moms.configuration.validator.ExtensionValidator#getMomsParametersToUpdate(int)
	 */
	@Override
	public List<String> getMomsParametersToUpdate(int eventType) {
		return null;
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.moms.configuration.validator.ExtensionValidator#getResourceNamesOfPersistentStoredResources(int)
	 */
	@Override
	public List<String> getResourceNamesOfPersistentStoredResources(int eventType) {
		return null;
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.moms.configuration.validator.ExtensionValidator#getResourceNamesOfRequestedResources(int)
	 */
	@Override
	public List<String> getResourceNamesOfRequestedResources(int eventType) {
		// The eventType argument is ignored: STACK_MCJ is requested for every event.
		return Arrays.asList(new String[] { "STACK_MCJ" });
	}

	/**
	 * Returns STACK_MCJ, as it is put in this event.
	 * @see de.dorrevia.moms.configuration.validator.ExtensionValidator#getResourceNamesOfTransientPutResources(int)
	 */
	@Override
	public List<String> getResourceNamesOfTransientPutResources(int eventType) {
		// STACK_MCJ is named for every event type, matching the requested resources above.
		return Arrays.asList(new String[] { "STACK_MCJ" });
	}

	/**
	 * Overridden to remember the common stack extension configuration matching the
	 * extending class and this extension's name, which is used for inheritance.
	 * @see de.dorrevia.moms.configuration.validator.ExtensionValidator#setCommonStackExtensionConfigurations(java.util.List)
	 */
	@Override
	public void setCommonStackExtensionConfigurations(List<CommonStackExtensionConfiguration> commonStackExtensionConfigurations) {
		// The superclass receives the list first; a null list then leaves the previously chosen
		// common configuration unchanged.
		super.setCommonStackExtensionConfigurations(commonStackExtensionConfigurations);
		if (commonStackExtensionConfigurations == null) { return; }
		for (CommonStackExtensionConfiguration extensionConfiguration : commonStackExtensionConfigurations) {
			// Both the class name and this extension's name must match; e.g. two common
			// configurations for the same class but with different names yield only the one named
			// like this extension. The first match wins.
			if (extensionConfiguration.getClassName().equals(getExtensionClassName()) && extensionConfiguration.getName().equals(name)) {
				commonStackExtensionConfiguration = extensionConfiguration;
				break;
			}
		}
	}
	
	/**
	 * Overridden to return the extension configuration object configured and and completed
	 * by inheritance from common stack extension configurations.
	 * @see de.dorrevia.moms.configuration.validator.ExtensionValidator#getConfigurationObject()
	 */
	@Override
	public Serializable getConfigurationObject() {
		// Null until validateConfiguration has reached the cast on the shared configuration
		// object.
		return documentAndGroupPagePositionConfiguration;
	}
	
	/* (non-Javadoc)
	 * @see de.dorrevia.moms.configuration.validator.ExtensionValidator#findAttributeInElementOrParentElements(org.w3c.dom.Element, java.lang.String)
	 */
	@Override
	protected String findAttributeInElementOrParentElements(Element configurationElement, String name) {
		Node node = null;
		// the attribute is read from the DOM tree, falling back to the common stack extension configuration
		node = configurationElement.getAttributeNode(name);
		// An attribute present on the stack element wins even when it is empty, e.g. groupName=""
		// hides a groupName set in the common configuration.
		if (node != null) { return node.getNodeValue(); }
		// Without a common configuration element there is no fallback, so an attribute missing
		// from the stack element yields null.
		if (parentConfigurationElement == null) { return null; }
		// check common stack extension configuration.
		node = parentConfigurationElement.getAttributeNode(name);
		// DOM getAttributeNode returns null for an attribute not specified, so a missing attribute
		// in both places yields null, not an empty string.
		if (node == null) { return null; }
		return node.getNodeValue();
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.moms.configuration.validator.ExtensionValidator#getScopesOfResources()
	 */
	@Override
	public Map<ResourceScope, Set<String>> getScopesOfResources() {
		// The resource scope comes from the shared STACK_MCJ scope helper, the same resource this
		// validator requests and puts.
		return ResourceScopeExtensionConfiguration.getStackMcjScope();
	}

}
