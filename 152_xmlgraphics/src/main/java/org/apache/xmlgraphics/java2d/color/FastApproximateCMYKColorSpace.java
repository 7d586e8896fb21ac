/*
 * Converts colors between a four-component CMYK space and sRGB by interpolating in fixed lookup
 * tables rather than through a color-managed transform. toRGB maps cyan, magenta and yellow
 * through an 8×8×8 table with trilinear interpolation. It maps black through a 16-entry table with
 * linear interpolation, then multiplies the two results channel by channel. fromRGB does a single
 * trilinear lookup in an 8×8×8 table whose cells hold four CMYK values. The CIEXYZ methods route
 * through the platform sRGB space, so every conversion passes through toRGB or fromRGB. The tables
 * are only read, and each call allocates its own scratch and result arrays.
 */
package org.apache.xmlgraphics.java2d.color;

import java.awt.color.ColorSpace;

/**
 * An approximate implementation of a CMYK color space which converts colors by trilinear
 * interpolation in small lookup tables instead of a full color managed conversion.
 *
 * <p>The implementation trades accuracy for speed. Results may diverge from a precise
 * conversion, particularly at the bounds of the color space.</p>
 */
public final class FastApproximateCMYKColorSpace extends ColorSpace {

    /**
     * ColorSpace is Serializable, so a fixed stream version is declared. The lookup tables are
     * static fields, and static fields are never written into the serialized form, so a
     * deserialized instance converts exactly as INSTANCE does. This holds because the class keeps
     * no conversion state of its own in instance fields.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Shared instance for callers that do not need their own. Static initializers run in textual
     * order, so when this constructor call runs, RGB and every lookup table below are still null.
     * The constructor only passes the type and component count to ColorSpace, which is why
     * creating INSTANCE here works. Constructor code that read RGB or a table would throw a
     * NullPointerException during class initialization unless this field were moved below them.
     * Other instances can still be created through the public constructor, and they behave
     * identically.
     */
    public static final ColorSpace INSTANCE = new FastApproximateCMYKColorSpace();

    /**
     * The platform sRGB color space, used only by toCIEXYZ and fromCIEXYZ to bridge between CIEXYZ
     * and the RGB component values that the lookup tables work with. toRGB and fromRGB never call
     * into it, so those two methods stay table lookups with no XYZ step and no dependency on this
     * field.
     */
    private static final ColorSpace RGB = ColorSpace.getInstance(ColorSpace.CS_sRGB);

    /**
     * Number of grid points along each of the cyan, magenta and yellow axes of LUT_CMY_TO_RGB. It
     * must match the table's length in each of its first three dimensions. toRGB scales an input
     * in 0..1 by this value minus one, giving a grid spacing of 1/7. It clamps the base index to
     * this value minus two, so that base and base + 1 are always valid indices into an axis of
     * eight entries.
     */
    private static final int LUT_SIZE_CMY_TO_RGB = 8;
    /**
     * Number of rows in LUT_K_TO_RGB, defined as twice the CMY grid size, so it is 16. The table
     * below has exactly 16 rows, so changing LUT_SIZE_CMY_TO_RGB alone would also change this
     * value and make the scale and clamp in toRGB disagree with the table's real length. The black
     * axis therefore has a spacing of 1/15, twice as fine as the 1/7 spacing of the colorant axes.
     */
    private static final int LUT_SIZE_K_TO_RGB = LUT_SIZE_CMY_TO_RGB * 2;
    /**
     * Number of grid points along each of the red, green and blue axes of LUT_RGB_TO_CMYK,
     * declared independently of the CMY size even though both are 8. It must equal the table's
     * length in each of its first three dimensions, because fromRGB uses it both to scale inputs
     * onto 0..7 and to cap the base index at six.
     */
    private static final int LUT_SIZE_RGB_TO_CMYK = 8;

