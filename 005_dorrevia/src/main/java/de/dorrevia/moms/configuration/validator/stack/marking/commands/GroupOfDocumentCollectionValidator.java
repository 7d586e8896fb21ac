/*
 * Validates a group-of-document-collection command and stores an optional first group number in a
 * GroupOfDocumentCollectionConfiguration. Before the superclass validates, the method ensures the
 * inherited grouping configuration object exists and has that type; it then reads firstGroupNumber
 * through the inherited attribute lookup. Each no-argument accessor overridden here returns null.
 */
package de.dorrevia.moms.configuration.validator.stack.marking.commands;

import de.dorrevia.moms.configuration.extension.stack.marking.commands.GroupOfDocumentCollectionConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Validator for the GroupOfDocumentCollection extension.
 */
public class GroupOfDocumentCollectionValidator extends ConfigurablePositionGroupCommandValidator
{
	/**
	 * An optional attribute: when it is absent or empty, no error is raised and the configuration
	 * keeps whatever first group number it already held.
	 */
	public static final String ATTR_FIRST_GROUP_NO = "firstGroupNumber";
	
	/**
	 * The same object as super.groupingExtensionConfiguration, held with its concrete type so
	 * setFirstGroupNo can be called.
	 */
	private GroupOfDocumentCollectionConfiguration groupOfDocumentCollectionConfiguration;


	/**
	 * The typed configuration is prepared first so that the superclass validation and the code
	 * below fill the same instance.
	 */
	@Override 
	public void validateConfiguration(Element configurationElement, NodeResolver nodeResolver,
		ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator,
		PrintingParameterValidator printingParameterValidator,
		Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack, Configuration structureConfiguration)
	{
		// this validator needs a group of document collection configuration:
		if (super.groupingExtensionConfiguration == null)
		{
			// The object is created only when missing; a preset grouping configuration is reused
			// and must be of this type for the cast below to succeed.
			super.groupingExtensionConfiguration = new GroupOfDocumentCollectionConfiguration();
		}
		this.groupOfDocumentCollectionConfiguration = (GroupOfDocumentCollectionConfiguration)super.groupingExtensionConfiguration;

		// let the super class validate first:
		super.validateConfiguration(configurationElement, nodeResolver, extensionConfiguration, parameterValidator,
			printingParameterValidator, invalidConfigurationInfos, stack, structureConfiguration);
		
		// if no configuration element was passed, the subclasses cannot validate anymore:
		if (configurationElement == null)
		{
			// Returns without adding an error of its own when there is no element to read.
			return;
		}
		
		String firstGroupNoString = findAttributeInElementOrParentElements(configurationElement, ATTR_FIRST_GROUP_NO);
		// Unlike the required flip-flop attributes, leaving this value out is not reported.
		if ((firstGroupNoString != null) && (!firstGroupNoString.equals("")))
		{
			try
			{
				// Any int is accepted, including zero and negatives; for example, "-3" is stored
				// as -3, while "1.5" or "abc" throw and are reported below.
				int firstGroupNo = Integer.parseInt(firstGroupNoString);
				groupOfDocumentCollectionConfiguration.setFirstGroupNo(firstGroupNo);
			}
			catch (NumberFormatException e)
			{
				// The inherited parentInfo serves as the location text of this error.
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, 
			 		Messages.getString("GroupOfDocumentCollectionValidator.invalidFirstGroupNoAttribute"), nodeResolver.resolveElement(configurationElement, ATTR_FIRST_GROUP_NO)));
			}
		}
	}

	/**
	 * Null here and in the following overrides declares no user data keys, parameters, resources
	 * or document parameters for this command.
	 */
	@Override
	public List<String> getKeyNamesOfRequestedUserData()
	{
		// no specifications are made:
		return null;
	}

	@Override
	public List<String> getKeyNamesOfStoredUserData()
	{
		// no specifications are made:
		return null;
	}

	@Override
	public List<String> getParameterNamesOfRequestedParameters()
	{
		// no specifications are made:
		return null;
	}

	@Override
	public List<String> getParametersNamesOfStoredParameters()
	{
		// no specifications are made:
		return null;
	}

	@Override
	public List<String> getResourceNamesOfPersistentStoredResources()
	{
		// no specifications are made:
		return null;
	}

	@Override
	public List<String> getResourceNamesOfRequestedResources()
	{
		// no specifications are made:
		return null;
	}

	@Override
	public List<String> getResourceNamesOfTransientPutResources()
	{
		// no specifications are made:
		return null;
	}

	@Override	
	public List<String> getDocumentParametersToSelect()
	{
		// no specifications are made:
		return null;
	}

	@Override
	public List<String> getMomsParametersToUpdate()
	{
		// no specifications are made:
		return null;
	}
	
}
