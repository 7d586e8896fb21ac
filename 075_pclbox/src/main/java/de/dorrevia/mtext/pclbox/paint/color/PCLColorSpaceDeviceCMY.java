/*
 * Provides a three-component CMY colour space for java.awt.color, so that CMY values can be
 * converted to sRGB and CIE XYZ and back. Each direction uses its own fixed 8×8×8 grid of RGB or
 * CMY triples and blends the eight grid points around the input by trilinear interpolation;
 * neither table is computed from the other. toRGB and fromRGB scale each component onto the grid
 * and pick a cell and a fraction per axis. They then call trilinear once per output component, and
 * trilinear chains seven mix calls. The CIE XYZ methods go through the platform sRGB space, and
 * the only state is static, read-only data shared by every instance, including INSTANCE.
 */
package de.dorrevia.mtext.pclbox.paint.color;

import java.awt.color.ColorSpace;

// CHECKME is it right to derive from class ColorSpace?
public final class PCLColorSpaceDeviceCMY extends ColorSpace {

    /**
     * Fixed stream version for the serialized form inherited from the Serializable ColorSpace.
     * Every field this class declares is static, so none of them is written to the stream; only
     * the state held by ColorSpace itself is.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Shared instance for callers that need this space. Every instance behaves the same, because
     * the conversion methods read only static tables and the constructor stores nothing of its
     * own. Static initializers run in textual order, so this field is built before RGB and both
     * lookup tables are assigned. The constructor must therefore not read any of them, or it would
     * see null while INSTANCE is being created.
     */
    public static final ColorSpace INSTANCE = new PCLColorSpaceDeviceCMY();

    /**
     * Platform sRGB space used only as the bridge to and from CIE XYZ in toCIEXYZ and fromCIEXYZ.
     * The triples produced by LUT_CMY_TO_RGB are handed to it directly, and the triples it returns
     * index LUT_RGB_TO_CMY directly. Both tables are therefore read as sRGB components in the 0..1
     * range, with no further conversion step in between.
     */
    private static final ColorSpace RGB = ColorSpace.getInstance(CS_sRGB);

    /**
     * Number of grid points per axis in LUT_CMY_TO_RGB, and it must equal the length of each of
     * that table's three index levels. toRGB multiplies an input by this minus one to find the
     * grid position, and caps the cell index at this minus two so that the upper neighbour still
     * lies inside the array. With 8 points, neighbouring grid points are 1/7 of the component
     * range apart.
     */
    private static final int LUT_SIZE_CMY_TO_RGB = 8;

    /**
     * Number of grid points per axis in LUT_RGB_TO_CMY, used by fromRGB exactly as the other size
     * constant is used by toRGB. It must match that table's dimensions, here 8 per axis. A smaller
     * value would leave the outer grid points unused, and a larger one would make trilinear index
     * past the end of an array.
     */
    private static final int LUT_SIZE_RGB_TO_CMYK = 8;