    /**
     * Indexed as [cyan][magenta][yellow][channel]: the three outer indices are grid positions 0..7
     * for cmyk[0], cmyk[1] and cmyk[2], and index i stands for input i/7. The innermost array
     * holds three values that toRGB returns as RGB components 0, 1 and 2 before the black factor
     * is multiplied in. So [3][0][0] is the point cyan 3/7, magenta 0, yellow 0, and its first
     * value is 0.66. Entry [0][0][0] is {1.0, 1.0, 1.0}. Every innermost array needs at least
     * three elements, and every axis exactly eight, or trilinear indexes out of range.
     */
    private static final float[][][][] LUT_CMY_TO_RGB = new float[][][][]{
            {
                    {
                            new float[]{1.0f, 1.0f, 1.0f},
                            new float[]{1.0f, 0.988f, 0.908f},
                            new float[]{1.0f, 0.974f, 0.808f},
                            new float[]{1.0f, 0.957f, 0.682f},
                            new float[]{1.0f, 0.939f, 0.579f},
                            new float[]{0.995f, 0.916f, 0.437f},
                            new float[]{0.988f, 0.896f, 0.266f},
                            new float[]{0.983f, 0.881f, 0.087f},
                    },
                    {
                            new float[]{0.998f, 0.907f, 0.955f},
                            new float[]{1.0f, 0.907f, 0.858f},
                            new float[]{1.0f, 0.899f, 0.765f},
                            new float[]{1.0f, 0.884f, 0.658f},
                            new float[]{1.0f, 0.872f, 0.549f},
                            new float[]{1.0f, 0.855f, 0.404f},
                            new float[]{1.0f, 0.839f, 0.241f},
                            new float[]{0.991f, 0.819f, 0.0f},
                    },
                    {
                            new float[]{0.985f, 0.804f, 0.895f},
                            new float[]{1.0f, 0.819f, 0.823f},
                            new float[]{1.0f, 0.801f, 0.713f},
                            new float[]{1.0f, 0.795f, 0.616f},
                            new float[]{1.0f, 0.788f, 0.512f},
                            new float[]{1.0f, 0.774f, 0.384f},
                            new float[]{0.998f, 0.754f, 0.236f},
                            new float[]{0.986f, 0.738f, 0.0f},
                    },
                    {
                            new float[]{0.961f, 0.685f, 0.821f},
                            new float[]{1.0f, 0.716f, 0.774f},
                            new float[]{1.0f, 0.711f, 0.686f},
                            new float[]{1.0f, 0.682f, 0.561f},
                            new float[]{1.0f, 0.682f, 0.466f},
                            new float[]{1.0f, 0.675f, 0.359f},
                            new float[]{0.986f, 0.654f, 0.223f},
                            new float[]{0.968f, 0.629f, 0.0f},
                    },
                    {
                            new float[]{0.937f, 0.558f, 0.744f},
                            new float[]{1.0f, 0.597f, 0.715f},
                            new float[]{1.0f, 0.593f, 0.631f},
                            new float[]{1.0f, 0.596f, 0.549f},
                            new float[]{0.996f, 0.566f, 0.422f},
                            new float[]{0.989f, 0.556f, 0.314f},
                            new float[]{0.972f, 0.539f, 0.19f},
                            new float[]{0.95f, 0.521f, 0.0f},
                    },
                    {
                            new float[]{0.919f, 0.421f, 0.669f},
                            new float[]{0.982f, 0.457f, 0.642f},
                            new float[]{0.994f, 0.452f, 0.563f},
                            new float[]{0.989f, 0.455f, 0.487f},
                            new float[]{0.982f, 0.463f, 0.413f},
                            new float[]{0.97f, 0.429f, 0.283f},
                            new float[]{0.953f, 0.413f, 0.172f},
                            new float[]{0.933f, 0.395f, 0.002f},
                    },
                    {
                            new float[]{0.9f, 0.269f, 0.594f},
                            new float[]{0.941f, 0.288f, 0.555f},
                            new float[]{0.949f, 0.279f, 0.481f},
                            new float[]{0.948f, 0.283f, 0.413f},
                            new float[]{0.941f, 0.293f, 0.346f},
                            new float[]{0.932f, 0.305f, 0.276f},
                            new float[]{0.919f, 0.282f, 0.17f},
                            new float[]{0.902f, 0.256f, 0.041f},
                    },
                    {
                            new float[]{0.88f, 0.036f, 0.523f},
                            new float[]{0.89f, 0.0f, 0.465f},
                            new float[]{0.898f, 0.0f, 0.401f},
                            new float[]{0.899f, 0.0f, 0.344f},
                            new float[]{0.893f, 0.065f, 0.286f},
                            new float[]{0.884f, 0.104f, 0.222f},
                            new float[]{0.873f, 0.137f, 0.159f},
                            new float[]{0.864f, 0.165f, 0.108f},
                    },
            },
            {
                    {
                            new float[]{0.9f, 0.955f, 0.988f},
                            new float[]{0.909f, 0.986f, 0.915f},
                            new float[]{0.938f, 0.98f, 0.812f},
                            new float[]{0.95f, 0.967f, 0.704f},
                            new float[]{0.953f, 0.952f, 0.569f},
                            new float[]{0.946f, 0.928f, 0.414f},
                            new float[]{0.93f, 0.897f, 0.243f},
                            new float[]{0.924f, 0.885f, 0.0f},
                    },
                    {
                            new float[]{0.897f, 0.88f, 0.975f},
                            new float[]{0.878f, 0.849f, 0.841f},
                            new float[]{0.882f, 0.839f, 0.744f},
                            new float[]{0.886f, 0.828f, 0.641f},
                            new float[]{0.886f, 0.814f, 0.526f},
                            new float[]{0.886f, 0.799f, 0.397f},
                            new float[]{0.885f, 0.787f, 0.254f},
                            new float[]{0.881f, 0.776f, 0.001f},
                    },
                    {
                            new float[]{0.926f, 0.782f, 0.948f},
                            new float[]{0.873f, 0.758f, 0.792f},
                            new float[]{0.877f, 0.75f, 0.7f},
                            new float[]{0.88f, 0.741f, 0.601f},
                            new float[]{0.883f, 0.731f, 0.496f},
                            new float[]{0.884f, 0.72f, 0.377f},
                            new float[]{0.879f, 0.705f, 0.242f},
                            new float[]{0.876f, 0.697f, 0.008f},
                    },
                    {
                            new float[]{0.912f, 0.666f, 0.874f},
                            new float[]{0.845f, 0.647f, 0.722f},
                            new float[]{0.89f, 0.658f, 0.661f},
                            new float[]{0.871f, 0.64f, 0.558f},
                            new float[]{0.873f, 0.633f, 0.463f},
                            new float[]{0.868f, 0.621f, 0.357f},
                            new float[]{0.861f, 0.606f, 0.239f},
                            new float[]{0.867f, 0.601f, 0.056f},
                    },
                    {
                            new float[]{0.879f, 0.539f, 0.784f},
                            new float[]{0.826f, 0.531f, 0.651f},
                            new float[]{0.889f, 0.553f, 0.613f},
                            new float[]{0.89f, 0.548f, 0.528f},
                            new float[]{0.865f, 0.529f, 0.427f},
                            new float[]{0.851f, 0.514f, 0.327f},
                            new float[]{0.84f, 0.5f, 0.226f},
                            new float[]{0.853f, 0.496f, 0.076f},
                    },
                    {
                            new float[]{0.845f, 0.405f, 0.697f},
                            new float[]{0.815f, 0.407f, 0.588f},
                            new float[]{0.87f, 0.428f, 0.552f},
                            new float[]{0.868f, 0.424f, 0.474f},
                            new float[]{0.87f, 0.425f, 0.399f},
                            new float[]{0.845f, 0.41f, 0.303f},
                            new float[]{0.823f, 0.389f, 0.206f},
                            new float[]{0.838f, 0.378f, 0.067f},
                    },
                    {
                            new float[]{0.823f, 0.255f, 0.623f},
                            new float[]{0.811f, 0.272f, 0.533f},
                            new float[]{0.833f, 0.283f, 0.479f},
                            new float[]{0.833f, 0.284f, 0.411f},
                            new float[]{0.832f, 0.285f, 0.345f},
                            new float[]{0.83f, 0.288f, 0.277f},
                            new float[]{0.819f, 0.286f, 0.203f},
                            new float[]{0.824f, 0.259f, 0.079f},
                    },
                    {
                            new float[]{0.816f, 0.035f, 0.566f},
                            new float[]{0.816f, 0.061f, 0.491f},
                            new float[]{0.817f, 0.068f, 0.421f},
                            new float[]{0.822f, 0.059f, 0.354f},
                            new float[]{0.82f, 0.078f, 0.293f},
                            new float[]{0.812f, 0.111f, 0.23f},
                            new float[]{0.805f, 0.14f, 0.17f},
                            new float[]{0.797f, 0.165f, 0.116f},
                    },
            },
            {
                    {
                            new float[]{0.788f, 0.906f, 0.968f},
                            new float[]{0.815f, 0.959f, 0.948f},
                            new float[]{0.809f, 0.967f, 0.82f},
                            new float[]{0.846f, 0.958f, 0.7f},
                            new float[]{0.866f, 0.946f, 0.588f},
                            new float[]{0.867f, 0.928f, 0.436f},
                            new float[]{0.85f, 0.894f, 0.269f},
                            new float[]{0.834f, 0.868f, 0.0f},
                    },
                    {
                            new float[]{0.776f, 0.837f, 0.947f},
                            new float[]{0.758f, 0.803f, 0.83f},
                            new float[]{0.765f, 0.8f, 0.736f},
                            new float[]{0.778f, 0.794f, 0.638f},
                            new float[]{0.786f, 0.785f, 0.53f},
                            new float[]{0.788f, 0.771f, 0.404f},
                            new float[]{0.785f, 0.757f, 0.266f},
                            new float[]{0.791f, 0.755f, 0.073f},
                    },
                    {
                            new float[]{0.79f, 0.753f, 0.931f},
                            new float[]{0.764f, 0.723f, 0.79f},
                            new float[]{0.755f, 0.703f, 0.685f},
                            new float[]{0.756f, 0.691f, 0.587f},
                            new float[]{0.757f, 0.68f, 0.484f},
                            new float[]{0.757f, 0.668f, 0.375f},
                            new float[]{0.756f, 0.658f, 0.257f},
                            new float[]{0.756f, 0.651f, 0.114f},
                    },
                    {
                            new float[]{0.825f, 0.641f, 0.906f},
                            new float[]{0.76f, 0.624f, 0.732f},
                            new float[]{0.755f, 0.606f, 0.636f},
                            new float[]{0.754f, 0.599f, 0.546f},
                            new float[]{0.75f, 0.586f, 0.451f},
                            new float[]{0.745f, 0.573f, 0.348f},
                            new float[]{0.75f, 0.568f, 0.243f},
                            new float[]{0.754f, 0.565f, 0.12f},
                    },
                    {
                            new float[]{0.816f, 0.526f, 0.841f},
                            new float[]{0.752f, 0.515f, 0.67f},
                            new float[]{0.732f, 0.499f, 0.574f},
                            new float[]{0.753f, 0.498f, 0.503f},
                            new float[]{0.745f, 0.491f, 0.417f},
                            new float[]{0.733f, 0.475f, 0.321f},
                            new float[]{0.735f, 0.47f, 0.231f},
                            new float[]{0.743f, 0.47f, 0.133f},
                    },
                    {
                            new float[]{0.779f, 0.394f, 0.744f},
                            new float[]{0.737f, 0.397f, 0.605f},
                            new float[]{0.723f, 0.386f, 0.518f},
                            new float[]{0.743f, 0.39f, 0.455f},
                            new float[]{0.74f, 0.387f, 0.381f},
                            new float[]{0.73f, 0.38f, 0.3f},
                            new float[]{0.718f, 0.365f, 0.213f},
                            new float[]{0.73f, 0.363f, 0.123f},
                    },
                    {
                            new float[]{0.756f, 0.259f, 0.662f},
                            new float[]{0.728f, 0.269f, 0.549f},
                            new float[]{0.722f, 0.268f, 0.47f},
                            new float[]{0.73f, 0.27f, 0.405f},
                            new float[]{0.728f, 0.27f, 0.342f},
                            new float[]{0.727f, 0.271f, 0.277f},
                            new float[]{0.725f, 0.275f, 0.213f},
                            new float[]{0.723f, 0.259f, 0.126f},
                    },
                    {
                            new float[]{0.743f, 0.088f, 0.607f},
                            new float[]{0.744f, 0.086f, 0.529f},
                            new float[]{0.727f, 0.119f, 0.437f},
                            new float[]{0.726f, 0.126f, 0.365f},
                            new float[]{0.728f, 0.125f, 0.305f},
                            new float[]{0.722f, 0.139f, 0.244f},
                            new float[]{0.716f, 0.153f, 0.186f},
                            new float[]{0.712f, 0.167f, 0.135f},
                    },
            },
            {
                    {
                            new float[]{0.66f, 0.853f, 0.941f},
                            new float[]{0.69f, 0.908f, 0.931f},
                            new float[]{0.7f, 0.932f, 0.864f},
                            new float[]{0.688f, 0.941f, 0.714f},
                            new float[]{0.722f, 0.924f, 0.569f},
                            new float[]{0.734f, 0.894f, 0.429f},
                            new float[]{0.73f, 0.868f, 0.271f},
                            new float[]{0.71f, 0.838f, 0.0f},
                    },
                    {
                            new float[]{0.649f, 0.787f, 0.916f},
                            new float[]{0.633f, 0.761f, 0.817f},
                            new float[]{0.639f, 0.779f, 0.754f},
                            new float[]{0.647f, 0.757f, 0.636f},
                            new float[]{0.661f, 0.746f, 0.531f},
                            new float[]{0.671f, 0.738f, 0.422f},
                            new float[]{0.673f, 0.726f, 0.302f},
                            new float[]{0.685f, 0.737f, 0.116f},
                    },
                    {
                            new float[]{0.647f, 0.71f, 0.894f},
                            new float[]{0.631f, 0.68f, 0.776f},
                            new float[]{0.623f, 0.657f, 0.673f},
                            new float[]{0.63f, 0.651f, 0.582f},
                            new float[]{0.635f, 0.642f, 0.484f},
                            new float[]{0.639f, 0.631f, 0.378f},
                            new float[]{0.647f, 0.628f, 0.272f},
                            new float[]{0.655f, 0.63f, 0.153f},
                    },
                    {
                            new float[]{0.676f, 0.619f, 0.872f},
                            new float[]{0.651f, 0.597f, 0.735f},
                            new float[]{0.633f, 0.572f, 0.63f},
                            new float[]{0.625f, 0.556f, 0.534f},
                            new float[]{0.625f, 0.546f, 0.445f},
                            new float[]{0.625f, 0.536f, 0.346f},
                            new float[]{0.629f, 0.531f, 0.251f},
                            new float[]{0.633f, 0.528f, 0.147f}
                    },
                    {
                            new float[]{0.705f, 0.488f, 0.835f},
                            new float[]{0.659f, 0.495f, 0.684f},
                            new float[]{0.627f, 0.476f, 0.574f},
                            new float[]{0.623f, 0.46f, 0.487f},
                            new float[]{0.624f, 0.455f, 0.41f},
                            new float[]{0.62f, 0.445f, 0.322f},
                            new float[]{0.624f, 0.44f, 0.238f},
                            new float[]{0.631f, 0.441f, 0.155f},
                    },
                    {
                            new float[]{0.701f, 0.371f, 0.779f},
                            new float[]{0.662f, 0.388f, 0.636f},
                            new float[]{0.623f, 0.374f, 0.521f},
                            new float[]{0.619f, 0.36f, 0.442f},
                            new float[]{0.618f, 0.355f, 0.369f},
                            new float[]{0.62f, 0.355f, 0.299f},
                            new float[]{0.612f, 0.344f, 0.221f},
                            new float[]{0.618f, 0.343f, 0.15f},
                    },
                    {
                            new float[]{0.674f, 0.252f, 0.711f},
                            new float[]{0.653f, 0.27f, 0.582f},
                            new float[]{0.624f, 0.266f, 0.479f},
                            new float[]{0.623f, 0.261f, 0.406f},
                            new float[]{0.625f, 0.259f, 0.341f},
                            new float[]{0.622f, 0.257f, 0.277f},
                            new float[]{0.623f, 0.263f, 0.22f},
                            new float[]{0.614f, 0.252f, 0.15f},
                    },
                    {
                            new float[]{0.66f, 0.119f, 0.648f},
                            new float[]{0.661f, 0.122f, 0.563f},
                            new float[]{0.644f, 0.137f, 0.464f},
                            new float[]{0.63f, 0.148f, 0.378f},
                            new float[]{0.628f, 0.148f, 0.312f},
                            new float[]{0.625f, 0.153f, 0.254f},
                            new float[]{0.621f, 0.159f, 0.198f},
                            new float[]{0.618f, 0.17f, 0.151f},
                    },
            },
            {
                    {
                            new float[]{0.517f, 0.797f, 0.912f},
                            new float[]{0.537f, 0.848f, 0.898f},
                            new float[]{0.548f, 0.876f, 0.85f},
                            new float[]{0.567f, 0.888f, 0.767f},
                            new float[]{0.537f, 0.881f, 0.596f},
                            new float[]{0.552f, 0.856f, 0.418f},
                            new float[]{0.555f, 0.82f, 0.256f},
                            new float[]{0.549f, 0.795f, 0.026f},
                    },
                    {
                            new float[]{0.506f, 0.732f, 0.88f},
                            new float[]{0.495f, 0.722f, 0.805f},
                            new float[]{0.508f, 0.744f, 0.755f},
                            new float[]{0.51f, 0.742f, 0.662f},
                            new float[]{0.515f, 0.717f, 0.539f},
                            new float[]{0.523f, 0.698f, 0.417f},
                            new float[]{0.53f, 0.684f, 0.3f},
                            new float[]{0.545f, 0.705f, 0.115f},
                    },
                    {
                            new float[]{0.512f, 0.667f, 0.854f},
                            new float[]{0.491f, 0.636f, 0.754f},
                            new float[]{0.491f, 0.624f, 0.668f},
                            new float[]{0.495f, 0.623f, 0.588f},
                            new float[]{0.501f, 0.605f, 0.488f},
                            new float[]{0.508f, 0.595f, 0.388f},
                            new float[]{0.522f, 0.596f, 0.293f},
                            new float[]{0.538f, 0.61f, 0.185f},
                    },
                    {
                            new float[]{0.517f, 0.576f, 0.825f},
                            new float[]{0.507f, 0.555f, 0.707f},
                            new float[]{0.495f, 0.533f, 0.615f},
                            new float[]{0.49f, 0.516f, 0.523f},
                            new float[]{0.495f, 0.51f, 0.443f},
                            new float[]{0.5f, 0.503f, 0.352f},
                            new float[]{0.51f, 0.505f, 0.268f},
                            new float[]{0.521f, 0.508f, 0.184f},
                    },
                    {
                            new float[]{0.56f, 0.483f, 0.798f},
                            new float[]{0.537f, 0.473f, 0.676f},
                            new float[]{0.52f, 0.455f, 0.577f},
                            new float[]{0.502f, 0.431f, 0.481f},
                            new float[]{0.496f, 0.421f, 0.4f},
                            new float[]{0.498f, 0.415f, 0.322f},
                            new float[]{0.501f, 0.41f, 0.241f},
                            new float[]{0.508f, 0.411f, 0.167f},
                    },
                    {
                            new float[]{0.585f, 0.342f, 0.758f},
                            new float[]{0.554f, 0.365f, 0.632f},
                            new float[]{0.528f, 0.364f, 0.532f},
                            new float[]{0.507f, 0.344f, 0.44f},
                            new float[]{0.5f, 0.332f, 0.363f},
                            new float[]{0.503f, 0.332f, 0.298f},
                            new float[]{0.501f, 0.325f, 0.226f},
                            new float[]{0.506f, 0.326f, 0.164f},
                    },
                    {
                            new float[]{0.579f, 0.216f, 0.711f},
                            new float[]{0.559f, 0.266f, 0.6f},
                            new float[]{0.539f, 0.267f, 0.502f},
                            new float[]{0.518f, 0.258f, 0.411f},
                            new float[]{0.512f, 0.25f, 0.34f},
                            new float[]{0.51f, 0.245f, 0.275f},
                            new float[]{0.511f, 0.248f, 0.219f},
                            new float[]{0.504f, 0.242f, 0.161f},
                    },
                    {
                            new float[]{0.564f, 0.093f, 0.671f},
                            new float[]{0.567f, 0.136f, 0.604f},
                            new float[]{0.56f, 0.159f, 0.498f},
                            new float[]{0.538f, 0.163f, 0.399f},
                            new float[]{0.524f, 0.169f, 0.322f},
                            new float[]{0.522f, 0.165f, 0.26f},
                            new float[]{0.517f, 0.165f, 0.205f},
                            new float[]{0.514f, 0.17f, 0.159f},
                    },
            },
            {
                    {
                            new float[]{0.346f, 0.737f, 0.88f},
                            new float[]{0.342f, 0.779f, 0.862f},
                            new float[]{0.359f, 0.803f, 0.815f},
                            new float[]{0.339f, 0.82f, 0.747f},
                            new float[]{0.388f, 0.824f, 0.657f},
                            new float[]{0.343f, 0.797f, 0.487f},
                            new float[]{0.311f, 0.769f, 0.264f},
                            new float[]{0.316f, 0.739f, 0.044f},
                    },
                    {
                            new float[]{0.336f, 0.68f, 0.85f},
                            new float[]{0.323f, 0.679f, 0.792f},
                            new float[]{0.335f, 0.697f, 0.739f},
                            new float[]{0.333f, 0.703f, 0.666f},
                            new float[]{0.354f, 0.7f, 0.573f},
                            new float[]{0.36f, 0.67f, 0.447f},
                            new float[]{0.349f, 0.651f, 0.305f},
                            new float[]{0.345f, 0.661f, 0.111f},
                    },
                    {
                            new float[]{0.349f, 0.618f, 0.817f},
                            new float[]{0.326f, 0.592f, 0.729f},
                            new float[]{0.34f, 0.594f, 0.664f},
                            new float[]{0.349f, 0.596f, 0.595f},
                            new float[]{0.351f, 0.586f, 0.505f},
                            new float[]{0.358f, 0.567f, 0.402f},
                            new float[]{0.363f, 0.563f, 0.297f},
                            new float[]{0.37f, 0.578f, 0.174f},
                    },
                    {
                            new float[]{0.37f, 0.544f, 0.778f},
                            new float[]{0.35f, 0.519f, 0.693f},
                            new float[]{0.342f, 0.495f, 0.598f},
                            new float[]{0.353f, 0.491f, 0.526f},
                            new float[]{0.356f, 0.487f, 0.45f},
                            new float[]{0.363f, 0.477f, 0.362f},
                            new float[]{0.373f, 0.475f, 0.28f},
                            new float[]{0.385f, 0.487f, 0.199f},
                    },
                    {
                            new float[]{0.385f, 0.448f, 0.748f},
                            new float[]{0.385f, 0.439f, 0.643f},
                            new float[]{0.372f, 0.419f, 0.558f},
                            new float[]{0.362f, 0.402f, 0.475f},
                            new float[]{0.36f, 0.391f, 0.396f},
                            new float[]{0.366f, 0.389f, 0.323f},
                            new float[]{0.374f, 0.39f, 0.254f},
                            new float[]{0.387f, 0.398f, 0.196f},
                    },
                    {
                            new float[]{0.439f, 0.355f, 0.719f},
                            new float[]{0.427f, 0.358f, 0.619f},
                            new float[]{0.408f, 0.346f, 0.525f},
                            new float[]{0.395f, 0.332f, 0.446f},
                            new float[]{0.38f, 0.316f, 0.364f},
                            new float[]{0.373f, 0.306f, 0.291f},
                            new float[]{0.376f, 0.304f, 0.229f},
                            new float[]{0.378f, 0.303f, 0.17f},
                    },
                    {
                            new float[]{0.466f, 0.209f, 0.684f},
                            new float[]{0.447f, 0.25f, 0.579f},
                            new float[]{0.426f, 0.256f, 0.493f},
                            new float[]{0.414f, 0.255f, 0.419f},
                            new float[]{0.397f, 0.245f, 0.341f},
                            new float[]{0.388f, 0.232f, 0.271f},
                            new float[]{0.388f, 0.232f, 0.216f},
                            new float[]{0.386f, 0.231f, 0.166f},
                    },
                    {
                            new float[]{0.459f, 0.018f, 0.653f},
                            new float[]{0.455f, 0.104f, 0.587f},
                            new float[]{0.451f, 0.16f, 0.508f},
                            new float[]{0.444f, 0.179f, 0.426f},
                            new float[]{0.424f, 0.179f, 0.337f},
                            new float[]{0.407f, 0.174f, 0.264f},
                            new float[]{0.401f, 0.168f, 0.208f},
                            new float[]{0.396f, 0.169f, 0.163f},
                    },
            },
            {
                    {
                            new float[]{0.0f, 0.684f, 0.852f},
                            new float[]{0.0f, 0.712f, 0.825f},
                            new float[]{0.0f, 0.73f, 0.774f},
                            new float[]{0.0f, 0.74f, 0.709f},
                            new float[]{0.0f, 0.743f, 0.624f},
                            new float[]{0.042f, 0.743f, 0.534f},
                            new float[]{0.0f, 0.721f, 0.403f},
                            new float[]{0.0f, 0.689f, 0.222f},
                    },
                    {
                            new float[]{0.0f, 0.631f, 0.824f},
                            new float[]{0.0f, 0.634f, 0.773f},
                            new float[]{0.0f, 0.648f, 0.719f},
                            new float[]{0.0f, 0.654f, 0.652f},
                            new float[]{0.0f, 0.652f, 0.568f},
                            new float[]{0.09f, 0.648f, 0.477f},
                            new float[]{0.128f, 0.631f, 0.372f},
                            new float[]{0.006f, 0.629f, 0.213f},
                    },
                    {
                            new float[]{0.11f, 0.577f, 0.79f},
                            new float[]{0.017f, 0.552f, 0.712f},
                            new float[]{0.101f, 0.563f, 0.659f},
                            new float[]{0.134f, 0.568f, 0.594f},
                            new float[]{0.119f, 0.562f, 0.515f},
                            new float[]{0.16f, 0.555f, 0.428f},
                            new float[]{0.186f, 0.549f, 0.341f},
                            new float[]{0.153f, 0.558f, 0.217f},
                    },
                    {
                            new float[]{0.173f, 0.512f, 0.755f},
                            new float[]{0.145f, 0.489f, 0.676f},
                            new float[]{0.16f, 0.467f, 0.588f},
                            new float[]{0.188f, 0.478f, 0.534f},
                            new float[]{0.194f, 0.476f, 0.467f},
                            new float[]{0.2f, 0.468f, 0.384f},
                            new float[]{0.223f, 0.466f, 0.309f},
                            new float[]{0.212f, 0.475f, 0.214f},
                    },
                    {
                            new float[]{0.227f, 0.432f, 0.708f},
                            new float[]{0.212f, 0.416f, 0.633f},
                            new float[]{0.204f, 0.398f, 0.553f},
                            new float[]{0.212f, 0.381f, 0.468f},
                            new float[]{0.228f, 0.384f, 0.41f},
                            new float[]{0.228f, 0.381f, 0.339f},
                            new float[]{0.244f, 0.38f, 0.274f},
                            new float[]{0.245f, 0.384f, 0.206f},
                    },
                    {
                            new float[]{0.266f, 0.335f, 0.677f},
                            new float[]{0.272f, 0.336f, 0.587f},
                            new float[]{0.262f, 0.323f, 0.507f},
                            new float[]{0.252f, 0.31f, 0.434f},
                            new float[]{0.243f, 0.296f, 0.36f},
                            new float[]{0.243f, 0.287f, 0.29f},
                            new float[]{0.25f, 0.289f, 0.235f},
                            new float[]{0.255f, 0.292f, 0.184f},
                    },
                    {
                            new float[]{0.333f, 0.246f, 0.649f},
                            new float[]{0.322f, 0.261f, 0.565f},
                            new float[]{0.306f, 0.255f, 0.482f},
                            new float[]{0.296f, 0.246f, 0.411f},
                            new float[]{0.284f, 0.238f, 0.341f},
                            new float[]{0.269f, 0.224f, 0.27f},
                            new float[]{0.259f, 0.212f, 0.207f},
                            new float[]{0.257f, 0.211f, 0.161f},
                    },
                    {
                            new float[]{0.355f, 0.114f, 0.623f},
                            new float[]{0.343f, 0.134f, 0.559f},
                            new float[]{0.332f, 0.159f, 0.482f},
                            new float[]{0.323f, 0.172f, 0.407f},
                            new float[]{0.313f, 0.18f, 0.338f},
                            new float[]{0.299f, 0.179f, 0.267f},
                            new float[]{0.276f, 0.165f, 0.201f},
                            new float[]{0.27f, 0.159f, 0.155f},
                    },
            },
            {
                    {
                            new float[]{0.0f, 0.638f, 0.829f},
                            new float[]{0.0f, 0.655f, 0.793f},
                            new float[]{0.0f, 0.665f, 0.736f},
                            new float[]{0.0f, 0.668f, 0.668f},
                            new float[]{0.0f, 0.664f, 0.587f},
                            new float[]{0.0f, 0.661f, 0.499f},
                            new float[]{0.0f, 0.658f, 0.418f},
                            new float[]{0.0f, 0.653f, 0.349f},
                    },
                    {
                            new float[]{0.0f, 0.594f, 0.806f},
                            new float[]{0.0f, 0.597f, 0.756f},
                            new float[]{0.0f, 0.609f, 0.703f},
                            new float[]{0.0f, 0.613f, 0.637f},
                            new float[]{0.0f, 0.61f, 0.559f},
                            new float[]{0.0f, 0.607f, 0.472f},
                            new float[]{0.0f, 0.605f, 0.39f},
                            new float[]{0.0f, 0.603f, 0.319f},
                    },
                    {
                            new float[]{0.0f, 0.545f, 0.774f},
                            new float[]{0.0f, 0.523f, 0.696f},
                            new float[]{0.0f, 0.54f, 0.655f},
                            new float[]{0.0f, 0.546f, 0.595f},
                            new float[]{0.0f, 0.544f, 0.523f},
                            new float[]{0.0f, 0.539f, 0.439f},
                            new float[]{0.0f, 0.536f, 0.361f},
                            new float[]{0.0f, 0.539f, 0.296f},
                    },
                    {
                            new float[]{0.0f, 0.487f, 0.737f},
                            new float[]{0.0f, 0.467f, 0.664f},
                            new float[]{0.0f, 0.453f, 0.586f},
                            new float[]{0.0f, 0.466f, 0.543f},
                            new float[]{0.0f, 0.471f, 0.482f},
                            new float[]{0.0f, 0.465f, 0.404f},
                            new float[]{0.0f, 0.459f, 0.327f},
                            new float[]{0.0f, 0.466f, 0.272f},
                    },
                    {
                            new float[]{0.0f, 0.418f, 0.696f},
                            new float[]{0.0f, 0.404f, 0.629f},
                            new float[]{0.0f, 0.386f, 0.545f},
                            new float[]{0.0f, 0.379f, 0.477f},
                            new float[]{0.0f, 0.388f, 0.43f},
                            new float[]{0.0f, 0.386f, 0.364f},
                            new float[]{0.0f, 0.381f, 0.293f},
                            new float[]{0.052f, 0.387f, 0.244f},
                    },
                    {
                            new float[]{0.059f, 0.331f, 0.645f},
                            new float[]{0.054f, 0.328f, 0.581f},
                            new float[]{0.047f, 0.315f, 0.511f},
                            new float[]{0.062f, 0.304f, 0.435f},
                            new float[]{0.085f, 0.29f, 0.361f},
                            new float[]{0.11f, 0.301f, 0.317f},
                            new float[]{0.105f, 0.299f, 0.258f},
                            new float[]{0.127f, 0.301f, 0.21f},
                    },
                    {
                            new float[]{0.156f, 0.235f, 0.614f},
                            new float[]{0.149f, 0.243f, 0.554f},
                            new float[]{0.154f, 0.244f, 0.477f},
                            new float[]{0.152f, 0.237f, 0.402f},
                            new float[]{0.136f, 0.224f, 0.335f},
                            new float[]{0.133f, 0.211f, 0.262f},
                            new float[]{0.142f, 0.21f, 0.212f},
                            new float[]{0.146f, 0.21f, 0.17f},
                    },
                    {
                            new float[]{0.228f, 0.163f, 0.591f},
                            new float[]{0.213f, 0.172f, 0.53f},
                            new float[]{0.202f, 0.178f, 0.457f},
                            new float[]{0.194f, 0.18f, 0.386f},
                            new float[]{0.188f, 0.177f, 0.32f},
                            new float[]{0.176f, 0.169f, 0.253f},
                            new float[]{0.161f, 0.158f, 0.192f},
                            new float[]{0.151f, 0.149f, 0.146f},
                    },
            },
    };

