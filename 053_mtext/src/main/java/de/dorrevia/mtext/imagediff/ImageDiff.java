/*
 * Compares an expected and an actual image and yields a difference image whose pixels are classed
 * as lighter, darker or unmodified. Both images are loaded into equally sized matrices in parallel
 * fork/join tasks, with edge padding added. If the matrices are equal, the method returns at once
 * as trivially equal. Otherwise an optional motion diff and two mirrored color diffs run
 * concurrently. A per-pixel classifier then combines them while DiffImageBuilder renders the
 * result. When debug output is requested, a copy of every intermediate matrix is stored in a
 * shared debug object, and each task writes only its own fields.
 */
package de.dorrevia.mtext.imagediff;

import de.dorrevia.mtext.imagediff.internal.ByteMatrix;
import de.dorrevia.mtext.imagediff.internal.DiffImageBuilder;
import de.dorrevia.mtext.imagediff.internal.IntMatrix;
import de.dorrevia.mtext.imagediff.internal.IntRGBUtil;
import de.dorrevia.mtext.imagediff.internal.filter.rgb.ColorOperation;
import de.dorrevia.mtext.imagediff.internal.filter.rgb.MinMaxBlurRGB;
import de.dorrevia.mtext.imagediff.internal.filter.rgb.SmallBlurRGB;
import de.dorrevia.mtext.imagediff.internal.filter.value.ApproximatePercentileBlur;
import de.dorrevia.mtext.imagediff.internal.filter.value.AverageAbsoluteDeviation;
import de.dorrevia.mtext.imagediff.internal.filter.value.GaussianBlur;
import de.dorrevia.mtext.imagediff.internal.filter.value.ValueOperation;

import java.awt.image.BufferedImage;
import java.util.Objects;
import java.util.concurrent.RecursiveTask;

/**
 * Class that implements an image diff algorithm.
 */
public class ImageDiff
{
    /**
     * Scale for the motion difference: where the difference equals the local deviation, the
     * normalized value ends up this far from 128.
     */
    private static final int NORMALIZED_DEVIATION = 0x40;
    /**
     * Allowed distance of a normalized motion value from 128 (here 60) before the pixel is marked.
     */
    private static final int THRESHOLD_MOTION_DIFFERENCE = 0x3C;
    private static final double GAUSSIAN_BLUR_RADIUS_MULTIPLIER = 1.0;

    /**
     * True if images are identically.
     */
    public final boolean mIsTriviallyEqual;

    /**
     * True if images are different.
     */
    public final boolean mIsDifferent;

    /**
     * Difference image.
     */
    public final BufferedImage mDiffImage;

    /**
     * Debug result. Only filled, if calculation with debug information was requested.
     */
    public final ImageDiffDebugInfo mDebugInfo;

    /**
     * Private, so results come only from calculate.
     */
    private ImageDiff(boolean isTriviallyEqual, boolean isDifferent, BufferedImage diffImage,
                      ImageDiffDebugInfo debugInfo)
    {
        mIsTriviallyEqual = isTriviallyEqual;
        mIsDifferent = isDifferent;
        mDiffImage = diffImage;
        mDebugInfo = debugInfo;
    }

