/*
 * Groups a column rule's width, style and color. Any null argument is replaced by a default: the
 * line-style width and color, or style NONE. The getters therefore never return null.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

public class ColumnRule {
    private UnitValue mWidth;
    private ColumnRuleStyle mStyle;
    private Color mColor;

    public ColumnRule(UnitValue width, ColumnRuleStyle style, Color color) {
        mWidth = (width == null) ? LineStyle.DEFAULT_LINE_WIDTH : width;
        mStyle = (style == null) ? ColumnRuleStyle.NONE : style;
        mColor = (color == null) ? LineStyle.DEFAULT_COLOR : color;
    }

    public UnitValue getWidth() {
        return mWidth;
    }

    public ColumnRuleStyle getStyle() {
        return mStyle;
    }

    public Color getColor() {
        return mColor;
    }
}