    /**
     * One row per black grid point, 16 rows in all, with row j standing for black input j/15. Each
     * row holds a per-channel factor that toRGB multiplies into the CMY result for the same
     * channel. Row 0 is {1.0, 1.0, 1.0}, so zero black leaves the CMY lookup unchanged. The last
     * row is about {0.074, 0.077, 0.076}, so full black over zero CMY yields roughly those values.
     * Because black is a separate multiplier, it scales each channel by a factor that does not
     * depend on the C, M and Y inputs.
     */
    private static final float[][] LUT_K_TO_RGB = new float[][]{
            new float[]{1.0f, 1.0f, 1.0f},
            new float[]{0.95f, 0.951f, 0.951f},
            new float[]{0.9f, 0.902f, 0.902f},
            new float[]{0.849f, 0.852f, 0.853f},
            new float[]{0.796f, 0.798f, 0.799f},
            new float[]{0.741f, 0.743f, 0.745f},
            new float[]{0.685f, 0.688f, 0.69f},
            new float[]{0.626f, 0.629f, 0.629f},
            new float[]{0.566f, 0.568f, 0.568f},
            new float[]{0.506f, 0.506f, 0.505f},
            new float[]{0.439f, 0.439f, 0.437f},
            new float[]{0.371f, 0.371f, 0.368f},
            new float[]{0.302f, 0.302f, 0.299f},
            new float[]{0.229f, 0.228f, 0.225f},
            new float[]{0.154f, 0.154f, 0.151f},
            new float[]{0.074f, 0.077f, 0.076f},
    };