    /**
     * Neither image nor config may be null. A non-null diff image from the builder is what sets
     * mIsDifferent.
     */
    public static ImageDiff calculate(BufferedImage expectedImage, BufferedImage actualImage,
                                      final ImageDiffConfig config)
    {
        // Both matrices get the larger extent in each dimension, so pixels compare at the same
        // coordinates even when the image sizes differ.
        final int width = Math.max(expectedImage.getWidth(), actualImage.getWidth());
        final int height = Math.max(expectedImage.getHeight(), actualImage.getHeight());

        final ImageDiffDebugInfo debugInfo = config.mProduceDebugInfo ? new ImageDiffDebugInfo() : null;

        RecursiveTask<IntMatrix> expectedTask = new RecursiveTask<>()
        {
            @Override
            protected IntMatrix compute()
            {
                IntMatrix expected = IntMatrix.fromBufferedImage(expectedImage, width, height);
                // Padding must be added before the equality check and the filters, so both
                // branches see the same extended edges.
                addSafeBorder(expected, expectedImage.getWidth(), expectedImage.getHeight(), config);
                if (debugInfo != null)
                    debugInfo.mExpected = expected.clone();
                return expected;
            }
        };

        RecursiveTask<IntMatrix> actualTask = new RecursiveTask<>()
        {
            @Override
            protected IntMatrix compute()
            {
                IntMatrix actual = IntMatrix.fromBufferedImage(actualImage, width, height);
                addSafeBorder(actual, actualImage.getWidth(), actualImage.getHeight(), config);
                if (debugInfo != null)
                    debugInfo.mActual = actual.clone();
                return actual;
            }
        };

        // Both tasks are forked before either join, so the two images load concurrently.
        expectedTask.fork();
        actualTask.fork();
        IntMatrix expected = expectedTask.join();
        IntMatrix actual = actualTask.join();

        // Equal matrices skip all filtering and return no diff image, while debugInfo still holds
        // the loaded matrices.
        if (Objects.equals(expected, actual))
            return new ImageDiff(true, false, null, debugInfo);

        RecursiveTask<ByteMatrix> motionDiffTask = null;

        if (config.mIsMotionDiff) {
            motionDiffTask = new RecursiveTask<>() {
                @Override
                protected ByteMatrix compute() {
                    MotionDiffDebugInfo motionDiffDebugInfo = null;
                    if (debugInfo != null) {
                        motionDiffDebugInfo = new MotionDiffDebugInfo();
                        debugInfo.mMotionDiff = motionDiffDebugInfo;
                    }
                    return calculateMotionDiff(expected, actual, config, motionDiffDebugInfo);
                }
            };
            // Forked without joining here, so the motion diff runs alongside the color diffs
            // forked below.
            motionDiffTask.fork();
        }

        RecursiveTask<IntMatrix> colorDiff1Task = null;
        RecursiveTask<IntMatrix> colorDiff2Task = null;

        if (config.mIsColorDiff) {
            colorDiff1Task = new RecursiveTask<>() {
                @Override
                protected IntMatrix compute() {
                    ColorDiffDebugInfo colorDiffDebugInfo = null;
                    if (debugInfo != null) {
                        colorDiffDebugInfo = new ColorDiffDebugInfo();
                        debugInfo.mColorDiff1 = colorDiffDebugInfo;
                    }
                    return calculateColorDiff(expected, actual, config, colorDiffDebugInfo, false);
                }
            };
            colorDiff2Task = new RecursiveTask<>() {
                @Override
                protected IntMatrix compute() {
                    ColorDiffDebugInfo colorDiffDebugInfo = null;
                    if (debugInfo != null) {
                        colorDiffDebugInfo = new ColorDiffDebugInfo();
                        debugInfo.mColorDiff2 = colorDiffDebugInfo;
                    }
                    // Roles are swapped: actual becomes the background range and expected the
                    // feature. The flag only changes how the debug image is classified.
                    return calculateColorDiff(actual, expected, config, colorDiffDebugInfo, true);
                }
            };

            colorDiff1Task.fork();
            colorDiff2Task.fork();
        }

        // A disabled diff stays null, and the classifier then substitutes a neutral value for it.
        ByteMatrix motionDifference = motionDiffTask != null ? motionDiffTask.join() : null;
        IntMatrix colorDifference1 = colorDiff1Task != null ? colorDiff1Task.join() : null;
        IntMatrix colorDifference2 = colorDiff2Task != null ? colorDiff2Task.join() : null;

        BufferedImage diffImage =
                DiffImageBuilder.build(
                        expected, actual, new DiffPixelClassifierImpl(config, motionDifference,
                                                                   colorDifference1, colorDifference2));

        if (debugInfo != null)
            debugInfo.mResult = diffImage;

        boolean isDifferent = diffImage != null;

        return new ImageDiff(false, isDifferent, diffImage, debugInfo);
    }

    /**
     * Repeats the last column and then the last row of the original image into the padding, up to
     * translationThreshold pixels beyond it and clipped to the matrix. Example: width 100, matrix
     * width 110, threshold 2.0 fills columns 100 and 101 with column 99. The bottom loop spans
     * those filled columns too, so the corner gets a copied value. Padding further away is left as
     * loaded. The effect is that content shifted slightly at an edge is compared against edge
     * colours rather than against raw padding.
     */
    private static void addSafeBorder(IntMatrix image, int width, int height, ImageDiffConfig config)
    {
        // Rounded, so 2.0 gives 2 and 2.5 gives 3.
        int translationThreshold = (int) Math.round(config.mTranslationThreshold);

        // Copy right border
        for (int y = 0; y < Math.min(image.mHeight, height); y++) {
            int borderColor = image.get(width - 1, y);
            for (int x = width; x < Math.min(image.mWidth, width + translationThreshold); x++)
                image.set(x, y, borderColor);
        }

        // Copy bottom border
        for (int x = 0; x < Math.min(image.mWidth, width + translationThreshold); x++) {
            int borderColor = image.get(x, height - 1);
            for (int y = height; y < Math.min(image.mHeight, height + translationThreshold); y++)
                image.set(x, y, borderColor);
        }
    }

