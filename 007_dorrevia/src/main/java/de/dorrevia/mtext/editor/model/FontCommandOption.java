package de.dorrevia.mtext.editor.model;

/**
 * Option for font command text element.
 */
public enum FontCommandOption
{
	/** font command in "name", "color" or similar */
	ON,
	/** font command in "-name", "-color" or similar */
	OFF,
	/** short inline font command "[...]" */
	INLINE
};
