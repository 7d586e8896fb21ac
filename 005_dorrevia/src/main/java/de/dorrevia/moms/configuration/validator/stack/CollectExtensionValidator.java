/*
 * Reads a collect-extension XML element into a CollectExtensionConfiguration and reports, per
 * event number, which runtime parameters, stored parameters and MOMS parameters the extension
 * needs. validateConfiguration has to run first. It creates or reuses the configuration object
 * held by the superclass, lets the superclass parse its share, and then applies the attributes of
 * this element. All later getters read that same object, so calling them before validation finds
 * the field still null. Only events 2, 4 and 5 add names to the superclass's requested-parameter
 * list.
 */
package de.dorrevia.moms.configuration.validator.stack;

import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.extension.stack.CollectExtensionConfiguration;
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

import org.w3c.dom.Element;

public class CollectExtensionValidator extends AbstractPrintfileCoverpageValidator {
	public static String ATTR_OUTPUT_FILENAME_PREFIX = "outputFilenamePrefix";
	public static String ATTR_OUTPUT_FILENAME_EXTENSION = "outputFilenameExtension";
	public static String ATTR_SET_DOCUMENTS_COLLECTFILE_ID = "setDocumentsCollectFileId";
	public static String ATTR_REMOVE_PSTACK_COLLECTFILES = "removeParallelStackCollectFiles";
	public static String ATTR_RUNTIME_PARAM_NAME_COLLECT_FILENAME = "fileNameParam";

	private CollectExtensionConfiguration collectExtensionConfiguration;

	@Override
	public void validateConfiguration(Element extensionConfigurationElement, NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration,
			ParameterValidator parameterValidator, PrintingParameterValidator printingParameterValidator,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfo, 
			Stack parentStack,
			Configuration config) {
		// Reuses a configuration the superclass field already holds and creates one only when none
		// exists. The cast below therefore requires that any existing object already be a
		// CollectExtensionConfiguration.
		if( super.printfileCoverpageConfiguration == null)
			super.printfileCoverpageConfiguration = new CollectExtensionConfiguration();
		
		// Keeps a typed alias before calling super, so superclass parsing and the attribute
		// handling below write into one shared object.
		this.collectExtensionConfiguration = (CollectExtensionConfiguration) super.printfileCoverpageConfiguration;
		super.validateConfiguration(extensionConfigurationElement, nodeResolver, extensionConfiguration, parameterValidator, printingParameterValidator, invalidConfigurationInfo, parentStack, config);

		// With no element, the configuration keeps its defaults plus whatever the superclass set.
		if( extensionConfigurationElement == null)
			return;

		// DOM getAttribute gives an empty string for a missing attribute, so an empty result means
		// the configured default stays in place.
		String value = extensionConfigurationElement.getAttribute(ATTR_OUTPUT_FILENAME_PREFIX);

		if( value != null && !value.equals(""))
			collectExtensionConfiguration.setOutputFilenamePrefix(value);

		value = extensionConfigurationElement.getAttribute(ATTR_OUTPUT_FILENAME_EXTENSION);

		if( value != null && !value.equals(""))
			collectExtensionConfiguration.setOutputFilenameExtension(value);

		value = extensionConfigurationElement.getAttribute(ATTR_SET_DOCUMENTS_COLLECTFILE_ID);

		// Only the text "true", in any case, switches the flag on. Any other value, including
		// "false", leaves the flag unchanged.
		if( value != null && value.equalsIgnoreCase("true") )
			collectExtensionConfiguration.setSetDocumentsCollectFileId(true);

		value = extensionConfigurationElement.getAttribute(ATTR_REMOVE_PSTACK_COLLECTFILES);

		if( value != null && value.equalsIgnoreCase("true") )
			collectExtensionConfiguration.setRemoveParallelStackCollectFiles(true);

		value = extensionConfigurationElement.getAttribute(ATTR_RUNTIME_PARAM_NAME_COLLECT_FILENAME);

		// The runtime parameter name stays null unless set here, and
		// getParameterNamesOfRequestedParameters checks for that null before requesting it for
		// event 4.
		if( value != null && value.length() > 0)
			collectExtensionConfiguration.setRuntimeParameterNameForCollectFileName(value);

		// prefix for the collect file parameter names
		value = extensionConfigurationElement.getAttribute(RendererExtensionValidator.ATTR_COLLECTFILE_PARAMETER_NAME_PREFIX);

		if( value != null && !value.equals(""))
			collectExtensionConfiguration.setCollectFileParameterNamePrefix(value);

		value = extensionConfigurationElement.getAttribute("reserveResourceIdRangeForCoverpages");

		// This is the reverse of the flags above: only "false", in any case, turns the reservation
		// off, and any other value keeps the default.
		if( value != null && value.equalsIgnoreCase("false") )
			collectExtensionConfiguration.setReserveResourceIdRangeForCoverpages(false);
		
		// Unlike the other attributes, this setter runs on every validation, so it always replaces
		// the previous resource-scope setting.
		collectExtensionConfiguration.setUseResourceScopes(ResourceScopeExtensionConfigurationValidator.isUseResourceScope(extensionConfigurationElement));

	}

