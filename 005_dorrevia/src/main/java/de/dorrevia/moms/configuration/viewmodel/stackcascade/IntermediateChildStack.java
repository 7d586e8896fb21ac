package de.dorrevia.moms.configuration.viewmodel.stackcascade;

/**
 * In-process for handling cascade stacks. Temporary child stack. Is replaced by the true stack in the end.
 */
public class IntermediateChildStack extends CascadeStack {
	/**
	 * Placeholder for a child stack that may not be built yet. It equals the real stack by name
	 * and is swapped for it once every stack exists.
	 */
	IntermediateChildStack(String name) {
		super(name);
	}
}
