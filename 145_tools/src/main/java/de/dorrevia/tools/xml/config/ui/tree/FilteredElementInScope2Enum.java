/*
 * Holds the three cached outcomes of testing one element against the active scope filter.
 */
package de.dorrevia.tools.xml.config.ui.tree;

public enum FilteredElementInScope2Enum
{
	NOT_IN_FILTER,
	VISIBLE,
	INVISIBLE;
}
