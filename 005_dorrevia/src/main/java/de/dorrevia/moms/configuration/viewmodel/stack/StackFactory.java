package de.dorrevia.moms.configuration.viewmodel.stack;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.DOMforConfigurationParser;
import de.dorrevia.moms.configuration.extension.api.ValidatorCache;
import de.dorrevia.moms.configuration.extension.stack.GroupingExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.ExtensionPackReference;
import de.dorrevia.moms.configuration.model.stack.InstantStack;
import de.dorrevia.moms.configuration.model.stack.ReprintStackName;
import de.dorrevia.moms.configuration.model.stack.StackExtension;
import de.dorrevia.moms.configuration.model.stack.StackExtensionOrReferenceBase;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.stack.stackvalidator.StackSampleEventSequenzer;
import de.dorrevia.moms.configuration.validator.stack.stackvalidator.StackValidator;
import de.dorrevia.moms.configuration.viewmodel.AbstractViewModelFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Builds view-model Stacks from stack configurations. Each public entry point resolves a
 * configuration stack, validates it, and then replays the validator's sample event sequence into
 * the result.
 */
public class StackFactory extends AbstractViewModelFactory
{
	/**
	 * Creates a stack for validation.
	 * The passed DOM Node contains a stack configuration, which will be parsed to a {@link Stack}.
	 * @param stackNode DOM Node containing stack configuration.
	 */
	public Stack createStack(DOMforConfigurationParser stackNode) throws ConfigurationException
	{
		// The cast throws ClassCastException if the node does not unmarshal to a stack
		// configuration.
		de.dorrevia.moms.configuration.model.stack.Stack stack =
				(de.dorrevia.moms.configuration.model.stack.Stack) this.configurationParser.unmarshallFromDomNode(stackNode);
		return createStack(stack);
	}
	
	/**
	 * Creates a stack for validation.
	 * The Stack with the passed name gets searched in this configuration and will be parsed to a {@link Stack}.
	 * @param stackName Unique stack name in configuration.
	 * @throws java.lang.IllegalArgumentException If no stack with passed name can be found in the configuration.
	 */
	public Stack createStack(String stackName) throws ConfigurationException
	{
		de.dorrevia.moms.configuration.model.stack.Stack stack = this.configuration.getStackByName(stackName);
		if (stack== null)
		{
			throw new IllegalArgumentException(" Stack " + stackName + " not found in configuration.");
		}
		return createStack(stack);
	}

	/**
	 * Looks up an instant stack by name and turns it into an ordinary stack configuration, which
	 * is then validated and converted like any other stack. Throws IllegalArgumentException if no
	 * instant stack has that name.
	 */
	public Stack createInstantStack(String stackName) throws ConfigurationException{
		InstantStack instantStack = this.configuration.getInstantStackByName(stackName);
		if (instantStack== null)
		{
			throw new IllegalArgumentException(" Stack " + stackName + " not found in configuration.");
		}
		de.dorrevia.moms.configuration.model.stack.Stack _stack = instantStack.createStackForInstantStack();
		return createStack(_stack);
	}

	/**
	 * Creates a stack for validation.
	 * The passed stack configuration will be validated and converted to a {@link Stack}.
	 * @param stack Stack configuration.
	 */
	public Stack createStack(de.dorrevia.moms.configuration.model.stack.Stack stack) throws ConfigurationException
	{
		// The same list object goes to the validator, which records problems in it, and to the
		// resulting Stack.
		List<InvalidConfigurationInfo> stackConfigurationProblems = new ArrayList<>();
		
		// A new ValidatorCache is created on every call, so nothing cached is shared between two
		// createStack calls.
		StackValidator stackValidator = new StackValidator(stackConfigurationProblems, this.nodeResolver,
				this.parameterValidator, this.printingParameterValidator, this.possibleValueListsValidator, this.configuration, this.uriResolver, new ValidatorCache());

		// This variant passes the whole configuration as the second argument, while the reprint
		// variant below passes the resolved original stack.
		stackValidator.validateStackOrReprintStack(stack, this.configuration);
		
		Stack _stack = createStack(stackValidator, stack, stackConfigurationProblems);

		return _stack;
	}
	
