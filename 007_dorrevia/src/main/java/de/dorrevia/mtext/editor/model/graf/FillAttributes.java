package de.dorrevia.mtext.editor.model.graf;

import de.dorrevia.mtext.editor.device.BrushStyle;
import de.dorrevia.mtext.editor.device.CMYKColor;
import de.dorrevia.mtext.editor.device.Color;

/**
 * This is an immutable set of fill settings. Use getModified to derive a changed copy.
 */
public class FillAttributes {
    /**
     * No fill: a clear brush with white color, marked visible.
     */
    public static final FillAttributes DEFAULT = new FillAttributes(BrushStyle.BS_CLEAR, Color.WHITE, true);

    private final BrushStyle mFillStyle;
    private final Color mFillColor;
    private final boolean mVisible;

    public FillAttributes(BrushStyle fillStyle, Color fillColor, boolean visible) {
        mFillStyle = fillStyle;
        mFillColor = fillColor;
        mVisible = visible;
    }

    public BrushStyle getFillStyle() {
        return mFillStyle;
    }

    /**
     * Each call returns a new Color. CMYK colors stay CMYK, and all others are rebuilt from their
     * RGB parts.
     */
    public Color getFillColor() {
        if (mFillColor instanceof CMYKColor) {
            return new CMYKColor(((CMYKColor) mFillColor).getCMYK());
        }
        return new Color(mFillColor.r(), mFillColor.g(), mFillColor.b());
    }

    /**
     * The fill visible flag (.APV).
     */
    public boolean isVisible() {
        return mVisible;
    }

    /**
     * Derives new fill attributes from this object, replacing the non-null parameters.
     * @param newFillStyle a new fill style or null, if it shall not be modified
     * @param newFillColor a new fill color or null, if it shall not be modified
     * @param newVisible a new visible flag or null, if it shall not be modified
     * @return the modified fill attributes
     */
    public FillAttributes getModified(BrushStyle newFillStyle, Color newFillColor, Boolean newVisible) {
        BrushStyle fillStyle = newFillStyle == null ? getFillStyle() : newFillStyle;
        Color fillColor = newFillColor == null ? getFillColor() : newFillColor;
        boolean visible = newVisible == null ? isVisible() : newVisible;
        return new FillAttributes(fillStyle, fillColor, visible);
    }
}
