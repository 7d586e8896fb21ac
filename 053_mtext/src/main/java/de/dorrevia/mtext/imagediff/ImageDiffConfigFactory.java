/*
 * Builds an ImageDiffConfig from a Properties object, one key per setting. For each key, the
 * default already in a fresh config is turned into text and passed as the fallback, then the
 * returned text is parsed back. Numeric text that cannot be parsed makes parseDouble or parseInt
 * throw NumberFormatException. Boolean text is true only for "true", ignoring case. The debug flag
 * is not read and stays false.
 */
package de.dorrevia.mtext.imagediff;

import de.dorrevia.mtext.compare.impl.CompCtxUtils;

import java.util.Properties;

public class ImageDiffConfigFactory
{
    public static final String PROPERTY_TRANSLATION_THRESHOLD = "image_diff.translation_threshold";
    public static final String PROPERTY_COLOR_DIFFERENCE_THRESHOLD = "image_diff.color_difference_threshold";
    public static final String PROPERTY_NORMALIZATION_AVERAGE_RADIUS = "image_diff.normalization_average_radius";
    public static final String PROPERTY_NORMALIZATION_DEVIATION_RADIUS = "image_diff.normalization_deviation_radius";
    public static final String PROPERTY_NORMALIZATION_DEVIATION_PERCENTILE =
            "image_diff.normalization_deviation_percentile";
    public static final String PROPERTY_NORMALIZATION_DEVIATION_PERCENTILE_RADIUS =
            "image_diff.normalization_deviation_percentile_radius";
    public static final String PROPERTY_IS_MOTION_DIFF = "image_diff.is_motion_diff";
    public static final String PROPERTY_IS_COLOR_DIFF = "image_diff.is_color_diff";

    /**
     * Private constructor: the class is used only through its static method.
     */
    private ImageDiffConfigFactory()
    {
    }

    /**
     * Settings are read independently, so a bad value in one key fails the whole call with no
     * partial config returned.
     */
    public static ImageDiff.ImageDiffConfig parseProperties(Properties properties)
    {
        ImageDiff.ImageDiffConfig diffConfig = new ImageDiff.ImageDiffConfig();

        diffConfig.mTranslationThreshold =
                Double.parseDouble(
                        CompCtxUtils.getProperty(properties,
                                                 PROPERTY_TRANSLATION_THRESHOLD,
                                                 Double.toString(diffConfig.mTranslationThreshold)));
        // Parsed with parseInt, so a decimal value such as "8.5" throws instead of being rounded.
        diffConfig.mColorDifferenceThreshold =
                Integer.parseInt(
                        CompCtxUtils.getProperty(properties,
                                                 PROPERTY_COLOR_DIFFERENCE_THRESHOLD,
                                                 Integer.toString(diffConfig.mColorDifferenceThreshold)));
        diffConfig.mNormalizationAverageRadius =
                Double.parseDouble(
                        CompCtxUtils.getProperty(properties,
                                                 PROPERTY_NORMALIZATION_AVERAGE_RADIUS,
                                                 Double.toString(diffConfig.mNormalizationAverageRadius)));
        diffConfig.mNormalizationDeviationRadius =
                Double.parseDouble(
                        CompCtxUtils.getProperty(properties,
                                                 PROPERTY_NORMALIZATION_DEVIATION_RADIUS,
                                                 Double.toString(diffConfig.mNormalizationDeviationRadius)));
        diffConfig.mNormalizationDeviationPercentile =
                Double.parseDouble(
                        CompCtxUtils.getProperty(properties,
                                                 PROPERTY_NORMALIZATION_DEVIATION_PERCENTILE,
                                                 Double.toString(diffConfig.mNormalizationDeviationPercentile)));
        // Read as a double and rounded, so "32.6" gives 33 and "32" still works. The default is
        // written as "32.0" so it parses the same way.
        diffConfig.mNormalizationDeviationPercentileRadius =
                (int) Math.round(Double.parseDouble(
                        CompCtxUtils.getProperty(properties,
                                                 PROPERTY_NORMALIZATION_DEVIATION_PERCENTILE_RADIUS,
                                                 Double.toString(diffConfig.mNormalizationDeviationPercentileRadius))));
        // Any text other than "true" (ignoring case), including a typo, disables the motion diff
        // rather than failing.
        diffConfig.mIsMotionDiff =
                Boolean.parseBoolean(
                        CompCtxUtils.getProperty(properties,
                                                 PROPERTY_IS_MOTION_DIFF,
                                                 Boolean.toString(diffConfig.mIsMotionDiff)));
        diffConfig.mIsColorDiff =
                Boolean.parseBoolean(
                        CompCtxUtils.getProperty(properties,
                                                 PROPERTY_IS_COLOR_DIFF,
                                                 Boolean.toString(diffConfig.mIsColorDiff)));

        return diffConfig;
    }
}
