/*
 * Configuration of one splitter extension that adds nothing to the inherited extension
 * configuration except a toString labelling it as a splitter extension, followed by the class name
 * from getClassName.
 */
package de.dorrevia.moms.configuration.model.splitter;

import de.dorrevia.moms.configuration.model.ExtensionConfiguration;

/**
 * Object model of SplitterExtension element.
 */
public class SplitterExtension extends ExtensionConfiguration
{
	private static final long serialVersionUID = 1L;

	// --------------------------------------------------------------------------------------------
	// non getter/setter code
	// --------------------------------------------------------------------------------------------
	@Override
	public String toString()
	{
		return "SplitterExtension className: " + getClassName();
	}

}