    /**
     * Forward table indexed as [cyan][magenta][yellow][channel], with 8 entries per level for
     * component values 0, 1/7, …, 1, each leaf holding red, green and blue in 0..1. The [0][0][0]
     * corner is (1, 1, 1), and the [7][7][7] corner is (0.151, 0.149, 0.146), so full CMY maps to
     * a dark grey rather than to exact black. The entries are literal data, and rows are not
     * strictly monotonic: at cyan 0, magenta 1, red rises from 0.998 to 1.000 between yellow 0 and
     * yellow 1, and interpolated output follows such bumps.
     */
    private static final float[][][][] LUT_CMY_TO_RGB = new float[][][][] {
            { // cyan 0
                { // magenta 0
                    { 1.000f, 1.000f, 1.000f }, // yellow 0 white
                    { 1.000f, 0.988f, 0.908f }, // yellow 1
                    { 1.000f, 0.974f, 0.808f }, // yellow 2
                    { 1.000f, 0.957f, 0.682f }, // yellow 3
                    { 1.000f, 0.939f, 0.579f }, // yellow 4
                    { 0.995f, 0.916f, 0.437f }, // yellow 5
                    { 0.988f, 0.896f, 0.266f }, // yellow 6
                    { 0.983f, 0.881f, 0.087f } }, // yellow 7
                { // magenta 1
                    { 0.998f, 0.907f, 0.955f }, // yellow 0 rose
                    { 1.000f, 0.907f, 0.858f }, // yellow 1
                    { 1.000f, 0.899f, 0.765f }, // yellow 2
                    { 1.000f, 0.884f, 0.658f }, // yellow 3
                    { 1.000f, 0.872f, 0.549f }, // yellow 4
                    { 1.000f, 0.855f, 0.404f }, // yellow 5
                    { 1.000f, 0.839f, 0.241f }, // yellow 6
                    { 0.991f, 0.819f, 0.000f } }, // yellow 7
                { // magenta 2
                    { 0.985f, 0.804f, 0.895f }, // yellow 0
                    { 1.000f, 0.819f, 0.823f }, // yellow 1
                    { 1.000f, 0.801f, 0.713f }, // yellow 2
                    { 1.000f, 0.795f, 0.616f }, // yellow 3
                    { 1.000f, 0.788f, 0.512f }, // yellow 4
                    { 1.000f, 0.774f, 0.384f }, // yellow 5
                    { 0.998f, 0.754f, 0.236f }, // yellow 6
                    { 0.986f, 0.738f, 0.000f } }, // yellow 7
                { // magenta 3
                    { 0.961f, 0.685f, 0.821f }, // yellow 0
                    { 1.000f, 0.716f, 0.774f }, // yellow 1
                    { 1.000f, 0.711f, 0.686f }, // yellow 2
                    { 1.000f, 0.682f, 0.561f }, // yellow 3
                    { 1.000f, 0.682f, 0.466f }, // yellow 4
                    { 1.000f, 0.675f, 0.359f }, // yellow 5
                    { 0.986f, 0.654f, 0.223f }, // yellow 6
                    { 0.968f, 0.629f, 0.000f } }, // yellow 7
                { // magenta 4
                    { 0.937f, 0.558f, 0.744f }, // yellow 0 red
                    { 1.000f, 0.597f, 0.715f }, // yellow 1
                    { 1.000f, 0.593f, 0.631f }, // yellow 2
                    { 1.000f, 0.596f, 0.549f }, // yellow 3
                    { 0.996f, 0.566f, 0.422f }, // yellow 4
                    { 0.989f, 0.556f, 0.314f }, // yellow 5
                    { 0.972f, 0.539f, 0.190f }, // yellow 6
                    { 0.950f, 0.521f, 0.000f } }, // yellow 7
                { // magenta 5
                    { 0.919f, 0.421f, 0.669f }, // yellow 0
                    { 0.982f, 0.457f, 0.642f }, // yellow 1
                    { 0.994f, 0.452f, 0.563f }, // yellow 2
                    { 0.989f, 0.455f, 0.487f }, // yellow 3
                    { 0.982f, 0.463f, 0.413f }, // yellow 4
                    { 0.970f, 0.429f, 0.283f }, // yellow 5
                    { 0.953f, 0.413f, 0.172f }, // yellow 6
                    { 0.933f, 0.395f, 0.002f } }, // yellow 7
                { // magenta 6
                    { 0.900f, 0.269f, 0.594f }, // yellow 0 rubine
                    { 0.941f, 0.288f, 0.555f }, // yellow 1
                    { 0.949f, 0.279f, 0.481f }, // yellow 2
                    { 0.948f, 0.283f, 0.413f }, // yellow 3
                    { 0.941f, 0.293f, 0.346f }, // yellow 4
                    { 0.932f, 0.305f, 0.276f }, // yellow 5
                    { 0.919f, 0.282f, 0.170f }, // yellow 6
                    { 0.902f, 0.256f, 0.041f } }, // yellow 7
                { // magenta 7
                    { 0.880f, 0.036f, 0.523f }, // yellow 0
                    { 0.890f, 0.000f, 0.465f }, // yellow 1
                    { 0.898f, 0.000f, 0.401f }, // yellow 2
                    { 0.899f, 0.000f, 0.344f }, // yellow 3
                    { 0.893f, 0.065f, 0.286f }, // yellow 4
                    { 0.884f, 0.104f, 0.222f }, // yellow 5
                    { 0.873f, 0.137f, 0.159f }, // yellow 6
                    { 0.864f, 0.165f, 0.108f } } }, // yellow 7
            { // cyan 1
                { // magenta 0
                    { 0.900f, 0.955f, 0.988f }, // yellow 0
                    { 0.909f, 0.986f, 0.915f }, // yellow 1
                    { 0.938f, 0.980f, 0.812f }, // yellow 2
                    { 0.950f, 0.967f, 0.704f }, // yellow 3
                    { 0.953f, 0.952f, 0.569f }, // yellow 4
                    { 0.946f, 0.928f, 0.414f }, // yellow 5
                    { 0.930f, 0.897f, 0.243f }, // yellow 6
                    { 0.924f, 0.885f, 0.000f } }, // yellow 7
                { // magenta 1
                    { 0.897f, 0.880f, 0.975f }, // yellow 0
                    { 0.878f, 0.849f, 0.841f }, // yellow 1
                    { 0.882f, 0.839f, 0.744f }, // yellow 2
                    { 0.886f, 0.828f, 0.641f }, // yellow 3
                    { 0.886f, 0.814f, 0.526f }, // yellow 4
                    { 0.886f, 0.799f, 0.397f }, // yellow 5
                    { 0.885f, 0.787f, 0.254f }, // yellow 6
                    { 0.881f, 0.776f, 0.001f } }, // yellow 7
                { // magenta 2
                    { 0.926f, 0.782f, 0.948f }, // yellow 0
                    { 0.873f, 0.758f, 0.792f }, // yellow 1
                    { 0.877f, 0.750f, 0.700f }, // yellow 2
                    { 0.880f, 0.741f, 0.601f }, // yellow 3
                    { 0.883f, 0.731f, 0.496f }, // yellow 4
                    { 0.884f, 0.720f, 0.377f }, // yellow 5
                    { 0.879f, 0.705f, 0.242f }, // yellow 6
                    { 0.876f, 0.697f, 0.008f } }, // yellow 7
                { // magenta 3
                    { 0.912f, 0.666f, 0.874f }, // yellow 0
                    { 0.845f, 0.647f, 0.722f }, // yellow 1
                    { 0.890f, 0.658f, 0.661f }, // yellow 2
                    { 0.871f, 0.640f, 0.558f }, // yellow 3
                    { 0.873f, 0.633f, 0.463f }, // yellow 4
                    { 0.868f, 0.621f, 0.357f }, // yellow 5
                    { 0.861f, 0.606f, 0.239f }, // yellow 6
                    { 0.867f, 0.601f, 0.056f } }, // yellow 7
                { // magenta 4
                    { 0.879f, 0.539f, 0.784f }, // yellow 0
                    { 0.826f, 0.531f, 0.651f }, // yellow 1
                    { 0.889f, 0.553f, 0.613f }, // yellow 2
                    { 0.890f, 0.548f, 0.528f }, // yellow 3
                    { 0.865f, 0.529f, 0.427f }, // yellow 4
                    { 0.851f, 0.514f, 0.327f }, // yellow 5
                    { 0.840f, 0.500f, 0.226f }, // yellow 6
                    { 0.853f, 0.496f, 0.076f } }, // yellow 7
                { // magenta 5
                    { 0.845f, 0.405f, 0.697f }, // yellow 0
                    { 0.815f, 0.407f, 0.588f }, // yellow 1
                    { 0.870f, 0.428f, 0.552f }, // yellow 2
                    { 0.868f, 0.424f, 0.474f }, // yellow 3
                    { 0.870f, 0.425f, 0.399f }, // yellow 4
                    { 0.845f, 0.410f, 0.303f }, // yellow 5
                    { 0.823f, 0.389f, 0.206f }, // yellow 6
                    { 0.838f, 0.378f, 0.067f } }, // yellow 7
                { // magenta 6
                    { 0.823f, 0.255f, 0.623f }, // yellow 0
                    { 0.811f, 0.272f, 0.533f }, // yellow 1
                    { 0.833f, 0.283f, 0.479f }, // yellow 2
                    { 0.833f, 0.284f, 0.411f }, // yellow 3
                    { 0.832f, 0.285f, 0.345f }, // yellow 4
                    { 0.830f, 0.288f, 0.277f }, // yellow 5
                    { 0.819f, 0.286f, 0.203f }, // yellow 6
                    { 0.824f, 0.259f, 0.079f } }, // yellow 7
                { // magenta 7
                    { 0.816f, 0.035f, 0.566f }, // yellow 0
                    { 0.816f, 0.061f, 0.491f }, // yellow 1
                    { 0.817f, 0.068f, 0.421f }, // yellow 2
                    { 0.822f, 0.059f, 0.354f }, // yellow 3
                    { 0.820f, 0.078f, 0.293f }, // yellow 4
                    { 0.812f, 0.111f, 0.230f }, // yellow 5
                    { 0.805f, 0.140f, 0.170f }, // yellow 6
                    { 0.797f, 0.165f, 0.116f } } }, // yellow 7
            { // cyan 2
                { // magenta 0
                    { 0.788f, 0.906f, 0.968f }, // yellow 0
                    { 0.815f, 0.959f, 0.948f }, // yellow 1
                    { 0.809f, 0.967f, 0.820f }, // yellow 2
                    { 0.846f, 0.958f, 0.700f }, // yellow 3
                    { 0.866f, 0.946f, 0.588f }, // yellow 4
                    { 0.867f, 0.928f, 0.436f }, // yellow 5
                    { 0.850f, 0.894f, 0.269f }, // yellow 6
                    { 0.834f, 0.868f, 0.000f } }, // yellow 7
                { // magenta 1
                    { 0.776f, 0.837f, 0.947f }, // yellow 0
                    { 0.758f, 0.803f, 0.830f }, // yellow 1
                    { 0.765f, 0.800f, 0.736f }, // yellow 2
                    { 0.778f, 0.794f, 0.638f }, // yellow 3
                    { 0.786f, 0.785f, 0.530f }, // yellow 4
                    { 0.788f, 0.771f, 0.404f }, // yellow 5
                    { 0.785f, 0.757f, 0.266f }, // yellow 6
                    { 0.791f, 0.755f, 0.073f } }, // yellow 7
                { // magenta 2
                    { 0.790f, 0.753f, 0.931f }, // yellow 0
                    { 0.764f, 0.723f, 0.790f }, // yellow 1
                    { 0.755f, 0.703f, 0.685f }, // yellow 2
                    { 0.756f, 0.691f, 0.587f }, // yellow 3
                    { 0.757f, 0.680f, 0.484f }, // yellow 4
                    { 0.757f, 0.668f, 0.375f }, // yellow 5
                    { 0.756f, 0.658f, 0.257f }, // yellow 6
                    { 0.756f, 0.651f, 0.114f } }, // yellow 7
                { // magenta 3
                    { 0.825f, 0.641f, 0.906f }, // yellow 0
                    { 0.760f, 0.624f, 0.732f }, // yellow 1
                    { 0.755f, 0.606f, 0.636f }, // yellow 2
                    { 0.754f, 0.599f, 0.546f }, // yellow 3
                    { 0.750f, 0.586f, 0.451f }, // yellow 4
                    { 0.745f, 0.573f, 0.348f }, // yellow 5
                    { 0.750f, 0.568f, 0.243f }, // yellow 6
                    { 0.754f, 0.565f, 0.120f } }, // yellow 7
                { // magenta 4
                    { 0.816f, 0.526f, 0.841f }, // yellow 0
                    { 0.752f, 0.515f, 0.670f }, // yellow 1
                    { 0.732f, 0.499f, 0.574f }, // yellow 2
                    { 0.753f, 0.498f, 0.503f }, // yellow 3
                    { 0.745f, 0.491f, 0.417f }, // yellow 4
                    { 0.733f, 0.475f, 0.321f }, // yellow 5
                    { 0.735f, 0.470f, 0.231f }, // yellow 6
                    { 0.743f, 0.470f, 0.133f } }, // yellow 7
                { // magenta 5
                    { 0.779f, 0.394f, 0.744f }, // yellow 0
                    { 0.737f, 0.397f, 0.605f }, // yellow 1
                    { 0.723f, 0.386f, 0.518f }, // yellow 2
                    { 0.743f, 0.390f, 0.455f }, // yellow 3
                    { 0.740f, 0.387f, 0.381f }, // yellow 4
                    { 0.730f, 0.380f, 0.300f }, // yellow 5
                    { 0.718f, 0.365f, 0.213f }, // yellow 6
                    { 0.730f, 0.363f, 0.123f } }, // yellow 7
                { // magenta 6
                    { 0.756f, 0.259f, 0.662f }, // yellow 0
                    { 0.728f, 0.269f, 0.549f }, // yellow 1
                    { 0.722f, 0.268f, 0.470f }, // yellow 2
                    { 0.730f, 0.270f, 0.405f }, // yellow 3
                    { 0.728f, 0.270f, 0.342f }, // yellow 4
                    { 0.727f, 0.271f, 0.277f }, // yellow 5
                    { 0.725f, 0.275f, 0.213f }, // yellow 6
                    { 0.723f, 0.259f, 0.126f } }, // yellow 7
                { // magenta 7
                    { 0.743f, 0.088f, 0.607f }, // yellow 0
                    { 0.744f, 0.086f, 0.529f }, // yellow 1
                    { 0.727f, 0.119f, 0.437f }, // yellow 2
                    { 0.726f, 0.126f, 0.365f }, // yellow 3
                    { 0.728f, 0.125f, 0.305f }, // yellow 4
                    { 0.722f, 0.139f, 0.244f }, // yellow 5
                    { 0.716f, 0.153f, 0.186f }, // yellow 6
                    { 0.712f, 0.167f, 0.135f } } }, // yellow 7
            { // cyan 3
                { // magenta 0
                    { 0.660f, 0.853f, 0.941f }, // yellow 0
                    { 0.690f, 0.908f, 0.931f }, // yellow 1
                    { 0.700f, 0.932f, 0.864f }, // yellow 2
                    { 0.688f, 0.941f, 0.714f }, // yellow 3
                    { 0.722f, 0.924f, 0.569f }, // yellow 4
                    { 0.734f, 0.894f, 0.429f }, // yellow 5
                    { 0.730f, 0.868f, 0.271f }, // yellow 6
                    { 0.710f, 0.838f, 0.000f } }, // yellow 7
                { // magenta 1
                    { 0.649f, 0.787f, 0.916f }, // yellow 0
                    { 0.633f, 0.761f, 0.817f }, // yellow 1
                    { 0.639f, 0.779f, 0.754f }, // yellow 2
                    { 0.647f, 0.757f, 0.636f }, // yellow 3
                    { 0.661f, 0.746f, 0.531f }, // yellow 4
                    { 0.671f, 0.738f, 0.422f }, // yellow 5
                    { 0.673f, 0.726f, 0.302f }, // yellow 6
                    { 0.685f, 0.737f, 0.116f } }, // yellow 7
                { // magenta 2
                    { 0.647f, 0.710f, 0.894f }, // yellow 0
                    { 0.631f, 0.680f, 0.776f }, // yellow 1
                    { 0.623f, 0.657f, 0.673f }, // yellow 2
                    { 0.630f, 0.651f, 0.582f }, // yellow 3
                    { 0.635f, 0.642f, 0.484f }, // yellow 4
                    { 0.639f, 0.631f, 0.378f }, // yellow 5
                    { 0.647f, 0.628f, 0.272f }, // yellow 6
                    { 0.655f, 0.630f, 0.153f } }, // yellow 7
                { // magenta 3
                    { 0.676f, 0.619f, 0.872f }, // yellow 0
                    { 0.651f, 0.597f, 0.735f }, // yellow 1
                    { 0.633f, 0.572f, 0.630f }, // yellow 2
                    { 0.625f, 0.556f, 0.534f }, // yellow 3
                    { 0.625f, 0.546f, 0.445f }, // yellow 4
                    { 0.625f, 0.536f, 0.346f }, // yellow 5
                    { 0.629f, 0.531f, 0.251f }, // yellow 6
                    { 0.633f, 0.528f, 0.147f } }, // yellow 7
                { // magenta 4
                    { 0.705f, 0.488f, 0.835f }, // yellow 0
                    { 0.659f, 0.495f, 0.684f }, // yellow 1
                    { 0.627f, 0.476f, 0.574f }, // yellow 2
                    { 0.623f, 0.460f, 0.487f }, // yellow 3
                    { 0.624f, 0.455f, 0.410f }, // yellow 4
                    { 0.620f, 0.445f, 0.322f }, // yellow 5
                    { 0.624f, 0.440f, 0.238f }, // yellow 6
                    { 0.631f, 0.441f, 0.155f } }, // yellow 7
                { // magenta 5
                    { 0.701f, 0.371f, 0.779f }, // yellow 0
                    { 0.662f, 0.388f, 0.636f }, // yellow 1
                    { 0.623f, 0.374f, 0.521f }, // yellow 2
                    { 0.619f, 0.360f, 0.442f }, // yellow 3
                    { 0.618f, 0.355f, 0.369f }, // yellow 4
                    { 0.620f, 0.355f, 0.299f }, // yellow 5
                    { 0.612f, 0.344f, 0.221f }, // yellow 6
                    { 0.618f, 0.343f, 0.150f } }, // yellow 7
                { // magenta 6
                    { 0.674f, 0.252f, 0.711f }, // yellow 0
                    { 0.653f, 0.270f, 0.582f }, // yellow 1
                    { 0.624f, 0.266f, 0.479f }, // yellow 2
                    { 0.623f, 0.261f, 0.406f }, // yellow 3
                    { 0.625f, 0.259f, 0.341f }, // yellow 4
                    { 0.622f, 0.257f, 0.277f }, // yellow 5
                    { 0.623f, 0.263f, 0.220f }, // yellow 6
                    { 0.614f, 0.252f, 0.150f } }, // yellow 7
                { // magenta 7
                    { 0.660f, 0.119f, 0.648f }, // yellow 0
                    { 0.661f, 0.122f, 0.563f }, // yellow 1
                    { 0.644f, 0.137f, 0.464f }, // yellow 2
                    { 0.630f, 0.148f, 0.378f }, // yellow 3
                    { 0.628f, 0.148f, 0.312f }, // yellow 4
                    { 0.625f, 0.153f, 0.254f }, // yellow 5
                    { 0.621f, 0.159f, 0.198f }, // yellow 6
                    { 0.618f, 0.170f, 0.151f } } }, // yellow 7
            { // cyan 4
                { // magenta 0
                    { 0.517f, 0.797f, 0.912f }, // yellow 0
                    { 0.537f, 0.848f, 0.898f }, // yellow 1
                    { 0.548f, 0.876f, 0.850f }, // yellow 2
                    { 0.567f, 0.888f, 0.767f }, // yellow 3
                    { 0.537f, 0.881f, 0.596f }, // yellow 4
                    { 0.552f, 0.856f, 0.418f }, // yellow 5
                    { 0.555f, 0.820f, 0.256f }, // yellow 6
                    { 0.549f, 0.795f, 0.026f } }, // yellow 7
                { // magenta 1
                    { 0.506f, 0.732f, 0.880f }, // yellow 0
                    { 0.495f, 0.722f, 0.805f }, // yellow 1
                    { 0.508f, 0.744f, 0.755f }, // yellow 2
                    { 0.510f, 0.742f, 0.662f }, // yellow 3
                    { 0.515f, 0.717f, 0.539f }, // yellow 4
                    { 0.523f, 0.698f, 0.417f }, // yellow 5
                    { 0.530f, 0.684f, 0.300f }, // yellow 6
                    { 0.545f, 0.705f, 0.115f } }, // yellow 7
                { // magenta 2
                    { 0.512f, 0.667f, 0.854f }, // yellow 0
                    { 0.491f, 0.636f, 0.754f }, // yellow 1
                    { 0.491f, 0.624f, 0.668f }, // yellow 2
                    { 0.495f, 0.623f, 0.588f }, // yellow 3
                    { 0.501f, 0.605f, 0.488f }, // yellow 4
                    { 0.508f, 0.595f, 0.388f }, // yellow 5
                    { 0.522f, 0.596f, 0.293f }, // yellow 6
                    { 0.538f, 0.610f, 0.185f } }, // yellow 7
                { // magenta 3
                    { 0.517f, 0.576f, 0.825f }, // yellow 0
                    { 0.507f, 0.555f, 0.707f }, // yellow 1
                    { 0.495f, 0.533f, 0.615f }, // yellow 2
                    { 0.490f, 0.516f, 0.523f }, // yellow 3
                    { 0.495f, 0.510f, 0.443f }, // yellow 4
                    { 0.500f, 0.503f, 0.352f }, // yellow 5
                    { 0.510f, 0.505f, 0.268f }, // yellow 6
                    { 0.521f, 0.508f, 0.184f } }, // yellow 7
                { // magenta 4
                    { 0.560f, 0.483f, 0.798f }, // yellow 0
                    { 0.537f, 0.473f, 0.676f }, // yellow 1
                    { 0.520f, 0.455f, 0.577f }, // yellow 2
                    { 0.502f, 0.431f, 0.481f }, // yellow 3
                    { 0.496f, 0.421f, 0.400f }, // yellow 4
                    { 0.498f, 0.415f, 0.322f }, // yellow 5
                    { 0.501f, 0.410f, 0.241f }, // yellow 6
                    { 0.508f, 0.411f, 0.167f } }, // yellow 7
                { // magenta 5
                    { 0.585f, 0.342f, 0.758f }, // yellow 0
                    { 0.554f, 0.365f, 0.632f }, // yellow 1
                    { 0.528f, 0.364f, 0.532f }, // yellow 2
                    { 0.507f, 0.344f, 0.440f }, // yellow 3
                    { 0.500f, 0.332f, 0.363f }, // yellow 4
                    { 0.503f, 0.332f, 0.298f }, // yellow 5
                    { 0.501f, 0.325f, 0.226f }, // yellow 6
                    { 0.506f, 0.326f, 0.164f } }, // yellow 7
                { // magenta 6
                    { 0.579f, 0.216f, 0.711f }, // yellow 0
                    { 0.559f, 0.266f, 0.600f }, // yellow 1
                    { 0.539f, 0.267f, 0.502f }, // yellow 2
                    { 0.518f, 0.258f, 0.411f }, // yellow 3
                    { 0.512f, 0.250f, 0.340f }, // yellow 4
                    { 0.510f, 0.245f, 0.275f }, // yellow 5
                    { 0.511f, 0.248f, 0.219f }, // yellow 6
                    { 0.504f, 0.242f, 0.161f } }, // yellow 7
                { // magenta 7
                    { 0.564f, 0.093f, 0.671f }, // yellow 0
                    { 0.567f, 0.136f, 0.604f }, // yellow 1
                    { 0.560f, 0.159f, 0.498f }, // yellow 2
                    { 0.538f, 0.163f, 0.399f }, // yellow 3
                    { 0.524f, 0.169f, 0.322f }, // yellow 4
                    { 0.522f, 0.165f, 0.260f }, // yellow 5
                    { 0.517f, 0.165f, 0.205f }, // yellow 6
                    { 0.514f, 0.170f, 0.159f } } }, // yellow 7
            { // cyan 5
                { // magenta 0
                    { 0.346f, 0.737f, 0.880f }, // yellow 0
                    { 0.342f, 0.779f, 0.862f }, // yellow 1
                    { 0.359f, 0.803f, 0.815f }, // yellow 2
                    { 0.339f, 0.820f, 0.747f }, // yellow 3
                    { 0.388f, 0.824f, 0.657f }, // yellow 4
                    { 0.343f, 0.797f, 0.487f }, // yellow 5
                    { 0.311f, 0.769f, 0.264f }, // yellow 6
                    { 0.316f, 0.739f, 0.044f } }, // yellow 7
                { // magenta 1
                    { 0.336f, 0.680f, 0.850f }, // yellow 0
                    { 0.323f, 0.679f, 0.792f }, // yellow 1
                    { 0.335f, 0.697f, 0.739f }, // yellow 2
                    { 0.333f, 0.703f, 0.666f }, // yellow 3
                    { 0.354f, 0.700f, 0.573f }, // yellow 4
                    { 0.360f, 0.670f, 0.447f }, // yellow 5
                    { 0.349f, 0.651f, 0.305f }, // yellow 6
                    { 0.345f, 0.661f, 0.111f } }, // yellow 7
                { // magenta 2
                    { 0.349f, 0.618f, 0.817f }, // yellow 0
                    { 0.326f, 0.592f, 0.729f }, // yellow 1
                    { 0.340f, 0.594f, 0.664f }, // yellow 2
                    { 0.349f, 0.596f, 0.595f }, // yellow 3
                    { 0.351f, 0.586f, 0.505f }, // yellow 4
                    { 0.358f, 0.567f, 0.402f }, // yellow 5
                    { 0.363f, 0.563f, 0.297f }, // yellow 6
                    { 0.370f, 0.578f, 0.174f } }, // yellow 7
                { // magenta 3
                    { 0.370f, 0.544f, 0.778f }, // yellow 0
                    { 0.350f, 0.519f, 0.693f }, // yellow 1
                    { 0.342f, 0.495f, 0.598f }, // yellow 2
                    { 0.353f, 0.491f, 0.526f }, // yellow 3
                    { 0.356f, 0.487f, 0.450f }, // yellow 4
                    { 0.363f, 0.477f, 0.362f }, // yellow 5
                    { 0.373f, 0.475f, 0.280f }, // yellow 6
                    { 0.385f, 0.487f, 0.199f } }, // yellow 7
                { // magenta 4
                    { 0.385f, 0.448f, 0.748f }, // yellow 0
                    { 0.385f, 0.439f, 0.643f }, // yellow 1
                    { 0.372f, 0.419f, 0.558f }, // yellow 2
                    { 0.362f, 0.402f, 0.475f }, // yellow 3
                    { 0.360f, 0.391f, 0.396f }, // yellow 4
                    { 0.366f, 0.389f, 0.323f }, // yellow 5
                    { 0.374f, 0.390f, 0.254f }, // yellow 6
                    { 0.387f, 0.398f, 0.196f } }, // yellow 7
                { // magenta 5
                    { 0.439f, 0.355f, 0.719f }, // yellow 0
                    { 0.427f, 0.358f, 0.619f }, // yellow 1
                    { 0.408f, 0.346f, 0.525f }, // yellow 2
                    { 0.395f, 0.332f, 0.446f }, // yellow 3
                    { 0.380f, 0.316f, 0.364f }, // yellow 4
                    { 0.373f, 0.306f, 0.291f }, // yellow 5
                    { 0.376f, 0.304f, 0.229f }, // yellow 6
                    { 0.378f, 0.303f, 0.170f } }, // yellow 7
                { // magenta 6
                    { 0.466f, 0.209f, 0.684f }, // yellow 0
                    { 0.447f, 0.250f, 0.579f }, // yellow 1
                    { 0.426f, 0.256f, 0.493f }, // yellow 2
                    { 0.414f, 0.255f, 0.419f }, // yellow 3
                    { 0.397f, 0.245f, 0.341f }, // yellow 4
                    { 0.388f, 0.232f, 0.271f }, // yellow 5
                    { 0.388f, 0.232f, 0.216f }, // yellow 6
                    { 0.386f, 0.231f, 0.166f } }, // yellow 7
                { // magenta 7
                    { 0.459f, 0.018f, 0.653f }, // yellow 0
                    { 0.455f, 0.104f, 0.587f }, // yellow 1
                    { 0.451f, 0.160f, 0.508f }, // yellow 2
                    { 0.444f, 0.179f, 0.426f }, // yellow 3
                    { 0.424f, 0.179f, 0.337f }, // yellow 4
                    { 0.407f, 0.174f, 0.264f }, // yellow 5
                    { 0.401f, 0.168f, 0.208f }, // yellow 6
                    { 0.396f, 0.169f, 0.163f } } }, // yellow 7
            { // cyan 6
                { // magenta 0
                    { 0.000f, 0.684f, 0.852f }, // yellow 0
                    { 0.000f, 0.712f, 0.825f }, // yellow 1
                    { 0.000f, 0.730f, 0.774f }, // yellow 2
                    { 0.000f, 0.740f, 0.709f }, // yellow 3
                    { 0.000f, 0.743f, 0.624f }, // yellow 4
                    { 0.042f, 0.743f, 0.534f }, // yellow 5
                    { 0.000f, 0.721f, 0.403f }, // yellow 6
                    { 0.000f, 0.689f, 0.222f } }, // yellow 7
                { // magenta 1
                    { 0.000f, 0.631f, 0.824f }, // yellow 0
                    { 0.000f, 0.634f, 0.773f }, // yellow 1
                    { 0.000f, 0.648f, 0.719f }, // yellow 2
                    { 0.000f, 0.654f, 0.652f }, // yellow 3
                    { 0.000f, 0.652f, 0.568f }, // yellow 4
                    { 0.090f, 0.648f, 0.477f }, // yellow 5
                    { 0.128f, 0.631f, 0.372f }, // yellow 6
                    { 0.006f, 0.629f, 0.213f } }, // yellow 7
                { // magenta 2
                    { 0.110f, 0.577f, 0.790f }, // yellow 0
                    { 0.017f, 0.552f, 0.712f }, // yellow 1
                    { 0.101f, 0.563f, 0.659f }, // yellow 2
                    { 0.134f, 0.568f, 0.594f }, // yellow 3
                    { 0.119f, 0.562f, 0.515f }, // yellow 4
                    { 0.160f, 0.555f, 0.428f }, // yellow 5
                    { 0.186f, 0.549f, 0.341f }, // yellow 6
                    { 0.153f, 0.558f, 0.217f } }, // yellow 7
                { // magenta 3
                    { 0.173f, 0.512f, 0.755f }, // yellow 0
                    { 0.145f, 0.489f, 0.676f }, // yellow 1
                    { 0.160f, 0.467f, 0.588f }, // yellow 2
                    { 0.188f, 0.478f, 0.534f }, // yellow 3
                    { 0.194f, 0.476f, 0.467f }, // yellow 4
                    { 0.200f, 0.468f, 0.384f }, // yellow 5
                    { 0.223f, 0.466f, 0.309f }, // yellow 6
                    { 0.212f, 0.475f, 0.214f } }, // yellow 7
                { // magenta 4
                    { 0.227f, 0.432f, 0.708f }, // yellow 0
                    { 0.212f, 0.416f, 0.633f }, // yellow 1
                    { 0.204f, 0.398f, 0.553f }, // yellow 2
                    { 0.212f, 0.381f, 0.468f }, // yellow 3
                    { 0.228f, 0.384f, 0.410f }, // yellow 4
                    { 0.228f, 0.381f, 0.339f }, // yellow 5
                    { 0.244f, 0.380f, 0.274f }, // yellow 6
                    { 0.245f, 0.384f, 0.206f } }, // yellow 7
                { // magenta 5
                    { 0.266f, 0.335f, 0.677f }, // yellow 0
                    { 0.272f, 0.336f, 0.587f }, // yellow 1
                    { 0.262f, 0.323f, 0.507f }, // yellow 2
                    { 0.252f, 0.310f, 0.434f }, // yellow 3
                    { 0.243f, 0.296f, 0.360f }, // yellow 4
                    { 0.243f, 0.287f, 0.290f }, // yellow 5
                    { 0.250f, 0.289f, 0.235f }, // yellow 6
                    { 0.255f, 0.292f, 0.184f } }, // yellow 7
                { // magenta 6
                    { 0.333f, 0.246f, 0.649f }, // yellow 0
                    { 0.322f, 0.261f, 0.565f }, // yellow 1
                    { 0.306f, 0.255f, 0.482f }, // yellow 2
                    { 0.296f, 0.246f, 0.411f }, // yellow 3
                    { 0.284f, 0.238f, 0.341f }, // yellow 4
                    { 0.269f, 0.224f, 0.270f }, // yellow 5
                    { 0.259f, 0.212f, 0.207f }, // yellow 6
                    { 0.257f, 0.211f, 0.161f } }, // yellow 7
                { // magenta 7
                    { 0.355f, 0.114f, 0.623f }, // yellow 0
                    { 0.343f, 0.134f, 0.559f }, // yellow 1
                    { 0.332f, 0.159f, 0.482f }, // yellow 2
                    { 0.323f, 0.172f, 0.407f }, // yellow 3
                    { 0.313f, 0.180f, 0.338f }, // yellow 4
                    { 0.299f, 0.179f, 0.267f }, // yellow 5
                    { 0.276f, 0.165f, 0.201f }, // yellow 6
                    { 0.270f, 0.159f, 0.155f } } }, // yellow 7
            { // cyan 7
                { // magenta 0
                    { 0.000f, 0.638f, 0.829f }, // yellow 0
                    { 0.000f, 0.655f, 0.793f }, // yellow 1
                    { 0.000f, 0.665f, 0.736f }, // yellow 2
                    { 0.000f, 0.668f, 0.668f }, // yellow 3
                    { 0.000f, 0.664f, 0.587f }, // yellow 4
                    { 0.000f, 0.661f, 0.499f }, // yellow 5
                    { 0.000f, 0.658f, 0.418f }, // yellow 6
                    { 0.000f, 0.653f, 0.349f } }, // yellow 7
                { // magenta 1
                    { 0.000f, 0.594f, 0.806f }, // yellow 0
                    { 0.000f, 0.597f, 0.756f }, // yellow 1
                    { 0.000f, 0.609f, 0.703f }, // yellow 2
                    { 0.000f, 0.613f, 0.637f }, // yellow 3
                    { 0.000f, 0.610f, 0.559f }, // yellow 4
                    { 0.000f, 0.607f, 0.472f }, // yellow 5
                    { 0.000f, 0.605f, 0.390f }, // yellow 6
                    { 0.000f, 0.603f, 0.319f } }, // yellow 7
                { // magenta 2
                    { 0.000f, 0.545f, 0.774f }, // yellow 0
                    { 0.000f, 0.523f, 0.696f }, // yellow 1
                    { 0.000f, 0.540f, 0.655f }, // yellow 2
                    { 0.000f, 0.546f, 0.595f }, // yellow 3
                    { 0.000f, 0.544f, 0.523f }, // yellow 4
                    { 0.000f, 0.539f, 0.439f }, // yellow 5
                    { 0.000f, 0.536f, 0.361f }, // yellow 6
                    { 0.000f, 0.539f, 0.296f } }, // yellow 7
                { // magenta 3
                    { 0.000f, 0.487f, 0.737f }, // yellow 0
                    { 0.000f, 0.467f, 0.664f }, // yellow 1
                    { 0.000f, 0.453f, 0.586f }, // yellow 2
                    { 0.000f, 0.466f, 0.543f }, // yellow 3
                    { 0.000f, 0.471f, 0.482f }, // yellow 4
                    { 0.000f, 0.465f, 0.404f }, // yellow 5
                    { 0.000f, 0.459f, 0.327f }, // yellow 6
                    { 0.000f, 0.466f, 0.272f } }, // yellow 7
                { // magenta 4
                    { 0.000f, 0.418f, 0.696f }, // yellow 0
                    { 0.000f, 0.404f, 0.629f }, // yellow 1
                    { 0.000f, 0.386f, 0.545f }, // yellow 2
                    { 0.000f, 0.379f, 0.477f }, // yellow 3
                    { 0.000f, 0.388f, 0.430f }, // yellow 4
                    { 0.000f, 0.386f, 0.364f }, // yellow 5
                    { 0.000f, 0.381f, 0.293f }, // yellow 6
                    { 0.052f, 0.387f, 0.244f } }, // yellow 7
                { // magenta 5
                    { 0.059f, 0.331f, 0.645f }, // yellow 0
                    { 0.054f, 0.328f, 0.581f }, // yellow 1
                    { 0.047f, 0.315f, 0.511f }, // yellow 2
                    { 0.062f, 0.304f, 0.435f }, // yellow 3
                    { 0.085f, 0.290f, 0.361f }, // yellow 4
                    { 0.110f, 0.301f, 0.317f }, // yellow 5
                    { 0.105f, 0.299f, 0.258f }, // yellow 6
                    { 0.127f, 0.301f, 0.210f } }, // yellow 7
                { // magenta 6
                    { 0.156f, 0.235f, 0.614f }, // yellow 0
                    { 0.149f, 0.243f, 0.554f }, // yellow 1
                    { 0.154f, 0.244f, 0.477f }, // yellow 2
                    { 0.152f, 0.237f, 0.402f }, // yellow 3
                    { 0.136f, 0.224f, 0.335f }, // yellow 4
                    { 0.133f, 0.211f, 0.262f }, // yellow 5
                    { 0.142f, 0.210f, 0.212f }, // yellow 6
                    { 0.146f, 0.210f, 0.170f } }, // yellow 7
                { // magenta 7
                    { 0.228f, 0.163f, 0.591f }, // yellow 0
                    { 0.213f, 0.172f, 0.530f }, // yellow 1
                    { 0.202f, 0.178f, 0.457f }, // yellow 2
                    { 0.194f, 0.180f, 0.386f }, // yellow 3
                    { 0.188f, 0.177f, 0.320f }, // yellow 4
                    { 0.176f, 0.169f, 0.253f }, // yellow 5
                    { 0.161f, 0.158f, 0.192f }, // yellow 6
                    { 0.151f, 0.149f, 0.146f } } } }; // yellow 7

