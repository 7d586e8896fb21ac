/*
 * Finds, configures and runs the validator for one marking command's extension configuration.
 * validateCommandExtension first picks a validator class name: the name set on the command, else
 * the static extension-to-validator map, else the command class name plus "Validator". It then
 * instantiates the class through CustomerClassLoader and hands it the optional URI resolver and
 * cache, the parent commands' configurations and the command itself. Only after that does it call
 * validateConfiguration, and finally it checks the sort parameters the validator says cause group
 * changes. Problems are added as InvalidConfigurationInfo entries to the shared collection rather
 * than thrown, so one bad command does not stop validation of the others.
 */
package de.dorrevia.moms.configuration.validator.stack.marking;

import de.dorrevia.moms.configuration.AnyNodeToElement;
import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.ValidatorCache;
import de.dorrevia.moms.configuration.extension.stack.marking.model.Command;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.stack.SortParameter;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.customerclassloader.CustomerClassLoader;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.URIResolver;

import org.w3c.dom.Element;

public class CommandExtensionValidatorManagerImpl implements CommandExtensionValidatorManager
{
	private ParameterValidator parameterValidator;
	/**
	 * Shared with the caller, and each validator created here is appended to it, so the caller can
	 * reach every validator after the calls.
	 */
	private java.util.List<CommandExtensionValidator> commandExtensionValidators;
	/**
	 * Sink for every problem found; the methods below add to it and return instead of throwing.
	 */
	private Collection<InvalidConfigurationInfo> invalidConfigurationInfos;
	private NodeResolver nodeResolver;
	private Stack stack;
	private Configuration configuration;
	/**
	 * Optional; handed to a validator only when non-null.
	 */
	private URIResolver uriResolver;
	/**
	 * Optional, like uriResolver; passed on only when non-null.
	 */
	private ValidatorCache validatorCache;
	
	
	/**
	 * Built lazily on first lookup and then reused for every later call. Keys are fully qualified
	 * extension class names and values are validator class names. Several keys share one
	 * validator, for example both BeginOfDocument and EndOfDocument map to
	 * BeginEndOfDocumentValidator.
	 */
	private static Map<String, String> commandExtensionClassNameValdiatorClassNameMap;
	/**
	 * Static so it can be used without a manager instance. Returns null for any name not in the
	 * map, and the caller then falls back to the naming convention.
	 */
	public static String getCommandExtensionValidatorClassNameByExtensionClassName(String commandExtensionClassName)
	{
		// The map is filled only when still null, so the puts below run once and later calls are
		// plain lookups.
		if(commandExtensionClassNameValdiatorClassNameMap==null)
		{
			commandExtensionClassNameValdiatorClassNameMap=new HashMap<String, String>();
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.BeginOfGroup", "de.dorrevia.moms.configuration.validator.stack.marking.commands.BeginOfGroupValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.EndOfGroup", "de.dorrevia.moms.configuration.validator.stack.marking.commands.EndOfGroupValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.GroupOfDocumentCollection", "de.dorrevia.moms.configuration.validator.stack.marking.commands.GroupOfDocumentCollectionValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.SheetOfDocumentGroup", "de.dorrevia.moms.configuration.validator.stack.marking.commands.SheetOfDocumentGroupValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.BeginOfDocument", "de.dorrevia.moms.configuration.validator.stack.marking.commands.BeginEndOfDocumentValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.EndOfDocument", "de.dorrevia.moms.configuration.validator.stack.marking.commands.BeginEndOfDocumentValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.ConstantValue", "de.dorrevia.moms.configuration.validator.stack.marking.commands.ConstantValueValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.MOMSParameter", "de.dorrevia.moms.configuration.validator.stack.marking.commands.MOMSParameterValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.FirstPageOfDocumentCollection", "de.dorrevia.moms.configuration.validator.stack.marking.commands.InvertValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.FlipFlop", "de.dorrevia.moms.configuration.validator.stack.marking.commands.FlipFlopValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.LastPageOfDocumentCollection", "de.dorrevia.moms.configuration.validator.stack.marking.commands.InvertValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.OMRLineSumEvenOrOdd", "de.dorrevia.moms.configuration.validator.stack.marking.commands.OMRLineSumEvenOrOddValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.PageSequenceOfDocumentCollection", "de.dorrevia.moms.configuration.validator.stack.marking.commands.SequenceOfDocumentCollectionValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.PageOfGroup", "de.dorrevia.moms.configuration.validator.stack.marking.commands.SheetOfDocumentGroupValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.stapling.StapleBegin", "de.dorrevia.moms.configuration.validator.stack.marking.commands.InvertValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.stapling.StapleEnd", "de.dorrevia.moms.configuration.validator.stack.marking.commands.StapleEndValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.stapling.StapleSet", "de.dorrevia.moms.configuration.validator.stack.marking.commands.InvertValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.StackParameter", "de.dorrevia.moms.configuration.validator.stack.marking.commands.StackParameterValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.DocumentOfCollection", "de.dorrevia.moms.configuration.validator.stack.marking.commands.DocumentOfCollectionValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.SheetSequenceOfDocumentCollection", "de.dorrevia.moms.configuration.validator.stack.marking.commands.SequenceOfDocumentCollectionValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.mdo.MdoAddServiceTransNo", "de.dorrevia.moms.configuration.validator.stack.marking.commands.mdo.MdoAddServiceTransNoValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.mdo.MdoAddServiceProductMarking", "de.dorrevia.moms.configuration.validator.stack.marking.commands.mdo.MdoAddServiceProductMarkingValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.mdo.MdoAddServiceDescription", "de.dorrevia.moms.configuration.validator.stack.marking.commands.mdo.MdoAddServiceDescriptionValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.mdo.MdoAddServiceBarcode", "de.dorrevia.moms.configuration.validator.stack.marking.commands.mdo.MdoAddServiceBarcodeValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.mdo.MdoInfoPost", "de.dorrevia.moms.configuration.validator.stack.marking.commands.mdo.MdoInfoPostValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.mdo.MdoPriceVersion", "de.dorrevia.moms.configuration.validator.stack.marking.commands.mdo.MdoJobCommandExtensionValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.mdo.MdoCustomerNo", "de.dorrevia.moms.configuration.validator.stack.marking.commands.mdo.MdoJobCommandExtensionValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.mdo.MdoSendDay", "de.dorrevia.moms.configuration.validator.stack.marking.commands.mdo.MdoSendDayValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.mdo.MdoProductKey", "de.dorrevia.moms.configuration.validator.stack.marking.commands.mdo.MdoProductKeyValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.mdo.MdoPartnerNo", "de.dorrevia.moms.configuration.validator.stack.marking.commands.mdo.MdoPartnerNoValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.mdo.MdoPartnerNoEncoded", "de.dorrevia.moms.configuration.validator.stack.marking.commands.mdo.MdoPartnerNoValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.DocumentSequenceOfDocumentCollection", "de.dorrevia.moms.configuration.validator.stack.marking.commands.SequenceOfDocumentCollectionValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.ConditionCommand", "de.dorrevia.moms.configuration.validator.stack.marking.commands.ConditionCommandValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.RuntimeParameter", "de.dorrevia.moms.configuration.validator.stack.marking.commands.RuntimeParameterValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.PageSequenceOfDocumentGroup", "de.dorrevia.moms.configuration.validator.stack.marking.commands.SequenceOfDocumentGroupValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.SheetSequenceOfDocumentGroup", "de.dorrevia.moms.configuration.validator.stack.marking.commands.SequenceOfDocumentGroupValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.js.JavaScriptCommand", "de.dorrevia.moms.configuration.validator.stack.marking.commands.JavaScriptCommandValidator");
			commandExtensionClassNameValdiatorClassNameMap.put("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.PaperSourceCommand", "de.dorrevia.moms.configuration.validator.stack.marking.commands.PaperSourceCommandValidator");
		}
		return commandExtensionClassNameValdiatorClassNameMap.get(commandExtensionClassName);
	}
	/**
	 * Stores the given references as they are; the list and the collection are then changed in
	 * place by later calls.
	 */
	CommandExtensionValidatorManagerImpl(Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
			NodeResolver nodeResolver, ParameterValidator parameterValidator, 
			java.util.List<CommandExtensionValidator> commandExtensionValidators,
			Stack stack, Configuration configuration, URIResolver uriResolver,
			ValidatorCache validatorCache)
	{
		this.invalidConfigurationInfos=invalidConfigurationInfos;
		this.nodeResolver=nodeResolver;
		this.parameterValidator=parameterValidator;
		this.commandExtensionValidators=commandExtensionValidators;
		this.stack=stack;
		this.configuration=configuration;
		this.uriResolver=uriResolver;
		this.validatorCache=validatorCache;
	}

