/*
 * Reads a PRN collect-extension XML element into a CollectPrnExtensionConfiguration and reports
 * what the extension needs per event. It follows the same flow as the plain collect validator:
 * create or reuse the superclass's configuration, let the superclass validate it, then apply this
 * element's attributes. It adds a PRN resource name, which is requested as a resource on event 2.
 * The file-name runtime parameter is requested on event 4, and a whitespace-only fileNameParam is
 * ignored here because the check uses StringUtils.isBlank. Every getter reads the configuration
 * that validateConfiguration assigns, so validation must come first.
 */
package de.dorrevia.moms.configuration.validator.stack;

import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.extension.stack.CollectPrnExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

public class CollectPRNExtensionValidator extends PrintfileCoverpageRendererValidator {
	private static String ATTR_OUTPUT_FILENAME_PREFIX = "outputFilenamePrefix";
	private static String ATTR_OUTPUT_FILENAME_EXTENSION = "outputFilenameExtension";
	public static String ATTR_PRN_RESOURCE_NAME = "prnResourceName";
	public static String ATTR_SET_DOCUMENTS_COLLECTFILE_ID = "setDocumentsCollectFileId";
	public static String ATTR_RUNTIME_PARAM_NAME_COLLECT_FILENAME = "fileNameParam";
	
	private CollectPrnExtensionConfiguration collectPrnExtensionConfiguration;

	@Override
	public void validateConfiguration(Element extensionConfigurationElement, NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration,
			ParameterValidator parameterValidator, PrintingParameterValidator printingParameterValidator,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfo, 
			Stack parentStack,
			Configuration config) {
		// Creates the PRN configuration only when the superclass has none yet. An existing object
		// must already be a CollectPrnExtensionConfiguration, or the cast below fails.
		if( super.printfileCoverpageConfiguration == null)
			super.printfileCoverpageConfiguration = new CollectPrnExtensionConfiguration();
		
		// Aliases the superclass field before super runs, so both layers fill the same object.
		this.collectPrnExtensionConfiguration = (CollectPrnExtensionConfiguration) super.printfileCoverpageConfiguration;
		super.validateConfiguration(extensionConfigurationElement, nodeResolver, extensionConfiguration, parameterValidator, printingParameterValidator, invalidConfigurationInfo, parentStack, config);

		// A null element leaves the defaults and the superclass's values untouched.
		if( extensionConfigurationElement == null)
			return;

		String value = extensionConfigurationElement.getAttribute(ATTR_OUTPUT_FILENAME_PREFIX);

		if( value != null && !value.equals(""))
			collectPrnExtensionConfiguration.setOutputFilenamePrefix(value);

		value = extensionConfigurationElement.getAttribute(ATTR_OUTPUT_FILENAME_EXTENSION);

		if( value != null && !value.equals(""))
			collectPrnExtensionConfiguration.setOutputFilenameExtension(value);

		// An empty or missing prnResourceName keeps whatever resource name the configuration
		// already holds, and that name is what event 2 requests.
		value = extensionConfigurationElement.getAttribute(ATTR_PRN_RESOURCE_NAME);

		if( value != null && !value.equals(""))
			collectPrnExtensionConfiguration.setPrnResourceName(value);

		value = extensionConfigurationElement.getAttribute(ATTR_SET_DOCUMENTS_COLLECTFILE_ID);

		// Only "true", ignoring case, enables setting the documents' collect file ID. Other values
		// leave the flag unchanged.
		if( value != null && value.equalsIgnoreCase("true") )
			collectPrnExtensionConfiguration.setSetDocumentsCollectFileId(true);

		value = extensionConfigurationElement.getAttribute(ATTR_RUNTIME_PARAM_NAME_COLLECT_FILENAME);

		// isBlank also rejects whitespace-only text, so a value such as "  " never becomes a
		// parameter name.
		if( !StringUtils.isBlank(value) )
			collectPrnExtensionConfiguration.setRuntimeParameterNameForCollectFileName(value);
		
		// This setter is called on every validation, replacing any earlier scope setting.
		collectPrnExtensionConfiguration.setUseResourceScopes(ResourceScopeExtensionConfigurationValidator.isUseResourceScope(extensionConfigurationElement));
	}

	public CollectPrnExtensionConfiguration getCollectPrnExtensionConfiguration() {
		return collectPrnExtensionConfiguration;
	}

	@Override
	public int[] getEventsToCall() {
		return collectPrnExtensionConfiguration.getEventsToCall();
	}

	@Override
	public boolean canRunParallel() {
		return this.collectPrnExtensionConfiguration.canRunParallel();
	}

	/**
	 * Only event 2 requests a resource, exactly one, named by prnResourceName. All other events
	 * return null.
	 */
	@Override
	public List<String> getResourceNamesOfRequestedResources(int event) {
		if( event != 2)
			return null;

		return Arrays.asList(new String[] { this.collectPrnExtensionConfiguration.getPrnResourceName()});
	}

	@Override
	public List<String> getParameterNamesOfRequestedParameters(int event) {
		List<String> result = super.getParameterNamesOfRequestedParameters(event);

		// Adds to the superclass's event-4 list only when a file-name parameter was configured.
		if( event == 4 && collectPrnExtensionConfiguration.getRuntimeParameterNameForCollectFileName() != null)
			result.add(collectPrnExtensionConfiguration.getRuntimeParameterNameForCollectFileName());

		return result;
	}

	@Override
	public List<String> getParametersNamesOfStoredParameters(int event) {
		// Event 5 stores three fixed parameter names, and other events return null.
		if( event  == 5)
			return Arrays.asList(new String[] { "currentCollectFileEntity", "currentCollectFile", "currentCollectFilePathAndName"});

		return null;
	}

	@Override
	public List<String> getMomsParametersToUpdate(int event) {
		// Asks for KW_COLLECTFILE_ID to be updated on event 2 only when the
		// setDocumentsCollectFileId attribute was "true".
		if( event == 2 && collectPrnExtensionConfiguration.isSetDocumentsCollectFileId())
			return Arrays.asList(new String[] { "KW_COLLECTFILE_ID"});

		return null;
	}

	@Override
	public List<String> getResourceNamesOfTransientPutResources(int event) {
		return null;
	}

	@Override
	public Map<ResourceScope, Set<String>> getScopesOfRuntimeParameters() {
		// Delegates to the configuration filled during validateConfiguration.
		return collectPrnExtensionConfiguration.getScopesOfRuntimeParameters();
	}
}
