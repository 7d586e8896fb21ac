package de.dorrevia.moms.configuration.model.stack;

import de.dorrevia.moms.configuration.model.Node;

/**
 * Base object model class for ExtensionPackReference objects used as container for the stackExtensions
 */
public class ExtensionPackReferenceBase extends Node implements StackExtensionOrReferenceBase {

	private static final long serialVersionUID = 1L;

	// name of the ExtensionPack referenced
	private String extensionPackName;

	public ExtensionPackReferenceBase() {
	}

	@Override
	public String toString()
	{
		// Uses the runtime simple class name, so a subclass such as ExtensionPackReference prints
		// its own name before the pack name.
		return getClass().getSimpleName() + " " + extensionPackName;
	}

	public String getExtensionPackName()
	{
		return extensionPackName;
	}

	public void setExtensionPackName(String extensionPackName)
	{
		this.extensionPackName = extensionPackName;
	}
}
