package org.apache.xmlgraphics.util;

import java.awt.geom.AffineTransform;

/**
 * This class contains a number of static utility functions for diagnosing
 * transformation matrices represented by {@link AffineTransform} objects.
 *
 **/
public final class TransformUtil {

    private static final float RELATIVE_TOLERANCE = 0.025f;

    private TransformUtil() {}

    /**
     * Check if transformation is a scale composed with swapping of axes.
     *
     * @param at The {@link AffineTransform} to be tested
     * @return True if <code>at</code> is a scale composed with swapping of axes
     */
    public static final boolean isSwitchedAxesScale(AffineTransform at) {

        // The tolerance scales with the transform: a uniform scale of 2 gives determinant 4, unit
        // 2 and tolerance 0.05. A singular transform gives unit 0, so only exact zeros pass.
        double unit = Math.sqrt (Math.abs(at.getDeterminant()));

        // With both diagonal terms near zero only the shear terms remain, which map x onto y and y
        // onto x.
        return isZero(at.getScaleX(), unit)
            && isZero(at.getScaleY(), unit);
    }

    /**
     * Check if transformation is a scale (or a swapped axes special case)
     *
     * @param at The {@link AffineTransform} to be tested
     * @return True if <code>at</code> is a scale
     */
    public static final boolean isScale(AffineTransform at) {

        double unit = Math.sqrt (Math.abs(at.getDeterminant()));

        return isZero(at.getShearX(), unit)
            && isZero(at.getShearY(), unit);
    }

    /**
     * Check if transformation is a uniform scale
     *
     * @param at The {@link AffineTransform} to be tested
     * @return True if <code>at</code> is  a uniform scale
     */
    public static final boolean isUniformScale(AffineTransform at) {

        double unit = Math.sqrt (Math.abs(at.getDeterminant()));

        return isZero(at.getShearX(), unit)
            && isZero(at.getShearY(), unit)
            && isZero(at.getScaleX() - at.getScaleY(), unit);
    }

    /**
     * Check if transformation is a direct similarity i.e. a possible rotation and/or scaling
     *
     * @param at The {@link AffineTransform} to be tested
     * @return True if <code>at</code> is a direct similarity
     */
    public static final boolean isDirectSimilarity(AffineTransform at) {

        double unit = Math.sqrt (Math.abs(at.getDeterminant()));

        // A direct similarity has the matrix form [a -b; b a], so scaleX equals scaleY and the
        // shears are opposite.
        return isZero(at.getScaleX() - at.getScaleY(), unit)
               &&  isZero(at.getShearX() + at.getShearY(), unit);
    }

    /**
     * Check if transformation is an indirect similarity i.e. a possible axis swapping, rotation and/or scaling
     *
     * @param at The {@link AffineTransform} to be tested
     * @return True if <code>at</code> is a indirect similarity
     */
    public static final boolean isIndirectSimilarity(AffineTransform at) {

        double unit = Math.sqrt (Math.abs(at.getDeterminant()));

        // An indirect similarity has the form [a b; b -a]: the scales are opposite and the shears
        // equal.
        return isZero(at.getScaleX() + at.getScaleY(), unit)
               &&  isZero(at.getShearX() - at.getShearY(), unit);
    }

    /**
     * Check if transformation is an axes aligned transformation i.e. can be represented by a combination
     * of scale and rotation by multiples of 90 degrees
     *
     * @param at The {@link AffineTransform} to be tested
     * @return True if <code>at</code> is an axes aligned transformation
     */
    public static final boolean isAxisAligned(AffineTransform at) {

        return isScale(at) || isSwitchedAxesScale(at);
    }

    /**
     * Check that a length is zero within a given tolerance range
     *
     * @param l The length to test
     * @param unit The unit of measure to use as a reference
     * @return true if <code>l</code> can be considered as zero
     */
    private static final boolean isZero(double l, double unit) {

        double w = RELATIVE_TOLERANCE * unit;

        return l <=  w && l >= -w;
    }

    /**
     * Check if transformation is a similarity i.e. a possible axes swapping, rotation and/or scaling
     *
     * @param at The {@link AffineTransform} to be tested
     * @return True if <code>at</code> is a similarity
     */
    public static boolean isSimilarity(AffineTransform at) {

        return isDirectSimilarity(at) || isIndirectSimilarity(at);
    }

    /**
     * Convert millipoint transform to point transform
     *
     * @param at an {@link AffineTransform} expressed in millipoints
     * @return an {@link AffineTransform} expressed in points
     */
    public static AffineTransform convertMptToPt(AffineTransform at) {

        double []matrix = new double [6];
        at.getMatrix(matrix);

            // Only the translation is converted; scale and shear are unitless ratios. A
            // translation of 5000 mpt becomes 5 pt.
            matrix[4] /= 1000d;
            matrix[5] /= 1000d;

        return new AffineTransform (matrix);
    }

    /**
     * Convert point transform to millipoint transform
     *
     * @param at an {@link AffineTransform} expressed in points
     * @return an {@link AffineTransform} expressed in millipoints
     */
    public static AffineTransform convertPtToMpt(AffineTransform at) {

        double []matrix = new double [6];
        at.getMatrix(matrix);

            matrix[4] *= 1000d;
            matrix[5] *= 1000d;

        return new AffineTransform (matrix);
    }

    /**
     * Extracts the rotation angle of an affine transform.
     * @param at affine transform to extract the rotation angle from.
     * @return the rotation angle in degrees, from 0 to 359.
     */
    public static int getRotationAngle(AffineTransform at) {
        // AffineTransform.getRotateInstance(Math.PI / 2) has shearX -1 and scaleX 0, so atan2
        // gives -90 and the result is 270. The cast truncates toward zero, so -0.4 degrees gives
        // 0.
        int angle = (int) Math.toDegrees(Math.atan2(at.getShearX(), at.getScaleX()));
        angle = (angle < 0) ? 360 + angle : angle;
        return angle;
    }
}