    /**
     * Indexed as [red][green][blue][component]: the three outer indices are grid positions 0..7
     * for rgb[0], rgb[1] and rgb[2], with index i standing for input i/7. Each innermost array
     * holds the four values fromRGB returns as components 0 to 3. Unlike the forward direction,
     * black has no table of its own here; all four outputs come from the same cells and share the
     * same weights. Entry [0][0][0] is {0.735, 0.684, 0.63, 0.949} and entry [7][7][7] is all
     * zeros, so rgb {0, 0, 0} and {1, 1, 1} map to those two vectors.
     */
    private static final float[][][][] LUT_RGB_TO_CMYK = new float[][][][]{
            {
                    {
                            new float[]{0.735f, 0.684f, 0.63f, 0.949f},
                            new float[]{0.936f, 0.867f, 0.264f, 0.724f},
                            new float[]{0.943f, 0.962f, 0.125f, 0.545f},
                            new float[]{0.946f, 0.982f, 0.07f, 0.315f},
                            new float[]{0.987f, 0.955f, 0.011f, 0.042f},
                            new float[]{0.971f, 0.88f, 0.005f, 0.005f},
                            new float[]{0.961f, 0.836f, 0.005f, 0.002f},
                            new float[]{0.96f, 0.807f, 0.005f, 0.0f},
                    },
                    {
                            new float[]{0.805f, 0.31f, 0.99f, 0.828f},
                            new float[]{0.91f, 0.392f, 0.554f, 0.782f},
                            new float[]{0.958f, 0.706f, 0.172f, 0.577f},
                            new float[]{0.974f, 0.853f, 0.06f, 0.262f},
                            new float[]{0.988f, 0.914f, 0.011f, 0.043f},
                            new float[]{0.971f, 0.88f, 0.005f, 0.003f},
                            new float[]{0.956f, 0.855f, 0.006f, 0.001f},
                            new float[]{0.953f, 0.825f, 0.005f, 0.0f},
                    },
                    {
                            new float[]{0.772f, 0.141f, 0.999f, 0.667f},
                            new float[]{0.884f, 0.226f, 0.914f, 0.63f},
                            new float[]{0.883f, 0.302f, 0.494f, 0.591f},
                            new float[]{0.913f, 0.495f, 0.16f, 0.429f},
                            new float[]{0.974f, 0.707f, 0.027f, 0.11f},
                            new float[]{0.961f, 0.761f, 0.006f, 0.006f},
                            new float[]{0.96f, 0.774f, 0.005f, 0.0f},
                            new float[]{0.93f, 0.781f, 0.007f, 0.001f},
                    },
                    {
                            new float[]{0.789f, 0.099f, 1.0f, 0.469f},
                            new float[]{0.835f, 0.111f, 0.963f, 0.469f},
                            new float[]{0.876f, 0.161f, 0.783f, 0.395f},
                            new float[]{0.857f, 0.2f, 0.448f, 0.395f},
                            new float[]{0.867f, 0.315f, 0.122f, 0.275f},
                            new float[]{0.93f, 0.556f, 0.013f, 0.014f},
                            new float[]{0.9f, 0.618f, 0.01f, 0.0f},
                            new float[]{0.879f, 0.64f, 0.01f, 0.0f},
                    },
                    {
                            new float[]{0.794f, 0.051f, 1.0f, 0.241f},
                            new float[]{0.822f, 0.052f, 0.984f, 0.235f},
                            new float[]{0.863f, 0.059f, 0.916f, 0.193f},
                            new float[]{0.854f, 0.087f, 0.683f, 0.186f},
                            new float[]{0.839f, 0.103f, 0.407f, 0.2f},
                            new float[]{0.83f, 0.142f, 0.091f, 0.143f},
                            new float[]{0.815f, 0.377f, 0.021f, 0.001f},
                            new float[]{0.778f, 0.435f, 0.021f, 0.0f},
                    },
                    {
                            new float[]{0.789f, 0.007f, 0.991f, 0.026f},
                            new float[]{0.801f, 0.006f, 0.974f, 0.012f},
                            new float[]{0.823f, 0.009f, 0.914f, 0.003f},
                            new float[]{0.855f, 0.021f, 0.818f, 0.009f},
                            new float[]{0.829f, 0.036f, 0.608f, 0.033f},
                            new float[]{0.824f, 0.036f, 0.373f, 0.033f},
                            new float[]{0.8f, 0.031f, 0.085f, 0.006f},
                            new float[]{0.69f, 0.203f, 0.02f, 0.0f},
                    },
                    {
                            new float[]{0.748f, 0.006f, 0.882f, 0.0f},
                            new float[]{0.746f, 0.007f, 0.861f, 0.0f},
                            new float[]{0.748f, 0.011f, 0.801f, 0.0f},
                            new float[]{0.753f, 0.011f, 0.735f, 0.0f},
                            new float[]{0.761f, 0.016f, 0.652f, 0.0f},
                            new float[]{0.727f, 0.015f, 0.495f, 0.0f},
                            new float[]{0.701f, 0.017f, 0.313f, 0.0f},
                            new float[]{0.647f, 0.021f, 0.116f, 0.0f},
                    },
                    {
                            new float[]{0.681f, 0.007f, 0.833f, 0.0f},
                            new float[]{0.678f, 0.007f, 0.806f, 0.0f},
                            new float[]{0.677f, 0.007f, 0.735f, 0.0f},
                            new float[]{0.663f, 0.008f, 0.667f, 0.0f},
                            new float[]{0.643f, 0.009f, 0.599f, 0.0f},
                            new float[]{0.631f, 0.012f, 0.503f, 0.0f},
                            new float[]{0.582f, 0.011f, 0.379f, 0.0f},
                            new float[]{0.55f, 0.012f, 0.277f, 0.0f},
                    },
            },
            {
                    {
                            new float[]{0.411f, 0.957f, 0.66f, 0.877f},
                            new float[]{0.735f, 0.993f, 0.276f, 0.784f},
                            new float[]{0.843f, 0.996f, 0.123f, 0.582f},
                            new float[]{0.904f, 0.995f, 0.07f, 0.329f},
                            new float[]{0.966f, 0.981f, 0.01f, 0.043f},
                            new float[]{0.967f, 0.895f, 0.005f, 0.002f},
                            new float[]{0.959f, 0.853f, 0.005f, 0.001f},
                            new float[]{0.958f, 0.818f, 0.005f, 0.0f},
                    },
                    {
                            new float[]{0.467f, 0.364f, 0.999f, 0.847f},
                            new float[]{0.655f, 0.555f, 0.535f, 0.725f},
                            new float[]{0.85f, 0.779f, 0.214f, 0.515f},
                            new float[]{0.938f, 0.893f, 0.067f, 0.25f},
                            new float[]{0.985f, 0.946f, 0.007f, 0.026f},
                            new float[]{0.967f, 0.902f, 0.004f, 0.002f},
                            new float[]{0.953f, 0.864f, 0.006f, 0.001f},
                            new float[]{0.949f, 0.839f, 0.005f, 0.0f},
                    },
                    {
                            new float[]{0.64f, 0.154f, 0.994f, 0.68f},
                            new float[]{0.745f, 0.271f, 0.855f, 0.626f},
                            new float[]{0.775f, 0.362f, 0.479f, 0.563f},
                            new float[]{0.845f, 0.552f, 0.192f, 0.366f},
                            new float[]{0.93f, 0.722f, 0.029f, 0.081f},
                            new float[]{0.938f, 0.763f, 0.007f, 0.003f},
                            new float[]{0.952f, 0.781f, 0.006f, 0.0f},
                            new float[]{0.923f, 0.785f, 0.008f, 0.0f},
                    },
                    {
                            new float[]{0.727f, 0.102f, 0.997f, 0.482f},
                            new float[]{0.77f, 0.137f, 0.936f, 0.454f},
                            new float[]{0.815f, 0.182f, 0.766f, 0.396f},
                            new float[]{0.802f, 0.239f, 0.441f, 0.376f},
                            new float[]{0.82f, 0.362f, 0.141f, 0.244f},
                            new float[]{0.895f, 0.566f, 0.014f, 0.007f},
                            new float[]{0.878f, 0.62f, 0.011f, 0.0f},
                            new float[]{0.859f, 0.638f, 0.011f, 0.0f},
                    },
                    {
                            new float[]{0.762f, 0.053f, 0.998f, 0.252f},
                            new float[]{0.782f, 0.057f, 0.966f, 0.238f},
                            new float[]{0.82f, 0.071f, 0.888f, 0.196f},
                            new float[]{0.819f, 0.102f, 0.675f, 0.184f},
                            new float[]{0.803f, 0.123f, 0.399f, 0.196f},
                            new float[]{0.797f, 0.174f, 0.093f, 0.128f},
                            new float[]{0.793f, 0.386f, 0.021f, 0.0f},
                            new float[]{0.759f, 0.441f, 0.019f, 0.0f},
                    },
                    {
                            new float[]{0.771f, 0.007f, 0.992f, 0.027f},
                            new float[]{0.78f, 0.007f, 0.966f, 0.011f},
                            new float[]{0.797f, 0.013f, 0.899f, 0.008f},
                            new float[]{0.828f, 0.028f, 0.806f, 0.017f},
                            new float[]{0.805f, 0.043f, 0.601f, 0.041f},
                            new float[]{0.799f, 0.045f, 0.366f, 0.04f},
                            new float[]{0.779f, 0.036f, 0.075f, 0.005f},
                            new float[]{0.673f, 0.212f, 0.02f, 0.0f},
                    },
                    {
                            new float[]{0.736f, 0.006f, 0.878f, 0.0f},
                            new float[]{0.733f, 0.007f, 0.857f, 0.0f},
                            new float[]{0.734f, 0.01f, 0.795f, 0.0f},
                            new float[]{0.738f, 0.011f, 0.727f, 0.0f},
                            new float[]{0.75f, 0.014f, 0.651f, 0.0f},
                            new float[]{0.718f, 0.015f, 0.493f, 0.0f},
                            new float[]{0.691f, 0.017f, 0.308f, 0.0f},
                            new float[]{0.637f, 0.021f, 0.109f, 0.0f},
                    },
                    {
                            new float[]{0.67f, 0.007f, 0.831f, 0.0f},
                            new float[]{0.669f, 0.007f, 0.803f, 0.0f},
                            new float[]{0.668f, 0.007f, 0.733f, 0.0f},
                            new float[]{0.653f, 0.008f, 0.662f, 0.0f},
                            new float[]{0.633f, 0.008f, 0.592f, 0.0f},
                            new float[]{0.625f, 0.012f, 0.502f, 0.0f},
                            new float[]{0.576f, 0.011f, 0.377f, 0.0f},
                            new float[]{0.54f, 0.012f, 0.271f, 0.0f},
                    },
            },
            {
                    {
                            new float[]{0.172f, 1.0f, 0.778f, 0.726f},
                            new float[]{0.252f, 0.999f, 0.266f, 0.748f},
                            new float[]{0.576f, 0.998f, 0.133f, 0.63f},
                            new float[]{0.759f, 1.0f, 0.079f, 0.374f},
                            new float[]{0.855f, 1.0f, 0.023f, 0.107f},
                            new float[]{0.943f, 0.954f, 0.003f, 0.001f},
                            new float[]{0.944f, 0.882f, 0.005f, 0.0f},
                            new float[]{0.938f, 0.846f, 0.005f, 0.0f},
                    },
                    {
                            new float[]{0.214f, 0.655f, 0.997f, 0.747f},
                            new float[]{0.381f, 0.76f, 0.598f, 0.661f},
                            new float[]{0.632f, 0.868f, 0.268f, 0.551f},
                            new float[]{0.785f, 0.912f, 0.104f, 0.324f},
                            new float[]{0.896f, 0.971f, 0.015f, 0.05f},
                            new float[]{0.945f, 0.95f, 0.003f, 0.0f},
                            new float[]{0.945f, 0.895f, 0.005f, 0.0f},
                            new float[]{0.934f, 0.863f, 0.005f, 0.0f},
                    },
                    {
                            new float[]{0.29f, 0.182f, 0.997f, 0.72f},
                            new float[]{0.484f, 0.363f, 0.816f, 0.604f},
                            new float[]{0.558f, 0.465f, 0.45f, 0.501f},
                            new float[]{0.706f, 0.623f, 0.195f, 0.318f},
                            new float[]{0.817f, 0.742f, 0.055f, 0.079f},
                            new float[]{0.867f, 0.773f, 0.01f, 0.0f},
                            new float[]{0.909f, 0.79f, 0.008f, 0.0f},
                            new float[]{0.903f, 0.791f, 0.009f, 0.0f},
                    },
                    {
                            new float[]{0.57f, 0.112f, 0.99f, 0.521f},
                            new float[]{0.624f, 0.176f, 0.914f, 0.462f},
                            new float[]{0.653f, 0.223f, 0.708f, 0.397f},
                            new float[]{0.661f, 0.297f, 0.409f, 0.355f},
                            new float[]{0.718f, 0.433f, 0.161f, 0.2f},
                            new float[]{0.799f, 0.58f, 0.024f, 0.004f},
                            new float[]{0.813f, 0.621f, 0.012f, 0.0f},
                            new float[]{0.812f, 0.634f, 0.013f, 0.0f},
                    },
                    {
                            new float[]{0.673f, 0.061f, 0.992f, 0.282f},
                            new float[]{0.688f, 0.065f, 0.944f, 0.256f},
                            new float[]{0.718f, 0.102f, 0.836f, 0.198f},
                            new float[]{0.722f, 0.128f, 0.641f, 0.192f},
                            new float[]{0.711f, 0.164f, 0.376f, 0.195f},
                            new float[]{0.72f, 0.246f, 0.099f, 0.096f},
                            new float[]{0.739f, 0.406f, 0.02f, 0.0f},
                            new float[]{0.708f, 0.458f, 0.014f, 0.0f},
                    },
                    {
                            new float[]{0.716f, 0.01f, 0.992f, 0.044f},
                            new float[]{0.724f, 0.013f, 0.956f, 0.029f},
                            new float[]{0.732f, 0.027f, 0.862f, 0.028f},
                            new float[]{0.751f, 0.042f, 0.76f, 0.029f},
                            new float[]{0.745f, 0.062f, 0.584f, 0.055f},
                            new float[]{0.734f, 0.067f, 0.346f, 0.054f},
                            new float[]{0.721f, 0.062f, 0.056f, 0.008f},
                            new float[]{0.636f, 0.231f, 0.019f, 0.0f},
                    },
                    {
                            new float[]{0.696f, 0.006f, 0.864f, 0.0f},
                            new float[]{0.699f, 0.007f, 0.84f, 0.0f},
                            new float[]{0.7f, 0.008f, 0.783f, 0.0f},
                            new float[]{0.7f, 0.009f, 0.708f, 0.0f},
                            new float[]{0.714f, 0.014f, 0.64f, 0.0f},
                            new float[]{0.694f, 0.014f, 0.49f, 0.0f},
                            new float[]{0.667f, 0.016f, 0.296f, 0.0f},
                            new float[]{0.609f, 0.02f, 0.09f, 0.0f},
                    },
                    {
                            new float[]{0.649f, 0.007f, 0.824f, 0.0f},
                            new float[]{0.647f, 0.007f, 0.802f, 0.0f},
                            new float[]{0.642f, 0.006f, 0.734f, 0.0f},
                            new float[]{0.631f, 0.007f, 0.653f, 0.0f},
                            new float[]{0.612f, 0.008f, 0.581f, 0.0f},
                            new float[]{0.608f, 0.01f, 0.496f, 0.0f},
                            new float[]{0.561f, 0.01f, 0.37f, 0.0f},
                            new float[]{0.518f, 0.011f, 0.257f, 0.0f},
                    },
            },
            {
                    {
                            new float[]{0.127f, 1.0f, 0.936f, 0.591f},
                            new float[]{0.129f, 0.997f, 0.516f, 0.606f},
                            new float[]{0.281f, 0.997f, 0.124f, 0.582f},
                            new float[]{0.505f, 1.0f, 0.09f, 0.428f},
                            new float[]{0.668f, 0.999f, 0.038f, 0.179f},
                            new float[]{0.811f, 0.989f, 0.005f, 0.016f},
                            new float[]{0.879f, 0.943f, 0.005f, 0.0f},
                            new float[]{0.894f, 0.896f, 0.005f, 0.0f},
                    },
                    {
                            new float[]{0.13f, 0.801f, 0.998f, 0.615f},
                            new float[]{0.243f, 0.879f, 0.718f, 0.54f},
                            new float[]{0.326f, 0.895f, 0.258f, 0.517f},
                            new float[]{0.53f, 0.927f, 0.116f, 0.385f},
                            new float[]{0.695f, 0.939f, 0.038f, 0.129f},
                            new float[]{0.81f, 0.939f, 0.005f, 0.001f},
                            new float[]{0.888f, 0.933f, 0.005f, 0.0f},
                            new float[]{0.884f, 0.882f, 0.006f, 0.0f},
                    },
                    {
                            new float[]{0.138f, 0.456f, 0.992f, 0.613f},
                            new float[]{0.293f, 0.537f, 0.817f, 0.519f},
                            new float[]{0.368f, 0.604f, 0.48f, 0.443f},
                            new float[]{0.521f, 0.71f, 0.215f, 0.313f},
                            new float[]{0.677f, 0.778f, 0.08f, 0.109f},
                            new float[]{0.752f, 0.787f, 0.014f, 0.0f},
                            new float[]{0.828f, 0.799f, 0.012f, 0.0f},
                            new float[]{0.853f, 0.799f, 0.011f, 0.0f},
                    },
                    {
                            new float[]{0.265f, 0.125f, 0.995f, 0.584f},
                            new float[]{0.37f, 0.222f, 0.9f, 0.498f},
                            new float[]{0.438f, 0.314f, 0.66f, 0.39f},
                            new float[]{0.472f, 0.383f, 0.375f, 0.32f},
                            new float[]{0.591f, 0.51f, 0.161f, 0.174f},
                            new float[]{0.683f, 0.603f, 0.04f, 0.011f},
                            new float[]{0.725f, 0.626f, 0.013f, 0.0f},
                            new float[]{0.744f, 0.635f, 0.013f, 0.0f},
                    },
                    {
                            new float[]{0.522f, 0.072f, 0.992f, 0.337f},
                            new float[]{0.537f, 0.081f, 0.937f, 0.309f},
                            new float[]{0.568f, 0.135f, 0.807f, 0.221f},
                            new float[]{0.562f, 0.171f, 0.59f, 0.202f},
                            new float[]{0.559f, 0.225f, 0.338f, 0.192f},
                            new float[]{0.608f, 0.329f, 0.109f, 0.076f},
                            new float[]{0.649f, 0.431f, 0.013f, 0.0f},
                            new float[]{0.64f, 0.466f, 0.011f, 0.0f},
                    },
                    {
                            new float[]{0.624f, 0.02f, 0.991f, 0.088f},
                            new float[]{0.631f, 0.021f, 0.954f, 0.067f},
                            new float[]{0.636f, 0.037f, 0.846f, 0.05f},
                            new float[]{0.635f, 0.064f, 0.701f, 0.055f},
                            new float[]{0.633f, 0.084f, 0.543f, 0.074f},
                            new float[]{0.619f, 0.102f, 0.31f, 0.071f},
                            new float[]{0.621f, 0.128f, 0.041f, 0.004f},
                            new float[]{0.576f, 0.259f, 0.018f, 0.0f},
                    },
                    {
                            new float[]{0.639f, 0.006f, 0.864f, 0.0f},
                            new float[]{0.642f, 0.007f, 0.837f, 0.0f},
                            new float[]{0.641f, 0.007f, 0.775f, 0.0f},
                            new float[]{0.639f, 0.007f, 0.693f, 0.0f},
                            new float[]{0.643f, 0.01f, 0.612f, 0.0f},
                            new float[]{0.65f, 0.015f, 0.486f, 0.0f},
                            new float[]{0.622f, 0.016f, 0.273f, 0.0f},
                            new float[]{0.551f, 0.019f, 0.053f, 0.0f},
                    },
                    {
                            new float[]{0.604f, 0.007f, 0.824f, 0.0f},
                            new float[]{0.599f, 0.007f, 0.797f, 0.0f},
                            new float[]{0.598f, 0.006f, 0.737f, 0.0f},
                            new float[]{0.59f, 0.005f, 0.647f, 0.0f},
                            new float[]{0.573f, 0.006f, 0.563f, 0.0f},
                            new float[]{0.558f, 0.007f, 0.479f, 0.0f},
                            new float[]{0.523f, 0.01f, 0.355f, 0.0f},
                            new float[]{0.476f, 0.01f, 0.234f, 0.0f},
                    },
            },
            {
                    {
                            new float[]{0.09f, 0.988f, 0.982f, 0.425f},
                            new float[]{0.088f, 0.998f, 0.681f, 0.418f},
                            new float[]{0.091f, 0.995f, 0.248f, 0.43f},
                            new float[]{0.285f, 0.998f, 0.074f, 0.348f},
                            new float[]{0.445f, 1.0f, 0.043f, 0.206f},
                            new float[]{0.575f, 0.994f, 0.011f, 0.047f},
                            new float[]{0.718f, 0.953f, 0.005f, 0.001f},
                            new float[]{0.795f, 0.906f, 0.006f, 0.0f},
                    },
                    {
                            new float[]{0.09f, 0.879f, 1.0f, 0.427f},
                            new float[]{0.113f, 0.937f, 0.79f, 0.398f},
                            new float[]{0.133f, 0.92f, 0.352f, 0.402f},
                            new float[]{0.28f, 0.933f, 0.087f, 0.326f},
                            new float[]{0.465f, 0.961f, 0.041f, 0.162f},
                            new float[]{0.594f, 0.935f, 0.007f, 0.006f},
                            new float[]{0.708f, 0.893f, 0.007f, 0.0f},
                            new float[]{0.778f, 0.872f, 0.008f, 0.0f},
                    },
                    {
                            new float[]{0.096f, 0.627f, 0.994f, 0.45f},
                            new float[]{0.173f, 0.686f, 0.857f, 0.369f},
                            new float[]{0.221f, 0.719f, 0.539f, 0.335f},
                            new float[]{0.294f, 0.755f, 0.215f, 0.268f},
                            new float[]{0.468f, 0.809f, 0.082f, 0.129f},
                            new float[]{0.584f, 0.78f, 0.028f, 0.007f},
                            new float[]{0.678f, 0.776f, 0.012f, 0.0f},
                            new float[]{0.738f, 0.78f, 0.013f, 0.0f},
                    },
                    {
                            new float[]{0.1f, 0.348f, 0.99f, 0.462f},
                            new float[]{0.18f, 0.393f, 0.882f, 0.4f},
                            new float[]{0.257f, 0.446f, 0.659f, 0.318f},
                            new float[]{0.31f, 0.496f, 0.389f, 0.265f},
                            new float[]{0.424f, 0.582f, 0.166f, 0.156f},
                            new float[]{0.544f, 0.625f, 0.057f, 0.027f},
                            new float[]{0.618f, 0.639f, 0.012f, 0.0f},
                            new float[]{0.656f, 0.65f, 0.013f, 0.0f},
                    },
                    {
                            new float[]{0.258f, 0.086f, 0.992f, 0.402f},
                            new float[]{0.286f, 0.111f, 0.925f, 0.367f},
                            new float[]{0.354f, 0.196f, 0.764f, 0.262f},
                            new float[]{0.368f, 0.247f, 0.547f, 0.218f},
                            new float[]{0.382f, 0.301f, 0.301f, 0.178f},
                            new float[]{0.478f, 0.406f, 0.112f, 0.063f},
                            new float[]{0.537f, 0.458f, 0.012f, 0.0f},
                            new float[]{0.564f, 0.476f, 0.01f, 0.0f},
                    },
                    {
                            new float[]{0.479f, 0.034f, 0.992f, 0.154f},
                            new float[]{0.487f, 0.035f, 0.955f, 0.131f},
                            new float[]{0.499f, 0.049f, 0.853f, 0.089f},
                            new float[]{0.495f, 0.085f, 0.683f, 0.074f},
                            new float[]{0.474f, 0.115f, 0.484f, 0.077f},
                            new float[]{0.46f, 0.15f, 0.264f, 0.078f},
                            new float[]{0.496f, 0.219f, 0.047f, 0.003f},
                            new float[]{0.488f, 0.296f, 0.012f, 0.0f},
                    },
                    {
                            new float[]{0.561f, 0.005f, 0.894f, 0.0f},
                            new float[]{0.562f, 0.005f, 0.863f, 0.0f},
                            new float[]{0.561f, 0.007f, 0.794f, 0.0f},
                            new float[]{0.553f, 0.012f, 0.695f, 0.0f},
                            new float[]{0.535f, 0.028f, 0.565f, 0.001f},
                            new float[]{0.547f, 0.036f, 0.454f, 0.001f},
                            new float[]{0.526f, 0.036f, 0.238f, 0.0f},
                            new float[]{0.447f, 0.045f, 0.019f, 0.0f},
                    },
                    {
                            new float[]{0.541f, 0.006f, 0.823f, 0.0f},
                            new float[]{0.539f, 0.006f, 0.799f, 0.0f},
                            new float[]{0.528f, 0.005f, 0.74f, 0.0f},
                            new float[]{0.518f, 0.005f, 0.653f, 0.0f},
                            new float[]{0.508f, 0.004f, 0.548f, 0.0f},
                            new float[]{0.479f, 0.005f, 0.445f, 0.0f},
                            new float[]{0.459f, 0.008f, 0.33f, 0.0f},
                            new float[]{0.413f, 0.009f, 0.202f, 0.0f},
                    },
            },
            {
                    {
                            new float[]{0.047f, 0.996f, 0.979f, 0.223f},
                            new float[]{0.049f, 1.0f, 0.761f, 0.233f},
                            new float[]{0.053f, 0.994f, 0.418f, 0.247f},
                            new float[]{0.072f, 0.994f, 0.08f, 0.24f},
                            new float[]{0.27f, 0.999f, 0.023f, 0.106f},
                            new float[]{0.394f, 1.0f, 0.011f, 0.053f},
                            new float[]{0.506f, 0.976f, 0.007f, 0.019f},
                            new float[]{0.634f, 0.874f, 0.009f, 0.0f},
                    },
                    {
                            new float[]{0.052f, 0.924f, 1.0f, 0.248f},
                            new float[]{0.051f, 0.974f, 0.846f, 0.218f},
                            new float[]{0.059f, 0.948f, 0.479f, 0.234f},
                            new float[]{0.061f, 0.943f, 0.106f, 0.235f},
                            new float[]{0.271f, 0.961f, 0.023f, 0.079f},
                            new float[]{0.4f, 0.962f, 0.008f, 0.011f},
                            new float[]{0.49f, 0.928f, 0.008f, 0.002f},
                            new float[]{0.606f, 0.837f, 0.011f, 0.0f},
                    },
                    {
                            new float[]{0.057f, 0.736f, 0.993f, 0.263f},
                            new float[]{0.081f, 0.776f, 0.883f, 0.216f},
                            new float[]{0.121f, 0.801f, 0.611f, 0.196f},
                            new float[]{0.124f, 0.802f, 0.265f, 0.194f},
                            new float[]{0.245f, 0.823f, 0.058f, 0.088f},
                            new float[]{0.382f, 0.822f, 0.019f, 0.004f},
                            new float[]{0.488f, 0.793f, 0.015f, 0.0f},
                            new float[]{0.577f, 0.749f, 0.012f, 0.0f},
                    },
                    {
                            new float[]{0.062f, 0.517f, 0.991f, 0.288f},
                            new float[]{0.082f, 0.537f, 0.903f, 0.25f},
                            new float[]{0.139f, 0.572f, 0.689f, 0.186f},
                            new float[]{0.176f, 0.599f, 0.426f, 0.176f},
                            new float[]{0.212f, 0.639f, 0.146f, 0.112f},
                            new float[]{0.366f, 0.663f, 0.059f, 0.02f},
                            new float[]{0.46f, 0.637f, 0.011f, 0.0f},
                            new float[]{0.528f, 0.632f, 0.011f, 0.0f},
                    },
                    {
                            new float[]{0.067f, 0.255f, 0.982f, 0.299f},
                            new float[]{0.094f, 0.274f, 0.903f, 0.275f},
                            new float[]{0.165f, 0.325f, 0.746f, 0.204f},
                            new float[]{0.2f, 0.368f, 0.541f, 0.166f},
                            new float[]{0.235f, 0.405f, 0.304f, 0.133f},
                            new float[]{0.318f, 0.468f, 0.11f, 0.052f},
                            new float[]{0.404f, 0.485f, 0.019f, 0.0f},
                            new float[]{0.458f, 0.498f, 0.01f, 0.0f},
                    },
                    {
                            new float[]{0.247f, 0.047f, 0.988f, 0.212f},
                            new float[]{0.253f, 0.052f, 0.94f, 0.194f},
                            new float[]{0.274f, 0.088f, 0.816f, 0.147f},
                            new float[]{0.287f, 0.133f, 0.645f, 0.112f},
                            new float[]{0.284f, 0.171f, 0.443f, 0.094f},
                            new float[]{0.282f, 0.21f, 0.217f, 0.071f},
                            new float[]{0.352f, 0.293f, 0.055f, 0.002f},
                            new float[]{0.383f, 0.326f, 0.009f, 0.0f},
                    },
                    {
                            new float[]{0.433f, 0.003f, 0.956f, 0.002f},
                            new float[]{0.435f, 0.004f, 0.923f, 0.003f},
                            new float[]{0.44f, 0.013f, 0.84f, 0.002f},
                            new float[]{0.43f, 0.028f, 0.712f, 0.001f},
                            new float[]{0.406f, 0.043f, 0.555f, 0.002f},
                            new float[]{0.373f, 0.057f, 0.378f, 0.004f},
                            new float[]{0.357f, 0.074f, 0.186f, 0.007f},
                            new float[]{0.328f, 0.107f, 0.012f, 0.0f},
                    },
                    {
                            new float[]{0.446f, 0.004f, 0.835f, 0.0f},
                            new float[]{0.455f, 0.005f, 0.815f, 0.0f},
                            new float[]{0.43f, 0.004f, 0.744f, 0.0f},
                            new float[]{0.435f, 0.004f, 0.669f, 0.0f},
                            new float[]{0.415f, 0.003f, 0.549f, 0.0f},
                            new float[]{0.391f, 0.003f, 0.421f, 0.0f},
                            new float[]{0.363f, 0.004f, 0.296f, 0.0f},
                            new float[]{0.313f, 0.006f, 0.154f, 0.0f},
                    },
            },
            {
                    {
                            new float[]{0.013f, 0.993f, 0.972f, 0.062f},
                            new float[]{0.014f, 1.0f, 0.809f, 0.065f},
                            new float[]{0.015f, 0.996f, 0.53f, 0.069f},
                            new float[]{0.015f, 0.991f, 0.207f, 0.064f},
                            new float[]{0.087f, 0.983f, 0.009f, 0.031f},
                            new float[]{0.22f, 0.961f, 0.008f, 0.013f},
                            new float[]{0.353f, 0.938f, 0.009f, 0.004f},
                            new float[]{0.46f, 0.873f, 0.01f, 0.001f},
                    },
                    {
                            new float[]{0.012f, 0.945f, 1.0f, 0.058f},
                            new float[]{0.01f, 0.989f, 0.878f, 0.038f},
                            new float[]{0.016f, 0.968f, 0.579f, 0.052f},
                            new float[]{0.018f, 0.956f, 0.242f, 0.056f},
                            new float[]{0.074f, 0.941f, 0.013f, 0.016f},
                            new float[]{0.212f, 0.915f, 0.011f, 0.001f},
                            new float[]{0.337f, 0.9f, 0.011f, 0.001f},
                            new float[]{0.443f, 0.842f, 0.014f, 0.0f},
                    },
                    {
                            new float[]{0.02f, 0.801f, 0.993f, 0.088f},
                            new float[]{0.026f, 0.835f, 0.904f, 0.055f},
                            new float[]{0.039f, 0.854f, 0.666f, 0.062f},
                            new float[]{0.043f, 0.846f, 0.351f, 0.066f},
                            new float[]{0.05f, 0.836f, 0.057f, 0.031f},
                            new float[]{0.193f, 0.813f, 0.018f, 0.0f},
                            new float[]{0.304f, 0.808f, 0.017f, 0.0f},
                            new float[]{0.398f, 0.775f, 0.017f, 0.0f},
                    },
                    {
                            new float[]{0.025f, 0.629f, 0.987f, 0.109f},
                            new float[]{0.03f, 0.646f, 0.912f, 0.077f},
                            new float[]{0.063f, 0.674f, 0.72f, 0.061f},
                            new float[]{0.086f, 0.691f, 0.484f, 0.074f},
                            new float[]{0.079f, 0.697f, 0.192f, 0.056f},
                            new float[]{0.152f, 0.685f, 0.021f, 0.0f},
                            new float[]{0.274f, 0.675f, 0.015f, 0.0f},
                            new float[]{0.351f, 0.661f, 0.012f, 0.0f},
                    },
                    {
                            new float[]{0.031f, 0.423f, 0.984f, 0.135f},
                            new float[]{0.036f, 0.433f, 0.926f, 0.11f},
                            new float[]{0.069f, 0.462f, 0.772f, 0.077f},
                            new float[]{0.092f, 0.486f, 0.565f, 0.067f},
                            new float[]{0.117f, 0.507f, 0.335f, 0.068f},
                            new float[]{0.115f, 0.527f, 0.077f, 0.013f},
                            new float[]{0.239f, 0.521f, 0.012f, 0.0f},
                            new float[]{0.327f, 0.508f, 0.009f, 0.0f},
                    },
                    {
                            new float[]{0.035f, 0.168f, 0.971f, 0.144f},
                            new float[]{0.045f, 0.179f, 0.914f, 0.135f},
                            new float[]{0.078f, 0.21f, 0.792f, 0.106f},
                            new float[]{0.11f, 0.251f, 0.631f, 0.075f},
                            new float[]{0.123f, 0.287f, 0.436f, 0.055f},
                            new float[]{0.139f, 0.316f, 0.218f, 0.041f},
                            new float[]{0.194f, 0.345f, 0.046f, 0.0f},
                            new float[]{0.267f, 0.352f, 0.007f, 0.0f},
                    },
                    {
                            new float[]{0.224f, 0.009f, 0.971f, 0.026f},
                            new float[]{0.226f, 0.013f, 0.935f, 0.021f},
                            new float[]{0.23f, 0.027f, 0.84f, 0.018f},
                            new float[]{0.226f, 0.049f, 0.707f, 0.015f},
                            new float[]{0.207f, 0.069f, 0.542f, 0.014f},
                            new float[]{0.183f, 0.09f, 0.346f, 0.013f},
                            new float[]{0.158f, 0.112f, 0.121f, 0.011f},
                            new float[]{0.194f, 0.166f, 0.006f, 0.0f},
                    },
                    {
                            new float[]{0.319f, 0.003f, 0.859f, 0.0f},
                            new float[]{0.334f, 0.003f, 0.84f, 0.0f},
                            new float[]{0.328f, 0.002f, 0.777f, 0.0f},
                            new float[]{0.316f, 0.002f, 0.68f, 0.0f},
                            new float[]{0.299f, 0.002f, 0.57f, 0.0f},
                            new float[]{0.27f, 0.002f, 0.416f, 0.0f},
                            new float[]{0.214f, 0.002f, 0.233f, 0.0f},
                            new float[]{0.178f, 0.003f, 0.09f, 0.0f},
                    },
            },
            {
                    {
                            new float[]{0.005f, 0.967f, 0.928f, 0.006f},
                            new float[]{0.004f, 0.978f, 0.822f, 0.006f},
                            new float[]{0.005f, 0.954f, 0.604f, 0.0f},
                            new float[]{0.006f, 0.937f, 0.343f, 0.0f},
                            new float[]{0.006f, 0.933f, 0.126f, 0.0f},
                            new float[]{0.064f, 0.894f, 0.015f, 0.002f},
                            new float[]{0.223f, 0.868f, 0.014f, 0.001f},
                            new float[]{0.338f, 0.832f, 0.015f, 0.0f},
                    },
                    {
                            new float[]{0.008f, 0.913f, 0.926f, 0.002f},
                            new float[]{0.007f, 0.946f, 0.844f, 0.0f},
                            new float[]{0.008f, 0.921f, 0.627f, 0.0f},
                            new float[]{0.008f, 0.905f, 0.372f, 0.0f},
                            new float[]{0.007f, 0.902f, 0.143f, 0.0f},
                            new float[]{0.052f, 0.861f, 0.018f, 0.0f},
                            new float[]{0.21f, 0.835f, 0.016f, 0.0f},
                            new float[]{0.323f, 0.806f, 0.016f, 0.0f},
                    },
                    {
                            new float[]{0.009f, 0.82f, 0.913f, 0.001f},
                            new float[]{0.014f, 0.837f, 0.848f, 0.0f},
                            new float[]{0.013f, 0.849f, 0.675f, 0.0f},
                            new float[]{0.013f, 0.835f, 0.426f, 0.0f},
                            new float[]{0.012f, 0.834f, 0.192f, 0.0f},
                            new float[]{0.037f, 0.791f, 0.03f, 0.0f},
                            new float[]{0.167f, 0.769f, 0.018f, 0.0f},
                            new float[]{0.29f, 0.745f, 0.017f, 0.0f},
                    },
                    {
                            new float[]{0.008f, 0.691f, 0.921f, 0.003f},
                            new float[]{0.013f, 0.701f, 0.843f, 0.0f},
                            new float[]{0.019f, 0.715f, 0.696f, 0.0f},
                            new float[]{0.018f, 0.735f, 0.514f, 0.0f},
                            new float[]{0.018f, 0.729f, 0.266f, 0.0f},
                            new float[]{0.015f, 0.694f, 0.058f, 0.0f},
                            new float[]{0.126f, 0.664f, 0.016f, 0.0f},
                            new float[]{0.242f, 0.655f, 0.014f, 0.0f},
                    },
                    {
                            new float[]{0.006f, 0.53f, 0.938f, 0.004f},
                            new float[]{0.011f, 0.537f, 0.874f, 0.001f},
                            new float[]{0.017f, 0.55f, 0.735f, 0.0f},
                            new float[]{0.021f, 0.561f, 0.56f, 0.0f},
                            new float[]{0.027f, 0.588f, 0.371f, 0.0f},
                            new float[]{0.016f, 0.583f, 0.131f, 0.0f},
                            new float[]{0.08f, 0.532f, 0.012f, 0.0f},
                            new float[]{0.191f, 0.524f, 0.011f, 0.0f},
                    },
                    {
                            new float[]{0.006f, 0.332f, 0.944f, 0.007f},
                            new float[]{0.01f, 0.343f, 0.904f, 0.006f},
                            new float[]{0.019f, 0.356f, 0.791f, 0.004f},
                            new float[]{0.022f, 0.377f, 0.632f, 0.002f},
                            new float[]{0.019f, 0.381f, 0.43f, 0.0f},
                            new float[]{0.026f, 0.409f, 0.239f, 0.0f},
                            new float[]{0.026f, 0.386f, 0.025f, 0.0f},
                            new float[]{0.148f, 0.376f, 0.006f, 0.0f},
                    },
                    {
                            new float[]{0.011f, 0.093f, 0.946f, 0.01f},
                            new float[]{0.014f, 0.093f, 0.916f, 0.008f},
                            new float[]{0.019f, 0.114f, 0.813f, 0.004f},
                            new float[]{0.025f, 0.139f, 0.681f, 0.001f},
                            new float[]{0.028f, 0.164f, 0.519f, 0.001f},
                            new float[]{0.022f, 0.189f, 0.325f, 0.0f},
                            new float[]{0.026f, 0.211f, 0.119f, 0.0f},
                            new float[]{0.077f, 0.198f, 0.003f, 0.0f},
                    },
                    {
                            new float[]{0.143f, 0.003f, 0.895f, 0.002f},
                            new float[]{0.148f, 0.004f, 0.875f, 0.002f},
                            new float[]{0.157f, 0.003f, 0.812f, 0.0f},
                            new float[]{0.131f, 0.003f, 0.697f, 0.0f},
                            new float[]{0.12f, 0.002f, 0.568f, 0.0f},
                            new float[]{0.092f, 0.002f, 0.402f, 0.0f},
                            new float[]{0.053f, 0.003f, 0.214f, 0.0f},
                            new float[]{0.0f, 0.0f, 0.0f, 0.0f},
                    },
            },
    };

