package de.dorrevia.moms.configuration.model.stack;

import de.dorrevia.moms.configuration.model.ExtensionPack;

/**
 * Represents a circular dependency with the help of an extension pack and the dependency chain.
 */
public class CircularDependency
{
	private ExtensionPack extensionPack;
	private String dependencyChain;

	/**
	 * Both values are set only here; there are no setters, so an instance keeps the pack and chain
	 * it was built with.
	 */
	public CircularDependency(ExtensionPack extensionPack, String dependencyChain)
	{
		this.extensionPack = extensionPack;
		this.dependencyChain = dependencyChain;
	}

	public ExtensionPack getExtensionPack()
	{
		return extensionPack;
	}

	public String getDependencyChain()
	{
		return dependencyChain;
	}
}