	/**
	 * stackDisplayName labels every reported problem. When no validator can be found or made, the
	 * method returns with no further checks; any error for that case has already been recorded.
	 */
	public void validateCommandExtension(Command command, String stackDisplayName, Command.PageDirection pageDirection)
	{
		CommandExtensionValidator commandExtensionValidator = loadCommandExtensionValidators(
				command, stackDisplayName);
		if(commandExtensionValidator==null)
			return;
		
		// These setters run before validateConfiguration so the validator has them during
		// validation.
		if(uriResolver!=null)
			commandExtensionValidator.setURIResolver(uriResolver);
		if(validatorCache!=null)
			commandExtensionValidator.setValidatorCache(validatorCache);
		// Added before validation runs, so a validator whose configuration turns out invalid is
		// still in the caller's list.
		commandExtensionValidators.add(commandExtensionValidator);
		// Null means the parent lookup failed and an error was recorded; in that case no parent
		// configurations are set by this call.
		List<Element> parentCommandExtensionConfigurations=getParentCommandExtensionConfigurations(command, stackDisplayName);
		if(parentCommandExtensionConfigurations!=null)
			commandExtensionValidator.setParentExtensionConfigurations(parentCommandExtensionConfigurations);
		// The command, page direction and label are set before validation so validateConfiguration
		// can use them.
		commandExtensionValidator.setCommandConfiguration(command, pageDirection, stackDisplayName);
		// Can be null, either because the command has no extension configuration or because
		// conversion failed, and validateConfiguration then receives null.
		Element extensionConfiguration=getCommandExtensionConfiguration(command, stackDisplayName);
		commandExtensionValidator.validateConfiguration(extensionConfiguration, nodeResolver, command, parameterValidator, null,
				invalidConfigurationInfos, stack, configuration);
		commandExtensionValidator.getConfigurationObject();
		
		// Runs last, after the validator has seen its configuration.
		validateCommandExtensionsGroupingSortParameters(command,
				commandExtensionValidator, stackDisplayName);
	}
	