    /**
     * Creates an instance with no per-instance state, so every instance converts identically
     * through the shared static tables. The body must not read RGB or any lookup table, because
     * INSTANCE runs this constructor before those static fields are assigned.
     */
    public FastApproximateCMYKColorSpace() {
        // Declaring TYPE_CMYK with four components fixes what getType and getNumComponents report
        // to callers. toRGB reads four input values and fromRGB returns four values to match this
        // count.
        super(ColorSpace.TYPE_CMYK, 4);
    }

    /**
     * Converts cmyk[0..3] to three RGB values. Each of cyan, magenta and yellow is mapped to a
     * base grid index and a fraction, trilinear blends the eight surrounding cells of
     * LUT_CMY_TO_RGB, and linearK blends two neighbouring rows of LUT_K_TO_RGB. Each output
     * channel is the product of the two. The array must hold at least four elements, or reading
     * cmyk[3] throws ArrayIndexOutOfBoundsException. Extra elements are ignored, and the input is
     * only read. Example: {0.5, 0, 0, 0} gives red 0.5885 from the CMY table times 1.0 from the
     * black table.
     */
    @Override
    public float[] toRGB(float[] cmyk) {
        // Lower grid index per colorant, in C, M, Y order. trilinear uses slot 0 for the first
        // table dimension, slot 1 for the second and slot 2 for the third, so the slot order must
        // follow the table's dimension order.
        final int[] baseCMY = new int[3];
        // Fraction of the way from each base grid point to the next. It always ends up in 0..1
        // after the steps below: 0 selects the base cell and 1 selects the next one.
        final float[] alphaCMY = new float[3];
        // The same mapping runs for each of the three colorant channels. cmyk[3] is handled
        // separately after the loop because its table has a different number of grid points.
        for (int i = 0; i < 3; ++i) {
            // Negative inputs are raised to zero first, then the value is scaled onto grid
            // coordinates 0..7. Cyan 0.5 gives x = 3.5, and cyan 1.0 gives x = 7.0. A negative
            // input such as −0.2 becomes 0 and so reads the first grid point.
            float x = Math.max(0, cmyk[i]) * (LUT_SIZE_CMY_TO_RGB - 1);
            // Truncation picks the grid cell, and the cap at six keeps b + 1 within the
            // eight-entry axis. Without the cap, an input of exactly 1.0 would give base 7, and
            // trilinear would read index 8. Inputs far above 1, even infinite ones, cast to a
            // large int and are capped here too. For x = 3.5 the base is 3, and for x = 7.0 it is
            // 6.
            int b = Math.min(LUT_SIZE_CMY_TO_RGB - 2, (int) x);
            // Fraction past the base point. Since b never exceeds x, the fraction is never
            // negative. When the base was capped, x − b exceeds 1 for inputs above 1.0, so the cap
            // at 1.0 pins such inputs to the last grid point instead of extrapolating past the
            // table. Examples: x = 3.5 gives 0.5, x = 7.0 gives 1.0, and input 1.5 gives x = 10.5
            // and 10.5 − 6 = 4.5, capped to 1.0.
            float a = Math.min(1.0f, x - b);
            // The base and fraction are stored per axis so that the three trilinear calls below
            // reuse them unchanged for all three output channels. The work done per axis is the
            // same for every channel.
            baseCMY[i] = b;
            alphaCMY[i] = a;
        }

        // Black uses its own 16-point axis, so it is scaled by 15 rather than 7. Black 0.5 gives k
        // = 7.5, black 1.0 gives k = 15.0, and negative black is raised to 0 first.
        float k = Math.max(0, cmyk[3]) * (LUT_SIZE_K_TO_RGB - 1);
        // Capping at 14 keeps baseK + 1 inside the 16 rows. Black 1.0 gives k = 15 and base 14;
        // without the cap, linearK would read row 16. Large or infinite black values also end at
        // base 14.
        final int baseK = Math.min(LUT_SIZE_K_TO_RGB - 2, (int) k);
        // Fraction between rows baseK and baseK + 1, capped at 1 so that black above 1.0 stays on
        // the last row. Black 0.5 gives base 7 and fraction 0.5; black 1.0 gives base 14 and
        // fraction 1.0.
        final float alphaK = Math.min(1.0f, k - (float) baseK);

        // Each channel multiplies the trilinear CMY value by the black factor for the same channel
        // index. Trace for {0, 0, 0, 1}: the CMY lookup reads only cell [0][0][0] and yields 1.0
        // in each channel. The black lookup lands fully on row 15 and yields about 0.074, 0.077
        // and 0.076, which become the result. For {0, 0, 0, 0.5}, the red black factor is 0.626 +
        // 0.5 × (0.566 − 0.626) = 0.596, and the red result is 1.0 × 0.596.
        return new float[]{
                trilinear(LUT_CMY_TO_RGB, baseCMY, alphaCMY, 0) * linearK(baseK, alphaK, 0),
                trilinear(LUT_CMY_TO_RGB, baseCMY, alphaCMY, 1) * linearK(baseK, alphaK, 1),
                trilinear(LUT_CMY_TO_RGB, baseCMY, alphaCMY, 2) * linearK(baseK, alphaK, 2)
        };
    }