    /**
     * Measures how far each blurred feature value lies outside the range that the background spans
     * within a translation-sized neighbourhood. A shift within that range therefore yields no
     * difference. 128 means inside the range, higher means brighter than the maximum, lower means
     * darker than the minimum.
     */
    private static IntMatrix calculateColorDiff(IntMatrix background, IntMatrix feature, ImageDiffConfig config,
                                                ColorDiffDebugInfo colorDiffDebugInfo, boolean invertResult)
    {
        // One pixel more than the rounded-up threshold: 2.0 gives 3 and 2.3 gives 4.
        int translationThreshold = (int) Math.ceil(config.mTranslationThreshold) + 1;

        IntMatrix backgroundMin = background.clone();
        // Each filter runs on its own clone because MinMaxBlurRGB and SmallBlurRGB change the
        // matrix passed in.
        MinMaxBlurRGB.calculate(backgroundMin, translationThreshold, translationThreshold, MinMaxBlurRGB.MIN);
        if (colorDiffDebugInfo != null)
            colorDiffDebugInfo.mBackgroundMin = backgroundMin.clone();

        IntMatrix backgroundMax = background.clone();
        MinMaxBlurRGB.calculate(backgroundMax, translationThreshold, translationThreshold, MinMaxBlurRGB.MAX);
        if (colorDiffDebugInfo != null)
            colorDiffDebugInfo.mBackgroundMax = backgroundMax.clone();

        IntMatrix featureBlurred = feature.clone();
        SmallBlurRGB.calculate(featureBlurred);
        if (colorDiffDebugInfo != null)
            colorDiffDebugInfo.mFeatureBlurred = featureBlurred.clone();

        // The result reuses backgroundMin's storage. After this line that matrix no longer holds
        // the minimum, which is why the debug copy is taken earlier.
        IntMatrix diff = backgroundMin;

        // Example: min 100, max 120. A value of 130 gives over 10 and result 138, a value of 90
        // gives under 10 and result 118, and 110 gives 128.
        ColorOperation.ternary(diff, backgroundMin, backgroundMax, featureBlurred, (min, max, value) -> {
            int over = Math.max(0, value - max);
            int under = Math.max(0, min - value);
            return 128 + over - under;
         });
        if (colorDiffDebugInfo != null)
            colorDiffDebugInfo.mDifference = diff.clone();

        // The matrix is placed in the second color slot when inverted, so the debug image uses the
        // same 255-minus rule as the main result.
        if (colorDiffDebugInfo != null) {
            colorDiffDebugInfo.mResult =
                    invertResult ?
                            DiffImageBuilder.build(diff, diff, new DiffPixelClassifierImpl(config, null, null, diff)) :
                            DiffImageBuilder.build(diff, diff, new DiffPixelClassifierImpl(config, null, diff, null));
        }

        return diff;
    }

