package de.dorrevia.mtext.editor.model.graf;

import java.util.List;

/**
 * A poly line graf object consists of at least 2 points. 
 *  
 */
public class PolyLine extends Poly {
    
    /**
     * Constructs a new poly line 
     *      
     * @param point the poly line's first point 
     * @param attrs the paint attributes
     */
    public PolyLine(Geometry.Vector2Dint point, PaintAttributes attrs) {
        super(point, attrs);
    }
    
    /**
     * @param x1 the poly's first point's x coordinate
     * @param y1 the poly's first point's y coordinate
     * @param attrs the paint attributes
     */
    public PolyLine(int x1, int y1, PaintAttributes attrs) {
        super(x1, y1, attrs);
    }

    PolyLine(BoundingBox box, List points, PaintAttributes attr) {
        super(box, points, attr);
    }

    /**
     * @see de.dorrevia.mtext.editor.model.graf.GrafObject#getType()
     */
    public GrafObjectType getType() {
        return GrafObjectType.POLYLINE;
    }

    /**
     * @see de.dorrevia.mtext.editor.model.graf.GrafObject#getTransformed(Geometry.Matrix2DHfloat)
     */
    public GrafObject getTransformed(final Geometry.Matrix2DHfloat matrix) {
        // The identity matrix returns this same instance, not a copy, so callers must not rely on
        // getting a new object back.
        if (Geometry.Matrix2DHfloat.IdentityMatrix.equals(matrix)) {
            return this;
        }       
        PolyLine result = null;        
        // The first transformed point creates the result and the others are appended in order.
        // With no points the result stays null and null is returned.
        for (int i = 0 ; i < getPointCount(); i++) {
            Geometry.Vector2Dint point = getPoint(i);
            point = Geometry.vectorTransform(point, matrix);
            if (result == null) {
                result = new PolyLine(point, getPaintAttributes());
            } else {
                result.addPoint(point);
            }
        }
        return result;
    }

    /* (non-Javadoc)
     * @see de.dorrevia.mtext.editor.model.graf.AttributedGrafObject#getModifiedAttributes(de.dorrevia.mtext.editor.model.graf.PaintAttributes)
     */
    public AttributedGrafObject getModifiedAttributes(PaintAttributes attributes) {
        // Only the attributes change; the bounding box and point list are passed on to the new
        // poly line as they are.
        return new PolyLine(getBoundingBox(), getPoints(), attributes);
    }

}
