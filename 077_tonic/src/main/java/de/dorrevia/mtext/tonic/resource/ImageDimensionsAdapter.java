package de.dorrevia.mtext.tonic.resource;

import de.dorrevia.mtext.tonic.dom.additional.ImageMetadata;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

import java.nio.charset.StandardCharsets;

import org.apache.xmlgraphics.image.loader.ImageSize;

/**
 * Converts between the image descriptions of the image loading framework and those of the Tonic
 * documents.
 */
public final class ImageDimensionsAdapter {

    private static final String HEX = "0123456789ABCDEF";

    private ImageDimensionsAdapter() {
    }

    /**
     * Describes a loaded image: its size in millipoints and in pixels and its resolution.
     *
     * @param uri the URI the image was loaded from
     * @param size the size of the image
     * @param scalePixelated whether the image is scaled without smoothing
     * @return the image metadata
     */
    public static ImageMetadata createImageMetadata(String uri, ImageSize size, boolean scalePixelated) {
        return new ImageMetadata(uri, UnitValue.fromMpt(size.getWidthMpt()), UnitValue.fromMpt(size.getHeightMpt()),
                size.getWidthPx(), size.getHeightPx(), size.getDpiHorizontal(), size.getDpiVertical(), scalePixelated);
    }

    /**
     * Escapes the characters that may not stand in a URI (spaces, other characters outside printable
     * ASCII and {@code "<>\^`{|}}) as percent-encoded UTF-8. Reserved characters and existing
     * escapes stay as they are.
     *
     * @param uri the URI
     * @return the escaped URI
     */
    public static String escapeUri(String uri) {
        StringBuilder result = null;
        for (int i = 0; i < uri.length(); i++) {
            char c = uri.charAt(i);
            if (c > ' ' && c < 127 && "\"<>\\^`{|}".indexOf(c) < 0) {
                if (result != null) {
                    result.append(c);
                }
                continue;
            }
            if (result == null) {
                result = new StringBuilder(uri.length() + 16).append(uri, 0, i);
            }
            int end = Character.isHighSurrogate(c) && i + 1 < uri.length() ? i + 2 : i + 1;
            for (byte b : uri.substring(i, end).getBytes(StandardCharsets.UTF_8)) {
                result.append('%').append(HEX.charAt((b >> 4) & 0xF)).append(HEX.charAt(b & 0xF));
            }
            i = end - 1;
        }
        return result == null ? uri : result.toString();
    }
}