    /**
     * Reverse table indexed as [red][green][blue][channel], with 8 entries per level for component
     * values 0, 1/7, …, 1, each leaf holding cyan, magenta and yellow in 0..1. Its [0][0][0]
     * corner is (0.987, 0.984, 0.981) and its [7][7][7] corner is exactly (0, 0, 0). Because it is
     * kept separately from LUT_CMY_TO_RGB, a round trip need not return the start: full CMY goes
     * to (0.151, 0.149, 0.146) and comes back close to the [1][1][1] entry (0.905, 0.877, 0.872).
     * Editing one table leaves the other unchanged.
     */
    private static final float[][][][] LUT_RGB_TO_CMY = new float[][][][] {
            { // red 0
                { // green 0
                    { 0.987f, 0.984f, 0.981f }, // blue 0
                    { 0.982f, 0.963f, 0.797f }, // blue 1
                    { 0.974f, 0.983f, 0.602f }, // blue 2
                    { 0.963f, 0.988f, 0.363f }, // blue 3
                    { 0.987f, 0.957f, 0.052f }, // blue 4
                    { 0.971f, 0.880f, 0.010f }, // blue 5
                    { 0.961f, 0.837f, 0.007f }, // blue 6
                    { 0.960f, 0.807f, 0.005f } }, // blue 7
                { // green 1
                    { 0.966f, 0.881f, 0.998f }, // blue 0
                    { 0.980f, 0.867f, 0.903f }, // blue 1
                    { 0.982f, 0.876f, 0.650f }, // blue 2
                    { 0.981f, 0.892f, 0.307f }, // blue 3
                    { 0.989f, 0.917f, 0.053f }, // blue 4
                    { 0.972f, 0.880f, 0.008f }, // blue 5
                    { 0.956f, 0.855f, 0.007f }, // blue 6
                    { 0.953f, 0.825f, 0.005f } }, // blue 7
                { // green 2
                    { 0.924f, 0.714f, 1.000f }, // blue 0
                    { 0.957f, 0.713f, 0.968f }, // blue 1
                    { 0.952f, 0.714f, 0.793f }, // blue 2
                    { 0.951f, 0.712f, 0.521f }, // blue 3
                    { 0.977f, 0.740f, 0.134f }, // blue 4
                    { 0.962f, 0.762f, 0.012f }, // blue 5
                    { 0.960f, 0.774f, 0.006f }, // blue 6
                    { 0.930f, 0.781f, 0.008f } }, // blue 7
                { // green 3
                    { 0.888f, 0.521f, 1.000f }, // blue 0
                    { 0.912f, 0.528f, 0.981f }, // blue 1
                    { 0.925f, 0.493f, 0.869f }, // blue 2
                    { 0.914f, 0.516f, 0.666f }, // blue 3
                    { 0.904f, 0.503f, 0.363f }, // blue 4
                    { 0.931f, 0.562f, 0.026f }, // blue 5
                    { 0.900f, 0.618f, 0.010f }, // blue 6
                    { 0.879f, 0.640f, 0.010f } }, // blue 7
                { // green 4
                    { 0.844f, 0.279f, 1.000f }, // blue 0
                    { 0.864f, 0.275f, 0.988f }, // blue 1
                    { 0.890f, 0.240f, 0.932f }, // blue 2
                    { 0.881f, 0.257f, 0.742f }, // blue 3
                    { 0.871f, 0.282f, 0.525f }, // blue 4
                    { 0.854f, 0.265f, 0.221f }, // blue 5
                    { 0.815f, 0.378f, 0.022f }, // blue 6
                    { 0.778f, 0.435f, 0.021f } }, // blue 7
                { // green 5
                    { 0.795f, 0.033f, 0.991f }, // blue 0
                    { 0.803f, 0.018f, 0.974f }, // blue 1
                    { 0.824f, 0.012f, 0.914f }, // blue 2
                    { 0.856f, 0.031f, 0.820f }, // blue 3
                    { 0.834f, 0.067f, 0.621f }, // blue 4
                    { 0.830f, 0.068f, 0.394f }, // blue 5
                    { 0.801f, 0.037f, 0.090f }, // blue 6
                    { 0.690f, 0.203f, 0.020f } }, // blue 7
                { // green 6
                    { 0.748f, 0.006f, 0.882f }, // blue 0
                    { 0.746f, 0.007f, 0.861f }, // blue 1
                    { 0.748f, 0.011f, 0.801f }, // blue 2
                    { 0.753f, 0.011f, 0.735f }, // blue 3
                    { 0.761f, 0.016f, 0.652f }, // blue 4
                    { 0.727f, 0.015f, 0.495f }, // blue 5
                    { 0.701f, 0.017f, 0.313f }, // blue 6
                    { 0.647f, 0.021f, 0.116f } }, // blue 7
                { // green 7
                    { 0.681f, 0.007f, 0.833f }, // blue 0
                    { 0.678f, 0.007f, 0.806f }, // blue 1
                    { 0.677f, 0.007f, 0.735f }, // blue 2
                    { 0.663f, 0.008f, 0.667f }, // blue 3
                    { 0.643f, 0.009f, 0.599f }, // blue 4
                    { 0.631f, 0.012f, 0.503f }, // blue 5
                    { 0.582f, 0.011f, 0.379f }, // blue 6
                    { 0.550f, 0.012f, 0.277f } } }, // blue 7
            { // red 1
                { // green 0
                    { 0.927f, 0.995f, 0.958f }, // blue 0
                    { 0.943f, 0.998f, 0.844f }, // blue 1
                    { 0.934f, 0.998f, 0.634f }, // blue 2
                    { 0.936f, 0.997f, 0.376f }, // blue 3
                    { 0.968f, 0.982f, 0.053f }, // blue 4
                    { 0.967f, 0.896f, 0.007f }, // blue 5
                    { 0.959f, 0.853f, 0.006f }, // blue 6
                    { 0.958f, 0.818f, 0.005f } }, // blue 7
                { // green 1
                    { 0.918f, 0.903f, 1.000f }, // blue 0
                    { 0.905f, 0.877f, 0.872f }, // blue 1
                    { 0.927f, 0.893f, 0.619f }, // blue 2
                    { 0.954f, 0.920f, 0.300f }, // blue 3
                    { 0.985f, 0.947f, 0.033f }, // blue 4
                    { 0.967f, 0.902f, 0.006f }, // blue 5
                    { 0.953f, 0.865f, 0.006f }, // blue 6
                    { 0.949f, 0.839f, 0.005f } }, // blue 7
                { // green 2
                    { 0.885f, 0.729f, 0.998f }, // blue 0
                    { 0.904f, 0.728f, 0.946f }, // blue 1
                    { 0.902f, 0.721f, 0.772f }, // blue 2
                    { 0.902f, 0.716f, 0.488f }, // blue 3
                    { 0.936f, 0.744f, 0.107f }, // blue 4
                    { 0.938f, 0.764f, 0.010f }, // blue 5
                    { 0.952f, 0.781f, 0.006f }, // blue 6
                    { 0.923f, 0.785f, 0.008f } }, // blue 7
                { // green 3
                    { 0.859f, 0.534f, 0.999f }, // blue 0
                    { 0.874f, 0.529f, 0.965f }, // blue 1
                    { 0.889f, 0.506f, 0.859f }, // blue 2
                    { 0.876f, 0.525f, 0.651f }, // blue 3
                    { 0.864f, 0.518f, 0.351f }, // blue 4
                    { 0.896f, 0.569f, 0.021f }, // blue 5
                    { 0.878f, 0.620f, 0.011f }, // blue 6
                    { 0.859f, 0.638f, 0.011f } }, // blue 7
                { // green 4
                    { 0.822f, 0.292f, 0.999f }, // blue 0
                    { 0.834f, 0.281f, 0.974f }, // blue 1
                    { 0.855f, 0.253f, 0.910f }, // blue 2
                    { 0.853f, 0.267f, 0.734f }, // blue 3
                    { 0.842f, 0.295f, 0.517f }, // blue 4
                    { 0.823f, 0.279f, 0.209f }, // blue 5
                    { 0.793f, 0.386f, 0.021f }, // blue 6
                    { 0.759f, 0.441f, 0.019f } }, // blue 7
                { // green 5
                    { 0.778f, 0.033f, 0.992f }, // blue 0
                    { 0.782f, 0.018f, 0.966f }, // blue 1
                    { 0.799f, 0.020f, 0.899f }, // blue 2
                    { 0.831f, 0.044f, 0.809f }, // blue 3
                    { 0.813f, 0.082f, 0.617f }, // blue 4
                    { 0.807f, 0.083f, 0.391f }, // blue 5
                    { 0.780f, 0.041f, 0.080f }, // blue 6
                    { 0.673f, 0.212f, 0.020f } }, // blue 7
                { // green 6
                    { 0.736f, 0.006f, 0.878f }, // blue 0
                    { 0.733f, 0.007f, 0.857f }, // blue 1
                    { 0.734f, 0.010f, 0.795f }, // blue 2
                    { 0.738f, 0.011f, 0.727f }, // blue 3
                    { 0.750f, 0.014f, 0.651f }, // blue 4
                    { 0.718f, 0.015f, 0.493f }, // blue 5
                    { 0.691f, 0.017f, 0.308f }, // blue 6
                    { 0.637f, 0.021f, 0.109f } }, // blue 7
                { // green 7
                    { 0.670f, 0.007f, 0.831f }, // blue 0
                    { 0.669f, 0.007f, 0.803f }, // blue 1
                    { 0.668f, 0.007f, 0.733f }, // blue 2
                    { 0.653f, 0.008f, 0.662f }, // blue 3
                    { 0.633f, 0.008f, 0.592f }, // blue 4
                    { 0.625f, 0.012f, 0.502f }, // blue 5
                    { 0.576f, 0.011f, 0.377f }, // blue 6
                    { 0.540f, 0.012f, 0.271f } } }, // blue 7
            { // red 2
                { // green 0
                    { 0.773f, 1.000f, 0.939f }, // blue 0
                    { 0.811f, 1.000f, 0.815f }, // blue 1
                    { 0.843f, 0.999f, 0.679f }, // blue 2
                    { 0.849f, 1.000f, 0.423f }, // blue 3
                    { 0.870f, 1.000f, 0.127f }, // blue 4
                    { 0.943f, 0.954f, 0.003f }, // blue 5
                    { 0.944f, 0.882f, 0.005f }, // blue 6
                    { 0.938f, 0.846f, 0.005f } }, // blue 7
                { // green 1
                    { 0.801f, 0.913f, 0.999f }, // blue 0
                    { 0.791f, 0.919f, 0.864f }, // blue 1
                    { 0.835f, 0.941f, 0.671f }, // blue 2
                    { 0.855f, 0.940f, 0.394f }, // blue 3
                    { 0.902f, 0.973f, 0.065f }, // blue 4
                    { 0.945f, 0.950f, 0.003f }, // blue 5
                    { 0.945f, 0.895f, 0.005f }, // blue 6
                    { 0.934f, 0.863f, 0.005f } }, // blue 7
                { // green 2
                    { 0.801f, 0.771f, 0.999f }, // blue 0
                    { 0.795f, 0.748f, 0.927f }, // blue 1
                    { 0.780f, 0.733f, 0.726f }, // blue 2
                    { 0.799f, 0.743f, 0.451f }, // blue 3
                    { 0.831f, 0.763f, 0.130f }, // blue 4
                    { 0.867f, 0.773f, 0.010f }, // blue 5
                    { 0.909f, 0.790f, 0.008f }, // blue 6
                    { 0.903f, 0.792f, 0.009f } }, // blue 7
                { // green 3
                    { 0.794f, 0.574f, 0.995f }, // blue 0
                    { 0.798f, 0.557f, 0.954f }, // blue 1
                    { 0.791f, 0.532f, 0.824f }, // blue 2
                    { 0.781f, 0.547f, 0.619f }, // blue 3
                    { 0.775f, 0.546f, 0.328f }, // blue 4
                    { 0.800f, 0.581f, 0.027f }, // blue 5
                    { 0.813f, 0.621f, 0.012f }, // blue 6
                    { 0.812f, 0.634f, 0.013f } }, // blue 7
                { // green 4
                    { 0.765f, 0.326f, 0.994f }, // blue 0
                    { 0.768f, 0.305f, 0.958f }, // blue 1
                    { 0.774f, 0.280f, 0.868f }, // blue 2
                    { 0.775f, 0.296f, 0.710f }, // blue 3
                    { 0.767f, 0.327f, 0.497f }, // blue 4
                    { 0.747f, 0.318f, 0.185f }, // blue 5
                    { 0.739f, 0.406f, 0.020f }, // blue 6
                    { 0.708f, 0.458f, 0.014f } }, // blue 7
                { // green 5
                    { 0.729f, 0.054f, 0.992f }, // blue 0
                    { 0.732f, 0.042f, 0.957f }, // blue 1
                    { 0.740f, 0.054f, 0.866f }, // blue 2
                    { 0.758f, 0.071f, 0.767f }, // blue 3
                    { 0.759f, 0.114f, 0.607f }, // blue 4
                    { 0.748f, 0.117f, 0.381f }, // blue 5
                    { 0.723f, 0.070f, 0.064f }, // blue 6
                    { 0.636f, 0.231f, 0.019f } }, // blue 7
                { // green 6
                    { 0.696f, 0.006f, 0.864f }, // blue 0
                    { 0.699f, 0.007f, 0.840f }, // blue 1
                    { 0.700f, 0.008f, 0.783f }, // blue 2
                    { 0.700f, 0.009f, 0.708f }, // blue 3
                    { 0.714f, 0.014f, 0.640f }, // blue 4
                    { 0.694f, 0.014f, 0.490f }, // blue 5
                    { 0.667f, 0.016f, 0.296f }, // blue 6
                    { 0.609f, 0.020f, 0.090f } }, // blue 7
                { // green 7
                    { 0.649f, 0.007f, 0.824f }, // blue 0
                    { 0.647f, 0.007f, 0.802f }, // blue 1
                    { 0.642f, 0.006f, 0.734f }, // blue 2
                    { 0.631f, 0.007f, 0.653f }, // blue 3
                    { 0.612f, 0.008f, 0.581f }, // blue 4
                    { 0.608f, 0.010f, 0.496f }, // blue 5
                    { 0.561f, 0.010f, 0.370f }, // blue 6
                    { 0.518f, 0.011f, 0.257f } } }, // blue 7
            { // red 3
                { // green 0
                    { 0.643f, 1.000f, 0.974f }, // blue 0
                    { 0.657f, 0.999f, 0.810f }, // blue 1
                    { 0.700f, 0.999f, 0.634f }, // blue 2
                    { 0.717f, 1.000f, 0.479f }, // blue 3
                    { 0.727f, 0.999f, 0.210f }, // blue 4
                    { 0.814f, 0.989f, 0.020f }, // blue 5
                    { 0.879f, 0.943f, 0.005f }, // blue 6
                    { 0.894f, 0.896f, 0.005f } }, // blue 7
                { // green 1
                    { 0.665f, 0.923f, 0.999f }, // blue 0
                    { 0.652f, 0.944f, 0.870f }, // blue 1
                    { 0.675f, 0.949f, 0.642f }, // blue 2
                    { 0.711f, 0.955f, 0.456f }, // blue 3
                    { 0.734f, 0.946f, 0.162f }, // blue 4
                    { 0.810f, 0.939f, 0.006f }, // blue 5
                    { 0.888f, 0.933f, 0.005f }, // blue 6
                    { 0.884f, 0.882f, 0.006f } }, // blue 7
                { // green 2
                    { 0.667f, 0.790f, 0.997f }, // blue 0
                    { 0.660f, 0.777f, 0.912f }, // blue 1
                    { 0.648f, 0.780f, 0.710f }, // blue 2
                    { 0.671f, 0.801f, 0.461f }, // blue 3
                    { 0.712f, 0.802f, 0.181f }, // blue 4
                    { 0.752f, 0.787f, 0.014f }, // blue 5
                    { 0.828f, 0.799f, 0.012f }, // blue 6
                    { 0.853f, 0.799f, 0.011f } }, // blue 7
                { // green 3
                    { 0.694f, 0.636f, 0.998f }, // blue 0
                    { 0.684f, 0.610f, 0.950f }, // blue 1
                    { 0.657f, 0.582f, 0.793f }, // blue 2
                    { 0.641f, 0.581f, 0.575f }, // blue 3
                    { 0.662f, 0.595f, 0.307f }, // blue 4
                    { 0.686f, 0.608f, 0.051f }, // blue 5
                    { 0.725f, 0.626f, 0.013f }, // blue 6
                    { 0.744f, 0.635f, 0.013f } }, // blue 7
                { // green 4
                    { 0.683f, 0.384f, 0.995f }, // blue 0
                    { 0.680f, 0.365f, 0.956f }, // blue 1
                    { 0.664f, 0.327f, 0.849f }, // blue 2
                    { 0.650f, 0.339f, 0.673f }, // blue 3
                    { 0.644f, 0.374f, 0.465f }, // blue 4
                    { 0.638f, 0.380f, 0.177f }, // blue 5
                    { 0.649f, 0.431f, 0.013f }, // blue 6
                    { 0.640f, 0.466f, 0.011f } }, // blue 7
                { // green 5
                    { 0.657f, 0.107f, 0.992f }, // blue 0
                    { 0.656f, 0.087f, 0.957f }, // blue 1
                    { 0.654f, 0.085f, 0.854f }, // blue 2
                    { 0.655f, 0.115f, 0.717f }, // blue 3
                    { 0.660f, 0.151f, 0.576f }, // blue 4
                    { 0.646f, 0.166f, 0.359f }, // blue 5
                    { 0.622f, 0.132f, 0.045f }, // blue 6
                    { 0.576f, 0.259f, 0.018f } }, // blue 7
                { // green 6
                    { 0.639f, 0.006f, 0.864f }, // blue 0
                    { 0.642f, 0.007f, 0.837f }, // blue 1
                    { 0.641f, 0.007f, 0.775f }, // blue 2
                    { 0.639f, 0.007f, 0.693f }, // blue 3
                    { 0.643f, 0.010f, 0.612f }, // blue 4
                    { 0.650f, 0.015f, 0.486f }, // blue 5
                    { 0.622f, 0.016f, 0.273f }, // blue 6
                    { 0.551f, 0.019f, 0.053f } }, // blue 7
                { // green 7
                    { 0.604f, 0.007f, 0.824f }, // blue 0
                    { 0.599f, 0.007f, 0.797f }, // blue 1
                    { 0.598f, 0.006f, 0.737f }, // blue 2
                    { 0.590f, 0.005f, 0.647f }, // blue 3
                    { 0.573f, 0.006f, 0.563f }, // blue 4
                    { 0.558f, 0.007f, 0.479f }, // blue 5
                    { 0.523f, 0.010f, 0.355f }, // blue 6
                    { 0.476f, 0.010f, 0.234f } } }, // blue 7
            { // red 4
                { // green 0
                    { 0.476f, 0.993f, 0.990f }, // blue 0
                    { 0.469f, 0.999f, 0.814f }, // blue 1
                    { 0.482f, 0.997f, 0.571f }, // blue 2
                    { 0.534f, 0.999f, 0.396f }, // blue 3
                    { 0.559f, 1.000f, 0.241f }, // blue 4
                    { 0.595f, 0.994f, 0.057f }, // blue 5
                    { 0.718f, 0.953f, 0.005f }, // blue 6
                    { 0.795f, 0.906f, 0.006f } }, // blue 7
                { // green 1
                    { 0.479f, 0.931f, 1.000f }, // blue 0
                    { 0.466f, 0.962f, 0.874f }, // blue 1
                    { 0.481f, 0.952f, 0.613f }, // blue 2
                    { 0.515f, 0.955f, 0.385f }, // blue 3
                    { 0.552f, 0.968f, 0.196f }, // blue 4
                    { 0.596f, 0.936f, 0.013f }, // blue 5
                    { 0.708f, 0.893f, 0.007f }, // blue 6
                    { 0.778f, 0.872f, 0.008f } }, // blue 7
                { // green 2
                    { 0.502f, 0.795f, 0.997f }, // blue 0
                    { 0.478f, 0.802f, 0.910f }, // blue 1
                    { 0.482f, 0.813f, 0.693f }, // blue 2
                    { 0.483f, 0.821f, 0.425f }, // blue 3
                    { 0.537f, 0.833f, 0.201f }, // blue 4
                    { 0.587f, 0.782f, 0.035f }, // blue 5
                    { 0.678f, 0.776f, 0.012f }, // blue 6
                    { 0.738f, 0.780f, 0.013f } }, // blue 7
                { // green 3
                    { 0.515f, 0.649f, 0.995f }, // blue 0
                    { 0.508f, 0.636f, 0.929f }, // blue 1
                    { 0.493f, 0.622f, 0.768f }, // blue 2
                    { 0.493f, 0.629f, 0.551f }, // blue 3
                    { 0.514f, 0.648f, 0.297f }, // blue 4
                    { 0.556f, 0.636f, 0.083f }, // blue 5
                    { 0.618f, 0.639f, 0.012f }, // blue 6
                    { 0.656f, 0.650f, 0.013f } }, // blue 7
                { // green 4
                    { 0.557f, 0.454f, 0.995f }, // blue 0
                    { 0.548f, 0.437f, 0.952f }, // blue 1
                    { 0.523f, 0.407f, 0.826f }, // blue 2
                    { 0.506f, 0.411f, 0.646f }, // blue 3
                    { 0.492f, 0.425f, 0.425f }, // blue 4
                    { 0.511f, 0.443f, 0.168f }, // blue 5
                    { 0.537f, 0.458f, 0.012f }, // blue 6
                    { 0.564f, 0.476f, 0.010f } }, // blue 7
                { // green 5
                    { 0.559f, 0.183f, 0.993f }, // blue 0
                    { 0.554f, 0.162f, 0.961f }, // blue 1
                    { 0.543f, 0.133f, 0.866f }, // blue 2
                    { 0.533f, 0.153f, 0.706f }, // blue 3
                    { 0.515f, 0.183f, 0.524f }, // blue 4
                    { 0.502f, 0.216f, 0.321f }, // blue 5
                    { 0.497f, 0.221f, 0.050f }, // blue 6
                    { 0.488f, 0.296f, 0.012f } }, // blue 7
                { // green 6
                    { 0.561f, 0.005f, 0.894f }, // blue 0
                    { 0.562f, 0.005f, 0.863f }, // blue 1
                    { 0.561f, 0.007f, 0.794f }, // blue 2
                    { 0.553f, 0.012f, 0.695f }, // blue 3
                    { 0.535f, 0.028f, 0.566f }, // blue 4
                    { 0.548f, 0.037f, 0.454f }, // blue 5
                    { 0.526f, 0.036f, 0.238f }, // blue 6
                    { 0.447f, 0.045f, 0.019f } }, // blue 7
                { // green 7
                    { 0.541f, 0.006f, 0.823f }, // blue 0
                    { 0.539f, 0.006f, 0.799f }, // blue 1
                    { 0.528f, 0.005f, 0.740f }, // blue 2
                    { 0.518f, 0.005f, 0.653f }, // blue 3
                    { 0.508f, 0.004f, 0.548f }, // blue 4
                    { 0.479f, 0.005f, 0.445f }, // blue 5
                    { 0.459f, 0.008f, 0.330f }, // blue 6
                    { 0.413f, 0.009f, 0.202f } } }, // blue 7
            { // red 5
                { // green 0
                    { 0.259f, 0.997f, 0.984f }, // blue 0
                    { 0.270f, 1.000f, 0.817f }, // blue 1
                    { 0.286f, 0.995f, 0.561f }, // blue 2
                    { 0.295f, 0.996f, 0.301f }, // blue 3
                    { 0.348f, 0.999f, 0.127f }, // blue 4
                    { 0.426f, 1.000f, 0.063f }, // blue 5
                    { 0.516f, 0.976f, 0.026f }, // blue 6
                    { 0.634f, 0.874f, 0.009f } }, // blue 7
                { // green 1
                    { 0.287f, 0.943f, 1.000f }, // blue 0
                    { 0.258f, 0.979f, 0.880f }, // blue 1
                    { 0.279f, 0.960f, 0.601f }, // blue 2
                    { 0.281f, 0.956f, 0.316f }, // blue 3
                    { 0.329f, 0.964f, 0.100f }, // blue 4
                    { 0.407f, 0.962f, 0.019f }, // blue 5
                    { 0.491f, 0.928f, 0.009f }, // blue 6
                    { 0.606f, 0.837f, 0.011f } }, // blue 7
                { // green 2
                    { 0.305f, 0.806f, 0.995f }, // blue 0
                    { 0.280f, 0.825f, 0.909f }, // blue 1
                    { 0.293f, 0.840f, 0.687f }, // blue 2
                    { 0.294f, 0.840f, 0.408f }, // blue 3
                    { 0.312f, 0.839f, 0.141f }, // blue 4
                    { 0.384f, 0.823f, 0.023f }, // blue 5
                    { 0.488f, 0.793f, 0.015f }, // blue 6
                    { 0.577f, 0.749f, 0.012f } }, // blue 7
                { // green 3
                    { 0.333f, 0.656f, 0.993f }, // blue 0
                    { 0.312f, 0.653f, 0.927f }, // blue 1
                    { 0.299f, 0.652f, 0.747f }, // blue 2
                    { 0.321f, 0.669f, 0.527f }, // blue 3
                    { 0.301f, 0.680f, 0.242f }, // blue 4
                    { 0.378f, 0.669f, 0.078f }, // blue 5
                    { 0.460f, 0.637f, 0.011f }, // blue 6
                    { 0.528f, 0.632f, 0.011f } }, // blue 7
                { // green 4
                    { 0.346f, 0.478f, 0.987f }, // blue 0
                    { 0.343f, 0.474f, 0.930f }, // blue 1
                    { 0.335f, 0.463f, 0.798f }, // blue 2
                    { 0.332f, 0.472f, 0.617f }, // blue 3
                    { 0.337f, 0.484f, 0.397f }, // blue 4
                    { 0.353f, 0.496f, 0.156f }, // blue 5
                    { 0.404f, 0.485f, 0.019f }, // blue 6
                    { 0.458f, 0.498f, 0.010f } }, // blue 7
                { // green 5
                    { 0.406f, 0.248f, 0.991f }, // blue 0
                    { 0.398f, 0.236f, 0.952f }, // blue 1
                    { 0.381f, 0.222f, 0.843f }, // blue 2
                    { 0.367f, 0.230f, 0.685f }, // blue 3
                    { 0.351f, 0.249f, 0.496f }, // blue 4
                    { 0.334f, 0.266f, 0.273f }, // blue 5
                    { 0.354f, 0.295f, 0.057f }, // blue 6
                    { 0.383f, 0.326f, 0.009f } }, // blue 7
                { // green 6
                    { 0.434f, 0.006f, 0.956f }, // blue 0
                    { 0.437f, 0.007f, 0.923f }, // blue 1
                    { 0.441f, 0.015f, 0.840f }, // blue 2
                    { 0.430f, 0.029f, 0.712f }, // blue 3
                    { 0.407f, 0.044f, 0.556f }, // blue 4
                    { 0.375f, 0.061f, 0.381f }, // blue 5
                    { 0.361f, 0.080f, 0.191f }, // blue 6
                    { 0.328f, 0.107f, 0.012f } }, // blue 7
                { // green 7
                    { 0.446f, 0.004f, 0.835f }, // blue 0
                    { 0.455f, 0.005f, 0.815f }, // blue 1
                    { 0.430f, 0.004f, 0.744f }, // blue 2
                    { 0.435f, 0.004f, 0.669f }, // blue 3
                    { 0.415f, 0.003f, 0.549f }, // blue 4
                    { 0.391f, 0.003f, 0.421f }, // blue 5
                    { 0.363f, 0.004f, 0.296f }, // blue 6
                    { 0.313f, 0.006f, 0.154f } } }, // blue 7
            { // red 6
                { // green 0
                    { 0.075f, 0.994f, 0.973f }, // blue 0
                    { 0.078f, 1.000f, 0.821f }, // blue 1
                    { 0.083f, 0.997f, 0.562f }, // blue 2
                    { 0.078f, 0.992f, 0.258f }, // blue 3
                    { 0.115f, 0.984f, 0.039f }, // blue 4
                    { 0.230f, 0.962f, 0.021f }, // blue 5
                    { 0.355f, 0.938f, 0.013f }, // blue 6
                    { 0.461f, 0.873f, 0.011f } }, // blue 7
                { // green 1
                    { 0.070f, 0.948f, 1.000f }, // blue 0
                    { 0.047f, 0.990f, 0.883f }, // blue 1
                    { 0.067f, 0.970f, 0.601f }, // blue 2
                    { 0.073f, 0.959f, 0.284f }, // blue 3
                    { 0.089f, 0.942f, 0.029f }, // blue 4
                    { 0.212f, 0.915f, 0.012f }, // blue 5
                    { 0.337f, 0.900f, 0.011f }, // blue 6
                    { 0.443f, 0.842f, 0.014f } }, // blue 7
                { // green 2
                    { 0.105f, 0.819f, 0.994f }, // blue 0
                    { 0.080f, 0.844f, 0.909f }, // blue 1
                    { 0.099f, 0.863f, 0.687f }, // blue 2
                    { 0.107f, 0.856f, 0.394f }, // blue 3
                    { 0.080f, 0.841f, 0.086f }, // blue 4
                    { 0.193f, 0.813f, 0.018f }, // blue 5
                    { 0.304f, 0.808f, 0.017f }, // blue 6
                    { 0.398f, 0.775f, 0.017f } }, // blue 7
                { // green 3
                    { 0.131f, 0.669f, 0.989f }, // blue 0
                    { 0.105f, 0.674f, 0.919f }, // blue 1
                    { 0.120f, 0.694f, 0.737f }, // blue 2
                    { 0.153f, 0.714f, 0.522f }, // blue 3
                    { 0.130f, 0.714f, 0.237f }, // blue 4
                    { 0.152f, 0.685f, 0.021f }, // blue 5
                    { 0.274f, 0.675f, 0.015f }, // blue 6
                    { 0.351f, 0.661f, 0.012f } }, // blue 7
                { // green 4
                    { 0.161f, 0.501f, 0.986f }, // blue 0
                    { 0.142f, 0.496f, 0.935f }, // blue 1
                    { 0.141f, 0.504f, 0.789f }, // blue 2
                    { 0.153f, 0.520f, 0.594f }, // blue 3
                    { 0.178f, 0.541f, 0.381f }, // blue 4
                    { 0.127f, 0.533f, 0.089f }, // blue 5
                    { 0.239f, 0.521f, 0.012f }, // blue 6
                    { 0.327f, 0.508f, 0.009f } }, // blue 7
                { // green 5
                    { 0.174f, 0.287f, 0.976f }, // blue 0
                    { 0.173f, 0.289f, 0.925f }, // blue 1
                    { 0.176f, 0.294f, 0.814f }, // blue 2
                    { 0.176f, 0.307f, 0.659f }, // blue 3
                    { 0.171f, 0.325f, 0.467f }, // blue 4
                    { 0.175f, 0.344f, 0.250f }, // blue 5
                    { 0.194f, 0.345f, 0.046f }, // blue 6
                    { 0.267f, 0.352f, 0.007f } }, // blue 7
                { // green 6
                    { 0.244f, 0.035f, 0.972f }, // blue 0
                    { 0.242f, 0.033f, 0.936f }, // blue 1
                    { 0.243f, 0.045f, 0.843f }, // blue 2
                    { 0.237f, 0.063f, 0.711f }, // blue 3
                    { 0.218f, 0.082f, 0.548f }, // blue 4
                    { 0.194f, 0.102f, 0.355f }, // blue 5
                    { 0.167f, 0.122f, 0.131f }, // blue 6
                    { 0.194f, 0.166f, 0.006f } }, // blue 7
                { // green 7
                    { 0.319f, 0.003f, 0.859f }, // blue 0
                    { 0.334f, 0.003f, 0.840f }, // blue 1
                    { 0.328f, 0.002f, 0.777f }, // blue 2
                    { 0.316f, 0.002f, 0.680f }, // blue 3
                    { 0.299f, 0.002f, 0.570f }, // blue 4
                    { 0.270f, 0.002f, 0.416f }, // blue 5
                    { 0.214f, 0.002f, 0.233f }, // blue 6
                    { 0.178f, 0.003f, 0.090f } } }, // blue 7
            { // red 7
                { // green 0
                    { 0.012f, 0.967f, 0.928f }, // blue 0
                    { 0.011f, 0.978f, 0.823f }, // blue 1
                    { 0.005f, 0.954f, 0.604f }, // blue 2
                    { 0.006f, 0.937f, 0.343f }, // blue 3
                    { 0.006f, 0.933f, 0.126f }, // blue 4
                    { 0.066f, 0.895f, 0.017f }, // blue 5
                    { 0.224f, 0.869f, 0.015f }, // blue 6
                    { 0.338f, 0.832f, 0.015f } }, // blue 7
                { // green 1
                    { 0.010f, 0.913f, 0.926f }, // blue 0
                    { 0.007f, 0.946f, 0.844f }, // blue 1
                    { 0.008f, 0.921f, 0.627f }, // blue 2
                    { 0.008f, 0.905f, 0.372f }, // blue 3
                    { 0.007f, 0.902f, 0.143f }, // blue 4
                    { 0.052f, 0.861f, 0.018f }, // blue 5
                    { 0.211f, 0.835f, 0.017f }, // blue 6
                    { 0.323f, 0.806f, 0.016f } }, // blue 7
                { // green 2
                    { 0.010f, 0.820f, 0.913f }, // blue 0
                    { 0.014f, 0.837f, 0.848f }, // blue 1
                    { 0.013f, 0.849f, 0.675f }, // blue 2
                    { 0.013f, 0.835f, 0.426f }, // blue 3
                    { 0.012f, 0.834f, 0.192f }, // blue 4
                    { 0.037f, 0.791f, 0.030f }, // blue 5
                    { 0.167f, 0.769f, 0.018f }, // blue 6
                    { 0.290f, 0.745f, 0.017f } }, // blue 7
                { // green 3
                    { 0.010f, 0.691f, 0.921f }, // blue 0
                    { 0.013f, 0.701f, 0.843f }, // blue 1
                    { 0.019f, 0.715f, 0.696f }, // blue 2
                    { 0.018f, 0.735f, 0.515f }, // blue 3
                    { 0.018f, 0.729f, 0.266f }, // blue 4
                    { 0.015f, 0.694f, 0.058f }, // blue 5
                    { 0.126f, 0.664f, 0.016f }, // blue 6
                    { 0.242f, 0.655f, 0.014f } }, // blue 7
                { // green 4
                    { 0.010f, 0.532f, 0.938f }, // blue 0
                    { 0.012f, 0.538f, 0.875f }, // blue 1
                    { 0.017f, 0.550f, 0.735f }, // blue 2
                    { 0.021f, 0.561f, 0.560f }, // blue 3
                    { 0.027f, 0.588f, 0.371f }, // blue 4
                    { 0.016f, 0.583f, 0.131f }, // blue 5
                    { 0.080f, 0.532f, 0.012f }, // blue 6
                    { 0.191f, 0.524f, 0.011f } }, // blue 7
                { // green 5
                    { 0.014f, 0.337f, 0.944f }, // blue 0
                    { 0.015f, 0.346f, 0.904f }, // blue 1
                    { 0.022f, 0.358f, 0.792f }, // blue 2
                    { 0.024f, 0.379f, 0.633f }, // blue 3
                    { 0.019f, 0.381f, 0.430f }, // blue 4
                    { 0.026f, 0.409f, 0.239f }, // blue 5
                    { 0.026f, 0.386f, 0.025f }, // blue 6
                    { 0.148f, 0.376f, 0.006f } }, // blue 7
                { // green 6
                    { 0.021f, 0.102f, 0.947f }, // blue 0
                    { 0.021f, 0.100f, 0.917f }, // blue 1
                    { 0.023f, 0.118f, 0.813f }, // blue 2
                    { 0.026f, 0.140f, 0.682f }, // blue 3
                    { 0.028f, 0.165f, 0.519f }, // blue 4
                    { 0.022f, 0.189f, 0.325f }, // blue 5
                    { 0.026f, 0.211f, 0.119f }, // blue 6
                    { 0.077f, 0.198f, 0.003f } }, // blue 7
                { // green 7
                    { 0.145f, 0.006f, 0.895f }, // blue 0
                    { 0.150f, 0.006f, 0.875f }, // blue 1
                    { 0.157f, 0.003f, 0.812f }, // blue 2
                    { 0.131f, 0.003f, 0.697f }, // blue 3
                    { 0.120f, 0.002f, 0.568f }, // blue 4
                    { 0.092f, 0.002f, 0.402f }, // blue 5
                    { 0.053f, 0.003f, 0.214f }, // blue 6
                    { 0.000f, 0.000f, 0.000f } } } }; // blue 7

