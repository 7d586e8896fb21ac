package org.apache.xmlgraphics.java2d.stroke;

import java.awt.BasicStroke;

/**
 * A solid stroke with butt caps and miter joins, used to mark solid borders.
 */
public class BorderSolidStroke extends BasicStroke  {

    /**
     * Main constructor
     *
     * @param width the line width
     */
    public BorderSolidStroke(float width) {
        // Only the width varies; the miter limit keeps the BasicStroke default of 10 and there is
        // no dash.
        super(width, CAP_BUTT, JOIN_MITER);
    }

}