    /**
     * Compares blurred intensities and divides the difference by a floored, percentile-smoothed
     * local deviation. Uniform brightness changes in busy regions then count less than the same
     * change in flat regions. Returns values centred on 128.
     */
    private static ByteMatrix calculateMotionDiff(IntMatrix expected, IntMatrix actual, ImageDiffConfig config,
                                                  MotionDiffDebugInfo motionDiffDebugInfo)
    {
        // With the default threshold 2.0 and multiplier 1.0, the blur radius is 2.0 in both
        // directions.
        double blurRadius = config.mTranslationThreshold * GAUSSIAN_BLUR_RADIUS_MULTIPLIER;

        RecursiveTask<ByteMatrix[]> expectedTask = new RecursiveTask<>()
        {
            @Override
            protected ByteMatrix[] compute()
            {
                ByteMatrix tmpExpected = ByteMatrix.fromIntMatrix(expected, ByteMatrix.GET_INTENSITY);

                // The deviation is taken from the unblurred intensity. GaussianBlur below modifies
                // tmpExpected in place, so this call must come first.
                ByteMatrix tmpExpectedAAD = AverageAbsoluteDeviation.calculate(
                        tmpExpected, config.mNormalizationAverageRadius, config.mNormalizationDeviationRadius);

                GaussianBlur.calculate(tmpExpected, blurRadius, blurRadius);

                if (motionDiffDebugInfo != null) {
                    motionDiffDebugInfo.mExpectedBlurred = tmpExpected.clone();
                    motionDiffDebugInfo.mExpectedAAD = tmpExpectedAAD.clone();
                }

                return new ByteMatrix[] { tmpExpected, tmpExpectedAAD };
            }
        };

        RecursiveTask<ByteMatrix[]> actualTask = new RecursiveTask<>()
        {
            @Override
            protected ByteMatrix[] compute()
            {
                ByteMatrix tmpActual = ByteMatrix.fromIntMatrix(actual, ByteMatrix.GET_INTENSITY);

                ByteMatrix tmpActualAAD = AverageAbsoluteDeviation.calculate(
                        tmpActual, config.mNormalizationAverageRadius, config.mNormalizationDeviationRadius);

                GaussianBlur.calculate(tmpActual, blurRadius, blurRadius);

                if (motionDiffDebugInfo != null) {
                    motionDiffDebugInfo.mActualBlurred = tmpActual.clone();
                    motionDiffDebugInfo.mActualAAD = tmpActualAAD.clone();
                }

                return new ByteMatrix[] { tmpActual, tmpActualAAD };
            }
        };

        expectedTask.fork();
        actualTask.fork();

        ByteMatrix[] tmpExpectedTaskResult = expectedTask.join();
        ByteMatrix tmpExpected = tmpExpectedTaskResult[0];
        ByteMatrix tmpExpectedAAD = tmpExpectedTaskResult[1];

        ByteMatrix[] tmpActualTaskResult = actualTask.join();
        ByteMatrix tmpActual = tmpActualTaskResult[0];
        ByteMatrix tmpActualAAD = tmpActualTaskResult[1];

        ByteMatrix tmpAdjustedDeviation = tmpExpectedAAD;
        // Takes the larger of the two deviations per pixel, but at least max(1,
        // colorDifferenceThreshold). Example: threshold 8, deviations 3 and 5 give 8. The floor of
        // 1 keeps the division further below from dividing by zero. The result overwrites
        // tmpExpectedAAD.
        ValueOperation.binary(tmpAdjustedDeviation, tmpExpectedAAD, tmpActualAAD,
                              (x, y) -> Math.max(Math.max(1, config.mColorDifferenceThreshold), Math.max(x, y)));

        // Smooths the deviation map in place by taking the configured percentile (default 0.75)
        // over a radius-32 window by default.
        ApproximatePercentileBlur.calculate(tmpAdjustedDeviation,
                                            config.mNormalizationDeviationPercentileRadius,
                                            config.mNormalizationDeviationPercentileRadius,
                                            config.mNormalizationDeviationPercentile);

        if (motionDiffDebugInfo != null)
            motionDiffDebugInfo.mAdjustedDeviation = tmpAdjustedDeviation.clone();

        ByteMatrix difference = tmpExpected;
        // Writes into tmpExpected's storage, so the blurred expected copy is lost after this. The
        // next step treats 128 as no difference.
        ValueOperation.binary(difference, tmpActual, tmpExpected, ValueOperation.DIFFERENCE_OFFSET);

        if (motionDiffDebugInfo != null)
            motionDiffDebugInfo.mDifference = difference.clone();

        // Integer arithmetic truncates toward zero. Example: value 148 and deviation 16 give 128 +
        // 20*64/16 = 208, which is marked. Value 140 and deviation 32 give 152, which stays within
        // 128 ± 60.
        ValueOperation.binary(difference, difference, tmpAdjustedDeviation,
                (value, aad) -> 128 + (value - 128) * NORMALIZED_DEVIATION / aad);

        if (motionDiffDebugInfo != null) {
            motionDiffDebugInfo.mDifferenceNormalized = difference.clone();
            IntMatrix differenceAsIntMatrix = difference.toIntMatrixGrayscale();
            motionDiffDebugInfo.mResult =
                    DiffImageBuilder.build(differenceAsIntMatrix, differenceAsIntMatrix,
                                           new DiffPixelClassifierImpl(config, difference, null, null));
        }

        return difference;
    }

    /**
     * Classifies a pixel by testing the motion diff, then color diff 1, then color diff 2. The
     * first test out of its threshold decides between lighter and darker. A missing source acts as
     * neutral: 128, or 128 in every channel.
     */
    private static final class DiffPixelClassifierImpl implements DiffImageBuilder.DiffPixelClassifier
    {
        private final ImageDiffConfig mConfig;
        private final ByteMatrix mMotionDifference;
        private final IntMatrix mColorDifference1;
        private final IntMatrix mColorDifference2;

        private DiffPixelClassifierImpl(ImageDiffConfig config, ByteMatrix motionDifference,
                                        IntMatrix colorDifference1, IntMatrix colorDifference2)
        {
            mConfig = config;
            mMotionDifference = motionDifference;
            mColorDifference1 = colorDifference1;
            mColorDifference2 = colorDifference2;
        }