    /**
     * Creates a CMY colour space with three components. It needs no setup of its own, because
     * every conversion reads only static data, so any number of instances can coexist and all of
     * them give identical results.
     */
    public PCLColorSpaceDeviceCMY() {
        // TYPE_CMY with 3 components fixes getNumComponents at 3. ColorSpace's default component
        // ranges then report 0..1, which matches the scaling to grid units done in toRGB and
        // fromRGB.
        super(ColorSpace.TYPE_CMY, 3);
    }

    /**
     * Converts a CMY triple to sRGB by locating the input in the 8-point grid of LUT_CMY_TO_RGB
     * and interpolating inside the surrounding cube. The array needs at least three elements, or
     * the loop throws ArrayIndexOutOfBoundsException; extra elements are ignored and the argument
     * is only read. Negative components act as 0 and components above 1 act as 1, so for input
     * that is not NaN the result stays within the range of the table entries, here 0..1. Each call
     * returns a new three-element array.
     */
    @Override
    public float[] toRGB(final float[] cmy) {
        // Lower grid index of the cell on each axis, computed once and shared by the three
        // trilinear calls that follow.
        final int[] base = new int[3];
        // Fraction of the way from the lower to the upper grid point on each axis, kept in 0..1.
        // Index 0 is cyan, 1 is magenta and 2 is yellow, in the same order as the table's index
        // levels.
        final float[] alpha = new float[3];
        // Each axis is handled independently in the same way, so the three grid positions can
        // differ: an input of (0.5, 0, 1) yields bases (3, 0, 6) and fractions (0.5, 0, 1).
        for (int i = 0; i < 3; i++) {
            // Scales the component to grid units, so 0 maps to 0, 0.5 to 3.5 and 1 to 7. The lower
            // clamp at 0 keeps the later cast from producing a negative array index; without it an
            // input of -2 would index position -14.
            float x = Math.max(0f, cmy[i]) * (LUT_SIZE_CMY_TO_RGB - 1);
            // Truncation gives the lower grid point, capped at 6 so that base + 1, used as the
            // upper neighbour in trilinear, is at most 7. For 0.5 the base is 3. For exactly 1.0,
            // x is 7 and the cap turns the cell index into 6, because a cell starting at 7 would
            // need entry 8, which does not exist.
            int baseComponent = Math.min(LUT_SIZE_CMY_TO_RGB - 2, (int) x);
            // Fraction within the cell; for 0.5 it is 3.5 - 3 = 0.5. For 1.0 it is 7 - 6 = 1,
            // which selects the top grid point exactly. For inputs above 1, say 1.5 giving x =
            // 10.5, the cap at 1 pins the value to that top point instead of extrapolating beyond
            // the table.
            float alphaComponent = Math.min(1f, x - baseComponent);
            // For any input in 0..1, base + alpha equals the scaled component, for example 3 + 0.5
            // = 3.5 for 0.5, so the pair locates the input point exactly within the grid.
            base[i] = baseComponent;
            alpha[i] = alphaComponent;
        }
        // Interpolates red, green and blue separately from the same cell and fractions. Example:
        // cmy = (1/14, 0, 0) gives cyan x = 0.5, base 0 and fraction 0.5, with zero fractions on
        // the other axes. Red is then 1.000 + 0.5 × (0.900 - 1.000) = 0.950, green is 0.9775 and
        // blue is 0.994, halfway between the cyan 0 and cyan 1 entries at magenta 0, yellow 0.
        return new float[] { trilinear(LUT_CMY_TO_RGB, base, alpha, 0), trilinear(LUT_CMY_TO_RGB, base, alpha, 1),
                trilinear(LUT_CMY_TO_RGB, base, alpha, 2) };
    }