	public CollectExtensionConfiguration getCollectExtensionConfiguration() {
		return collectExtensionConfiguration;
	}

	@Override
	public int[] getEventsToCall() {
		return collectExtensionConfiguration.getEventsToCall();
	}

	@Override
	public boolean canRunParallel() {
		return this.collectExtensionConfiguration.canRunParallel();
	}

	/**
	 * Extends the list built by the superclass instead of replacing it. For example, with the
	 * prefix "cf_", event 5 adds "cf_pstackPrintFilesTargetLocation" and "cf_pstackcollect".
	 */
	@Override
	public List<String> getParameterNamesOfRequestedParameters(int event) {
		List<String> result = super.getParameterNamesOfRequestedParameters(event);

		if( event == 5) {
			result.add(collectExtensionConfiguration.getCollectFileParameterNamePrefix() + "pstackPrintFilesTargetLocation");
			result.add(collectExtensionConfiguration.getCollectFileParameterNamePrefix() + "pstackcollect");
		}
		else if(event == 4) {
			result.add(collectExtensionConfiguration.getCollectFileParameterNamePrefix() + "destination");

			// The file-name parameter is requested only when the fileNameParam attribute supplied
			// a name.
			if( collectExtensionConfiguration.getRuntimeParameterNameForCollectFileName() != null)
				result.add(collectExtensionConfiguration.getRuntimeParameterNameForCollectFileName());
		}
		else if(event == 2) {
			result.add(collectExtensionConfiguration.getCollectFileParameterNamePrefix() + "indexesOfDocsNotRenderedToCollectFile");
		}

		return result;
	}

	/**
	 * Event 5 stores three fixed parameter names, and every other event returns null rather than
	 * an empty list.
	 */
	@Override
	public List<String> getParametersNamesOfStoredParameters(int event) {
		if( event  == 5)
			return Arrays.asList(new String[] { "currentCollectFileEntity", "currentCollectFile", "currentCollectFilePathAndName"});

		return null;
	}

	@Override
	public List<String> getMomsParametersToUpdate(int event) {
		// KW_COLLECTFILE_ID is updated on event 2 only when setDocumentsCollectFileId was "true".
		if( event == 2 && collectExtensionConfiguration.isSetDocumentsCollectFileId())
			return Arrays.asList(new String[] { "KW_COLLECTFILE_ID"});

		return null;
	}

	@Override
	public List<String> getResourceNamesOfRequestedResources(int event) {
		return null;
	}

	@Override
	public List<String> getResourceNamesOfTransientPutResources(int event) {
		return null;
	}

	/**
	 * Delegates to the configuration, so the result reflects the resource-scope flag set during
	 * validation.
	 */
	@Override
	public Map<ResourceScope, Set<String>> getScopesOfRuntimeParameters() {
		return collectExtensionConfiguration.getScopesOfRuntimeParameters();
	}
}
