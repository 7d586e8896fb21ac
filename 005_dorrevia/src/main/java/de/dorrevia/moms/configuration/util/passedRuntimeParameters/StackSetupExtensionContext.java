package de.dorrevia.moms.configuration.util.passedRuntimeParameters;

import de.dorrevia.extension.ExtensionContext;
import de.dorrevia.logging.Log;
import de.dorrevia.moms.configuration.model.Configuration;

/**
 * StackSetupExtensionContext for {@link PossibleValueProviderIf}s
 */
public class StackSetupExtensionContext extends ExtensionContext {
	private final Configuration configuration;
	/**
	 * Reports provider failures during resolution, and providers may also log through it.
	 */
	private final Log LOGGER;
	/**
	 * Creates an Extension context for stack setup
	 * @param configuration the configuration of the stack setup
	 * @param LOGGER the logger for the {@link PossibleValueProviderIf}s
	 */
	public StackSetupExtensionContext(Configuration configuration, Log LOGGER) {
		super();
		this.configuration = configuration;
		this.LOGGER = LOGGER;
	}
	public Configuration getConfiguration() {
		// Source of the DateParser settings and the possible value lists used during resolution.
		return this.configuration;
	}
	public Log getLOGGER() {
		return this.LOGGER;
	}
}
