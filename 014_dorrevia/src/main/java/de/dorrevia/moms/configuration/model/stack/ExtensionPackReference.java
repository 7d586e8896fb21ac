/*
 * Names an extension pack through the inherited base and adds a list of stack extension overrides
 * for it. The list starts empty and is replaced, not copied, by its setter, so only a null passed
 * there makes the getter return null.
 */
package de.dorrevia.moms.configuration.model.stack;

import java.util.ArrayList;
import java.util.List;

/**
 * Object model of ExtensionPackReference element.
 */
public class ExtensionPackReference extends ExtensionPackReferenceBase implements StackExtensionOrReference {

	private static final long serialVersionUID = 1L;

	// Overwrites for StackExtensions which are referenced by this ExtensionPackReference
	private List<StackExtension> stackExtensionOverrides = new ArrayList<>();
	
	public ExtensionPackReference()
	{
	}

	public List<StackExtension> getStackExtensionOverrides()
	{
		return stackExtensionOverrides;
	}

	public void setStackExtensionOverrides(List<StackExtension> stackExtensionOverrides)
	{
		this.stackExtensionOverrides = stackExtensionOverrides;
	}
}
