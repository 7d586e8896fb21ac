package org.apache.xmlgraphics.java2d.stroke;

import java.awt.BasicStroke;

/**
 * A BasicStroke subclass that marks a stroke as non-strict.
 */
public class NonStrictBasicStroke extends BasicStroke {

    /**
     * Creates a stroke with the attribute values of
     * {@link BasicStroke#BasicStroke()}.
     */
    public NonStrictBasicStroke() {
        // No constructor adds state; an instance differs from a plain BasicStroke only by its
        // class, so every constructor just forwards its arguments.
        super();
    }

    /**
     * Creates a stroke as {@link BasicStroke#BasicStroke(float)}.
     *
     * @param width the line width
     */
    public NonStrictBasicStroke(float width) {
        super(width);
    }

    /**
     * Creates a stroke as {@link BasicStroke#BasicStroke(float,int,int)}.
     *
     * @param width the line width
     * @param cap the endcap
     * @param join the line join
     */
    public NonStrictBasicStroke(float width, int cap, int join) {
        super(width, cap, join);
    }

    /**
     * Creates a stroke as {@link BasicStroke#BasicStroke(float,int,int,float)}.
     *
     * @param width the line width
     * @param cap the endcap
     * @param join the line join
     * @param miterlimit the miterlimit for the join
     */
    public NonStrictBasicStroke(float width, int cap, int join,
            float miterlimit) {
        super(width, cap, join, miterlimit);
    }

    /**
     * Creates a stroke as
     * {@link BasicStroke#BasicStroke(float,int,int,float,float[],float)}.
     *
     * @param width the line width
     * @param cap the endcap
     * @param join the line join
     * @param miterlimit the miterlimit for the join
     * @param dash the dash pattern
     * @param dash_phase the dashpattern start point
     */
    public NonStrictBasicStroke(float width, int cap, int join,
            float miterlimit,
            float dash[], float dash_phase) {
        // Width, cap, join, miter limit and dash are checked by BasicStroke, which throws
        // IllegalArgumentException on bad values.
        super(width, cap, join, miterlimit, dash, dash_phase);
    }

    /**
     * Copies the attributes of an existing BasicStroke.
     *
     * @param srcStroke
     *            a BasicStroke to copy
     */
    public NonStrictBasicStroke(BasicStroke srcStroke) {
        // Passes every attribute through the full constructor, so the copy differs from srcStroke
        // only in its class. A null dash array, meaning a solid line, passes through as is.
        // srcStroke must not be null.
        this(srcStroke.getLineWidth(), srcStroke.getEndCap(), srcStroke
                .getLineJoin(), srcStroke.getMiterLimit(), srcStroke
                .getDashArray(), srcStroke.getDashPhase());
    }
}
