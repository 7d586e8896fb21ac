package org.apache.xmlgraphics.image.loader;

import java.awt.RenderingHints;

/*
 * A type of the modified XML Graphics Commons build that this program was made with (stubs/fop,
 * README "Stand-ins"): the rendering hint that tells a painter whether it paints on a screen
 * (Boolean) or for an output file.
 */
public final class RenderOnScreenHintKey extends RenderingHints.Key {

    /** the hint key */
    public static final RenderOnScreenHintKey INSTANCE = new RenderOnScreenHintKey();

    private RenderOnScreenHintKey() {
        super(0x52454e44);
    }

    @Override
    public boolean isCompatibleValue(Object val) {
        return val == null || val instanceof Boolean;
    }
}
