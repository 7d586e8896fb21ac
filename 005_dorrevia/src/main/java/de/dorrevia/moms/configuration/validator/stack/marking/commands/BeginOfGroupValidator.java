/*
 * Validates a begin-of-group command and fills a BeginOfGroupConfiguration from the attributes of
 * the element or its parents. It installs that object as the inherited grouping configuration
 * before running the inherited group checks, so the base settings and the invert flag, sub-group
 * count and sub-group sort parameter read here end up in one object. The sort parameter is only
 * read when the sub-group count is positive, and it must be one of the stack's sort parameters.
 * The data-requirement getters all return null, reporting no user data, parameters or resources.
 */
package de.dorrevia.moms.configuration.validator.stack.marking.commands;

import de.dorrevia.moms.configuration.extension.stack.marking.commands.BeginOfGroupConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

public class BeginOfGroupValidator extends ConfigurablePositionGroupCommandValidator {
	private static final String ATTR_INVERT = "invert";
	public static final String ATTR_SUB_GROUP_COUNT = "subGroupCount";
	public static final String ATTR_SUBGROUP_SORTFIELD_NAME = "subGroupChangeCausingSortParameterName";
	/**
	 * Typed view of super.groupingExtensionConfiguration, reassigned at each validateConfiguration
	 * call.
	 */
	private BeginOfGroupConfiguration beginOfGroupConfiguration;

	@Override
	public void validateConfiguration(Element extensionElement,
			NodeResolver nodeResolver,
			ExtensionConfiguration extensionConfiguration,
			ParameterValidator parameterValidator,
			PrintingParameterValidator printingParameterValidator,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
			Stack stack, Configuration configuration) {
		// An existing grouping configuration is kept, and the cast then requires it to be a
		// BeginOfGroupConfiguration.
		if(super.groupingExtensionConfiguration == null){
			super.groupingExtensionConfiguration = new BeginOfGroupConfiguration();
		}
		beginOfGroupConfiguration = (BeginOfGroupConfiguration) super.groupingExtensionConfiguration;
		super.validateConfiguration(extensionElement, nodeResolver,
				extensionConfiguration, parameterValidator,
				printingParameterValidator, invalidConfigurationInfos, stack, configuration);
		
		if(extensionElement == null){
			return;
		}

		// attr invert:
		String invertBooleanString = findAttributeInElementOrParentElements(extensionElement, ATTR_INVERT);
		// An absent attribute leaves invert untouched, but a present one must read true or false
		// in any case; an empty value or "yes" is reported as an error.
		if(invertBooleanString != null){
			if(invertBooleanString.equalsIgnoreCase("true") || invertBooleanString.equalsIgnoreCase("false")){ //$NON-NLS-1$ //$NON-NLS-2$
				beginOfGroupConfiguration.setInvert(Boolean.parseBoolean(invertBooleanString));
			}
			else{
				invalidConfigurationInfos.add(
				new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, 
						Messages.getString("CommandExtensionValidator.invalidInvertAttribute"),//$NON-NLS-1$
						nodeResolver.resolveElement(extensionElement, ATTR_INVERT)));
			}
		}
		
		
		// attr subGroupCount:
		String subGroupCountString = findAttributeInElementOrParentElements(extensionElement, ATTR_SUB_GROUP_COUNT);
		// Negative counts are turned into a NumberFormatException so that "-1" and "abc" share one
		// error message; after an error the stored count keeps whatever value it had before.
		if(subGroupCountString != null && !subGroupCountString.equals("")){
			try{
				int parsedSubGroupCount = Integer.parseInt(subGroupCountString);
				if(parsedSubGroupCount < 0){
					throw new NumberFormatException();
				}
				beginOfGroupConfiguration.setSubGroupCount(parsedSubGroupCount);
			}catch (NumberFormatException e) {
				invalidConfigurationInfos.add(
						new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, 
								MessageFormat.format(Messages.getString("BeginOfGroupValidator.invalidSubGroupCount"), subGroupCountString),//$NON-NLS-1$
								nodeResolver.resolveElement(extensionElement, ATTR_SUB_GROUP_COUNT)));
			}
		}

		// subGroupChangeCausingSortParameterName:
		if(beginOfGroupConfiguration.getSubGroupCount() > 0){
			// Reached only when the stored count is positive, which may also be a count left from
			// an earlier call; with no sub-groups a sort parameter attribute is ignored without a
			// finding.
			String sortParameterName = findAttributeInElementOrParentElements(extensionElement, ATTR_SUBGROUP_SORTFIELD_NAME);
			if(sortParameterName != null && !sortParameterName.equals("")){
				// The name is stored only if the stack declares it as a sort parameter; otherwise
				// the error names both the parameter and the stack.
				if(!isParameterSetAsStackSortfield(sortParameterName, stack)){
					invalidConfigurationInfos.add(
							new InvalidConfigurationInfo(
									parentInfo, InvalidConfigurationInfo.Severity.ERROR, 
									MessageFormat.format(
											Messages.getString("GroupCommandValidator.groupChangeCausingSortParameterNameIsNoStackSortParameter"),//$NON-NLS-1$
											sortParameterName, stack.getName())
											, nodeResolver.resolveElement(extensionElement, ATTR_SUBGROUP_SORTFIELD_NAME)));
				}
				else{
					beginOfGroupConfiguration.setSubGroupChangeCausingSortParameterName(sortParameterName);
				}
			}
		}
	}

	@Override
	public List<String> getKeyNamesOfRequestedUserData() {
		// Null stands for none; the collecting getters of CombinedCommandExtensionValidator skip
		// null results.
		return null;
	}

	@Override
	public List<String> getKeyNamesOfStoredUserData() {
		return null;
	}

	@Override
	public List<String> getParameterNamesOfRequestedParameters() {
		return null;
	}

	@Override
	public List<String> getParametersNamesOfStoredParameters() {
		return null;
	}

	@Override
	public List<String> getResourceNamesOfPersistentStoredResources() {
		return null;
	}

	@Override
	public List<String> getResourceNamesOfRequestedResources() {
		return null;
	}

	@Override
	public List<String> getResourceNamesOfTransientPutResources() {
		return null;
	}

	@Override
	public List<String> getDocumentParametersToSelect() {
		return null;
	}

	@Override
	public List<String> getMomsParametersToUpdate() {
		return null;
	}
}