	/**
	 * Creates a (reprint)stack for validation.
	 * The passed DOM Node contains a stack configuration, which will be parsed to a {@link Stack}.
	 * @param stackNode DOM Node containing stack configuration.
	 * @param reprintOriginalStackName Possible name of original stack for reprint stack.
	 */
	public Stack createStack(DOMforConfigurationParser stackNode, String reprintOriginalStackName) throws ConfigurationException
	{
		de.dorrevia.moms.configuration.model.stack.Stack stack =
				(de.dorrevia.moms.configuration.model.stack.Stack) this.configurationParser.unmarshallFromDomNode(stackNode);
		return createStack(stack, reprintOriginalStackName);
	}
	
	/**
	 * Creates a (reprint)stack for validation.
	 * The Stack with the passed name gets searched in this configuration and will be parsed to a {@link Stack}.
	 * @param stackName Unique stack name in configuration.
	 * @param reprintOriginalStackName Possible name of original stack for reprint stack.
	 * @throws java.lang.IllegalArgumentException If no stack with passed name can be found in the configuration.
	 */
	public Stack createStack(String stackName, String reprintOriginalStackName) throws ConfigurationException
	{
		de.dorrevia.moms.configuration.model.stack.Stack stack = this.configuration.getStackByName(stackName);
		if (stack== null)
		{
			throw new IllegalArgumentException(" Stack " + stackName + " not found in configuration.");
		}
		return createStack(stack, reprintOriginalStackName);
	}
	
	
	/**
	 * Creates a (reprint)stack for validation.
	 * The passed stack configuration will be validated and converted to a {@link Stack}.
	 * @param stack Stack configuration.
	 * @param reprintOriginalStackName Possible name of original stack for reprint stack.
	 */
	public Stack createStack(de.dorrevia.moms.configuration.model.stack.Stack stack, String reprintOriginalStackName) throws ConfigurationException
	{
		List<InvalidConfigurationInfo> stackConfigurationProblems = new ArrayList<>();
		
		StackValidator stackValidator = new StackValidator(stackConfigurationProblems, this.nodeResolver,
				this.parameterValidator, this.printingParameterValidator, this.possibleValueListsValidator, this.configuration, this.uriResolver, new ValidatorCache());

		// A null original name is passed on as null. A non-null name is looked up without a null
		// check, so an unknown original name raises no IllegalArgumentException here, unlike an
		// unknown stack name.
		stackValidator.validateStackOrReprintStack(stack, reprintOriginalStackName==null ? null : this.configuration.getStackByName(reprintOriginalStackName));
		
		Stack _stack = createStack(stackValidator, stack, stackConfigurationProblems);

		return _stack;
	}

	private Stack createStack(StackValidator stackValidator, de.dorrevia.moms.configuration.model.stack.Stack stack,
			List<InvalidConfigurationInfo> stackConfigurationProblems)
	{
		// Only extension pack references become keys, and plain extensions are skipped.
		// Collectors.toMap throws IllegalStateException if two references are equal, and the map
		// gives no iteration order.
		Map<ExtensionPackReference, List<StackExtensionOrReferenceBase>> stackExtensionToExtensioPackName =
				stack.getStackExtensionsOrReferences().stream()
				.filter(se -> se instanceof ExtensionPackReference)
				.map(se -> (ExtensionPackReference) se)
				.collect(Collectors.toMap(epr -> epr, this::getExtensionsForExtensionRef));
		
		// The Stack has to exist before the sequencer runs, because the callback appends passes
		// and extension events to it.
		final Stack _stack = new Stack(stack, stackConfigurationProblems, stackExtensionToExtensioPackName);
		
		StackSampleEventSequenzer stackSampleEventSequenzer = new StackSampleEventSequenzer();
		// Passes, group names, extension events with their resources, the extension order and the
		// persist event are all filled in through the callback during this run.
		stackSampleEventSequenzer.run(stackValidator, stack.getName(), new StackFactorySampleEventCallback(_stack));
		
		return _stack;
	}
	
