package org.apache.xmlgraphics.java2d.stroke;

import java.awt.BasicStroke;

/**
 * Intended as a basis for various stroke sub-classes that simply wish to mark
 * themselves as special during the conversion process.
 */
public class OutputMarkingStroke extends BasicStroke {

    /**
     * Creates a stroke with the attribute values of
     * {@link BasicStroke#BasicStroke()}.
     */
    public OutputMarkingStroke() {
        // No constructor adds state; a subclass is told apart from a plain BasicStroke only by its
        // class, so each constructor just forwards its arguments.
        super();
    }

    /**
     * Creates a stroke as {@link BasicStroke#BasicStroke(float)}.
     *
     * @param width the line width
     */
    public OutputMarkingStroke(float width) {
        super(width);
    }

    /**
     * Creates a stroke as {@link BasicStroke#BasicStroke(float,int,int)}.
     *
     * @param width the line width
     * @param cap the endcap
     * @param join the line join
     */
    public OutputMarkingStroke(float width, int cap, int join) {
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
    public OutputMarkingStroke(float width, int cap, int join,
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
    public OutputMarkingStroke(float width, int cap, int join,
            float miterlimit,
            float dash[], float dash_phase) {
        // Argument checks, such as a negative width or an unknown cap or join, are done by
        // BasicStroke, which throws IllegalArgumentException.
        super(width, cap, join, miterlimit, dash, dash_phase);
    }
}
