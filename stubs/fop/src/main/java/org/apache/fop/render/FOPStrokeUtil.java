package org.apache.fop.render;

import java.awt.BasicStroke;
import java.awt.Stroke;

import org.apache.fop.fo.Constants;

/*
 * Stand-in for a type of the modified FOP build that this program was made with. No public FOP
 * release holds it; it carries only the members the program calls.
 */
public final class FOPStrokeUtil {

    /** The style code of a dash-dot line. */
    public static final int STYLE_DASH_DOT = 201;

    private FOPStrokeUtil() {
    }

    /**
     * Creates the stroke for a border or rule style.
     *
     * @param style the style: Constants.EN_DOTTED, EN_DASHED, STYLE_DASH_DOT; others are solid
     * @param width the line width
     * @param cap the line cap (BasicStroke.CAP_*)
     * @param join the line join (BasicStroke.JOIN_*)
     */
    public static Stroke createStrokeFromStyle(int style, float width, int cap, int join) {
        switch (style) {
            case Constants.EN_DOTTED:
                return new BasicStroke(width, cap, join, 10f, new float[] {0, width * 2}, 0);
            case STYLE_DASH_DOT:
                return new BasicStroke(width, cap, join, 10f, new float[] {width * 4, width * 2, 0, width * 2}, 0);
            case Constants.EN_DASHED:
                return new BasicStroke(width, cap, join, 10f, new float[] {width * 2, width * 2}, 0);
            default:
                return new BasicStroke(width, cap, join);
        }
    }
}