	/**
	 * Collect the stack extensions or extension refs of the extension pack with the given name.
	 * 
	 * @param extensionPackRef Extension pack ref
	 * @return Stack extensions or extension refs
	 */
	public List<StackExtensionOrReferenceBase> getExtensionsForExtensionRef(final ExtensionPackReference extensionPackRef)
	{
		// Packs are matched by exact, case-sensitive name. An unknown name yields an empty list.
		// Several packs with the same name have their entries concatenated in configuration order.
		return configuration.getExtensionPacks().stream()
				.filter(ep -> ep.getName().equals(extensionPackRef.getExtensionPackName()))
				.flatMap(ep -> ep.getStackExtensionOrReferences().stream())
				.collect(Collectors.toList());
	}

	private Stack createExampleStack()
	{
		de.dorrevia.moms.configuration.model.stack.Stack stack = new de.dorrevia.moms.configuration.model.stack.Stack();
		stack.setName("Example Stack");
		stack.setDescription("A stack just to start implementing the view");
		stack.setMaxParallelStacks(4);
		stack.setProcessDocCollectionParallel(true);
		stack.setMaxDocumentCollectionDocumentCount(100);
		
		GroupingExtensionConfiguration groupingExtensionConfiguration;
		groupingExtensionConfiguration = new GroupingExtensionConfiguration();
		groupingExtensionConfiguration.setGroupName("Sachbearbeiter");
		groupingExtensionConfiguration.setProcessInOnePstack(false);
		stack.getGroups().add(groupingExtensionConfiguration);
		groupingExtensionConfiguration = new GroupingExtensionConfiguration();
		groupingExtensionConfiguration.setGroupName("Empf\ufffdnger");
		groupingExtensionConfiguration.setProcessInOnePstack(true);
		stack.getGroups().add(groupingExtensionConfiguration);

		final Stack _stack = new Stack(stack, null, new HashMap<>());
		StackExtension stackExtension;
		Extension extension;
		ExtensionEvent extensionEvent;
		Pass pass;

		stackExtension = new StackExtension();
		stackExtension.setClassName("de.dorrevia.moms.server.stack.extension.extensions.mdo.MdoCallExtension");
		extension = new Extension(stackExtension);
		extensionEvent = new ExtensionEvent(extension);
		extensionEvent.getRuntimeParameters().getProvidedResources().add("MdoJobId");
		_stack.getBdsExtensionEvents().add(extensionEvent);

		stackExtension = new StackExtension();
		stackExtension.setClassName("de.dorrevia.moms.server.extension.jsextension.JavaScriptStackExtension");
		stackExtension.setName("Count pages");
		extension = new Extension(stackExtension);
		extensionEvent = new ExtensionEvent(extension);
		extensionEvent.getResources().getRequestedResources().add("STACK_MCJ");
		pass = new Pass(false);
		pass.getDocumentExtensionEvents().add(extensionEvent);
		_stack.getPasses().add(pass);
		
		extensionEvent = new ExtensionEvent(extension);
		extensionEvent.getRuntimeParameters().getProvidedResources().add("PageCount");
		pass.getDcEndExtensionEvents().add(extensionEvent);

		stackExtension = new StackExtension();
		stackExtension.setClassName("de.dorrevia.moms.server.stack.extension.extensions.DocumentGroupCoverpag");
		stackExtension.setName("Sachbearbeiter Deckblatt");
		extension = new Extension(stackExtension);
		extensionEvent = new ExtensionEvent(extension);
		extensionEvent.getResources().getRequestedResources().add("STACK_MCJ");
		pass = new Pass(true);
		pass.getGroupStartExtensionEvents(stack.getGroups().get(0).getGroupName()).add(extensionEvent);
		_stack.getPasses().add(pass);
		
		stackExtension = new StackExtension();
		stackExtension.setClassName("de.dorrevia.moms.server.stack.extension.extensions.DocumentGroupCoverpag");
		stackExtension.setName("Adressblatt");
		extension = new Extension(stackExtension);
		extensionEvent = new ExtensionEvent(extension);
		extensionEvent.getResources().getRequestedResources().add("STACK_MCJ");
		pass.getGroupStartExtensionEvents(stack.getGroups().get(1).getGroupName()).add(extensionEvent);

		stackExtension = new StackExtension();
		stackExtension.setClassName("de.dorrevia.moms.server.stack.extension.extensions.marking.MarkingExtension");
		stackExtension.setName("DV-Freimachung");
		extension = new Extension(stackExtension);
		extensionEvent = new ExtensionEvent(extension);
		extensionEvent.getResources().getRequestedResources().add("STACK_MCJ");
		pass.getDocumentExtensionEvents().add(extensionEvent);

		stackExtension = new StackExtension();
		stackExtension.setClassName("de.dorrevia.moms.server.stack.extension.renderer.RendererExtension");
		extension = new Extension(stackExtension);
		extensionEvent = new ExtensionEvent(extension);
		extensionEvent.getResources().getRequestedResources().add("STACK_MCJ");
		extensionEvent.getResources().getRequestedResources().add("ORIG_DOC");
		pass.getDocumentExtensionEvents().add(extensionEvent);

		stackExtension = new StackExtension();
		stackExtension.setClassName("de.dorrevia.moms.server.stack.extension.extensions.CollectExtension");
		extension = new Extension(stackExtension);
		extensionEvent = new ExtensionEvent(extension);
		pass = new Pass(true);
		pass.getDcStartExtensionEvents().add(extensionEvent);
		extensionEvent = new ExtensionEvent(extension);
		extensionEvent.getResources().getRequestedResources().add("STACK_MCJ");
		pass.getDocumentExtensionEvents().add(extensionEvent);
		extensionEvent = new ExtensionEvent(extension);
		pass.getDcEndExtensionEvents().add(extensionEvent);
		_stack.getPasses().add(pass);

		return _stack;
	}

