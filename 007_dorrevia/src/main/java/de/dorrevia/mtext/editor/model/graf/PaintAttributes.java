package de.dorrevia.mtext.editor.model.graf;

import de.dorrevia.mtext.editor.device.BrushStyle;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.LineEnd;
import de.dorrevia.mtext.editor.device.LineJoin;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.PenStyle;

/**
 * This is an immutable pair of line and fill settings. Each getModified replaces one part and
 * shares the other instance.
 */
public class PaintAttributes {
    private final LineAttributes mLineAttributes;
    private final FillAttributes mFillAttributes;

    /**
     * Creates the default paint attributes instance.
     */
    public PaintAttributes() {
        // The default is a visible solid black line of width 1, with a clear white fill marked
        // visible.
        this(new LineAttributes(new LineWidth(1), PenStyle.PS_SOLID, Color.BLACK, true),
                new FillAttributes(BrushStyle.BS_CLEAR, Color.WHITE, true));
    }

    public PaintAttributes(LineAttributes lineAttributes, FillAttributes fillAttributes) {
        this.mLineAttributes = lineAttributes;
        this.mFillAttributes = fillAttributes;
    }

    public LineAttributes getLineAttributes() {
        return this.mLineAttributes;
    }

    public FillAttributes getFillAttributes() {
        return this.mFillAttributes;
    }

    /**
     * Derives a new paint attributes instance from this one, but with modified fill attributes.
     * Any modifications with null values are not applied.
     * @param newFillStyle the new fill style or null, if it should not be modified
     * @param newFillColor the new fill color or null, if it should not be modified
     * @param newApv the new fill visible flag or null, if it should not be modified
     * @return the modified paint attributes
     */
    public PaintAttributes getModified(BrushStyle newFillStyle, Color newFillColor, Boolean newApv) {
        // The line attributes are reused as they are, and only the fill part is rebuilt.
        return this.newInstance(this.mLineAttributes, this.mFillAttributes.getModified(newFillStyle, newFillColor, newApv));
    }

    /**
     * Derives a new paint attributes instance from this one, but with modified line attributes.
     * Any modifications with null values are not applied.
     * @param newLineWidth the new line width or null, if it should not be modified
     * @param newLineStyle the new line style or null, if it should not be modified
     * @param newLineColor the new line color or null, if it should not be modified
     * @param newVisible the new line visible flag or null, if it should not be modified
     * @param newLineEnd the new line end or null, if it should not be modified
     * @param newLineJoin the new line join or null, if it should not be modified
     * @return the modified paint attributes
     */
    public PaintAttributes getModified(LineWidth newLineWidth,
                                       PenStyle newLineStyle,
                                       Color newLineColor,
                                       Boolean newVisible, 
                                       LineEnd newLineEnd,
                                       LineJoin newLineJoin
    ) {
        // The fill attributes are reused as they are. Only the line part is rebuilt, which also
        // copies the line color.
        return this.newInstance(this.mLineAttributes.getModified(newLineWidth, newLineStyle, newLineColor, newVisible, newLineEnd, newLineJoin), this.mFillAttributes);
    }

    /**
     * This is private, so unlike LineAttributes.newInstance, a subclass cannot change the result
     * type.
     */
    private PaintAttributes newInstance(LineAttributes newLineAttrs, FillAttributes newFillAttrs) {
        return new PaintAttributes(newLineAttrs, newFillAttrs);
    }
}
