package de.dorrevia.moms.configuration.validator.stack.stackvalidator;

import de.dorrevia.moms.configuration.extension.api.ValidatorCache;
import de.dorrevia.moms.configuration.extension.api.event.Event;
import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.stack.GroupingExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.select.EqualCondition;
import de.dorrevia.moms.configuration.model.stack.ExistingResource;
import de.dorrevia.moms.configuration.model.stack.InstantStack;
import de.dorrevia.moms.configuration.model.stack.ReprintStackName;
import de.dorrevia.moms.configuration.model.stack.SortParameter;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.util.passedRuntimeParameters.PossibleValueListsValidator;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;
import de.dorrevia.moms.configuration.validator.stack.PersistenceConfigurationInternal;
import de.dorrevia.moms.dataprovider.runtime.model.status.SplitDocumentStatus;

import it.sauronsoftware.cron4j.InvalidPatternException;
import it.sauronsoftware.cron4j.Predictor;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.URIResolver;

/**
 * Configuration validator for stack related configuration.
 */
public class StackValidator extends StackExtensionInterdependencyValidator
{
	private Configuration configuration;
	private ParameterValidator parameterValidator;
	private PrintingParameterValidator printingParameterValidator;
	private URIResolver uriResolver;
	private ValidatorCache validatorCache;
	private PossibleValueListsValidator possibleValueListsValidator;

	private void checkSplitDocumentStatus(Stack stack)
	{
		// A null or empty status means nothing is configured, so there is nothing to check.
		if (stack.getSplitDocumentStatus() == null || stack.getSplitDocumentStatus().equals(""))
			return;
		
		// Passing false means WAIT_FOR_STACK_PROCESSING is rejected here as well.
		checkSplitDocumentStatusAttribute(stack, "splitDocumentStatus", stack.getSplitDocumentStatus(), false);
	}

