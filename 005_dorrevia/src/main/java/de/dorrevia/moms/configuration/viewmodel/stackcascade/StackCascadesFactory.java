/*
 * Builds CascadeStack view models for every stack of the loaded configuration, links them through
 * their start parameters and selects the root stacks. Setting a configuration only marks the data
 * stale. createStackCascades rebuilds it on its next call and otherwise returns the cached
 * StackCascades object. Each stack is first validated, then converted, then run through a sample
 * event sequencer with a callback. After that, placeholder children are replaced by real stacks,
 * and roots are chosen so that every linked stack can be reached from some root, cycles included.
 */
package de.dorrevia.moms.configuration.viewmodel.stackcascade;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.ValidatorCache;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.stack.stackvalidator.StackSampleEventSequenzer;
import de.dorrevia.moms.configuration.validator.stack.stackvalidator.StackValidator;
import de.dorrevia.moms.configuration.viewmodel.AbstractViewModelFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 *  Factory to create all stacks of a stack cascade
 */
public class StackCascadesFactory extends AbstractViewModelFactory {
	/**
	 * Positions in this list are the indexes used by the boolean array in createStackCascades and
	 * findReferencedStacks.
	 */
	private List<CascadeStack> allStacks = new ArrayList<>();
	private StackCascades allStackCascadesOfMomsConfiguration = new StackCascades();
	/**
	 * Stays false until a configuration is set, so earlier calls return an empty StackCascades.
	 */
	private boolean loadStackCascades;
	private ValidatorCache validatorCache;

	@Override
	public void setConfiguration(Node node) throws ConfigurationException {
		super.setConfiguration(node);
		loadStackCascades = true;
	}

	@Override
	public void setConfiguration(InputStream inputStream) throws Exception {
		super.setConfiguration(inputStream);
		loadStackCascades = true;
	}

	/**
	 * Builds the data lazily first, then matches the name exactly. Returns null when no stack has
	 * that name.
	 */
	public CascadeStack createStack(String stackName) {
		createStackCascades();

		for (CascadeStack stack : allStacks) {
			if (stack.getName().equals(stackName)) {
				return stack;
			}
		}
		return null;
	}

	public StackCascades createStackCascades() {
		if (!loadStackCascades) {
			return allStackCascadesOfMomsConfiguration;
		}
		// The root list is cleared in place, so a StackCascades returned earlier shows the rebuilt
		// roots.
		allStacks.clear();
		allStackCascadesOfMomsConfiguration.getRootStacks().clear();
		loadStackCascades = false;

		// A fresh cache per rebuild, shared by the validators of all stacks in this pass.
		validatorCache = new ValidatorCache();
		allStacks = new ArrayList<>();
		for (Stack stack : getConfiguration().getStacks()) {
			allStacks.add(createStack(stack));
		}
		// Replaces each placeholder child with the stack from allStacks. indexOf finds it through
		// name equality. Each real child also records the start parameter as a parent link. A
		// placeholder naming no existing stack stays in place. The loop repeats until a whole pass
		// replaces no placeholder.
		boolean foundIntermediateChildStack = false;
		do {
			foundIntermediateChildStack = false;
			for (CascadeStack stack : allStacks) {
				for (StartParameter startParameter : stack.getChildStackStartParameters()) {
					if (startParameter.getChildStack() instanceof IntermediateChildStack) {
						int index = allStacks.indexOf(startParameter.getChildStack());
						if (index < 0) {
							continue;
						}
						foundIntermediateChildStack = true;
						CascadeStack realChildStack = allStacks.get(index);
						startParameter.setChildStack(realChildStack);
						realChildStack.getParentStackStartParameters().add(startParameter);
					}
				}
			}
		} while (foundIntermediateChildStack);

		// Entry i belongs to allStacks[i]. True means the stack is reachable from a root or has no
		// links at all.
		boolean[] stacksCheckedForBeingReferencedFromRootStacks = new boolean[allStacks.size()];
		for (int i = 0; i < stacksCheckedForBeingReferencedFromRootStacks.length; i++) {
			CascadeStack stack = allStacks.get(i);
			// Stacks with children but no parents are roots. Stacks with no links are marked at
			// once so they are never promoted later.
			if (stack.getParentStackStartParameters().size() < 1 && stack.getChildStackStartParameters().size() > 0) {
				allStackCascadesOfMomsConfiguration.getRootStacks().add(stack);
			} else
			if (stack.getParentStackStartParameters().isEmpty() && stack.getChildStackStartParameters().isEmpty()) {
				stacksCheckedForBeingReferencedFromRootStacks[i] = true;
			}
		}
		// Marks everything reachable from the roots. Then the first unmarked stack that has both
		// parents and children, which can only sit in a cycle, is promoted to root, and the pass
		// repeats. For example, if A starts B and B starts A, neither is a root at first. A is
		// promoted, B is reached from A, and the loop ends. Each promotion marks at least one more
		// stack, so the loop ends.
		boolean allStacksReferencedFromRootStacksFound = true;
		do {
			allStacksReferencedFromRootStacksFound = true;
			for (CascadeStack stack : allStackCascadesOfMomsConfiguration.getRootStacks()) {
				findReferencedStacks(stacksCheckedForBeingReferencedFromRootStacks, stack);
			}
			for (int i = 0; i < stacksCheckedForBeingReferencedFromRootStacks.length; i++) {
				if (!stacksCheckedForBeingReferencedFromRootStacks[i]) {
					CascadeStack stack = allStacks.get(i);
					if (stack.getChildStackStartParameters().size() > 0 && stack.getParentStackStartParameters().size() > 0) {
						allStackCascadesOfMomsConfiguration.getRootStacks().add(stack);
						allStacksReferencedFromRootStacksFound = false;
						break;
					}
				}
			}
		} while (!allStacksReferencedFromRootStacksFound);

		return allStackCascadesOfMomsConfiguration;
	}

