package de.dorrevia.mtext.tonic.dom.style.proptypes;

/**
 * Enumeration of the possible values for the page side property.
 */
public enum PageSide {
	/**
	 * The converter writes these lowercased, e.g. NEXT as "next".
	 */
	FRONT, BACK, NEXT
}