    /**
     * Linear interpolation in LUT_K_TO_RGB between rows base and base + 1 for one channel. Callers
     * must pass base in 0..14 so that base + 1 is a valid row; toRGB guarantees this with its cap.
     * With base 7, alpha 0.5 and channel 0, it returns 0.596, halfway between 0.626 and 0.566.
     * With alpha 0, it returns row base's value unchanged.
     */
    private static float linearK(int base, float alpha, int component) {
        return mix(LUT_K_TO_RGB[base][component],
                LUT_K_TO_RGB[base + 1][component],
                alpha);
    }

    /**
     * Converts rgb[0..2] to four CMYK values, with one trilinear lookup per output component. All
     * four lookups share the same base indices and fractions. The input must hold at least three
     * elements; only the first three are read, and the array is not modified. There is no separate
     * black stage: the fourth output is interpolated from the same table cells as the other three.
     * The two directions read separate tables and nothing in the code ties them together, so a
     * round trip through toRGB and fromRGB is not guaranteed to reproduce its input.
     */
    @Override
    public float[] fromRGB(float[] rgb) {
        // Lower grid index for red, green and blue, in that order, which matches the first three
        // dimensions of LUT_RGB_TO_CMYK as trilinear reads them.
        final int[] baseRGB = new int[3];
        // Fractions toward the next grid point for each of the three axes, always in 0..1 once the
        // loop has finished.
        final float[] alphaRGB = new float[3];
        // Uses the same base and fraction mapping as toRGB, but with the RGB table's size. All
        // three channels share one axis length, so a single loop covers them.
        for (int i = 0; i < 3; ++i) {
            // Negatives are clamped to 0 and the value is scaled onto grid coordinates 0..7. rgb
            // 1.0 gives 7.0 and rgb 0.25 gives 1.75.
            float x = Math.max(0, rgb[i]) * (LUT_SIZE_RGB_TO_CMYK - 1);
            // Capping at six keeps b + 1 at most 7, the last valid index. For 0.25 the base is 1,
            // for 1.0 it is 6, and any larger or infinite value also yields 6.
            int b = Math.min(LUT_SIZE_RGB_TO_CMYK - 2, (int) x);
            // For 0.25 the fraction is 0.75, so the blend is three quarters of the way from index
            // 1 to index 2. For 1.0 it is exactly 1.0, which selects index 7 outright. Inputs
            // above 1.0 are capped to 1.0 and map to the top grid point.
            float a = Math.min(1.0f, x - b);
            baseRGB[i] = b;
            alphaRGB[i] = a;
        }
        // Components 0 to 3 of the innermost arrays are interpolated separately with identical
        // weights, so the four results are weighted averages of the same eight cells. Trace for
        // rgb {1, 1, 1}: every base is 6 and every fraction 1.0, so only cell [7][7][7]
        // contributes and all four components come out as 0. For {0, 0, 0}, every base and
        // fraction is 0, so only cell [0][0][0] contributes, giving 0.735, 0.684, 0.63 and 0.949.
        return new float[]{
                trilinear(LUT_RGB_TO_CMYK, baseRGB, alphaRGB, 0),
                trilinear(LUT_RGB_TO_CMYK, baseRGB, alphaRGB, 1),
                trilinear(LUT_RGB_TO_CMYK, baseRGB, alphaRGB, 2),
                trilinear(LUT_RGB_TO_CMYK, baseRGB, alphaRGB, 3)
        };
    }

