package de.dorrevia.mtext.afpbox.paint.bcoca;

import java.awt.Color;

/**
 * Represents a bar code to be painted.
 */
public final class AFPPaintBarCode {

    /**
     * X offset.
     */
    public int mOffsetX;

    /**
     * Y offset.
     */
    public int mOffsetY;

    /**
     * Foreground color of bar code.
     */
    public Color mColor;

    /**
     * Creates new, uninitialized bar code object.
     */
    public AFPPaintBarCode() {
    }

    /**
     * Creates new instance as copy of another one.
     */
    public AFPPaintBarCode(final AFPPaintBarCode other) {
        // Shallow copy: the Color reference is shared, which is harmless because java.awt.Color is
        // immutable.
        mOffsetX = other.mOffsetX;
        mOffsetY = other.mOffsetY;
        mColor = other.mColor;
    }
}