	private void checkSplitDocumentStatusAttribute(Stack stack, String xmlAttributeName, String splitDocumentStatusStr, boolean allowStatusWaitForStackProcessing)
	{
		try
		{
			SplitDocumentStatus splitDocumentStatus = new SplitDocumentStatus(splitDocumentStatusStr, configuration.getSplitDocumentStates());
			// && binds tighter than ||, so IN_STACK_PROCESSING is always rejected, while
			// WAIT_FOR_STACK_PROCESSING is rejected only when the caller does not allow it.
			if (splitDocumentStatus.equals(SplitDocumentStatus.IN_STACK_PROCESSING) ||
				splitDocumentStatus.equals(SplitDocumentStatus.WAIT_FOR_STACK_PROCESSING) && !allowStatusWaitForStackProcessing)
				invalidConfigurationInfos
					.add(new InvalidConfigurationInfo(
							MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()),
							InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString("StackValidator.splitDocumentStatusNotAllowed"), splitDocumentStatusStr),
							nodeResolver.resolveNode(stack, xmlAttributeName)));
		}
		catch (IllegalArgumentException e)
		{
			// An IllegalArgumentException from SplitDocumentStatus means the string is not a known
			// status; its message is included in the error text.
			invalidConfigurationInfos
				.add(new InvalidConfigurationInfo(
						MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()),
						InvalidConfigurationInfo.Severity.ERROR,
						MessageFormat.format(Messages.getString("StackValidator.invalidSplitDocumentStatus"), e.getMessage()),
						nodeResolver.resolveNode(stack, xmlAttributeName)));
		}
	}

	private void checkGroupChanges(Stack stack)
	{
		for (GroupingExtensionConfiguration group : stack.getGroups())
		{
			// A missing group name is reported, but the sort parameter of the same group is still
			// checked.
			if (group.getGroupName() == null || group.getGroupName().equals(""))
				invalidConfigurationInfos
					.add(new InvalidConfigurationInfo(
							MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()),
							InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("StackValidator.groupChangeNameNotSet"),
							nodeResolver.resolveNode(group, "name")));

			// The group change sort parameter is required and must be one of the stack's own sort
			// parameters.
			if (group.getGroupChangeCausingSortParameterName() != null && !group.getGroupChangeCausingSortParameterName().equals(""))
			{
				if (!isParameterSetAsStackSortfield(group.getGroupChangeCausingSortParameterName(), stack))
					invalidConfigurationInfos
						.add(new InvalidConfigurationInfo(
								MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()),
								InvalidConfigurationInfo.Severity.ERROR,
								MessageFormat.format(Messages.getString("StackValidator.groupChangeCausingSortParameterNameIsNoStackSortParameter"),
										group.getGroupChangeCausingSortParameterName(), stack.getName()),
								nodeResolver.resolveNode(group, "sortParameter")));
			}
			else
				invalidConfigurationInfos
					.add(new InvalidConfigurationInfo(
							MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()),
							InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("StackValidator.groupChangeCausingSortParameterNameNotSet"),
							nodeResolver.resolveNode(group, "sortParameter")));
		}
	}

	protected boolean isParameterSetAsStackSortfield(String parameterName, Stack stack)
	{
		// A stack without sort parameters has no sort field, so the answer is false. Names are
		// compared case-sensitively.
		if (stack.getSortParameters() != null)
			for(SortParameter sortParameter : stack.getSortParameters())
				if (sortParameter.getName().equals(parameterName))
					return true;
		
		return false;
	}

	// Online stack
	private void checkOnlineStackAttributes(Stack stack, PersistenceConfigurationInternal persistenceConfigurationInternal)
	{
		// Zero is accepted; only a negative sleep time is an error.
		if (stack.getOnlineStackSleepSeconds() < 0)
			invalidConfigurationInfos
				.add(new InvalidConfigurationInfo(
						MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()),
						InvalidConfigurationInfo.Severity.ERROR,
						Messages.getString("StackValidator.invalidOnlinStackSleepSeconds"),
						nodeResolver.resolveNode(stack, "onlineStackSleepSeconds")));
		
		if ((stack.getOnlineStackCronPattern() != null) && (!stack.getOnlineStackCronPattern().equals("")))
		{
			// A sleep time above zero and a cron pattern are mutually exclusive; zero means no
			// sleep time, and negative values were already reported above.
			if (stack.getOnlineStackSleepSeconds() > 0)
				invalidConfigurationInfos
					.add(new InvalidConfigurationInfo(
							MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()),
							InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("StackValidator.onlinStackSleepSecondsAndCronJobSet"),
							Arrays.asList(nodeResolver.resolveNode(stack, "onlineStackSleepSeconds"),
											nodeResolver.resolveNode(stack, "onlineStackCronPattern"))));
			try
			{
				// The Predictor is built only to parse the pattern; an unparsable pattern throws
				// InvalidPatternException.
				new Predictor(stack.getOnlineStackCronPattern());
			}
			catch (InvalidPatternException e)
			{
				invalidConfigurationInfos
					.add(new InvalidConfigurationInfo(
							MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()),
							InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("StackValidator.invalidOnlinStackCronPattern"),
							nodeResolver.resolveNode(stack, "onlineStackCronPattern")));
			}
		}
		
		// an online stack (sleep time or cron pattern set) must be allowed to update documents and must not be a reprint stack
		if ((stack.getOnlineStackSleepSeconds() > 0) ||
			((stack.getOnlineStackCronPattern() != null) && (!stack.getOnlineStackCronPattern().equals(""))))
		{
			// online stack must be allowed to update documents
			if (!persistenceConfigurationInternal.isAllowedToUpdateSplitDocuments())
				invalidConfigurationInfos
					.add(new InvalidConfigurationInfo(
							MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), 
							InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("StackValidator.onlineStackNotAllowedToUpdateDocuments"),
							stack.isAllowToUpdateDocumentsConfigured() ?
								nodeResolver.resolveNode(stack,  "allowToUpdateDocuments") :
								nodeResolver.resolveNode(stack.getPersistenceConfiguration(), "mode")));
			
			// A stack that is both online and a reprint stack is reported at its isReprintStack
			// attribute.
			if (stack.isReprintStack())
				invalidConfigurationInfos
					.add(new InvalidConfigurationInfo(
							MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), 
							InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("StackValidator.onlineStackIsReprintStack"),
							nodeResolver.resolveNode(stack,  "isReprintStack")));
		}
	}
	
	// Reprint stacks
	private void checkReprintStackAttributes(Stack stack, PersistenceConfigurationInternal persistenceConfigurationInternal)
	{
		// All following checks apply to reprint stacks only.
		if (stack.isReprintStack() == false)
			return;
		
		// check that allow to update documents is not set for reprint stacks
		if (persistenceConfigurationInternal.isAllowedToUpdateSplitDocuments())
			invalidConfigurationInfos
				.add(new InvalidConfigurationInfo(
						MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), 
						InvalidConfigurationInfo.Severity.ERROR,
						Messages.getString("StackValidator.reprintStackAllowedToUpdateDocuments"),
						stack.isAllowToUpdateDocumentsConfigured() ?
							nodeResolver.resolveNode(stack,  "allowToUpdateDocuments") :
							nodeResolver.resolveNode(stack.getPersistenceConfiguration(), "mode")));

		// A reprint stack must not persist its control job.
		if (stack.getPersistControlJob() == true)
			invalidConfigurationInfos
				.add(new InvalidConfigurationInfo(
						MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), 
						InvalidConfigurationInfo.Severity.ERROR,
						Messages.getString("StackValidator.reprintStackAllowedToPersistControlJob"),
						nodeResolver.resolveNode(stack,  "persistControlJob")));
		
		// Reprint stacks must not nest other reprint stacks; each nested name gets its own error
		// entry.
		if (stack.getReprintStackNames() != null)
		{
			if (stack.getReprintStackNames().size() > 0)
			{
				for (ReprintStackName nestedReprintStack : stack.getReprintStackNames())
				{
					invalidConfigurationInfos
						.add(new InvalidConfigurationInfo(
								MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), 
								InvalidConfigurationInfo.Severity.ERROR,
								Messages.getString("StackValidator.reprintStackContainsReprintStacks"),
								nodeResolver.resolveNode(nestedReprintStack, "name")));
				}
			}
		}
	}

	public StackValidator(List<InvalidConfigurationInfo> invalidConfigurationInfos,
						  NodeResolver nodeResolver,
						  ParameterValidator parameterValidator,
						  PrintingParameterValidator printingParameterValidator,
						  PossibleValueListsValidator possibleValueListsValidator,
						  Configuration configuration,
						  URIResolver uriResolver,
						  ValidatorCache validatorCache)
	{
		this.invalidConfigurationInfos = invalidConfigurationInfos;
		this.nodeResolver = nodeResolver;
		this.parameterValidator = parameterValidator;
		this.printingParameterValidator = printingParameterValidator;
		this.configuration = configuration;
		this.uriResolver  = uriResolver;			
		this.validatorCache = validatorCache;
		this.possibleValueListsValidator = possibleValueListsValidator;
	}

	/**
	 * Validates all stacks of the given configuration
	 * @param configuration to validate
	 */
	public void validateAllStacks(Configuration configuration)
	{
		// This configuration replaces the one given to the constructor, and all later checks read
		// from it.
		this.configuration = configuration;

		validateCommonStackExtensions();
		checkExtensionPackNames();
		
		// check that stack names are unique
		checkUniqueStackNames(configuration.getStacks());
		checkUniqueStackNames(configuration.getInstantStacks());
		
		// Put the reprint stacks to the end of the list.
		List<Stack> stacks = putReprintStacksToTheEnd(configuration.getStacks());
		// Stacks generated from instant stacks are appended after the reprint stacks, so they are
		// validated together with the regular stacks.
		addStacksForInstantStacks(stacks, configuration.getInstantStacks());
		
		// the system property "stackName" restricts the validation to one stack
		String stackName = System.getProperty("stackName");
		// "*" selects all stacks and is treated like an unset property.
		if (stackName != null && stackName.equals("*"))
			stackName = null;
		
		if (stackName != null)
			System.out.println("Only stack " + stackName + " is validated.");
		
		for(Stack stack : stacks)
		{
			// only validates the selected stack, if one is set
			if ((stackName == null) || (stackName.equals(stack.getName())) || (stackName.equals("*")))
				_validateStack(stack);
		}
		
		// Instant stack checks are not restricted by the stackName filter.
		validateInstantStacks(configuration.getInstantStacks());

		for (int i = 0; i < stackValidatorExtensionContexts.size(); i++)
		{
			// Remember the list size before this context is validated, so that only the entries it
			// adds get its stack name.
			int invalidConfiguirationInfosSize = invalidConfigurationInfos.size();
			StackValidatorExtensionContext stackValidatorExtensionContext = stackValidatorExtensionContexts.get(i);
			
			// only validates the selected stack, if one is set
			if ((stackName == null) || (stackName.equals(stackValidatorExtensionContext.stack.getName())))
			{
				validateExtensionInterdependencies(stackValidatorExtensionContext);
				setStackNameInInvalidConfigurationInfos(invalidConfigurationInfos, invalidConfiguirationInfosSize, stackValidatorExtensionContext.stack.getName());
			}
		}

		// merge duplicate entries and set the stack names
		mergeDuplicateInvalidConfigurationInfosAndSetStackNames();
	}

	private void addStacksForInstantStacks(List<Stack> stacks, List<InstantStack> instantStacks)
	{
		for (InstantStack instantStack : instantStacks)
		{
			// An instant stack without a condition still yields a generated stack, only without an
			// extra select condition; the missing condition is reported later by
			// validateInstantStack.
			Stack stack = instantStack.createStackForInstantStack();
			
			if (instantStack.getCondition() != null)
			{
				// A new EqualCondition with the same parameter name, value and id is added, so the
				// instant stack's own condition object is not placed in the generated stack's
				// select.
				EqualCondition condition = new EqualCondition();
				condition.setParameterName(instantStack.getCondition().getParameterName());
				condition.setValue(instantStack.getCondition().getValue());
				condition.setId(instantStack.getCondition().getId());
				
				stack.getSelect().getConditions().add(condition);
			}
			
			stacks.add(stack);
		}
	}

	private void validateInstantStacks(List<InstantStack> instantStacks)
	{
		// Duplicates are found through EqualCondition's equals and hashCode, so two instant stacks
		// count as clashing exactly when their conditions are equal by that method.
		Map<EqualCondition, String> conditionsOfAllInstantStacks = new HashMap<EqualCondition, String>(); // condition -> name of instant stack

		// Validate each instantStack separately
		for (InstantStack stack : configuration.getInstantStacks())
		{
			validateInstantStack(stack);
			
			if (stack.getCondition() != null)
			{
				// The first instant stack with a given condition keeps it; each later one with an
				// equal condition is reported and names that first stack.
				String nameOfInstantStackUsingSameCondition = conditionsOfAllInstantStacks.get(stack.getCondition());
				if (nameOfInstantStackUsingSameCondition != null)
				{
					// We found an instant stack that uses the same condition as the current instant stack. This is an error, as
					// a document couldn't be uniquely sorted into a specific instant stack when using the same condition.
					invalidConfigurationInfos
					.add(new InvalidConfigurationInfo(
							MessageFormat.format(Messages.getString("InstantStackValidator.stackName"), stack.getName()),
							InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString("InstantStackValidator.sameConditionUsedByOtherStack"), stack.getCondition(), nameOfInstantStackUsingSameCondition),
							nodeResolver.resolveNode(stack, null)));
				}
				else
				{
					// No other instant stack uses the same condition. Remember it.
					conditionsOfAllInstantStacks.put(stack.getCondition(), stack.getName());
				}					
			}
		}
	}

	private void validateInstantStack(InstantStack stack)
	{
		if (stack.getCondition() == null)
		{
			invalidConfigurationInfos
				.add(new InvalidConfigurationInfo(
						MessageFormat.format(Messages.getString("InstantStackValidator.stackName"), stack.getName()),
						InvalidConfigurationInfo.Severity.ERROR,
						Messages.getString("InstantStackValidator.conditionNotSet"),
						nodeResolver.resolveNode(stack, null)));
		}
	}

	/**
	 * Handles the resources to return of each instant stack together with the extension context at the same index.
	 */
	protected void validateInstantStackResourcesToReturn(List<InstantStack> instantStacks, List<StackValidatorExtensionContext> stackValidatorExtensionContexts)
	{
		// The two lists are paired by index, so stackValidatorExtensionContexts must hold at least
		// as many entries as instantStacks, or get(i) throws IndexOutOfBoundsException.
		for(int i = 0; i < instantStacks.size(); i++) 
		{
			InstantStack instantStack = instantStacks.get(i);
			StackValidatorExtensionContext stackValidatorExtensionContext = stackValidatorExtensionContexts.get(i);
			
			validateInstantStackResourcesToReturn(instantStack, stackValidatorExtensionContext);
		}
	}

	private void validateInstantStackResourcesToReturn(InstantStack instantStack, StackValidatorExtensionContext stackValidatorExtensionContext)
	{
		// Collects the names of all resources this instant stack can use: its existing resources,
		// the four predefined ones, and those put by extensions before the passes, in the common
		// passes and in the normal passes.
		Set<String> allResources = new HashSet<String>();
		
		// First of all, copy all of the existing resources.
		for (ExistingResource existingResource : stackValidatorExtensionContext.stack.getExistingResources())
			allResources.add(existingResource.getName());
		
		// add the predefined resources
		allResources.add("ORIG_MCJ");
		allResources.add("SPLITTER_MCJ");
		allResources.add("STACK_MCJ");
		allResources.add("ORIG_DOC");
		
		// Put all resources that are put by extensions before all passes
		for (int putExtIdx = 0; putExtIdx < stackValidatorExtensionContext.extensionsBeforePasses.size(); putExtIdx++)
		{
			// Persistent and transient resources are collected alike.
			ExtensionResources putExtResources = stackValidatorExtensionContext.extensionsBeforePasses.get(putExtIdx);

			// copy the resources of all events
			copyResourcesOfAllEvents(putExtResources.putPersistentResources, allResources);
			copyResourcesOfAllEvents(putExtResources.putTransientResources, allResources);
		}
		
		// Put all resources that are put in the common pass
		for (int putPassIndex = 0; putPassIndex < stackValidatorExtensionContext.passesCas.size(); putPassIndex++)
		{
			// passesCas holds one list of extension resources per common pass.
			for (int putExtIdx = 0; putExtIdx < stackValidatorExtensionContext.passesCas.get(putPassIndex).size(); putExtIdx++)
			{
				ExtensionResources putExtResources = stackValidatorExtensionContext.passesCas.get(putPassIndex).get(putExtIdx);
				
				// copy the resources of all events
				copyResourcesOfAllEvents(putExtResources.putPersistentResources, allResources);
				copyResourcesOfAllEvents(putExtResources.putTransientResources, allResources);
			}
		}

		// Put all resources that are put in normal passes
		for (int putPassIndex = 0; putPassIndex < stackValidatorExtensionContext.passes.size(); putPassIndex++)
		{
			for (int putExtIdx = 0; putExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); putExtIdx++)
			{
				ExtensionResources putExtResources = stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(putExtIdx);
				
				// copy the resources of all events
				copyResourcesOfAllEvents(putExtResources.putPersistentResources, allResources);
				copyResourcesOfAllEvents(putExtResources.putTransientResources, allResources);
			}
		}
	}

	private void copyResourcesOfAllEvents(Map<StackEvent, Set<String>> putResources, Set<String> allResources)
	{
		// A null map means the extension puts no resources of this kind.
		if (putResources == null)
			return;
			
		// Resources of every event are merged, so the stage at which an event fires does not
		// matter here.
		for (Event event : putResources.keySet())
			allResources.addAll(putResources.get(event));
	}
}
