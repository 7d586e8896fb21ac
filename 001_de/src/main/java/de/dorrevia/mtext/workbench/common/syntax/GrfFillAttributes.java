/*
 * Groups a color atom, a fill-style atom and a draw-border atom in final fields set once by the
 * constructor, with no null checks. GrfEllipseSyntax receives one as its optional fill and hands
 * it to its superclass.
 */
package de.dorrevia.mtext.workbench.common.syntax;

class GrfFillAttributes {

    private final AtomGrfRgbCmykSyntax mColor;
    private final AtomGrfCaaSyntax mFillStyle;
    private final AtomGrfApvSyntax mDrawBorder;

    public GrfFillAttributes(AtomGrfRgbCmykSyntax color, AtomGrfCaaSyntax fillStyle, AtomGrfApvSyntax drawBorder) {
        mColor = color;
        mFillStyle = fillStyle;
        mDrawBorder = drawBorder;
    }

    public AtomGrfRgbCmykSyntax getColor() {
        return mColor;
    }

    public AtomGrfCaaSyntax getFillStyle() {
        return mFillStyle;
    }

    public AtomGrfApvSyntax getDrawBorder() {
        return mDrawBorder;
    }

}
