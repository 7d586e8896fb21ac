package de.dorrevia.moms.configuration.validator.stack.marking.commands;

import de.dorrevia.moms.configuration.extension.stack.marking.CommandConfiguration;
import de.dorrevia.moms.configuration.extension.stack.marking.model.Command;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.SortParameter;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;
import de.dorrevia.moms.configuration.validator.stack.GroupingExtensionValidator;
import de.dorrevia.moms.configuration.validator.stack.marking.CommandExtensionValidator;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base command validator class that also provides grouping information like a
 * stack grouping extension validator.
 */
public abstract class GroupCommandValidator extends GroupingExtensionValidator implements
		CommandExtensionValidator
{
	/**
	 * The configurations of the parent reference cards (from the outer to the
	 * inner).
	 */
	private List<Element> parentCommandConfigurationElements;

	/**
	 * The command configuration of the currently to validate
	 * extension/reference card
	 */
	protected CommandConfiguration commandConfiguration;

	/**
	 * Sets parentInfo, runs the grouping validation, then checks that the group change causing
	 * sort parameter is one of the stack's sort fields.
	 */
	public void validateConfiguration(Element configurationElement, NodeResolver nodeResolver,
			ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator,
			PrintingParameterValidator printingParameterValidator,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack,
			Configuration structureConfiguration)
	{
		// setCommandConfiguration must have been called before this, otherwise the access throws.
		// parentInfo is set only when an extension configuration is given.
		if (extensionConfiguration != null)
		{
			parentInfo = commandConfiguration.getParentInfo();
		}
		
		// parentInfo is assigned first so that it is already in place while the super class runs.
		super.validateConfiguration(configurationElement, nodeResolver, extensionConfiguration, parameterValidator,
			printingParameterValidator, invalidConfigurationInfos, stack, structureConfiguration);
				
		// verify that the groupChangeCausingSortParameterName is really a sort parameter:
		if ((groupingExtensionConfiguration != null)
				&& (groupingExtensionConfiguration.getGroupChangeCausingSortParameterName() != null)
				&& !groupingExtensionConfiguration.getGroupChangeCausingSortParameterName().equals(""))
		{
			// groupingExtensionConfiguration is read after the super call. A null or empty name
			// skips the check entirely.
			if (!isParameterSetAsStackSortfield(
					groupingExtensionConfiguration.getGroupChangeCausingSortParameterName(), stack))
			{
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
						MessageFormat.format(Messages.getString("GroupCommandValidator.groupChangeCausingSortParameterNameIsNoStackSortParameter"), groupingExtensionConfiguration
								.getGroupChangeCausingSortParameterName(), stack.getName()), nodeResolver
								.resolveElement(configurationElement,
										"groupChangeCausingSortParameterName")));
			}
		}
	}

	/**
	 * Exact, case-sensitive name match over the stack's sort parameters. A stack without sort
	 * parameters (null list) yields false.
	 */
	protected boolean isParameterSetAsStackSortfield(String parameterName, Stack stack)
	{
		if (stack.getSortParameters() != null)
		{
			for (SortParameter sortParameter : stack.getSortParameters())
			{
				if (sortParameter.getName().equals(parameterName))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Generates the parent info string from the given extension class name,
	 * the parent info of the command configuration and the name of the given
	 * stack.
	 * 
	 * @param extensionClassName
	 *            the class name of the currently to validate
	 *            extension/reference card
	 * @param stack
	 *            the stack the extension belongs to
	 */
	protected void generateParentInfo(String extensionClassName, Stack stack)
	{
		// Overwrites parentInfo. Placeholders: {0} simple extension class name, {1} command parent
		// info, {2} stack name.
		parentInfo = MessageFormat.format(Messages
				.getString("CommandExtensionValidator.stackMarkingAndExtensionName"),
				ExtensionConfiguration.getExtensionSimpleClassName(extensionClassName), commandConfiguration
						.getParentInfo(), stack.getName());
	}

	/**
	 * Returns the value of the given attribute. If the attribute not exists in
	 * the given element, the parent command configurations are searched. If the
	 * value was not found, null is returned.
	 * 
	 * @param element
	 *            the element in which the attribute is searched
	 * @param attributeName
	 *            the name of the attribute which to search
	 * @return the value of the given attribute, null if the attribute does not
	 *         exists
	 */
	protected String findAttributeInElementOrParentElements(Element element, String attributeName)
	{
		// The first hit wins: the element itself first, then the parent elements in list order
		// starting at index 0.
		Node attribute = null;
		// first search in the current element:
		attribute = element.getAttributeNode(attributeName);
		int index = 0;
		// Without a parent list, only the element itself is searched.
		while (((parentCommandConfigurationElements != null) && (attribute == null))
				&& (index < parentCommandConfigurationElements.size()))
		{
			// search in the current parent element:
			attribute = parentCommandConfigurationElements.get(index).getAttributeNode(attributeName);
			index++;
		}

		if (attribute == null)
		{
			return null;
		}
		// An attribute that is present but empty returns "", not null. Callers treat both as
		// missing.
		return attribute.getNodeValue();
	}

	/**
	 * {@inheritDoc }
	 */
	public void setCommandConfiguration(Command command, Command.PageDirection availableDirections,
			String parentInfo)
	{
		// Replaces any earlier command configuration. This must run before validateConfiguration.
		commandConfiguration = new CommandConfiguration(command, availableDirections, parentInfo);
	}

	/**
	 * {@inheritDoc }
	 */
	public void setParentExtensionConfigurations(List<Element> parentExtensionConfigurations)
	{
		// The list is kept as passed, not copied, so later changes by the caller affect attribute
		// lookups.
		parentCommandConfigurationElements = parentExtensionConfigurations;
	}

	/**
	 * {@inheritDoc }
	 */
	public List<String> getKeyNamesOfRequestedUserData(int event)
	{
		// by default, no specifications are made:
		return null;
	}

	/**
	 * {@inheritDoc }
	 */
	public List<String> getKeyNamesOfStoredUserData(int event)
	{
		// by default, no specifications are made:
		return null;
	}

	/**
	 * {@inheritDoc }
	 */
	public List<String> getParameterNamesOfRequestedParameters(int event)
	{
		// by default, no specifications are made:
		return null;
	}

	/**
	 * {@inheritDoc }
	 */
	public List<String> getMomsParametersToUpdate(int event)
	{
		// by default, no specifications are made:
		return null;
	}

	/**
	 * {@inheritDoc }
	 */
	public List<String> getParametersNamesOfStoredParameters(int event)
	{
		// by default, no specifications are made:
		return null;
	}

	/**
	 * {@inheritDoc }
	 */
	public List<String> getResourceNamesOfPersistentStoredResources(int event)
	{
		// by default, no specifications are made:
		return null;
	}

	/**
	 * {@inheritDoc }
	 */
	public List<String> getResourceNamesOfRequestedResources(int event)
	{
		// by default, no specifications are made:
		return null;
	}

	/**
	 * {@inheritDoc }
	 */
	public List<String> getResourceNamesOfTransientPutResources(int event)
	{
		// by default, no specifications are made:
		return null;
	}

	/**
	 * {@inheritDoc }
	 */
	public int[] getEventsToCall()
	{
		// by default, no specifications are made:
		return null;
	}

	/**
	 * {@inheritDoc }
	 */
	public boolean canRunParallel()
	{
		// by default, "false" is assumed:
		return false;
	}

	/**
	 * {@inheritDoc }
	 */
	public boolean executeInNewPass()
	{
		// by default, "false" is assumed:
		return false;
	}

	@Override
	public boolean executeNextExtensionInNewPass()
	{
		// by default, "false" is assumed:
		return false;
	}
}
