/*
 * Holds the one name constant for the additional style variant property MinMediaWidth.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style;

public final class AdditionalStyleVariantPropertiesNames {
	public static final String MIN_MEDIA_WIDTH_ADDITIONAL_STYLE_PROPERTY = "MinMediaWidth";
}
