package de.dorrevia.mtext.tonic.render.html.config;

import java.util.regex.Pattern;

/**
 * Configuration of a mapping for images.
 * Image names are matched using the pattern.
 * The image is mapped to the URI and handling is done depending on the handling type.
 */
public class ImageMappingConfig {

    private final Pattern mFrom;
    private final String mTo;
    private final ImageHandling mHandling;

    /**
     * No argument is checked; the target URI is stored as given and applied according to the
     * handling.
     */
    public ImageMappingConfig(Pattern from, String to, ImageHandling handling) {
        mFrom = from;
        mTo = to;
        mHandling = handling;
    }

    public Pattern getFrom() {
        return mFrom;
    }

    public String getTo() {
        return mTo;
    }

    public ImageHandling getHandling() {
        return mHandling;
    }
}