    /**
     * Converts CMYK to RGB through the lookup tables, then lets the platform sRGB space turn those
     * values into CIEXYZ. The result is only as accurate as toRGB, and any error from the table
     * interpolation carries straight into the XYZ values.
     */
    @Override
    public float[] toCIEXYZ(float[] cmyk) {
        // toRGB allocates a fresh three-element array, which is then passed to the sRGB space and
        // is not referenced again here.
        return RGB.toCIEXYZ(toRGB(cmyk));
    }

    /**
     * Reverse path: the platform sRGB space converts CIEXYZ to RGB, and fromRGB maps that result
     * onto the CMYK table. If the sRGB step yields a component outside 0..1, fromRGB's index
     * mapping clamps it to the nearest table edge rather than extrapolating.
     */
    @Override
    public float[] fromCIEXYZ(float[] ciexyz) {
        // Only the first three values of the sRGB result are read by fromRGB, and the returned
        // array comes from fromRGB, four elements long.
        return fromRGB(RGB.fromCIEXYZ(ciexyz));
    }

    /**
     * Samples a component in a four dimensional lookup table using trilinear interpolation.
     *
     * @param table     the color lookup table to be used
     * @param base      base x, y, and z offsets of the point to be looked up
     * @param alpha     alpha blending factors for xyz
     * @param component the component selector
     * @return the trilinearly interpolated component value at the given point
     */
    private static float trilinear(final float[][][][] table, int[] base, float[] alpha, int component) {
        // Corner indices along the first table dimension, which pair with alpha[0]. base[0] must
        // be at most that dimension's length minus two so that x1 stays in range; both callers
        // ensure this by capping at size minus two. This method does no bounds clamping of its
        // own.
        final int x0 = base[0], x1 = base[0] + 1;
        // Corner indices along the second dimension, which pair with alpha[1]: magenta in toRGB,
        // green in fromRGB.
        final int y0 = base[1], y1 = base[1] + 1;
        // Corner indices along the third dimension, which pair with alpha[2]: yellow in toRGB,
        // blue in fromRGB.
        final int z0 = base[2], z1 = base[2] + 1;

        // First stage: four blends along the first axis, one for each combination of second-axis
        // and third-axis corner. The two-digit suffix names those corners, so c01 is (y0, z1) and
        // c10 is (y1, z0). Example from toRGB with base {3, 0, 0}, alpha {0.5, 0, 0} and component
        // 0: c00 = mix(0.66, 0.517, 0.5) = 0.66 + 0.5 × (0.517 − 0.66) = 0.5885.
        final float c00 = mix(table[x0][y0][z0][component], table[x1][y0][z0][component], alpha[0]);
        // Blends the (y0, z1) edge along the first axis. It is paired with c00 later only through
        // the third-axis blend, after the second axis has been collapsed.
        final float c01 = mix(table[x0][y0][z1][component], table[x1][y0][z1][component], alpha[0]);
        final float c10 = mix(table[x0][y1][z0][component], table[x1][y1][z0][component], alpha[0]);
        final float c11 = mix(table[x0][y1][z1][component], table[x1][y1][z1][component], alpha[0]);

        // Second stage collapses the second axis: cm0 keeps the z0 plane and cm1 the z1 plane. In
        // the example alpha[1] is 0, so cm0 equals c00 exactly, 0.5885, and the y1 cells read into
        // c10 and c11 contribute nothing.
        final float cm0 = mix(c00, c10, alpha[1]);
        final float cm1 = mix(c01, c11, alpha[1]);

        // Final blend along the third axis. Seven mix calls combine eight cells, and 32 reads of
        // the table are made whatever the weights. Because every weight lies in 0..1, the result
        // stays between the smallest and largest of those eight cell values, up to float rounding.
        // In the example alpha[2] is 0, so the method returns 0.5885.
        return mix(cm0, cm1, alpha[2]);
    }

    /**
     * Linear interpolation from a toward b. Alpha 0 returns a exactly, alpha 1 returns b up to
     * float rounding, and alpha 0.5 returns the midpoint. Outside 0..1 it would extrapolate past a
     * or b. toRGB and fromRGB never produce a negative fraction and cap it at 1, so the
     * interpolation always stays within 0..1.
     */
    private static float mix(float a, float b, float alpha) {
        // For a = 0.626, b = 0.566 and alpha = 0.5, this computes 0.626 + 0.5 × (−0.06) = 0.596.
        // When alpha is 0, the product is 0 and a comes back unchanged.
        return a + alpha * (b - a);
    }
}
