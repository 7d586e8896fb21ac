package de.dorrevia.mtext.tonic.dom.style.proptypes;

/**
 * Enumeration of possible values for the radio button shape property.
 */
public enum RadioButtonShape {
	/**
	 * The converter writes these lowercased, e.g. "circle".
	 */
	RECTANGLE, CIRCLE
}
