/*
 * Lists XPath axes with underscores in place of hyphens and converts between the two spellings.
 */
package de.dorrevia.mtext.workbench.datamapping.model;

import de.dorrevia.mtext.util.StringUtilities;

public enum PathAxisType
{
	ancestor,
	ancestor_or_self,
	attribute,
	child,
	descendant,
	descendant_or_self,
	following,
	following_sibling,
	namespace,
	parent,
	preceding,
	preceding_sibling,
	self;

	/**
	 * Empty input gives child; ancestor-or-self becomes ancestor_or_self; any name that matches no
	 * constant gives null rather than an exception.
	 */
	public static PathAxisType valueOfAxisName(String xpathAxisName)
	{
		if (StringUtilities.isEmpty(xpathAxisName))
			// no axis name specified
			// --> use child axis (default axis)
			return PathAxisType.child;

		String axisName = xpathAxisName.replace('-', '_');
		try
		{
			PathAxisType result = PathAxisType.valueOf(axisName);
			return result;
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	public String toXPathText()
	{
		String result = toString().replace('_', '-');
		return result;
	}
	
}