	/**
	 * A sorted list of the names of all stacks that list the given reprint stack name.
	 * @param reprintStackName A reprint stack name.
	 */
	public List<String> getOrigStackNamesForReprintStack(String reprintStackName)
	{
		// Collects configuration stacks whose reprint list contains the name. A null or empty
		// reprint list is skipped.
		List<String> stackNames = new ArrayList<String>();
		List<de.dorrevia.moms.configuration.model.stack.Stack> stacks = this.configuration.getStacks() ;
		for (int i = 0; i < stacks.size(); i++)
		{
			de.dorrevia.moms.configuration.model.stack.Stack configStack = stacks.get(i);
			List<ReprintStackName> reprintStackNames = configStack.getReprintStackNames();
			if (reprintStackNames != null && reprintStackNames.size() > 0)
			{
				Iterator<ReprintStackName> reprintStackNameIter = reprintStackNames.iterator();
				while (reprintStackNameIter.hasNext())
				{
					ReprintStackName rpStackName = reprintStackNameIter.next();
					if (rpStackName.getName().equals(reprintStackName))
					{
						stackNames.add(configStack.getName());
						// Stops at the first match, so a stack that lists the same reprint name
						// twice is added only once.
						break;
					}
				}
			}
		}
		// Natural String order is case-sensitive, so "B" sorts before "a".
		Collections.sort(stackNames);
		return stackNames;
	}

}
