/*
 * Configuration of a common stack extension that adds nothing to the inherited extension
 * configuration except an empty constructor and a toString prefixing the inherited class name with
 * this type's label.
 */
package de.dorrevia.moms.configuration.model.stack;

import de.dorrevia.moms.configuration.model.ExtensionConfiguration;

/**
 * Object model of CommonStackExtensionConfiguration element.
 */
public class CommonStackExtensionConfiguration extends ExtensionConfiguration
{
	private static final long serialVersionUID = 1L;

	public CommonStackExtensionConfiguration()
	{
	}

	// --------------------------------------------------------------------------------------------
	// non getter/setter code
	// --------------------------------------------------------------------------------------------
	@Override
	public String toString()
	{
		return "CommonStackExtensionConfiguration className: " + getClassName();
	}

}
