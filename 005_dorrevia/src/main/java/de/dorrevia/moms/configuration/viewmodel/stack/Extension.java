/*
 * Wraps an ExtensionConfiguration for display and comparison: toString shows the name, and equals
 * and hashCode delegate to the wrapped configuration.
 */
package de.dorrevia.moms.configuration.viewmodel.stack;

import de.dorrevia.moms.configuration.model.ExtensionConfiguration;

public class Extension
{
	private ExtensionConfiguration extensionConfiguration;

	public Extension(ExtensionConfiguration extensionConfiguration)
	{
		this.extensionConfiguration = extensionConfiguration;
	}

	@Override
	public String toString()
	{
		String name = extensionConfiguration.getName();
		String simpleClassName = extensionConfiguration.getSimpleClassName();
		// When the name differs from the simple class name, both are shown, so name "Sorter" with
		// class "SortExt" prints "Sorter (SortExt)".
		if (name.equals(simpleClassName))
			return name;
		return name+" ("+simpleClassName+")";
	}

	public String getName()
	{
		return extensionConfiguration.getName();
	}

	@Override
	public int hashCode()
	{
		if (extensionConfiguration==null)
			return 0;
		return extensionConfiguration.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj==null)
			return false;
		Extension other;
		if (obj instanceof Extension)
			other = (Extension) obj;
		else
			return false;
		// Two extensions that both wrap null are equal; otherwise the configurations' own equals
		// decides.
		if (extensionConfiguration==null?other.extensionConfiguration!=null:!extensionConfiguration.equals(other.extensionConfiguration))
			return false;
		return true;
	}

	public ExtensionConfiguration getExtensionConfiguration() {
		return extensionConfiguration;
	}
	
}
