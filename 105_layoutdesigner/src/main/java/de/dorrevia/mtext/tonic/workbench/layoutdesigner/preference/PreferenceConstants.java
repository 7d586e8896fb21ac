package de.dorrevia.mtext.tonic.workbench.layoutdesigner.preference;

public class PreferenceConstants {
	private PreferenceConstants() {}

	/**
	 * Order field inside region order section collapsed or not
	 */
	public static final String REGION_ORDER_SECTION_VISIBILITY = "REGION_ORDER_SECTION_VISIBILITY";

	/**
	 * Keys are saved under these string values, so changing a string loses values already stored
	 * under the old one.
	 */
	public static final String REGION_ORDER_SECTION_WEIGHT = "REGION_ORDER_SECTION_WEIGHT";

	public static final String RULER_CONTENT_COMPOSITE_WEIGHT = "RULER_CONTENT_COMPOSITE_WEIGHT";

}