    /**
     * Converts an sRGB triple to CMY by the same grid lookup as toRGB, this time in LUT_RGB_TO_CMY
     * with red, green and blue as the three axes. The same input rules hold: at least three
     * elements, extras ignored, negatives treated as 0 and values above 1 as 1. White (1, 1, 1)
     * lands on the [7][7][7] corner and returns (0, 0, 0). Black (0, 0, 0) returns the [0][0][0]
     * entry (0.987, 0.984, 0.981) rather than (1, 1, 1).
     */
    @Override
    public float[] fromRGB(final float[] rgb) {
        // Lower grid index per axis: red first, then green, then blue, matching the table's index
        // order.
        final int[] base = new int[3];
        // Fraction towards the next grid point on each axis, kept in 0..1 so that every output
        // component is a weighted average of table entries.
        final float[] alpha = new float[3];
        // Same per-axis scaling as in toRGB: an input of (0.3, 0, 1) yields bases (2, 0, 6) and
        // fractions of about (0.1, 0, 1).
        for (int i = 0; i < 3; i++) {
            // Grid position in steps of 1/7, so red 0.3 gives 2.1. The clamp at 0 keeps negative
            // inputs from turning into negative indices after the cast.
            float x = Math.max(0f, rgb[i]) * (LUT_SIZE_RGB_TO_CMYK - 1);
            // Lower neighbour, capped at 6 so that the upper neighbour index base + 1 never
            // exceeds 7. Red 0.3 gives base 2, and 1.0 gives 6 rather than 7.
            int baseComponent = Math.min(LUT_SIZE_RGB_TO_CMYK - 2, (int) x);
            // Remaining fraction, about 0.1 for red 0.3. The cap at 1 matters only for inputs
            // above 1, whose x minus 6 exceeds 1; it holds them at the top grid point.
            float alphaComponent = Math.min(1f, x - baseComponent);
            // Both arrays must be filled for all three axes before trilinear runs, because each
            // trilinear call reads the cell and fraction of every axis.
            base[i] = baseComponent;
            alpha[i] = alphaComponent;
        }
        // Blends cyan, magenta and yellow separately over the same cell. Example: rgb = (1/14, 0,
        // 0) gives red base 0 and fraction 0.5, so cyan = 0.987 + 0.5 × (0.927 - 0.987) = 0.957,
        // magenta = 0.9895 and yellow = 0.9695, halfway between the red 0 and red 1 entries at
        // green 0, blue 0.
        return new float[] { trilinear(LUT_RGB_TO_CMY, base, alpha, 0), trilinear(LUT_RGB_TO_CMY, base, alpha, 1),
                trilinear(LUT_RGB_TO_CMY, base, alpha, 2) };
    }

