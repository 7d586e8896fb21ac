package de.dorrevia.mtext.tonic.dom.style.proptypes;

/**
 * Marker enumeration for the various page layouts - e.g. front, back, ....
 * Use the mapping methods in {@link PageLayouts} to get the correct {@link PageLayout} elements.
 */
public enum PageType {

	/**
	 * Declaration order is the iteration order of the EnumMap in PageLayouts.
	 */
	FIRST, FRONT, BACK, DEFAULT

}
