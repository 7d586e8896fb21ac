package org.apache.fop.render.intermediate;

/*
 * Stand-in for a type of the modified FOP build that this program was made with. No public FOP
 * release holds it; it carries only the members the program calls.
 */
public interface IFTextWidthAwarePainter extends IFPainter {

    /** The point of the next text that is placed at its given position. */
    enum Anchor {
        /** The start of the text. */
        LEFT,
        /** The middle of the text. */
        CENTER,
        /** The end of the text. */
        RIGHT,
        /** The decimal separator. */
        DEC,
        /** The text is stretched over the given width. */
        JUST,
        /** The start of the text; also ends a run of corrected texts. */
        LEFT_ALIGN,
        /** The end of the text; also ends a run of corrected texts. */
        RIGHT_ALIGN
    }

    /**
     * Sets the width the next drawn text must take up, and the point of it that is anchored.
     *
     * @param width the width of the text
     * @param anchor the anchored point
     * @param decsep the decimal separator, for Anchor.DEC
     */
    void setTextWidth(int width, Anchor anchor, char decsep);
}
