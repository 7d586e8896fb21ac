package de.dorrevia.moms.configuration.viewmodel.stackcascade;

import java.util.ArrayList;
import java.util.List;

/**
 * All stack cascades of the M/OMS configuration. A stack cascade is a stack tree, which is made of
 * some CascadeStack tree path. The root of such a stack tree is a CascadeStack, which is not started from any 
 * stack. A stack cascade ends if the last stack of the path has no start parameter.
 */
public class StackCascades {
	/**
	 * Live list; StackCascadesFactory clears and refills it on each rebuild.
	 */
	private List<CascadeStack> rootStacks = new ArrayList<>();

	/**
	 * Returns the root CascadeStack of each stack cascade
	 */
	public List<CascadeStack> getRootStacks() {
		return rootStacks;
	}

	@Override
	public String toString() {
		if (rootStacks.isEmpty()) {
			return "No stack cascades available";
		}
		// Names follow one another separated by spaces, with a trailing space after the last one.
		StringBuffer str = new StringBuffer("Stack cascade root stacks(")
			.append(String.valueOf(rootStacks.size())).append("): ");
		rootStacks.stream().forEach(s -> str.append(s.getName()).append(" "));
		return str.toString();
	}
}