    /**
     * Converts CMY to CIE XYZ in two steps, first through toRGB and then through the platform sRGB
     * space. It therefore inherits toRGB's rules on array length and clamping, and any change to
     * the forward table shows up here as well. The argument is the same three-component array that
     * toRGB accepts.
     */
    @Override
    public float[] toCIEXYZ(final float[] cmyk) {
        // The order is required: the table yields sRGB components, and only those can be handed to
        // the sRGB space. Passing the CMY values straight to RGB would read ink amounts as sRGB
        // intensities.
        return RGB.toCIEXYZ(toRGB(cmyk));
    }

    /**
     * Converts CIE XYZ to CMY by first asking the platform sRGB space for an sRGB triple, then
     * running it through fromRGB and the reverse table. Any sRGB component outside 0..1 would be
     * clamped there to the table's edge, so the result still comes from table entries.
     */
    @Override
    public float[] fromCIEXYZ(final float[] ciexyz) {
        // The sRGB conversion runs first because LUT_RGB_TO_CMY is indexed by sRGB components, not
        // by XYZ values.
        return fromRGB(RGB.fromCIEXYZ(ciexyz));
    }

    /**
     * Interpolates one output channel of a three-dimensional grid at the point given by base and
     * alpha, reading the eight corners of the cell from base to base + 1 on each axis. Callers
     * must keep each base entry in 0..size - 2 and each alpha in 0..1, as toRGB and fromRGB do;
     * the result is then a weighted average of the eight corner values, with weights summing to 1.
     * The component argument, 0, 1 or 2, picks which value of each leaf is blended, so each
     * conversion calls this three times over the same cell.
     */
    private static float trilinear(final float[][][][] lut, final int[] base, final float[] alpha,
            final int component) {
        // Lower and upper corner indices on the first table axis, cyan or red. The upper index is
        // the reason callers cap base at 6 on an 8-entry axis.
        final int x0 = base[0];
        final int x1 = base[0] + 1;
        // Lower and upper corner indices on the second axis, magenta or green.
        final int y0 = base[1];
        final int y1 = base[1] + 1;
        // Lower and upper corner indices on the third axis, yellow or blue, the innermost level
        // whose entries are the three-value leaves.
        final int z0 = base[2];
        final int z1 = base[2] + 1;

        // The first pass blends along the first axis on the four cell edges parallel to it; c00 is
        // the edge at the lower second and third indices. With alpha[0] = 0 it yields the x0 value
        // unchanged, and with 1 it yields the x1 value.
        final float c00 = mix(lut[x0][y0][z0][component], lut[x1][y0][z0][component], alpha[0]);
        // Edge at the lower second index and the upper third index.
        final float c01 = mix(lut[x0][y0][z1][component], lut[x1][y0][z1][component], alpha[0]);
        // Edge at the upper second index and the lower third index.
        final float c10 = mix(lut[x0][y1][z0][component], lut[x1][y1][z0][component], alpha[0]);
        // Edge at both upper indices. After these four blends the values lie on a square
        // cross-section of the cell at the interpolated first-axis position.
        final float c11 = mix(lut[x0][y1][z1][component], lut[x1][y1][z1][component], alpha[0]);

        // The second pass blends along the second axis, pairing the two edges that share the lower
        // third index.
        final float cm0 = mix(c00, c10, alpha[1]);
        // Same blend for the two edges at the upper third index. Each pairing must keep the third
        // index fixed; pairing c00 with c11 would mix the axes and give a wrong weighting.
        final float cm1 = mix(c01, c11, alpha[1]);

        // The final blend along the third axis gives the value at the input point. In effect each
        // corner is weighted by the product of its per-axis weights, for example (1 - alpha[0]) ×
        // (1 - alpha[1]) × (1 - alpha[2]) for [x0][y0][z0]. With alphas (0.5, 0, 0), only the two
        // corners at y0, z0 get a non-zero weight, 0.5 each.
        return mix(cm0, cm1, alpha[2]);
    }

    /**
     * Linear interpolation from a towards b: alpha 0 returns a, alpha 1 returns b up to float
     * rounding, and alpha 0.25 between 0.8 and 0.4 gives 0.8 + 0.25 × (0.4 - 0.8) = 0.7. For alpha
     * in 0..1 the result stays between a and b, which preserves the table's 0..1 range. No
     * clamping happens here, so an alpha outside 0..1 would extrapolate.
     */
    private static float mix(final float a, final float b, final float alpha) {
        // This single multiply-add form returns a exactly when alpha is 0, so inputs that fall on
        // a lower grid point reproduce that table entry exactly.
        return a + alpha * (b - a);
    }

    /**
     * Returns a fixed label that is identical for every instance, since the class has no
     * per-instance state to show. Two distinct instances therefore print the same text and can
     * only be told apart by reference.
     */
    @Override
    public String toString() {
        return "PCL Device CMY";
    }
}