        @Override
        public DiffImageBuilder.DiffPixelClass getPixelClass(int x, int y)
        {
            int motionDifferenceValue = mMotionDifference != null ? mMotionDifference.get(x, y) : 128;
            int colorDifference1RGB = mColorDifference1 != null ? mColorDifference1.get(x, y) : 0xFF808080;
            int colorDifference2RGB = mColorDifference2 != null ? mColorDifference2.get(x, y) : 0xFF808080;

            if (!isDifferenceValueInThreshold(motionDifferenceValue, THRESHOLD_MOTION_DIFFERENCE))
                return makeMarkerColorFromValue(motionDifferenceValue);
            if (!isDifferenceRGBInThreshold(colorDifference1RGB, mConfig.mColorDifferenceThreshold)) {
                int differenceValue = IntRGBUtil.getIntensity(colorDifference1RGB);
                return makeMarkerColorFromValue(differenceValue);
            }
            if (!isDifferenceRGBInThreshold(colorDifference2RGB, mConfig.mColorDifferenceThreshold)) {
                // Color diff 2 was computed with the images swapped, so its intensity is mirrored.
                // Example: 150 becomes 105, giving DARKER.
                int differenceValue = 255 - IntRGBUtil.getIntensity(colorDifference2RGB);
                return makeMarkerColorFromValue(differenceValue);
            }

            return DiffImageBuilder.DiffPixelClass.UNMODIFIED;
        }

        private DiffImageBuilder.DiffPixelClass makeMarkerColorFromValue(int differenceValue)
        {
            // Exactly 128 counts as DARKER. This can happen for an RGB difference whose channels
            // lie out of range in opposite directions.
            return differenceValue > 128 ? DiffImageBuilder.DiffPixelClass.LIGHTER :
                    DiffImageBuilder.DiffPixelClass.DARKER;
        }

        private boolean isDifferenceRGBInThreshold(int rgb, int diffThreshold)
        {
            // Shift binds tighter than mask, so each line isolates one 8-bit channel, and alpha is
            // ignored.
            int red = rgb >> 16 & 0xFF;
            int green = rgb >> 8 & 0xFF;
            int blue = rgb & 0xFF;

            // Inclusive band: with threshold 8, every channel must lie within 120..136.
            int upperThreshold = 128 + diffThreshold;
            int lowerThreshold = 128 - diffThreshold;

            return red >= lowerThreshold && red <= upperThreshold &&
                    green >= lowerThreshold && green <= upperThreshold &&
                    blue >= lowerThreshold && blue <= upperThreshold;
        }

        private boolean isDifferenceValueInThreshold(int differenceValue, int diffThreshold)
        {
            return differenceValue >= 128 - diffThreshold && differenceValue <= 128 + diffThreshold;
        }
    }

    /**
     * Mutable settings with defaults. Translation threshold is in pixels, and the color threshold
     * is a per-channel distance from 128 that also sets the minimum deviation in the motion diff.
     */
    public static final class ImageDiffConfig
    {
        public double mTranslationThreshold = 2.0;
        public int mColorDifferenceThreshold = 8;
        public double mNormalizationAverageRadius = 32.0;
        public double mNormalizationDeviationRadius = 8.0;
        public double mNormalizationDeviationPercentile = 0.75;
        public int mNormalizationDeviationPercentileRadius = 32;
        public boolean mIsMotionDiff = true;
        public boolean mIsColorDiff = true;
        /**
         * When true, each stage's matrix is cloned into the debug objects, which costs extra
         * memory per stage.
         */
        public boolean mProduceDebugInfo = false;
    }

    public static final class ImageDiffDebugInfo
    {
        public IntMatrix mExpected;
        public IntMatrix mActual;
        public MotionDiffDebugInfo mMotionDiff;
        public ColorDiffDebugInfo mColorDiff1;
        public ColorDiffDebugInfo mColorDiff2;
        public BufferedImage mResult;
    }

    public static final class MotionDiffDebugInfo
    {
        public ByteMatrix mExpectedBlurred;
        public ByteMatrix mExpectedAAD;
        public ByteMatrix mActualBlurred;
        public ByteMatrix mActualAAD;
        public ByteMatrix mAdjustedDeviation;
        public ByteMatrix mDifference;
        public ByteMatrix mDifferenceNormalized;
        public BufferedImage mResult;
    }

    public static final class ColorDiffDebugInfo
    {
        public IntMatrix mBackgroundMin;
        public IntMatrix mBackgroundMax;
        public IntMatrix mFeatureBlurred;
        public IntMatrix mDifference;
        public BufferedImage mResult;
    }
}
