/*
 * Immutable pair of a rendered image and the properties it was resolved with. Both values are
 * stored as given, without null checks.
 */
package de.dorrevia.mtext.editor.model;

import java.awt.image.RenderedImage;

public class ResolvedImageData {

    private final RenderedImage mRenderedImage;

    private final ResolvedImageProperties mProperties;

    public ResolvedImageData(RenderedImage renderedImage, ResolvedImageProperties properties) {
        mRenderedImage = renderedImage;
        mProperties = properties;
    }

    public RenderedImage getRenderedImage() {
        return mRenderedImage;
    }

    public ResolvedImageProperties getProperties() {
        return mProperties;
    }
}