	/**
	 * For each name the validator reports, the method first searches the stack's sort parameters
	 * and then asks parameterValidator; an ERROR is added only when neither knows the name.
	 * Example: reported names ["zip","branch"], the stack sorts by "zip" and
	 * getParameter("branch") returns null, which gives one error for "branch". A name listed twice
	 * that is found nowhere gives two errors.
	 */
	private void validateCommandExtensionsGroupingSortParameters(
			Command command,
			CommandExtensionValidator commandExtensionValidator,
			String stackDisplayName) 
	{
		List<String> groupChangeCausingSortParameterNames=commandExtensionValidator.getGroupChangeCausingSortParameterNames();
		// A null list means the validator needs no sort parameters; an empty list adds nothing
		// either.
		if(groupChangeCausingSortParameterNames==null)
			return;
		for(String sortParameterName: groupChangeCausingSortParameterNames)
		{
			boolean found=false;
			// When the stack has no sort parameters (null), every name falls through to the
			// parameter lookup.
			if(stack.getSortParameters()!=null)
				for(SortParameter sortParameter : stack.getSortParameters())
				{
					// Exact, case-sensitive match by equals.
					if(sortParameter.getName().equals(sortParameterName))
					{
						found=true;
						break;
					}
				}
			if (!found)
			{
				// Second source: a parameter known to parameterValidator also satisfies the
				// requirement.
				if(parameterValidator.getParameter(sortParameterName)==null)
				{
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						stackDisplayName,
						InvalidConfigurationInfo.Severity.ERROR,
						MessageFormat.format(
								Messages.getString("MarkingExtensionValidator.commandExtNeedsUnknownSortParameter"),
								sortParameterName),
						nodeResolver.resolveNode(
								command,
								null)));
				}
			}
		}
	}
	
	/**
	 * Wraps the static helper, turning its exception into a recorded ERROR and a null return so
	 * validation can continue.
	 */
	private List<Element> getParentCommandExtensionConfigurations(
			Command command, String stackDisplayName) 
	{
		try
		{
			return getParentExtensionConfigurations(command);
		}
		catch(ConfigurationException ce)
		{
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					stackDisplayName,
					InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("MarkingExtensionValidator.errorGettingParentCommandExtensinConfigurations"),
					nodeResolver.resolveNode(
							command,
							null)));
			return null;
		}
	}

	/**
	 * Public and static, so it can be used without an instance. It converts each parent command's
	 * extension configuration to a DOM element and keeps parent order. Parents whose conversion
	 * yields null are skipped, and a command with no parents gives an empty list. The first failed
	 * conversion ends the loop with an exception.
	 */
	public static List<Element> getParentExtensionConfigurations(Command command) throws ConfigurationException
	{
		List<Command> parentCommands =command.getParentCommands();
		List<Element> ret = new ArrayList<Element>();
		for(int i=0; i<parentCommands.size(); i++)
		{
			Element element = null;
			try
			{
				element = AnyNodeToElement.getElement(parentCommands.get(i).
						getExtensionConfiguration());
				if(element!=null)
					ret.add(element);
			}
			catch (ConfigurationException e)
			{
				// Adds the failing parent's class name to the message and keeps the original
				// exception as the cause.
				throw new ConfigurationException("Error getting ExtensiontConfiguration DOM element from parent Command " + parentCommands.get(i).getClassName()+".", e);
			}
		}
		return ret;
	}

	/**
	 * Returns null without an error when the command has no extension configuration. When
	 * conversion fails it records an ERROR and also returns null, so a caller cannot tell these
	 * two cases apart by the result.
	 */
	private Element getCommandExtensionConfiguration(Command command,
			String stackDisplayName) 
	{
		Element extensionConfiguration=null;
		try
		{
			// Checked first so a missing configuration is not passed to AnyNodeToElement.
			if(command.getExtensionConfiguration()==null)
				return null;
			extensionConfiguration=AnyNodeToElement.getElement(command.getExtensionConfiguration());
		}
		catch(ConfigurationException ce)
		{
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(
					stackDisplayName,
					InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("MarkingExtensionValidator.errorGettingCommandExtensinConfiguration"),
					nodeResolver.resolveNode(
							command,
							null)));
		}
		return extensionConfiguration;
	}

	/**
	 * Resolution order: an explicit validator name on the command, then the static map, then the
	 * command class name plus "Validator". Example: class "a.Foo", with no validator name and not
	 * in the map, tries "a.FooValidator". If that loads, the name is stored on the command so
	 * later calls skip the lookup.
	 */
	private CommandExtensionValidator loadCommandExtensionValidators(Command command,
			String stackDisplayName)
	{

		CommandExtensionValidator commandExtensionValidator = null;
		// A missing class name is an ERROR pointing at the command's "validatorClassName" node,
		// and no validator is made.
		if(command.getClassName()==null || command.getClassName().equals(""))
		{
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(stackDisplayName, InvalidConfigurationInfo.Severity.ERROR, 
					Messages.getString("MarkingExtensionValidator.commandExtConfigExtensionClassNameEmpty"), 
					nodeResolver.resolveNode(command,"validatorClassName"),
					"validatorClassName", true));
			return null;
		}
		// A validator name already set on the command wins, and the map and the convention are not
		// consulted.
		String validatorName=command.getValidatorClassName();
		if(validatorName==null || validatorName.equals(""))
		{
			validatorName=getCommandExtensionValidatorClassNameByExtensionClassName(command.getClassName());
			if(validatorName==null || validatorName.equals(""))
			{
				try 
				{
					// Convention fallback, used only when the map has no entry.
					validatorName=command.getClassName()+"Validator";
					// Only checks that the class can be loaded; the instance is created further
					// down.
					CustomerClassLoader.get().loadClass(validatorName);
				} 
				catch (Exception e) 
				{
					// could not load the validator class, but we don't give an error message.
					return null;	
				}
			}
			// Reached for both a map hit and a convention hit, so the resolved name is stored on
			// the command.
			command.setValidatorClassName(validatorName);
		}
		try
		{
			// A class that does not implement CommandExtensionValidator throws ClassCastException
			// here, which the catch below reports like any other load failure.
			commandExtensionValidator = (CommandExtensionValidator) CustomerClassLoader.get().createClassInstance(validatorName);
		} catch (Exception e)
		{
			// The message gets the validator name, the exception class and the exception message,
			// or the "notAvailable" text when the message is null.
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(stackDisplayName, InvalidConfigurationInfo.Severity.ERROR, 
					MessageFormat.format(Messages.getString("MarkingExtensionValidator.commandExtConfigValidatorLoadFailed"),
							validatorName, e.getClass().getName(), 
							e.getMessage()==null ? Messages.getString("notAvailable"): e.getMessage()), 
							nodeResolver.resolveNode(command,"validatorClassName")));
			return null;
		}
		return commandExtensionValidator;
	}
	

}
