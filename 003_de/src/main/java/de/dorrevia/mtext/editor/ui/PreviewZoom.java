package de.dorrevia.mtext.editor.ui;

import java.util.HashMap;

/**
 * A class that may either represent a predefined value or a zoom percent value.
 */
public class PreviewZoom
{

    /**
     * The identifiers of predefined zooms are positive. toString depends on this to choose between
     * the name and the percent.
     */
    static final int ZOOM_PAGEWIDTH_IDENT = 4;

    static final int ZOOM_DOUBLE_IDENT = 3;

    static final int ZOOM_FULL_IDENT = 2;

    static final int ZOOM_NORMAL_IDENT = 1;

    private static final String ZOOM_PAGEWIDTH_NAME = "PAGEWIDTH";

    private static final String ZOOM_DOUBLE_NAME = "DOUBLE";

    private static final String ZOOM_FULL_NAME = "FULL";

    private static final String ZOOM_NORMAL_NAME = "NORMAL";

    private static final String ZOOM_CUSTOM_NAME = "CUSTOM";

    /**
     * The identifier of a predefined zoom, or -1 for a custom zoom.
     */
    private final int mIdent;

    /** The zoom percent. */
    private final int mPercentValue;

    /**
     * The name of the zoom, "CUSTOM" for a custom zoom.
     */
    private final String mName;

    public String getName()
    {
        return mName;
    }

    private PreviewZoom(int ident, String name, int percentValue)
    {
        this.mIdent = ident;
        this.mName = name;
        this.mPercentValue = percentValue;
    }

    /**
     * Converts the percent to a factor, for example 150 becomes 1.5. FULL, DOUBLE and PAGEWIDTH
     * hold -1, so they give -0.01 and must be handled by identifier.
     */
    public double getZoom()
    {
        return ((double) mPercentValue) / 100;
    }

    public int getPercentValue()
    {
        return mPercentValue;
    }

    int ident()
    {
        return mIdent;
    }

    /**
     * Yields a name for predefined zooms and a number for custom ones, for example "PAGEWIDTH" or
     * "150". decode accepts both forms.
     */
    public String toString()
    {
        if (this.mIdent > 0)
        {
            return mName;
        }
        else
        {
            return Integer.toString(mPercentValue);
        }
    }

    public static final PreviewZoom ZOOM_NORMAL = new PreviewZoom(
            ZOOM_NORMAL_IDENT, ZOOM_NORMAL_NAME, 100);

    public static final PreviewZoom ZOOM_FULL = new PreviewZoom(ZOOM_FULL_IDENT,
            ZOOM_FULL_NAME, -1);

    public static final PreviewZoom ZOOM_DOUBLE = new PreviewZoom(
            ZOOM_DOUBLE_IDENT, ZOOM_DOUBLE_NAME, -1);

    public static final PreviewZoom ZOOM_PAGEWIDTH = new PreviewZoom(
            ZOOM_PAGEWIDTH_IDENT, ZOOM_PAGEWIDTH_NAME, -1);

    /**
     * This block must stay below the constant declarations. Static initialisers run in text order,
     * so moving it up would call getName on null during class loading.
     */
    private static final HashMap ALL_PREDEFINED = new HashMap();
    static
    {
        ALL_PREDEFINED.put(ZOOM_NORMAL.getName(), ZOOM_NORMAL);
        ALL_PREDEFINED.put(ZOOM_FULL.getName(), ZOOM_FULL);
        ALL_PREDEFINED.put(ZOOM_DOUBLE.getName(), ZOOM_DOUBLE);
        ALL_PREDEFINED.put(ZOOM_PAGEWIDTH.getName(), ZOOM_PAGEWIDTH);
    }

    /**
     * Encodes the given preview zoom as a string.
     *
     * @param value
     *        The preview zoom to encode
     * @return The given preview zoom as a string.
     */
    public static String encode(PreviewZoom value)
    {
        return value.toString();
    }

    /**
     * Decodes the given string into a corresponding preview zoom.
     *
     * @param value
     *        The encoded zoom.
     * @return The given string decoded into a corresponding preview zoom.
     */
    public static PreviewZoom decode(String value)
    {
        // Names match regardless of case. Any other text must be an integer, or parseInt throws
        // NumberFormatException. A null value throws as well.
        PreviewZoom result = (PreviewZoom) ALL_PREDEFINED.get(value.toUpperCase());
        if (result == null)
        {
            // A numeric "100" gives a new custom zoom rather than ZOOM_NORMAL. Only forValue maps
            // 100 to the shared constant.
            result = new PreviewZoom(-1, ZOOM_CUSTOM_NAME,
                    Integer.parseInt(value));
        }
        return result;
    }

    /**
     * Returns the preview zoom for the given value.
     *
     * @param value
     *        The zoom value in percent.
     * @return The preview zoom for the given value.
     */
    public static PreviewZoom forValue(int value)
    {
        // Other values, including zero and negatives, give a new custom instance on each call.
        return (value == 100 ? ZOOM_NORMAL : new PreviewZoom(-1,
                ZOOM_CUSTOM_NAME, value));
    }
}
