package de.dorrevia.mtext.editor.model;

/**
 * Implementation of the XOnOffValue attribute.
 */
public enum XOnOffValue
{
	/**
	 * Declaration order fixes ordinal() and compareTo(), so reordering these constants changes
	 * both.
	 */
	ON,
	OFF,
	FORCE
}
