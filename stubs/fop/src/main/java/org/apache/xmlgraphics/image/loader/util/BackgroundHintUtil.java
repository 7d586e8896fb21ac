package org.apache.xmlgraphics.image.loader.util;

import java.awt.Color;
import java.util.Map;

/*
 * A type of the modified XML Graphics Commons build that this program was made with (stubs/fop,
 * README "Stand-ins"), written from its callers.
 */
/**
 * Finds the color of the background that an image is painted on, for outputs that have to put
 * transparent pixels on an opaque color themselves.
 */
public final class BackgroundHintUtil {

    /** Image processing / rendering context hint: the background color (a {@link Color}). */
    public static final Object KEY_BACKGROUND_HINT_COLOR = "background-hint-color";

    private BackgroundHintUtil() {
    }

    /**
     * Returns the background hint color if the output can't show the transparency of the image.
     * @param hints the hints of the rendering context (may be null)
     * @param supportedTransparency the highest {@link java.awt.Transparency} type that the output
     *          shows itself (1 opaque, 2 bitmask, 3 translucent)
     * @param imageTransparency the {@link java.awt.Transparency} type of the image
     * @return the background hint color, or null if the output shows the image's transparency or
     *          no background hint is given
     */
    public static Color deriveBackgroundHintColor(Map hints, int supportedTransparency,
            int imageTransparency) {
        if (hints == null || imageTransparency <= supportedTransparency) {
            return null;
        }
        Object color = hints.get(KEY_BACKGROUND_HINT_COLOR);
        return color instanceof Color ? (Color) color : null;
    }
}
