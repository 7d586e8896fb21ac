/*
 * Checks the XML configuration element of a URL resource provider stack extension, gathers errors
 * and warnings into a caller's list, and builds a UrlResourceProviderConfiguration from the
 * element's attributes. configure runs validateConfiguration with a fresh list and throws if any
 * error was gathered. validateConfiguration can also be called directly with a shared list.
 * Validation fills two instance fields, the provider configuration and the resource scope
 * configuration, which the getters then read, so a validation run must come before them.
 * createUrlResourceProviderExtensionConfiguration works the other way, turning a configuration
 * object back into a StackExtension whose attributes use the names this class validates.
 */
package de.dorrevia.moms.configuration.validator.stack;

import de.dorrevia.moms.MtextUrls;
import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.api.stack.AbstractExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.stack.AbstractStackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.extension.api.stack.StackEventExtension;
import de.dorrevia.moms.configuration.extension.api.stack.UriResolverConfig;
import de.dorrevia.moms.configuration.extension.stack.DynamicTypedParameter;
import de.dorrevia.moms.configuration.extension.stack.ParameterType;
import de.dorrevia.moms.configuration.extension.stack.UrlResourceProviderConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.model.stack.StackExtension;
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

import org.exolab.castor.types.AnyNode;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UrlResourceProviderValidator extends
		AbstractStackExtensionConfigurationValidator {

	/**
	 * Class name that createUrlResourceProviderExtensionConfiguration writes into each
	 * StackExtension it builds.
	 */
	public static final String EXTENSION_CLASS_NAME = "de.dorrevia.moms.server.stack.extension.extensions.UrlResourceProvider";

	/**
	 * Replaced by a new object on each validation run that gets a non-null element, and kept as it
	 * was when the element is null.
	 */
	private UrlResourceProviderConfiguration urlResourceProviderConfiguration;
	/**
	 * Reset to null at the start of each run and set only when scope validation runs, so
	 * getScopesOfResources must handle null.
	 */
	private ResourceScopeExtensionConfiguration resourceScopeExtensionConfiguration;
	
	/**
	 * Label naming the extension and stack, put in front of every reported message. configure sets
	 * it from extensionName. validateConfiguration overwrites it only when extensionConfiguration
	 * is non-null, and otherwise keeps the earlier value.
	 */
	private String parentInfo;
	
	/**
	 * Only errors make this throw; a list that holds only warnings passes. The message joins
	 * parentInfo with the collected errors.
	 */
	public void configure(Element configurationElement,
			ParameterValidator paramValidator, Stack stack, String extensionName) throws ConfigurationException {
		
		parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), 
				ExtensionConfiguration.getExtensionSimpleClassName(extensionName), stack.getName());
		
		Collection<InvalidConfigurationInfo> validatorWarningsAndErrors = new ArrayList<InvalidConfigurationInfo> ();
		
		// The extension configuration, printing validator and configuration are passed as null, so
		// parentInfo keeps the value set just above, and the null-element error resolves its node
		// from a null extension configuration.
		validateConfiguration(configurationElement, new NodeResolver(), null, paramValidator,
				null, validatorWarningsAndErrors, stack, null);
		
		if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(validatorWarningsAndErrors)) {
			throw new ConfigurationException (
				MessageFormat.format("Invalid configuration of extension {0}: {1}.", parentInfo, 
						InvalidConfigurationInfo.getErrors(validatorWarningsAndErrors)));
		}
	}
	
	/**
	 * The create method uses getType() as the name of the attribute that holds the parameter type
	 * and getName() as the name of the attribute that holds the URL value.
	 */
	public static final DynamicTypedParameter.ParameterDesc XML_ATTR_URL_SOURCE = 
			new DynamicTypedParameter.ParameterDesc("urlSourceType", "url", true, ParameterType.CONSTANT);
	
	public static final String XML_ATTR_RESOURCE_NAME = "resourceName";
	public static final String XML_ATTR_STORE_PERSISTENT = "storePersistent";
	/**
	 * Private and not written by createUrlResourceProviderExtensionConfiguration, so a built
	 * StackExtension leaves it at its default.
	 */
	private static final String XML_ATTR_LOAD_AT_EACH_CAS_DOCUMENT = "loadAtEachCasDocument";
	
	public void validateConfiguration(Element paramConfig, NodeResolver nodeResolver,
			ExtensionConfiguration extensionConfiguration,
			ParameterValidator paramValidator, PrintingParameterValidator printingParamValidator, 
			Collection<InvalidConfigurationInfo> validatorWarningsAndErrors, Stack stack, Configuration configuration) {
		
		if (extensionConfiguration != null) {
			parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), 
					extensionConfiguration.getName(), stack.getName());
		}
		
		// Gives one error and returns before the fields are reset, so getters still see any
		// earlier result.
		if (paramConfig == null) {
			validatorWarningsAndErrors.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("noConfigurationElementPassed"), 
					nodeResolver.resolveNode(extensionConfiguration, null)));
			return;	
		}

		urlResourceProviderConfiguration = new UrlResourceProviderConfiguration();
		resourceScopeExtensionConfiguration = null;
		
		// Each failure reported by the parameter check becomes an ERROR whose message key is built
		// from the attribute name and error type. For example, attribute "url" with error type X
		// gives the key "UrlResourceProviderValidator.url.X", formatted with the given parameters.
		DynamicTypedParameter urlSource = 
			DynamicTypedParameter.validateParameter(paramConfig, XML_ATTR_URL_SOURCE,
				paramValidator, (accessedElement, attributeName, errorType, parameters) -> {
				validatorWarningsAndErrors.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, 
						MessageFormat.format(Messages.getString("UrlResourceProviderValidator." + attributeName + "." 
								+ errorType.toString()), parameters),
						nodeResolver.resolveElement(paramConfig, attributeName)));
				});
		urlResourceProviderConfiguration.setUrl(urlSource);
		
		String stringValue = DynamicValueValidator.getElementAttribute(paramConfig, XML_ATTR_RESOURCE_NAME);
		// A missing resourceName is an error and leaves the name unset, which later skips scope
		// validation.
		if (stringValue == null) {
			validatorWarningsAndErrors.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("UrlResourceProviderValidator.resourceNameNotSet"),
					nodeResolver.resolveElement(paramConfig, XML_ATTR_RESOURCE_NAME)));
		} else {			
			urlResourceProviderConfiguration.setResourceName(stringValue);
		}
		
		stringValue = DynamicValueValidator.getElementAttribute(paramConfig, XML_ATTR_STORE_PERSISTENT);
		// Boolean.parseBoolean yields true only for "true" in any case, so any other text means
		// false. An absent attribute keeps the configuration object's default.
		if (stringValue != null) {
			urlResourceProviderConfiguration.setStorePersistent(Boolean.parseBoolean(stringValue));
		}
		
		stringValue = DynamicValueValidator.getElementAttribute(paramConfig, XML_ATTR_LOAD_AT_EACH_CAS_DOCUMENT);
		if (stringValue != null) {
			urlResourceProviderConfiguration.setLoadAtEachCasDocument(Boolean.parseBoolean(stringValue));
		}
		
		// Gets the configuration object, so the event and group name read below come from this
		// call. A null result skips scope validation.
		StackEvent stackEvent = SingleEventConfigurationValidator.validate(nodeResolver, paramConfig, paramConfig, parentInfo, 
				validatorWarningsAndErrors, stack, urlResourceProviderConfiguration);
		
		// A group name given with event 7 is registered as a group-start name and one given with
		// event 8 as a group-end name. Other events register nothing.
		if (urlResourceProviderConfiguration.getEvent() == 7 && 
				urlResourceProviderConfiguration.getGroupName() != null) {
			super.addGroupNameForGroupStartEvent(urlResourceProviderConfiguration.getGroupName());
		} else if (urlResourceProviderConfiguration.getEvent() == 8 && 
				urlResourceProviderConfiguration.getGroupName() != null) {
			super.addGroupNameForGroupEndEvent(urlResourceProviderConfiguration.getGroupName());
		}
		
		// Scope validation needs both a resource name and a resolved stack event. Without them
		// resourceScopeExtensionConfiguration stays null.
		if (urlResourceProviderConfiguration.getResourceName() != null && stackEvent != null) {
			ResourceScopeExtensionConfigurationValidator resourceScopeExtensionConfigurationValidator = 
				new ResourceScopeExtensionConfigurationValidator(validatorWarningsAndErrors, paramConfig, stack);
			resourceScopeExtensionConfigurationValidator.validateResourceScopeConfiguration(nodeResolver, parentInfo,
					paramConfig, stackEvent, urlResourceProviderConfiguration.getResourceName());
			resourceScopeExtensionConfiguration = 
				resourceScopeExtensionConfigurationValidator.getResourceScopeExtensionConfiguration();
			// Event 3 without loadAtEachCasDocument is rejected when any scope has resource names,
			// and the error points at the loadAtEachCasDocument attribute.
			if (urlResourceProviderConfiguration.getEvent() == 3 &&
					!urlResourceProviderConfiguration.isLoadAtEachCasDocument() &&
					!resourceScopeExtensionConfiguration.getScopesResourceNames().isEmpty()) {
				validatorWarningsAndErrors.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
						Messages.getString("UrlResourceProviderValidator.scopeWithCasNoReloadNotAllowed"),
						nodeResolver.resolveElement(paramConfig, XML_ATTR_LOAD_AT_EACH_CAS_DOCUMENT)));
			}
		}
		
		DynamicTypedParameter url = 
			urlResourceProviderConfiguration.getUrl();
		// Only constant URLs are checked further, since only their name is known at validation
		// time.
		if (url != null && url.getType() == ParameterType.CONSTANT) {
			boolean mtextResource = 
				url.getName() != null && MtextUrls.isMtextResourceNameOrUrl(url.getName());
			
			// The existence check runs only when the inherited uriResolver is set, the URL is an
			// Mtext resource, and resource checking is turned on in UriResolverConfig. Any
			// exception is reported as a load error and not passed on.
			if (uriResolver != null && mtextResource && 
				UriResolverConfig.getInstance().extensionsValidateResourceExistence) {
				try {
					if (!AbstractExtensionConfigurationValidator.existsUrl(url.getName(), 
						uriResolver, validatorCache)) {
						validatorWarningsAndErrors.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
								MessageFormat.format(Messages.getString("UrlResourceProviderValidator.url.fileNotExists"), url.getName()),
								nodeResolver.resolveElement(paramConfig, XML_ATTR_URL_SOURCE.getName())));
					}
				} catch (Exception e) {
					validatorWarningsAndErrors.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString("UrlResourceProviderValidator.url.loadFileError"), url.getName()),
							nodeResolver.resolveElement(paramConfig, XML_ATTR_URL_SOURCE.getName())));
				}
			}
			
			// Event 3 with loadAtEachCasDocument set is an error for Mtext resources.
			if (urlResourceProviderConfiguration.getEvent() == 3 &&
					urlResourceProviderConfiguration.isLoadAtEachCasDocument() && mtextResource) {
				validatorWarningsAndErrors.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
						Messages.getString("UrlResourceProviderValidator.mtextResourceReloadUseless"),
						nodeResolver.resolveElement(paramConfig, XML_ATTR_LOAD_AT_EACH_CAS_DOCUMENT)));
			}
			
			// Mtext resources that are not stored persistently get a warning for events 2, 4, 5, 7
			// and 8. The event's label from StackEventExtension.types is put into the message.
			if (mtextResource &&
					!urlResourceProviderConfiguration.isStorePersistent() &&
					(urlResourceProviderConfiguration.getEvent() == 4 ||
					urlResourceProviderConfiguration.getEvent() == 7 ||
					urlResourceProviderConfiguration.getEvent() == 2 ||
					urlResourceProviderConfiguration.getEvent() == 8 ||
					urlResourceProviderConfiguration.getEvent() == 5)) {
				validatorWarningsAndErrors.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.WARNING,
						MessageFormat.format(Messages.getString("UrlResourceProviderValidator.mtextResourceReloadUseless2"),
								StackEventExtension.types.getU(Integer.valueOf(urlResourceProviderConfiguration.getEvent()))),
						nodeResolver.resolveElement(paramConfig, "event")));
			}
		}
	}
	
	@Override
	public int[] getEventsToCall() {		
		// Needs a validation run first, since the field is null until then.
		return urlResourceProviderConfiguration.getEventsToCall();
	}
	
	public UrlResourceProviderConfiguration getUrlResourceProviderConfiguration() {
		return urlResourceProviderConfiguration;
	}
	
	/**
	 * The event argument is ignored. The result is a one-element list with the resource name when
	 * storage is not persistent, and null when it is. With no resource name the list holds one
	 * null element.
	 */
	public List<String> getResourceNamesOfTransientPutResources(int event) {
		if (!urlResourceProviderConfiguration.isStorePersistent()) {
			return Arrays.asList(urlResourceProviderConfiguration.getResourceName());
		} else {
			return null;
		}
	}
	
	/**
	 * The counterpart of the transient method: a one-element list when storage is persistent, and
	 * null otherwise.
	 */
	public List<String> getResourceNamesOfPersistentStoredResources(int event) {
		if (urlResourceProviderConfiguration.isStorePersistent()) {
			return Arrays.asList(urlResourceProviderConfiguration.getResourceName());
		} else {
			return null;
		}
	}
	
	/**
	 * Reads getUrl() without a null check, so the configuration needs a URL. The event and
	 * loadAtEachCasDocument settings are not written.
	 */
	public static StackExtension createUrlResourceProviderExtensionConfiguration(UrlResourceProviderConfiguration urlResourceProviderConfiguration) {
		AnyNode extensionConfigurationNode = new AnyNode (Node.ELEMENT_NODE, 
				"ExtensionConfiguration", null, null, null);
	 	
		// The attribute named by the descriptor's type gets the parameter type's string form, and
		// the next attribute gets the URL name.
		extensionConfigurationNode.addAttribute(new AnyNode (Node.ATTRIBUTE_NODE, XML_ATTR_URL_SOURCE.getType(), 
				null, null, urlResourceProviderConfiguration.getUrl().getType().toString()));
		extensionConfigurationNode.addAttribute(new AnyNode (Node.ATTRIBUTE_NODE, XML_ATTR_URL_SOURCE.getName(), 
				null, null, urlResourceProviderConfiguration.getUrl().getName()));
		
		extensionConfigurationNode.addAttribute(new AnyNode (Node.ATTRIBUTE_NODE, XML_ATTR_RESOURCE_NAME, 
				null, null, urlResourceProviderConfiguration.getResourceName()));
		// Concatenating with "" gives the text "true" or "false", which parseBoolean reads back in
		// validation.
		extensionConfigurationNode.addAttribute(new AnyNode (Node.ATTRIBUTE_NODE, XML_ATTR_STORE_PERSISTENT, 
				null, null, urlResourceProviderConfiguration.isStorePersistent() + ""));
		
		StackExtension stackExtension = new StackExtension ();
		stackExtension.setClassName(EXTENSION_CLASS_NAME);
		stackExtension.setExtensionConfiguration(extensionConfigurationNode);
		
		return stackExtension;
	}
	
	public Map<ResourceScope, Set<String>> getScopesOfResources() {
		if (resourceScopeExtensionConfiguration != null) {
			return resourceScopeExtensionConfiguration.getScopesResourceNames();
		} else {
			// The empty map is returned when scope validation did not run, because a resource name
			// or stack event was missing. It is immutable and raw-typed, so it is unchecked
			// against the declared return type.
			return Collections.EMPTY_MAP;
		}
	}
	
	public ResourceScopeExtensionConfiguration getResourceScopeExtensionConfiguration() {
		// Null unless the last validation run reached scope validation.
		return resourceScopeExtensionConfiguration;
	}
}