	private void findReferencedStacks(boolean[] stacksReferencedFromRootStacksFound, CascadeStack stack) {
		// Equality is by name. A placeholder whose name matches no stack gives -1 and ends this
		// branch. The marked check stops endless recursion on cycles.
		int index = allStacks.indexOf(stack);
		if (index < 0 || stacksReferencedFromRootStacksFound[index]) {
			return; // recursion stop
		}
		stacksReferencedFromRootStacksFound[index]	= true;

		for (StartParameter startParameter : stack.getChildStackStartParameters()) {
			findReferencedStacks(stacksReferencedFromRootStacksFound, startParameter.getChildStack());
		}
	}

	private CascadeStack createStack(Stack stack) {
		List<InvalidConfigurationInfo> invalidConfigurationInfos = new ArrayList<>();
		StackValidator stackValidator = new StackValidator(invalidConfigurationInfos, nodeResolver, parameterValidator,
				printingParameterValidator, possibleValueListsValidator, configuration, uriResolver, validatorCache);
		// The validator fills this list, and the same list object goes to the CascadeStack, where
		// containsErrors and getErrors read it.
		stackValidator.validateStackOrReprintStack(stack, configuration);

		CascadeStack cascadeStack;
		if (stack.isOnlineStack()) {
			// An empty description becomes null. A sleep below 1 becomes null and is left out, so
			// 0 gives no onlineStackSleepSeconds field.
			cascadeStack = new CascadeStack(stack.getName(), stack.getDescription().isEmpty()?null :stack.getDescription(), stack.getSelect(),
					stack.getOnlineStackCronPattern(),
					stack.getOnlineStackSleepSeconds() < 1 ? null : Integer.valueOf(stack.getOnlineStackSleepSeconds()),
					stack.startsParallelStacks(), invalidConfigurationInfos);
		} else {
			cascadeStack = new CascadeStack(stack.getName(), stack.getDescription().isEmpty()?null :stack.getDescription(), stack.getSelect(),
					stack.startsParallelStacks(), invalidConfigurationInfos);
		}

		// The callback gets both the new CascadeStack and the source Stack. This runs before
		// createStackCascades resolves the IntermediateChildStack entries found in child start
		// parameters.
		StackSampleEventSequenzer stackSampleEventSequenzer = new StackSampleEventSequenzer();
		StackSampleEventCallback sampleEventCallback = new StackSampleEventCallback(cascadeStack, stack);
		stackSampleEventSequenzer.run(stackValidator, stack.getName(), sampleEventCallback);
		return cascadeStack;
	}

	/**
	 * Returns tabCount tab characters, for example "\t\t\t" for 3, and an empty string for zero or
	 * a negative count.
	 */
	public static String createTabs(int tabCount) {
		StringBuffer str = new StringBuffer();
		for (int i=0; i < tabCount; i++) {
			str.append("\t");
		}
		return str.toString();
	}
}
