package de.dorrevia.mtext.editor.model.graf;

import de.dorrevia.mtext.editor.device.CMYKColor;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.LineEnd;
import de.dorrevia.mtext.editor.device.LineJoin;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.PenStyle;

/**
 * This is an immutable set of pen settings. Use getModified to derive a changed copy.
 */
public class LineAttributes {
    private final LineWidth mLineWidth;
    private final Color mLineColor;
    private final PenStyle mLineStyle;
    private final boolean mVisible;
    private final LineEnd mLineEnd;
    private final LineJoin mLineJoin;

    /**
     * Creates a default line attributes instance.
     */
    public LineAttributes() {
        this(new LineWidth(1), PenStyle.PS_SOLID, Color.BLACK, true, null, LineJoin.DEFAULT);
    }

    public LineAttributes(LineWidth lineWidth, PenStyle lineStyle, Color lineColor, boolean visible) {
        this(lineWidth, lineStyle, lineColor, visible, null, LineJoin.DEFAULT);
    }

    /**
     * lineWidth must not be null, because it is converted to the absolute unit at once. lineEnd
     * may be null, which is what the shorter constructors pass.
     */
    public LineAttributes(LineWidth lineWidth, PenStyle lineStyle, Color lineColor, boolean visible, LineEnd lineEnd, LineJoin lineJoin) {
        mLineWidth = lineWidth.toAbsoluteUnit();
        mLineStyle = lineStyle;
        mLineColor = lineColor;
        mVisible = visible;

        mLineEnd = lineEnd;
        mLineJoin = lineJoin;
    }

    /**
     * Each call returns a new Color. CMYK colors stay CMYK, and all others are rebuilt from their
     * RGB parts.
     */
    public Color getLineColor() {
        Color col;
        if (mLineColor instanceof CMYKColor) {
            CMYKColor c=(CMYKColor)mLineColor;
            col=new CMYKColor(c.getCMYK());
        } else {
            col = new Color(mLineColor.r(), mLineColor.g(), mLineColor.b());
        }
        return col;
    }
    
    public PenStyle getLineStyle() {
        return mLineStyle;
    }
    
    public LineWidth getLineWidth() {
        return mLineWidth;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public LineEnd getLineEnd() {
        return mLineEnd;
    }

    public LineJoin getLineJoin() {
        return mLineJoin;
    }

    /**
     * Derives a new line attributes from this object, but replacing some non-null
     * parameters passed as parameters.
     * @param newLineWidth a new line width or null, if it shall not be modified
     * @param newLineStyle a new line style or null, if it shall not be modified
     * @param newLineColor a new line color or null, if it shall not be modified
     * @param newVisible a new visibility flag or null, if it shall not be modified
     * @param newLineEnd a new line end or null, if it shall not be modified
     * @param newLineJoin a new line join or null, if it shall not be modified
     * @return the modified line attributes
     */
    public LineAttributes getModified(LineWidth newLineWidth,
                                      PenStyle newLineStyle,
                                      Color newLineColor,
                                      Boolean newVisible,
                                      LineEnd newLineEnd,
                                      LineJoin newLineJoin
    ) {
        // Values that are kept come from the getters, so the color is a fresh copy and the width
        // goes through toAbsoluteUnit again in the constructor.
        LineWidth lineWidth = newLineWidth == null ? this.getLineWidth() : newLineWidth;
        Color lineColor = newLineColor == null ? this.getLineColor() : newLineColor;
        PenStyle lineStyle = newLineStyle == null ? this.getLineStyle() : newLineStyle;
        // newVisible is a Boolean so that null can mean "keep"; a non-null value is unboxed.
        boolean visible = newVisible == null ? this.isVisible() : newVisible;
        LineEnd lineEnd = newLineEnd == null ? this.getLineEnd() : newLineEnd;
        LineJoin lineJoin = newLineJoin == null ? this.getLineJoin() : newLineJoin;

        return this.newInstance(lineWidth, lineStyle, lineColor, visible, lineEnd, lineJoin);
    }

    /**
     * Subclasses override this so that getModified returns their own type.
     */
    protected LineAttributes newInstance(LineWidth newLineWidth,
                                         PenStyle newLineStyle,
                                         Color newLineColor,
                                         boolean newVisible,
                                         LineEnd lineEnd,
                                         LineJoin lineJoin
    ) {
        return new LineAttributes(
                newLineWidth, newLineStyle, newLineColor,
                newVisible,
                lineEnd, lineJoin
        );
    }
}
