package de.dorrevia.mtext.editor.model.graf;

import java.util.List;

/**
 * A polygon is a closed poly, consisting of at least 3 points 
 * ending by an edge from the last point to the first point.
 */
public class Polygon extends Poly {

    /**
     * Constructs a new polygon 
     *      
     * @param point the polygon's first point 
     * @param attrs the paint attributes
     */
    public Polygon(Geometry.Vector2Dint point, PaintAttributes attrs) {
        super(point, attrs);
    }
    
    /**
     * @param x1 the poly's first point's x coordinate
     * @param y1 the poly's first point's y coordinate
     * @param attrs the paint attributes
     */
    public Polygon(int x1, int y1, PaintAttributes attrs) {
        super(x1, y1, attrs);
    }

    Polygon(BoundingBox box, List points, PaintAttributes attr) {
        super(box, points, attr);
    }

    /**
     * @see de.dorrevia.mtext.editor.model.graf.GrafObject#getType()
     */
    public GrafObjectType getType() {
        return GrafObjectType.POLYGON;
    }

    /**
     * @see de.dorrevia.mtext.editor.model.graf.GrafObject#getTransformed(Geometry.Matrix2DHfloat)
     */
    public GrafObject getTransformed(final Geometry.Matrix2DHfloat matrix) {
        // The identity matrix returns this same instance, not a copy.
        if (Geometry.Matrix2DHfloat.IdentityMatrix.equals(matrix)) {
            return this;
        }       
        Polygon result = null;        
        // The first transformed point creates the result and the others are appended in order.
        // With no points the result stays null and null is returned, so the point count is not
        // checked here.
        for (int i = 0 ; i < getPointCount(); i++) {
            Geometry.Vector2Dint point = getPoint(i);
            point = Geometry.vectorTransform(point, matrix);
            if (result == null) {
                result = new Polygon(point, getPaintAttributes());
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
        // Only the attributes change; the bounding box and point list are passed on unchanged, so
        // no closing point is added.
        return new Polygon(getBoundingBox(), getPoints(), attributes);
    }

}
