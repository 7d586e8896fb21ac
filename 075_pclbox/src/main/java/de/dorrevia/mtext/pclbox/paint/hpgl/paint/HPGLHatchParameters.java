package de.dorrevia.mtext.pclbox.paint.hpgl.paint;

/**
 * An internal class for calculation of hatched geometries with optional dash lines overlaid.<br>
 * The calculation is done in pixels. The texture size is an integer, so that the texture repeats
 * without gaps during filling, and the features (line spacing, dash pattern length) are adapted
 * so that a whole number of them fits into the texture.<br>
 * The parameters below have the following meaning:
 * <ul>
 *   <li>
 *       The integer texture size {@link #mTextureSize} in pixels.
 *   </li>
 *   <li>
 *       The adapted feature sizes {@link #mMainFeatureSize} and {@link #mCrossFeatureSize} in
 *       pixels. The cross feature size is <code>0.0</code> if there is no dash pattern
 *       involved.
 *   </li>
 *   <li>
 *       The relative error {@link #mRelativeError} of the adaptation.
 *   </li>
 * </ul>
 */
class HPGLHatchParameters {
    /**
     * The texture size [pixel].
     */
    public final int mTextureSize;

    /**
     * The adapted main feature size: the texture size divided by the number of main feature
     * repetitions.
     */
    public final double mMainFeatureSize;

    /**
     * The adapted cross feature size: the texture size divided by the number of cross feature
     * repetitions.<br>
     * Without a cross feature, this parameter stays <code>0.0</code>.
     */
    public final double mCrossFeatureSize;

    /**
     * The relative error the adaptation algorithm arrives at.
     */
    public final double mRelativeError;

    /**
     * Constructor.
     * @param textureSize parameter <b>textureSize</b>.
     * @param mainFeatureSize parameter <b>mainFeatureSize</b>.
     * @param crossFeatureSize parameter <b>crossFeatureSize</b>.
     * @param relativeError parameter <b>relativeError</b>.
     */
    public HPGLHatchParameters(int textureSize, double mainFeatureSize,
            double crossFeatureSize, double relativeError) {
        mTextureSize = textureSize;
        mMainFeatureSize = mainFeatureSize;
        mCrossFeatureSize = crossFeatureSize;
        mRelativeError = relativeError;
    }

    /**
     * Approximation algorithm for the two features of a drawing pattern. The cross feature size
     * may be <b><code>0.0</code></b> (no dash pattern).
     * @param mainFeatureSize the feature size for the main direction of the pattern [pixel].
     * @param crossFeatureSize the feature size for the cross direction of the pattern [pixel] - may
     *        be <code>0.0</code>.
     * @param maxRelativeError the relative error at which the iteration stops.
     * @return the optimized parameter set.
     */
    public static HPGLHatchParameters approximate(double mainFeatureSize, double crossFeatureSize,
        double maxRelativeError) {
        // This is an exact comparison: only a cross feature of exactly 0.0 disables the second
        // feature.
        final boolean hasDashPattern = crossFeatureSize != 0;

        // the texture size iteration start value
        final double step = Math.max(mainFeatureSize, crossFeatureSize);

        // The loop ends only by returning. It tries sizes near 1, 2, 3... times the larger feature
        // until the rounding error drops below the limit. Example: main 10.4, no cross, limit
        // 0.03. At i = 1 the size is 10 with error 0.038. At i = 2 the size is 21 (20.8 rounded)
        // with error 0.0096, so the result is 21 pixels with main feature 10.5.
        for (int i = 1;; i++) {
            // a value of minimum pattern repetition as product i * step
            final double stepMultiple = i * step;

            // hatching repetition within the minimum repetition
            final int numMainRepetitions = (int) Math.round(stepMultiple / mainFeatureSize);

            int numCrossRepetitions = 0; // default value - will be overwritten if used

            // The candidate is moved halfway toward the nearest whole multiple of the main
            // feature. With a dash pattern it is moved halfway again toward a whole multiple of
            // the cross feature.
            double floatTextureSize = (stepMultiple + numMainRepetitions * mainFeatureSize) / 2;
            if (hasDashPattern) {
                numCrossRepetitions = (int) Math.round(floatTextureSize / crossFeatureSize);
                floatTextureSize = (floatTextureSize + numCrossRepetitions * crossFeatureSize) / 2;
            }
            // the rounded value is the texture size in pixels
            final int textureSize = (int) Math.round(floatTextureSize);

            // the worst relative deviation of the texture size from the repeated features
            final double relativeError = Math.max(
                Math.abs(textureSize / (numMainRepetitions * mainFeatureSize) - 1),
                hasDashPattern ? Math.abs(textureSize / (numCrossRepetitions * crossFeatureSize) - 1) : 0.0);

            if (relativeError < maxRelativeError) {
                // The feature sizes are recomputed from the integer texture size, so each repeats
                // exactly a whole number of times within the texture.
                return new HPGLHatchParameters(textureSize,
                    (double) textureSize / numMainRepetitions,
                    hasDashPattern ? (double) textureSize / numCrossRepetitions : 0.0, relativeError);
            }
        }
    }
}
